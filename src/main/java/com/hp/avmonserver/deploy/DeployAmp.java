/*
 * Pushes monitoring work to remote agents: AMP package files, agent upgrade files, arbitrary
 * files, per-instance XML config and KPI schedule policies, each read from database tables and
 * sent through AgentEventHandler.write. Each outgoing message gets a random UUID operId that is
 * registered in ResultCache before sending. A failed write is stored straight into that cache
 * entry, so the caller's later read of the result returns either the agent's reply or the write
 * error. File-bearing messages also place their bytes in FileInstallCache under the same operId.
 * Results are strings of the form "code:message", with "00" meaning success.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.cache.FileInstallCache;
import com.hp.avmonserver.cache.ResultCache;
import com.hp.avmonserver.entity.ResultMessage;
import com.hp.avmonserver.entity.SchedulePolicy;
import com.hp.avmonserver.event.parser.entity.AmpInstallObject;
import com.hp.avmonserver.event.parser.entity.PolicySendObject;
import com.hp.avmonserver.minaserver.AgentEventHandler;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.FileUtil;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 提供amp包的分发，policy配置的分发，config配置的分发等功能
 * 
 */
public class DeployAmp {

	/**
	 * Filled lazily from SpringContainer by every method that queries the database;
	 * deployAmpPackageFile and deployAmpConfigContent never touch it, so they work even before any
	 * lookup has happened.
	 */
	private static JdbcTemplate jdbcTemplate = null;
	private static final Logger log = LoggerFactory.getLogger(DeployAmp.class);
	/**
	 * Result strings share this "code:message" shape; the "00:" prefix is also what the methods
	 * test on AgentEventHandler.write results to tell success from failure.
	 */
	public static final String SUCCESS = "00:success";

	/**
	 * 分发AMP包
	 */
	public static String deployAmpPackage(String agentId, String ampInstId) {
		// Early-exit results for the lookup below; callers can tell the failure case from the
		// two-digit prefix.
		final String AMP_NOT_FOUND = "01:AMP NOT FOUND!";
		final String AMP_NOT_SETTING_PACKAGE_FILE = "02:AMP NOT SET PACKAGE FILE.";
		final String PACKAGE_FILE_NOT_FOUND = "03:Package File not Found.";

		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}

		// Currently a no-op, so the instance must already exist in TD_AVMON_AMP_INST for the query
		// below to find it.
		installAmpPackageIfNotExists(agentId, ampInstId);

		String packageFile = null;
		String ampId = null;
		String sql = "select B.AMP_ID,PACKAGE_FILE from TD_AVMON_AMP_INST a,TD_AVMON_AMP b where a.amp_id=b.amp_id and agent_id=? and amp_inst_id=?";
		// DataAccessUtils.singleResult gives null for no rows and throws if the agent/instance
		// pair matches more than one row.
		Map mapAmp = DataAccessUtils.singleResult(jdbcTemplate.queryForList(sql, agentId, ampInstId));
		if (mapAmp != null) {
			packageFile = (String) mapAmp.get("PACKAGE_FILE");
			ampId = (String) mapAmp.get("AMP_ID");
			if (packageFile == null || packageFile.equals("")) {
				return AMP_NOT_SETTING_PACKAGE_FILE;
			}
		} else {
			return AMP_NOT_FOUND;
		}

		// Resolves the package relative to the working directory's parent, e.g.
		// user.dir=/opt/avmon/bin, ampId=A1, packageFile=p.zip gives
		// /opt/avmon/bin/../amps/A1/p.zip.
		String pathFile = String.format("%s%s..%samps%s%s%s%s", System.getProperty("user.dir"), System.getProperty("file.separator"), System.getProperty("file.separator"), System.getProperty("file.separator"), ampId, System.getProperty("file.separator"), packageFile);
		log.debug("deploy file={}", pathFile);

		try {
			// Any exception from reading, sending or waiting is turned into a "44:" result instead
			// of reaching the caller.
			return deployAmpPackageFile("INSTALL", agentId, ampInstId, pathFile, packageFile);
		} catch (Exception e) {
			e.printStackTrace();
			return "44:" + e.getMessage();
		}

	}

	/**
	 * 如果现场没有安装，则安装AMP包（目前为空实现）
	 */
	private static void installAmpPackageIfNotExists(String agentId, String ampInstId) {

	}

	/**
	 * 传文件
	 * 
	 * @param operType
	 *            INSTALL\FILEPUT\AGENTUPDATE
	 */
	private static String deployAmpPackageFile(String operType, String agentId, String ampInstId, String sourceFile, String destFileName) {
		// Builds a single install notification with package id and number 0, meaning the whole
		// transfer is announced in one message; the bytes travel through FileInstallCache rather
		// than in this object.
		AmpInstallObject ampInstallNotify = new AmpInstallObject();
		ampInstallNotify.setPackageHeader(Constrains.PACKAGE_HEADER);
		ampInstallNotify.setPackageType(Short.parseShort(Constrains.PROTOCOL_INSTALL_TYPE));
		ampInstallNotify.setPackageVersion(Constrains.PROTOCOL_INSTALL_VERSION);
		ampInstallNotify.setPackageId(0);
		ampInstallNotify.setPackageNo((short) 0);
		ampInstallNotify.setPackageLength(0);
		ampInstallNotify.setAgentId(agentId);
		ampInstallNotify.setTargetName(ampInstId);
		ampInstallNotify.setFileName(destFileName);
		String operId = UUID.randomUUID().toString();

		// FileUtil.getBytes reports problems through an "error" entry in the map rather than by
		// throwing, so that entry is checked before the content is used.
		Map map = FileUtil.getBytes(sourceFile);
		String err = (String) map.get("error");
		if (err != null && err.length() > 0) {
			return "14" + err;
		}

		int fileSize = 0;
		List<byte[]> fileContent = (List<byte[]>) map.get(FileUtil.FILE_CONTENT_MAP);
		// An empty or missing file leaves fileSize at 0 and caches nothing; otherwise the chunks
		// are stored under the operId the agent will echo.
		if (fileContent != null && fileContent.size() > 0) {
			fileSize = (Integer) map.get(FileUtil.FILE_SIZE_MAP);
			FileInstallCache.addFileContent(operId, fileContent);
		}
		ampInstallNotify.setFileSize(fileSize);
		ampInstallNotify.setOperId(operId);
		ampInstallNotify.setOperType(operType);
		ampInstallNotify.setSource("07");

		// The cache entry must exist before the write so that a quick reply, or the write error
		// recorded just below, has a slot to land in.
		ResultCache.addResultMessage(operId);
		String writeResult = AgentEventHandler.write(ampInstallNotify);
		if (!writeResult.startsWith("00:")) {
			ResultCache.updateResultMessage(operId, writeResult);
		}

		// wait for result returned
		int time = PropUtil.getInt("config", "avmon.receiveResult.installFile.waitTime");
		return ResultCache.getResult(operId, time * 1000);
	}

	/**
	 * 分发策略
	 */
	public static String deployAmpSchedule(List<SchedulePolicy> scheduleList) {
		// 先以status=DEL发送全部策略，再以status=NEW重新发送
		_deployAmpScheduleForDelete(scheduleList);
		// Only the NEW pass decides the result; whatever the DEL pass returned is discarded.
		return _deployAmpSchedule(scheduleList);
	}

	/**
	 * 分发策略(status=NEW)
	 */
	public static String _deployAmpSchedule(List<SchedulePolicy> scheduleList) {
		// Collects every operId sent in this batch so their results can be checked and then
		// cleared.
		List<String> list = new ArrayList<String>();
		if (scheduleList != null && scheduleList.size() > 0) {
			// prepare body
			int packageNo = AvmonUtils.generateTimeIntId();
			int i = 1;
			int totalSize = scheduleList.size();
			for (SchedulePolicy policy : scheduleList) {
				log.debug("deployschedule = {}", policy);
				PolicySendObject policyObject = new PolicySendObject();
				policyObject.setPackageHeader(Constrains.PACKAGE_HEADER);
				policyObject.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TYPE));
				policyObject.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_VERSION);
				policyObject.setPackageId(packageNo);
				// Numbers messages 1, 2, … and marks the final one with 0; for three policies the
				// sequence is 1, 2, 0, and a single policy is sent as 0. The counter only advances
				// in the else branch, which the last message never takes.
				if (i == totalSize) {
					policyObject.setPackageNo((short) 0);
				} else {
					policyObject.setPackageNo((short) (i++));
				}
				policyObject.setPackageLength(0);

				policyObject.setAgentId(policy.getAgentId());
				policyObject.setAmpId(policy.getAmpInstId());
				policyObject.setInstance(policy.getInstance());
				policyObject.setInterval(policy.getSchedule());
				policyObject.setKpiCode(policy.getKpiCode());
				policyObject.setNodeKey(policy.getNodeKey());
				// A node key of "NA" is replaced by the agent id before sending.
				if("NA".equals(policyObject.getNodeKey())){
					policyObject.setNodeKey(policy.getAgentId());
				}
				String operId = UUID.randomUUID().toString();
				policyObject.setOperId(operId);

				String policyid = getPolicyId(policy);
				System.out.println("Policy ID = "+policyid);
				policyObject.setPolicyId(policyid);
				policyObject.setSource("07");
				policyObject.setStatus("NEW");
				list.add(operId);
				ResultCache.addResultMessage(operId);
				String writeResult = AgentEventHandler.write(policyObject);
				// A failed write is recorded at once so the scan below sees it as a non-success
				// result.
				if (!writeResult.startsWith("00:")) {
					ResultCache.updateResultMessage(operId, writeResult);
				}
			}
		}

		// 视为成功
		String returnMessage = SUCCESS;
		// wait for result returned
		for (String policyId : list) {
			// A missing result counts as success; the first non-success entry becomes the return
			// value as "type:message" and stops the scan.
			ResultMessage message = ResultCache.fetchResultMessage(policyId);
			if (message != null && !message.getReturnType().equals(ResultMessage.RETURN_TYPE_SUCCESS)) {
				returnMessage = message.getReturnType() + ":" + message.getMessage();
				break;
			}
		}
		// 清理结果缓存
		for (String policyId : list) {
			ResultCache.removeResultMessage(policyId);
		}
		return returnMessage;
	}

	/**
	 * 分发策略(status=DEL)
	 */
	public static String _deployAmpScheduleForDelete(List<SchedulePolicy> scheduleList) {
		// Same batching, numbering and result handling as _deployAmpSchedule, differing only in
		// the DEL status, so the agent can drop the policies before they are re-sent.
		List<String> list = new ArrayList<String>();
		if (scheduleList != null && scheduleList.size() > 0) {
			// prepare body
			int packageNo = AvmonUtils.generateTimeIntId();
			int i = 1;
			int totalSize = scheduleList.size();
			for (SchedulePolicy policy : scheduleList) {
				log.debug("deployschedule for delete = {}", policy);
				PolicySendObject policyObject = new PolicySendObject();
				policyObject.setPackageHeader(Constrains.PACKAGE_HEADER);
				policyObject.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TYPE));
				policyObject.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_VERSION);
				policyObject.setPackageId(packageNo);
				if (i == totalSize) {
					policyObject.setPackageNo((short) 0);
				} else {
					policyObject.setPackageNo((short) (i++));
				}
				policyObject.setPackageLength(0);

				policyObject.setAgentId(policy.getAgentId());
				policyObject.setAmpId(policy.getAmpInstId());
				policyObject.setInstance(policy.getInstance());
				policyObject.setInterval(policy.getSchedule());
				policyObject.setKpiCode(policy.getKpiCode());
				policyObject.setNodeKey(policy.getNodeKey());
				if("NA".equals(policyObject.getNodeKey())){
					policyObject.setNodeKey(policy.getAgentId());
				}
				String operId = UUID.randomUUID().toString();
				policyObject.setOperId(operId);

				String policyid = getPolicyId(policy);
				System.out.println("Policy ID = "+policyid);
				policyObject.setPolicyId(policyid);
				policyObject.setSource("07");
				// DEL tells the agent to remove the policy identified by the policy id built
				// below.
				policyObject.setStatus("DEL");
				list.add(operId);
				ResultCache.addResultMessage(operId);
				String writeResult = AgentEventHandler.write(policyObject);
				if (!writeResult.startsWith("00:")) {
					ResultCache.updateResultMessage(operId, writeResult);
				}
			}
		}

		// 视为成功
		String returnMessage = SUCCESS;
		// wait for result returned
		for (String policyId : list) {
			ResultMessage message = ResultCache.fetchResultMessage(policyId);
			if (message != null && !message.getReturnType().equals(ResultMessage.RETURN_TYPE_SUCCESS)) {
				returnMessage = message.getReturnType() + ":" + message.getMessage();
				break;
			}
		}
		// 清理结果缓存
		for (String policyId : list) {
			ResultCache.removeResultMessage(policyId);
		}
		return returnMessage;
	}

	/**
	 * Builds "ampInstId.group.instance"; e.g. instance amp1, KPI group G, instance ALL gives
	 * "amp1.G.ALL", and with no group the KPI code takes the group's place.
	 */
	private static String getPolicyId(SchedulePolicy policy) {
		// AmpId(amp_inst_id).kpi_group.instance
		// kpi_group不存在时取值为kpi_code
		// AmpId(amp_inst_id).kpi_code.instance

		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}

		// max() makes the query return exactly one row even when nothing matches, with a null
		// KPI_GROUP in that case, which sends control to the fallback branch.
		String sql = "select max(kpi_group) as kpi_group from TD_AVMON_AMP_KPI  where kpi_code=? and amp_id in (select amp_id from TD_AVMON_AMP_INST  where amp_inst_id=? and agent_id=? )";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, policy.getKpiCode(), policy.getAmpInstId(), policy.getAgentId());
		if (list.size() > 0 && list.get(0).get("KPI_GROUP") != null) {
			return policy.getAmpInstId() + "." + list.get(0).get("KPI_GROUP") + "." + policy.getInstance();
		} else {
			return policy.getAmpInstId() + "." + policy.getKpiCode() + "." + policy.getInstance();
		}
	}

	/**
	 * Concatenates the policies of every AMP instance registered to the agent; an agent with no
	 * instances yields an empty list.
	 */
	public static List<SchedulePolicy> getAgentScheduleList(String agentId) {
		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}
		List<SchedulePolicy> scheduleList = new ArrayList<SchedulePolicy>();
		String sql = "select * from TD_AVMON_AMP_INST where agent_id=? ";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, agentId);
		for (Map<String, Object> map : list) {
			String ampInstId = (String) map.get("AMP_INST_ID");
			scheduleList.addAll(getAmpScheduleList(agentId, ampInstId));
		}
		return scheduleList;

	}

	/**
	 * Returns an empty list when the agent/instance pair is not found; otherwise one policy per
	 * KPI group and node key.
	 */
	public static List<SchedulePolicy> getAmpScheduleList(String agentId, String ampInstId) {

		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}
		List<SchedulePolicy> scheduleList = new ArrayList<SchedulePolicy>();

		String type = null;
		String schedule = null;
		String sql = "select b.type,a.schedule from TD_AVMON_AMP_INST a,TD_AVMON_AMP b where a.amp_id=b.amp_id and agent_id=? and amp_inst_id=?";
		Map mapAmp = DataAccessUtils.singleResult(jdbcTemplate.queryForList(sql, agentId, ampInstId));
		if (mapAmp != null) {
			type = (String) mapAmp.get("TYPE");
			schedule = (String) mapAmp.get("SCHEDULE");
		} else {
			return scheduleList;
		}
		// Grouping by kpi_group and node_key collapses all KPIs of a group into one policy,
		// keeping the largest kpi_code and schedule of that group as its representatives.
		sql = "select node_key,kpi_group,max(kpi_code) as kpi_code,max(schedule) as schedule from TD_AVMON_AMP_POLICY where agent_id=? and amp_inst_Id=? group by agent_id,amp_inst_id,kpi_group,node_key";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, agentId, ampInstId);

		for (Map<String, Object> map : list) {
			// Every policy built here targets instance "ALL".
			scheduleList.add(new SchedulePolicy(agentId, ampInstId, (String) map.get("NODE_KEY"), (String) map.get("KPI_CODE"), "ALL", (String) map.get("SCHEDULE")));
		}
		return scheduleList;
	}

	/**
	 * 分发策略
	 */
	public static String deployAmpSchedule(String agentId, String ampInstId) {
		// An instance with no policy rows is reported as not found rather than sending an empty
		// batch.
		final String AMP_NOT_FOUND = "01:AMP Schedule NOT FOUND!";
		List<SchedulePolicy> list = getAmpScheduleList(agentId, ampInstId);
		if (list.size() == 0) {
			return AMP_NOT_FOUND;
		}
		return deployAmpSchedule(list);
	}

	/**
	 * 分发策略
	 */
	public static String deployAmpSchedule(String agentId, String ampInstId, String nodeKey, String kpiCode, String instance, String schedule) {
		// Wraps one policy in a list so it goes through the same DEL-then-NEW sequence as a full
		// batch.
		List<SchedulePolicy> scheduleList = new ArrayList<SchedulePolicy>();
		scheduleList.add(new SchedulePolicy(agentId, ampInstId, nodeKey, kpiCode, instance, schedule));
		return deployAmpSchedule(scheduleList);
	}

	/**
	 * 分发配置
	 */
	public static String deployAmpConfig(String agentId, String ampInstId) {
		final String AMP_NOT_FOUND = "01:AMP NOT FOUND!";

		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}

		String type = null;
		String sql = "select b.type,a.schedule from TD_AVMON_AMP_INST a,TD_AVMON_AMP b where a.amp_id=b.amp_id and agent_id=? and amp_inst_id=?";
		// The TYPE column picks which XML layout generateConfigFileContent builds; the schedule
		// column is selected but not read here.
		Map mapAmp = DataAccessUtils.singleResult(jdbcTemplate.queryForList(sql, agentId, ampInstId));
		if (mapAmp != null) {
			type = (String) mapAmp.get("TYPE");
		} else {
			return AMP_NOT_FOUND;
		}

		// The whole config is built in memory before anything is sent.
		String configFileContent = generateConfigFileContent(agentId, ampInstId, type);

		return deployAmpConfigContent(agentId, ampInstId, configFileContent);
	}

	private static String deployAmpConfigContent(String agentId, String ampInstId, String configFileContent) {
		// Mirrors deployAmpPackageFile, but the content comes from a string rather than a file and
		// always lands on the agent as config.xml with operation PUT.
		AmpInstallObject ampInstallNotify = new AmpInstallObject();
		ampInstallNotify.setPackageHeader(Constrains.PACKAGE_HEADER);
		ampInstallNotify.setPackageType(Short.parseShort(Constrains.PROTOCOL_INSTALL_TYPE));
		ampInstallNotify.setPackageVersion(Constrains.PROTOCOL_INSTALL_VERSION);
		ampInstallNotify.setPackageId(0);
		ampInstallNotify.setPackageNo((short) 0);
		ampInstallNotify.setPackageLength(0);
		ampInstallNotify.setAgentId(agentId);
		ampInstallNotify.setTargetName(ampInstId);
		ampInstallNotify.setFileName("config.xml");
		String operId = UUID.randomUUID().toString();

		int fileSize = 0;
		// The content is cached as one chunk encoded with the platform default charset; e.g. "abc"
		// gives fileSize 3. Empty content sends size 0 and caches nothing.
		if (configFileContent != null && configFileContent.getBytes().length > 0) {
			fileSize = configFileContent.getBytes().length;
			List<byte[]> list = new LinkedList<byte[]>();
			list.add(configFileContent.getBytes());
			FileInstallCache.addFileContent(operId, list);
		}

		ampInstallNotify.setFileSize(fileSize);
		ampInstallNotify.setOperId(operId);
		ampInstallNotify.setOperType("PUT");
		ampInstallNotify.setSource("07");

		ResultCache.addResultMessage(operId);
		String writeResult = AgentEventHandler.write(ampInstallNotify);
		if (!writeResult.startsWith("00:")) {
			ResultCache.updateResultMessage(operId, writeResult);
		}

		// wait for result returned
		int time = PropUtil.getInt("config", "avmon.receiveResult.installConf.waitTime");
		return ResultCache.getResult(operId, time * 1000);
	}

	/** 入口 */
	private static String generateConfigFileContent(String agentId, String ampInstId, String type) {
		// type must be non-null because equals is called on it; any type other than VM, ILO or
		// PROCESS gets the generic layout.
		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<amp-config>\n");
		// Each branch is responsible for writing the closing amp-config tag itself; the PROCESS
		// branch writes no XML at all.
		if (type.equals("VM")) {
			generateConfigFileContent_VM(jdbcTemplate, sb, agentId, ampInstId);
		} else if (type.equals("ILO")) {
			generateConfigFileContent_ILO(jdbcTemplate, sb, agentId, ampInstId);
		}else if (type.equals("PROCESS")) {
			generateConfigFileContent_PROCESS(jdbcTemplate, sb, agentId, ampInstId);
		} else {
			generateConfigFileContent_Normal(jdbcTemplate, sb, agentId, ampInstId);
		}

		return sb.toString();
	}

	/**
	 * process 类的 下发xml为纯粹参数信息，无</params>...</params>的tag
	 */
	private static void generateConfigFileContent_PROCESS(JdbcTemplate template, StringBuffer sb, String agentId, String ampInstId) {
		// Clearing the buffer throws away the XML header and root tag already written, so the
		// output is plain text.
		sb.setLength(0);
		// 从数据库中获取数据
		String sql = "select * from TD_AVMON_AMP_INST_ATTR where agent_id=? and amp_inst_id=?";
		List<Map<String, Object>> attrList = jdbcTemplate.queryForList(sql, agentId, ampInstId);

		// 每个非空参数值写一行
		for (Map<String, Object> map : attrList) {
			String attrName = (String) map.get("NAME");
			String attrValue = (String) map.get("VALUE");
			// Rows with null or empty values are skipped; e.g. values "a", "", "b" produce
			// "a\nb\n".
			if(attrValue != null && !attrValue.equals("")){
				sb.append(attrValue +"\n");
			}
		}
		
	}
	/**
	 * ILO的xml格式与其他amp类型的xml格式有所不同
	 */
	private static void generateConfigFileContent_ILO(JdbcTemplate template, StringBuffer sb, String agentId, String ampInstId) {
		// Parameters come first, then one node element per host row; String.format prints a null
		// column as the text "null".
		generateConfigFileContent_Params(jdbcTemplate, sb, agentId, ampInstId);
		sb.append("<nodes>\n");

		// 从数据库中获取数据
		String sql = "select * from TD_AVMON_AMP_ILO_HOST where agent_id=? and amp_inst_id=?";
		List<Map<String, Object>> hostList = jdbcTemplate.queryForList(sql, agentId, ampInstId);

		// 为ILO的附加的参数写入xml
		for (Map<String, Object> map : hostList) {
			String ip = (String) map.get("IP");
			String nodeKey = (String) map.get("MO_ID");
			String userName = (String) map.get("USERNAME");
			String password = (String) map.get("PASSWORD");

			String extParam1 = (String) map.get("EXT_PARAM1");
			String extParam2 = (String) map.get("EXT_PARAM2");
			String extParam3 = (String) map.get("EXT_PARAM3");
			// The format of the configration
			// <nodes>
			// <node key="..." ip="..." user="..." password="..." param1="..." param2="..." param3="..."/>
			// </nodes>
			sb.append(String.format("\t<node key=\"%s\" ip=\"%s\" user=\"%s\" password=\"%s\" param1=\"%s\" param2=\"%s\" param3=\"%s\"/>\n", nodeKey, ip, userName, password, extParam1, extParam2, extParam3));

		}
		// OS下面的数据忽略
		sb.append("</nodes>\n");
		sb.append("</amp-config>\n");
	}

	private static void generateConfigFileContent_VM(JdbcTemplate template, StringBuffer sb, String agentId, String ampInstId) {
		generateConfigFileContent_Params(jdbcTemplate, sb, agentId, ampInstId);

		// 主机
		sb.append("<nodes>\n");
		// Only enabled hosts whose object type is VirtualMachine or HostSystem become nodes.
		String sql = "select * from TD_AVMON_AMP_VM_HOST where agent_id=? and amp_inst_id=? and enable_flag=1 and obj_type in('VirtualMachine','HostSystem')";
		List<Map<String, Object>> hostList = jdbcTemplate.queryForList(sql, agentId, ampInstId);

		for (Map<String, Object> map : hostList) {
			String objectId = (String) map.get("OBJ_ID");
			String nodeKey = (String) map.get("MO_ID");
			sb.append(String.format("\t<node key=\"%s\"  objectid=\"%s\"/>\n", nodeKey, objectId));
		}
		sb.append("</nodes>\n");

		// 还需要kpi code的列表
		generateConfigFileContent_VM_KPI(jdbcTemplate, sb, agentId, ampInstId);

		sb.append("</amp-config>\n");
	}

	private static void generateConfigFileContent_Normal(JdbcTemplate template, StringBuffer sb, String agentId, String ampInstId) {
		// Other AMP types receive only their parameters and an empty nodes element.
		generateConfigFileContent_Params(jdbcTemplate, sb, agentId, ampInstId);

		// 主机
		sb.append("<nodes>\n");
		sb.append("</nodes>\n");
		sb.append("</amp-config>\n");
	}

	private static void generateConfigFileContent_Params(JdbcTemplate template, StringBuffer sb, String agentId, String ampInstId) {
		sb.append("<params>\n");

		// params/param
		String sql = "select * from TD_AVMON_AMP_INST_ATTR where agent_id=? and amp_inst_id=?";
		// Unlike the PROCESS layout, every attribute row is written, and a null name or value
		// appears as "null".
		List<Map<String, Object>> attrList = jdbcTemplate.queryForList(sql, agentId, ampInstId);

		for (Map<String, Object> map : attrList) {
			String attrName = (String) map.get("NAME");
			String attrValue = (String) map.get("VALUE");
			sb.append(String.format("\t<param name=\"%s\" value=\"%s\"/>\n", attrName, attrValue));
		}
		sb.append("</params>\n");
	}

	private static void generateConfigFileContent_VM_KPI(JdbcTemplate template, StringBuffer sb, String agentId, String ampInstId) {
		sb.append("<kpis>\n");

		// kpis/kpi
		String sql = "select t.KPI_CODE AS KPI_CODE,t.KPI_NAME AS KPI_NAME,a.KPI_GROUP AS KPI_GROUP from TD_AVMON_KPI_INFO t left join TD_AVMON_AMP_KPI a on t.kpi_code=a.kpi_code WHERE t.KPI_CODE like '510%' and a.amp_id=(select amp_id from TD_AVMON_AMP_INST where agent_id=? and amp_inst_id=?)";
		List<Map<String, Object>> attrList = jdbcTemplate.queryForList(sql, agentId, ampInstId);

		for (Map<String, Object> map : attrList) {
			String kpiCode = (String) map.get("KPI_CODE");
			String kpiName = (String) map.get("KPI_NAME");
			String kpiGroup = (String) map.get("KPI_GROUP");
			// The KPI name fills both the name and path attributes.
			sb.append(String.format("\t<kpi code=\"%s\" name=\"%s\" path=\"%s\" group=\"%s\"/>\n", kpiCode, kpiName, kpiName, kpiGroup));
		}

		sb.append("</kpis>\n");
	}

	public static void main(String[] args) {
		// Prints the VM config built for one agent and instance, which needs the Spring container
		// to supply jdbcTemplate.
		System.out.println(generateConfigFileContent("Hm0Pt8WBf4In1Qu9XSwbZEi7Lq4Txc0","amp_vcenter","VM"));
	}

	public static String upgradeAgent(String agentId) {
		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}
		String agentFile = "";
		// 获取agent文件
		String sql = "select b.agent_file from TD_AVMON_AGENT a,TD_AVMON_AGENT_UPGRADE_FILES b where a.os=b.os and a.os_version=b.os_version and a.agent_id=?";
		Map mapAmp = DataAccessUtils.singleResult(jdbcTemplate.queryForList(sql, agentId));
		if (mapAmp != null) {
			agentFile = (String) mapAmp.get("AGENT_FILE");
			if (agentFile == null || agentFile.equals("")) {
				return "05:Agent upgrade file could not be found for this os and version!";
			}
		} else {
			return "04:Agent upgrade file could not be found for this os and version!";
		}

		// 传输文件
		String pathFile = String.format("%s%s..%sagents%s%s", System.getProperty("user.dir"), System.getProperty("file.separator"), System.getProperty("file.separator"), System.getProperty("file.separator"), agentFile);
		log.debug("deploy file={}", pathFile);
		// No target instance is given, and unlike deployAmpPackage, exceptions from the transfer
		// propagate to the caller.
		return deployAmpPackageFile("AGENTUPDATE", agentId, null, pathFile, agentFile);
	}

	/**
	 * Expects the keys agentId, sourceFile and destFile; sourceFile is read as given, without the
	 * directory resolution the other senders apply.
	 */
	public static Object sendAgentFile(Map params) {
		String agentId = (String) params.get("agentId");
		String sourceFile = (String) params.get("sourceFile");
		String destFile = (String) params.get("destFile");
		return deployAmpPackageFile("FILEPUT", agentId, null, sourceFile, destFile);
	}
}

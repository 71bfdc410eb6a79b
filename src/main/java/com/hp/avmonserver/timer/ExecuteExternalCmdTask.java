/*
 * Periodic task that runs a configured command through Runtime.exec after putting the server root
 * directory in place of AVMON_SERVER_ROOT. An empty command does nothing, and failures are only
 * logged.
 */
package com.hp.avmonserver.timer;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.timer.base.BaseTask;

public class ExecuteExternalCmdTask extends BaseTask {
	private String command = "";
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public void runTask() {
		if (!command.equals("")) {
			String path = getRootPath();
			// escape backslashes for use as a regex replacement
			path = path.replaceAll("\\\\","\\\\\\\\");
			if (command.indexOf("AVMON_SERVER_ROOT") >= 0) {
				// The substituted command is stored back in the field, so later runs find no
				// placeholder and reuse the resolved text.
				command = command.replaceAll("AVMON_SERVER_ROOT", path);
			}
			
			try {
				logger.debug("Execute command {}.", command);
				Runtime.getRuntime().exec(command);
			} catch (Exception e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
	}

	private String getRootPath() {
		//获取项目路径
		String root = System.getProperty("user.dir");
		// When started from a bin directory, the root becomes its parent, written as the bin path
		// followed by the separator and "..".
		if(root.endsWith("bin")){
			root += System.getProperty("file.separator")+"..";
		}
		return root;
	}

}

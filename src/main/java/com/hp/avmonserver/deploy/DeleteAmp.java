/*
 * Removes a monitor definition by deleting the rows with the given amp_id from TD_AVMON_MONITOR
 * and then from TD_AVMON_MONITOR_ATTR, each delete as its own update call; main takes the id from
 * the first argument.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.utils.SpringContainer;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteAmp {
	private static JdbcTemplate jdbcTemplate=null;	
	
	public static void main(String[] arg){
		if (arg.length<1){
			System.out.println("usages: DeleteAmp <amp-id>.");
			System.exit(0);
		}
		System.out.format("Delete Montor %s ...\n",arg[0]);
		deleteAmp(arg[0]);
		System.out.println("Done.");
		System.exit(0);
	}
	
	public static boolean deleteAmp(String ampId){
		
		// The template is fetched from the container on the first call and reused on later calls.
		if (jdbcTemplate==null){
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}
		
		String sql = "delete from TD_AVMON_MONITOR where amp_id=?";
		jdbcTemplate.update(sql, ampId);
		
		sql = "delete from TD_AVMON_MONITOR_ATTR where amp_id=?";
		jdbcTemplate.update(sql, ampId);
		
		return true;
		
	}
	

}

/*
 * Starts the JMX layer: creates an MBean server under the AvmonServer domain, registers the four
 * management beans, then adds an HTML adaptor that serves them over HTTP and starts it. init
 * throws on a malformed or duplicate object name rather than skipping that bean.
 */
package com.hp.avmonserver.jmx;

import com.hp.avmonserver.utils.PropUtil;
import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class JmxService {
	
	/**
	 * Used both as the MBean server's default domain and as the domain part of every object name,
	 * for example AvmonServer:name=KpiProcess.
	 */
	private static String DOMAIN="AvmonServer";
	
	@SuppressWarnings("deprecation")
	public static void init() 
			throws MalformedObjectNameException, NullPointerException, 
			InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException{
		
		MBeanServer server = MBeanServerFactory.createMBeanServer(DOMAIN);
		
		AvmonServerStatus avmonServerStatus = new AvmonServerStatus();
		server.registerMBean(avmonServerStatus, new ObjectName(DOMAIN+":name=AvmonServerStatus"));		
		
		AlarmProcess alarmProcess = new AlarmProcess();
		server.registerMBean(alarmProcess, new ObjectName(DOMAIN+":name=AlarmProcess"));		
		
		KpiProcess kpiProcess = new KpiProcess();
		server.registerMBean(kpiProcess, new ObjectName(DOMAIN+":name=KpiProcess"));
		
		TaskProcess taskProcess = new TaskProcess();
		server.registerMBean(taskProcess, new ObjectName(DOMAIN+":name=TaskProcess"));
		
		// HTML adaptor exposing the registered MBeans over HTTP to the login of server.properties
		HtmlAdaptorServer htmlserver = new HtmlAdaptorServer();
		// The port and login come from the server properties, with 9997 passed as the port
		// fallback.
		htmlserver.setPort(PropUtil.getInt("server", "avmon.jmx.port", 9997));
		htmlserver.addUserAuthenticationInfo(new AuthInfo(PropUtil.getString("server", "avmon.jmx.user"), PropUtil.getString("server", "avmon.jmx.password")));
		ObjectName htmlname = new ObjectName(DOMAIN+":name=HtmlAdaptor");
        server.registerMBean(htmlserver, htmlname);
        // Started last, after every registration, so the adaptor begins serving only once all
        // beans are in place.
        htmlserver.start();       
	}

}

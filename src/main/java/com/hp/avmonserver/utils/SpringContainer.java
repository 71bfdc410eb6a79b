/*
 * Builds one Spring application context from avmon-beans.xml when the class first loads and hands
 * out beans by name; the private constructor leaves only the static getBean.
 */
package com.hp.avmonserver.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringContainer {
	private static ApplicationContext applicationContext = null;
	private static final String springXmlFile = "classpath:avmon-beans.xml";
	static {
		applicationContext = new ClassPathXmlApplicationContext(springXmlFile);
	}

	private SpringContainer()
	{}
	
	public static Object getBean(String beanName) {
		return applicationContext.getBean(beanName);
	}

}

/*
 * Compiles regex rules without throwing: an invalid expression is logged and replaced by a pattern
 * matching the literal text "Error Rule Format".
 */
package com.hp.avmonserver.utils;

import com.hp.avmon.utils.AvmonUtils;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatternUtils {
	static Logger log= LoggerFactory.getLogger(PatternUtils.class);
	/**
	 * Prints the compiled pattern's source for a sample expression.
	 */
	public static void main(String args[])
	{
		String s=".*ddd";
		System.out.println(PatternUtils.compile(s));
	}
	public static Pattern compile(String str)
	{
		try
		{
			return Pattern.compile(str);
		}
		catch(Exception e)
		{
			log.error("Error Rule Format "+str+" !!!");
			log.error(AvmonUtils.fullErrorMessage(e));
			return Pattern.compile("Error Rule Format");
		}
	}

}

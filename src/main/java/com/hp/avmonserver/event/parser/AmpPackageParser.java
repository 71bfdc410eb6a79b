/*
 * Handles AMP package messages only as a placeholder: parser() logs at debug level and always
 * returns null, and afterParser does nothing.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpPackageParser extends AbstractParserFactory {

	
	private static final Logger logger = LoggerFactory.getLogger(AmpPackageParser.class);

	@Override
	public ParserObject parser() {
		logger.debug("nusupport this business");
		return null;
	}



	@Override
	public void afterParser() {
	
		
	}

}

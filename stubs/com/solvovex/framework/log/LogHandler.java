/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.log;

import org.apache.log4j.Logger;

public class LogHandler {
	private static Logger logger = Logger.getLogger(LogHandler.class);

	public static void saveWarn(String text) {
		logger.warn(text);
	}
}

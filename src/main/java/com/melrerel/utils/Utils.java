package com.melrerel.utils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utils class for apoxee in. 
 * Provides util methods such as logging 
 */
public class Utils {
	private static final Logger log = Logger.getLogger(Utils.class);
	/**
	 * This instance field is separate from the one setupLogger builds and configures.
	 */
	final LogConfigurator logConfigurator = new LogConfigurator();

	/**
	 * Configures logging to logcat
	 */
	public static void setupLogger() {
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(false);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setRootLevel(Level.ALL);
		// Until this runs, the log4j output of Debug and Log depends on whatever configuration is
		// already in effect.
		logConfigurator.configure();
	}

	/**
	 * Log exceptions 
	 * @param e exception 
	 */
	public static void DebugException(Exception e) {
		// The exception object is passed as the message, so only its string form is logged,
		// without a stack trace.
		log.debug(e);
	}

	/**
	 * Log info 
	 * @param commentString text to log
	 */
	public static void Log(String commentString) {
		log.info(commentString);
	}
	
	/**
	 * Log debug 
	 * @param commentString text to log
	 */
	public static void Debug(String commentString) {
		log.debug(commentString);
	}
}

package com.mitaren.waster.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LoggingHandler {

	private static final Logger LOGGER = Logger.getLogger("com.mitaren.waster");

	public static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Prints each record once, on one line with its level, instead of through the root logger.
	 */
	public static void init() {
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord record) {
				// For example, "INFO: aster exit value: 0".
				return record.getLevel() + ": " + formatMessage(record) + System.lineSeparator();
			}
		});
		LOGGER.addHandler(handler);
		// Without this, each record would also reach the root logger's console handler and print
		// twice. Calling init() again adds a second handler.
		LOGGER.setUseParentHandlers(false);
	}
}

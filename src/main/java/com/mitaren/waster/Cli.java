/*
 * Starts logging, lets InputFileHandler read the arguments and run them, then exits the JVM with
 * status 0.
 */
package com.mitaren.waster;

import com.mitaren.waster.logging.LoggingHandler;

public class Cli {

	public static void main(String[] args) {

		LoggingHandler.init();
		InputFileHandler inputFileHandler = new InputFileHandler(args);
		inputFileHandler.setOptions();
		inputFileHandler.execute();
		System.out.println("the end...");
		System.exit(0);
	}

}//end class

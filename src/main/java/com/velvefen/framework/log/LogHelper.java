package com.velvefen.framework.log;

/**
 * Writes log lines to standard output.
 */
public class LogHelper {

	public static void Log(String message) {
		
		System.out.println(message);
	}

	/**
	 * Writes the label, then the exception with its stack trace.
	 */
	public static void LogException(String label, Exception ex) {
		
		System.out.println(label);
		// The trace goes to standard output as well, right after the label.
		ex.printStackTrace(System.out);
	}
}

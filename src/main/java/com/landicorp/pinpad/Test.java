/*
 * Holds a log tag and a device name, with four helpers that write Android-style "D/", "I/", "E/"
 * or "W/" prefixed lines to standard error.
 */
package com.landicorp.pinpad;

public class Test {
	private final static String TAG = "com.landicorp.pinpad.Test";

	private final static String IPP_DEV_NAME = "IPP";

	private static void logDebug(String msg) {
		System.err.println("D/" + TAG + ": " + msg);
	}

	private static void logInfo(String msg) {
		System.err.println("I/" + TAG + ": " + msg);
	}

	private static void logError(String msg) {
		System.err.println("E/" + TAG + ": " + msg);
	}

	private static void logWarn(String msg) {
		System.err.println("W/" + TAG + ": " + msg);
	}
}

package com.ixrazo.commons.crash;

/**
 * What CrashReporter learns about the app and phone at start, and CrashHandler writes into each
 * .stacktrace file.
 */
public final class CrashConfig {
	public static final String traceVersion = "1";
	// The address uncaught exceptions are posted to (answered on this machine by the stand-in web
	// server, reached as the http proxy).
	public static String submitUrl = "http://crashes.example/submit.php";
	public static boolean submitEnabled = true;
	public static boolean quiet = false;
	public static boolean includeMemoryInfo = true;

	public static String filesPath = null;
	public static String appVersion = "unknown";
	public static String appPackage = "unknown";
	public static String phoneModel = null;
	public static String phoneFingerprint = null;
	public static String androidVersion = null;

	public static long rtFreeMem;
	public static long rtTotalMem;
	public static long sysFreeMem;
	public static long sysTotalMem;

	private CrashConfig() {
	}
}

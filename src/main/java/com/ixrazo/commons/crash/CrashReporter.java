/*
 * Sets up crash capture and uploads stored crash files. An init method records whether to upload
 * and whether to log, and then registerHandler fills CrashConfig with package, version, files path
 * and device details. It caches the list of .stacktrace files and starts a thread that first
 * uploads them, if enabled, and then installs CrashHandler. submitStackTraces parses each file in
 * the order CrashHandler wrote it, posts the fields as a UTF-8 form to CrashConfig.submitUrl, and
 * finally deletes every listed file.
 */
package com.ixrazo.commons.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CrashReporter {

	public static String TAG = CrashReporter.class.getSimpleName();
	/**
	 * Filled by listStackTraces. While it is non-null it is returned as is, so the directory is
	 * read at most once.
	 */
	private static String[] stackTraceFiles = null;

	public static void submitStackTraces() {
		try {
			if (!CrashConfig.quiet) {
				Log.d(TAG, "Looking for exceptions in: " + CrashConfig.filesPath);
			}
			String[] list = listStackTraces();
			// A null or empty list skips the upload, but the finally block still runs.
			if (list != null && list.length > 0) {
				if (!CrashConfig.quiet) {
				Log.d(TAG, "Found " + list.length + " stacktrace(s)");
				}
				for (int i = 0; i < list.length; i++) {
					String filePath = CrashConfig.filesPath + "/" + list[i];

					// Extract the version from the filename
					String[] filename = list[i].split("-");
					// Splitting on "-" keeps only the text before the first hyphen, so
					// "1.2-4821.stacktrace" yields "1.2".
					String packageVersion = filename[0];

					if (!CrashConfig.quiet) {
						Log.d(TAG, "Stacktrace in file '" + filePath + "' belongs to version " + packageVersion);
					}
					StringBuilder contents = new StringBuilder();
					BufferedReader input = new BufferedReader(new FileReader(filePath));
					String phoneModel = null;
					String phoneFingerprint = null;
					String androidVersion = null;
					String rtFreeMem = null;
					String rtTotalMem = null;
					String sysFreeMem = null;
					String sysTotalMem = null;
					String line = null;
					// Lines fill the header fields in a fixed order: three device lines, then four
					// memory lines only when includeMemoryInfo is set, and every remaining line
					// joins the stack trace. The flag must match the one used when the file was
					// written, or memory lines land in the trace or trace lines land in the memory
					// fields.
					while ((line = input.readLine()) != null) {
						if (phoneModel == null) {
							phoneModel = line;
						} else if (phoneFingerprint == null) {
							phoneFingerprint = line;
						} else if (androidVersion == null) {
							androidVersion = line;
						} else if (CrashConfig.includeMemoryInfo && rtFreeMem == null) {
							rtFreeMem = line;
						} else if (CrashConfig.includeMemoryInfo && rtTotalMem == null) {
							rtTotalMem = line;
						} else if (CrashConfig.includeMemoryInfo && sysFreeMem == null) {
							sysFreeMem = line;
						} else if (CrashConfig.includeMemoryInfo && sysTotalMem == null) {
							sysTotalMem = line;
						} else {
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
						}
					}
					input.close();
					String stacktrace = contents.toString();

					DefaultHttpClient httpClient = new DefaultHttpClient();
					// Takes the system's proxy, as the platform's client does.
					httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
					HttpPost httpPost = new HttpPost(CrashConfig.submitUrl);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("package_name", CrashConfig.appPackage));
					nameValuePairs.add(new BasicNameValuePair("package_version", packageVersion));
					nameValuePairs.add(new BasicNameValuePair("phone_model", phoneModel));
					nameValuePairs.add(new BasicNameValuePair("phone_fingerprint", phoneFingerprint));
					nameValuePairs.add(new BasicNameValuePair("android_version", androidVersion));
					if (CrashConfig.includeMemoryInfo) {
						nameValuePairs.add(new BasicNameValuePair("rt_free_mem", rtFreeMem));
						nameValuePairs.add(new BasicNameValuePair("rt_total_mem", rtTotalMem));
						nameValuePairs.add(new BasicNameValuePair("sys_free_mem", sysFreeMem));
						nameValuePairs.add(new BasicNameValuePair("sys_total_mem", sysTotalMem));
					}
					nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));

					try {
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
						httpClient.execute(httpPost);
					} finally {
						// The connection manager is shut down for each file whether or not the
						// post throws. A thrown exception ends the loop and goes to the outer
						// catch.
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Deletes every listed file after the attempt, whether the uploads succeeded or not,
			// so no file is kept for another try.
			try {
				String[] list = listStackTraces();
				for (int i = 0; i < list.length; ++i) {
					File file = new File(CrashConfig.filesPath + "/" + list[i]);
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns whether stack-trace files were found. It returns false early, before any handler is
	 * installed, when the files directory cannot be read. Package lookup failures are only
	 * printed, leaving appVersion and appPackage as they were.
	 */
	private static boolean registerHandler(Context context) {
		if (!CrashConfig.quiet) {
			Log.i(TAG, "Registering default exceptions handler");
		}

		try {
			PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			CrashConfig.appVersion = appInfo.versionName;
			CrashConfig.appPackage = appInfo.packageName;
		} catch (Exception pe) {
			pe.printStackTrace();
		}

		try {
			CrashConfig.filesPath = context.getFilesDir().getAbsolutePath();
		} catch (Exception e) {
			return false;
		}

		CrashConfig.phoneModel = Build.MODEL;
		CrashConfig.phoneFingerprint = Build.FINGERPRINT;
		CrashConfig.androidVersion = Build.VERSION.RELEASE;

		if (!CrashConfig.quiet) {
			Log.i(TAG, "TRACE_VERSION: " + CrashConfig.traceVersion);
			Log.d(TAG, "APP_PACKAGE: " + CrashConfig.appPackage);
			Log.d(TAG, "APP_VERSION: " + CrashConfig.appVersion);
		}

		// Filling the cache here means the upload thread and its finally block work on this same
		// list.
		stackTraceFiles = listStackTraces();
		boolean hasStackTraces = stackTraceFiles != null && stackTraceFiles.length > 0;

		new Thread() {
			@Override
			public void run() {
				if (CrashConfig.submitEnabled) {
					submitStackTraces();
				}
				Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
				// Checking the type keeps repeated initialisation from wrapping one CrashHandler
				// in another. Installation happens only after the upload attempt on this thread.
				if (!(currentHandler instanceof CrashHandler)) {
					Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(currentHandler));
				}
			}
		}.start();

		return hasStackTraces;
	}

	/**
	 * Registers the crash handler with logging enabled; enableSubmit decides
	 * whether stored stack traces are uploaded.
	 */
	public static void initRelease(Context context, boolean enableSubmit) {
		CrashConfig.submitEnabled = enableSubmit;
		CrashConfig.quiet = false;
		registerHandler(context);
	}

	/**
	 * Same as initRelease but with logging turned off.
	 */
	public static void initDebug(Context context, boolean enableSubmit) {
		CrashConfig.submitEnabled = enableSubmit;
		CrashConfig.quiet = true;
		registerHandler(context);
	}

	private static String[] listStackTraces() {
		// Lists the files ending with .stacktrace, cached after the first call
		String[] list = null;
		if (stackTraceFiles != null) {
			list = stackTraceFiles;
		} else {
			// mkdir makes sure the directory exists before it is listed.
			File dir = new File(CrashConfig.filesPath + "/");
			dir.mkdir();
			list = dir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".stacktrace");
				}
			});
			stackTraceFiles = list;
		}
		return list;
	}
}

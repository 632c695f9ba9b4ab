/*
 * Installed as the default uncaught-exception handler, it writes each crash to a new file under
 * CrashConfig.filesPath and then hands the exception to the handler it replaced. The file holds
 * model, fingerprint and Android version lines, then four memory lines when
 * CrashConfig.includeMemoryInfo is set, then the stack trace. CrashReporter reads the file back in
 * that order.
 */
package com.ixrazo.commons.crash;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Random;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		try {

			if (CrashConfig.includeMemoryInfo) {
				// Partition figures are block count times block size of the data directory, e.g.
				// 1000 available blocks of 4096 bytes give 4096000 bytes free, written as
				// "4,096,000".
				File dataDir = Environment.getDataDirectory();
				StatFs statFs = new StatFs(dataDir.getPath());
				long l1 = statFs.getBlockSize();
				long l2 = statFs.getBlockCount();
				long l3 = statFs.getAvailableBlocks();
				CrashConfig.rtFreeMem = Runtime.getRuntime().freeMemory();
				CrashConfig.rtTotalMem = Runtime.getRuntime().totalMemory();
				CrashConfig.sysFreeMem = l3 * l1;
				CrashConfig.sysTotalMem = l2 * l1;
			}

			DecimalFormat decimalFormat = new DecimalFormat();
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setGroupingSeparator(',');
			decimalFormat.setDecimalFormatSymbols(symbols);

			// Generate filename
			Random random = new Random();
			// The name is version, hyphen, random 0 to 99998, e.g. "1.2-4821.stacktrace". The
			// reporter takes the text before the first hyphen as the version.
			int n = random.nextInt(99999);
			String filename = CrashConfig.appVersion + "-" + Integer.toString(n) + ".stacktrace";
			BufferedWriter bos = new BufferedWriter(new FileWriter(CrashConfig.filesPath + "/" + filename));
			bos.write(CrashConfig.phoneModel + "\n");
			bos.write(CrashConfig.phoneFingerprint + "\n");
			bos.write(CrashConfig.androidVersion + "\n");
			if (CrashConfig.includeMemoryInfo) {
				bos.write(decimalFormat.format(CrashConfig.rtFreeMem) + "\n");
				bos.write(decimalFormat.format(CrashConfig.rtTotalMem) + "\n");
				bos.write(decimalFormat.format(CrashConfig.sysFreeMem) + "\n");
				bos.write(decimalFormat.format(CrashConfig.sysTotalMem) + "\n");
			}
			bos.write(result.toString());
			bos.flush();
			bos.close();
		} catch (Exception ebos) {
			ebos.printStackTrace();
		}
		// Runs even when writing the file fails, so the previous handler's behaviour is kept.
		previousHandler.uncaughtException(t, e);
	}
}

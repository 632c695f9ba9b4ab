package com.ixrazo.fancywidgets.appLive;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shell command helper
 */
public final class ShellCommand {

	public static final class CommandResult {
		public CommandResult() {
			// Stays -1 when the shell cannot be started or waited on; stdOut and stdErr then stay
			// null.
			exitCode = -1;
		}

		public int exitCode;
		public String stdOut;
		public String stdErr;
	}

	/**
	 * Executes a command synchronously, blocking the calling thread until the
	 * command completes.
	 *
	 * @param command
	 *            the command lines; only the first element is run
	 * @return the result of the execution, including exit code, standard
	 *         output and standard error output
	 */
	public static CommandResult execute(String[] command) {
		Process p = null;
		DataOutputStream dos = null;
		BufferedReader br = null;
		BufferedReader brErr = null;
		StringBuilder output = new StringBuilder();
		StringBuilder errOutput = new StringBuilder();
		CommandResult result = new CommandResult();
		int i = 0;
		try {
			p = Runtime.getRuntime().exec("sh");

			dos = new DataOutputStream(p.getOutputStream());
			// Only command[0] is sent. An empty array throws inside the try, so the result comes
			// back with exit code -1.
			for (i = 0; i <= 0; i++) {
				String cmd = command[i];
				if (cmd != null) {
					dos.write(cmd.getBytes());
					dos.writeBytes("\n");
					dos.flush();
				}
			}
			// Ends the shell. Without it, the shell keeps waiting on stdin and waitFor never
			// returns.
			dos.writeBytes("exit\n");
			dos.flush();

			String line;

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			brErr = new BufferedReader(
					new InputStreamReader(p.getErrorStream()));

			// Both streams are read while the process runs, standard error on its own thread, so
			// a command whose output fills a pipe does not block waiting on a reader.
			final BufferedReader errReader = brErr;
			Thread errThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String errLine;
						while ((errLine = errReader.readLine()) != null)
							errOutput.append(errLine);
					} catch (IOException ignored) {
						// what was read so far is kept
					}
				}
			});
			errThread.start();
			// Lines are joined with no separator, so "a\nb" comes back as "ab".
			while ((line = br.readLine()) != null)
				output.append(line);
			errThread.join();
			result.exitCode = p.waitFor();

			result.stdOut = output.toString();
			result.stdErr = errOutput.toString();
			Log.i("CommandExecution", result.exitCode + " | " + result.stdOut + " | " + result.stdErr);
		} catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                Log.e("CommandExecution", msg);
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null) {
                Log.e("CommandExecution", msg);
            } else {
                e.printStackTrace();
            }
        } finally {
			try {
				if (dos != null)
					dos.close();
				if (br != null)
					br.close();
				if (brErr != null)
					brErr.close();
			} catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null) {
                    Log.e("CommandExecution", msg);
                } else {
                    e.printStackTrace();
                }
            }
			// Runs on every path, so the shell process is released even after an exception.
			if (p != null)
				p.destroy();
		}
		return result;
	}
}

/*
 * Runs external programs and reads what they print. isProcessRunning scans the Windows task list,
 * and executeCommand runs a command from the server's bin directory and returns its output. Both
 * read the whole output stream before deciding anything.
 */
package com.zoho.za.ueba.server.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;

public class ProcessUtil {

	public static boolean isProcessRunning(String processId, String processName) throws IOException, InterruptedException {
		ProcessBuilder processBuilder = new ProcessBuilder("tasklist.exe");
		Process process = processBuilder.start();
		BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder result = new StringBuilder();
		for (String str = buf.readLine(); str != null; str = buf.readLine()) {
			result.append(str).append("\n");
		}
		String[] tasksArray = result.toString().split("\n");

		// An empty processId returns false without scanning; otherwise a line matches when it
		// contains both the name and the id as text.
		if (!processId.equals("")) {
			for (String task : tasksArray) {
				if (task.contains(processName) && task.contains(processId)) {
					LogWriter.GENERAL.log(Level.FINE, "Process is Running ");
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	public static String executeCommand(String... commandWithArgs) {
		LogWriter.GENERAL.log(Level.INFO, "----------------------- In Execute command ----------------------------");
		String output = "";
		BufferedReader commandOutput = null;
		try {
			final ProcessBuilder processBuilder = new ProcessBuilder(commandWithArgs);
			final String serverHome = (new File(System.getProperty("server.home"))).getCanonicalPath();
			final File file = new File(serverHome +File.separator+ "bin");
			// The command runs with server.home/bin as its working directory, so relative paths it
			// uses resolve there.
			processBuilder.directory(file);
			LogWriter.GENERAL.log(Level.INFO, "COMMAND: {0}",processBuilder.command());
			// Merging stderr into stdout lets the single reader below drain both streams, so the
			// child cannot stall on a full error pipe.
			processBuilder.redirectErrorStream(true);
			final Process process = processBuilder.start();
			commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String s = "";
			while ((s = commandOutput.readLine()) != null) {
				LogWriter.GENERAL.log(Level.INFO,s);
				// Lines are joined with no separator, so output a then b comes back as ab; the
				// exit value is only logged.
				output += s;
			}
			int exitValue = process.waitFor();
			LogWriter.GENERAL.log(Level.INFO, "EXIT VALUE :: {0}",exitValue);
		}
		catch (final IOException e) {
			LogWriter.GENERAL.log(Level.WARNING, "IOException while executing command " + Arrays.asList(commandWithArgs), e);
		}
		catch (final InterruptedException e) {
			LogWriter.GENERAL.log(Level.WARNING, "IOException while executing command " + Arrays.asList(commandWithArgs), e);
		}
		finally {
			try {
				if(commandOutput != null) {
					commandOutput.close();
				}
			}
			catch (Exception e) {
				LogWriter.GENERAL.log(Level.WARNING, "Exception : ", e);
			}
		}
		LogWriter.GENERAL.log(Level.INFO, "---------------------- End of Execute command -------------------------");
		// Holds whatever was read before any failure, so it is an empty string when the command
		// could not be started.
		return output;
	}

}

// Stand-in for the product framework's WrapperUtil: installs the server as an operating-system service
// running under the given account, by running the product's <server.home>/bin/InstallService.bat (a
// shell script under that name elsewhere than Windows) with the account's DOMAIN\ACCOUNT_NAME and
// PASSWORD as arguments; a failure is logged with the script's output.
package com.manageengine.ads.fw.util;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WrapperUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * @return true when the install script ran and exited with 0
	 */
	public static boolean installServiceWithCredentials(JSONObject credential)
	{
		boolean windows = System.getProperty("os.name", "").toLowerCase().contains("windows");
		File script = new File(CommonUtil.getServerHome() + File.separator + "bin", "InstallService.bat");
		if (!script.exists())
		{
			LOGGER.log(Level.WARNING, "No service install script at {0}", script.getAbsolutePath());
			return false;
		}
		String account = credential.optString("DOMAIN", "") + "\\" + credential.optString("ACCOUNT_NAME", "");
		ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", script.getName(), account, credential.optString("PASSWORD", ""))
				: new ProcessBuilder("sh", script.getPath(), account, credential.optString("PASSWORD", ""));
		builder.directory(script.getParentFile());
		builder.redirectErrorStream(true);
		try
		{
			Process process = builder.start();
			String output = new String(process.getInputStream().readAllBytes()).trim();
			if (!process.waitFor(5, TimeUnit.MINUTES))
			{
				process.destroy();
				return false;
			}
			if (process.exitValue() != 0)
			{
				LOGGER.log(Level.SEVERE, "Service installation failed: {0} exited with {1}: {2}", new Object[] {script.getAbsolutePath(), process.exitValue(), output});
			}
			return process.exitValue() == 0;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Service installation failed", e);
		}
		return false;
	}
}

// Stand-in for the host framework's licence tool. It always refuses: no licence file is copied into the
// installation.
package com.adventnet.tools.prevalent;

public class Validation
{
	private static final Validation INSTANCE = new Validation();

	private Validation()
	{
	}

	public static Validation getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Refuses: nothing is copied.
	 */
	public Boolean copyLicenseFile(String serverHome, String licenseFile)
	{
		return Boolean.FALSE;
	}
}

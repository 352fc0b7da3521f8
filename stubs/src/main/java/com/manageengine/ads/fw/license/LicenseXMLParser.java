// Stand-in for the host framework's parser of suite licence files: licences are refused here, so no
// file yields a component licence.
package com.manageengine.ads.fw.license;

import java.io.File;

public class LicenseXMLParser
{
	private final File licenseFile;

	public LicenseXMLParser(String licensePath)
	{
		this.licenseFile = new File(licensePath);
	}

	/**
	 * Always false: no licence file applies to any component.
	 */
	public boolean isComponentPresent(String productName)
	{
		return false;
	}

	public String getComponentLicense(String productName) throws Exception
	{
		throw new Exception(LicenseManager.REFUSAL + " (" + licenseFile.getName() + ")");
	}
}

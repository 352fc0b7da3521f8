// Stand-in for the host framework's licence tool. It always refuses: no licence file validates and
// nothing is applied, so the product stays unlicensed (Free edition).
package com.adventnet.tools.prevalent;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

public class Wield
{
	private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());

	private static final Wield INSTANCE = new Wield();

	private Wield()
	{
	}

	public static Wield getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The product name, product.name of the host's conf/product.conf, or null.
	 */
	public String getProductName()
	{
		return CommonUtil.getProductName();
	}

	/**
	 * Refuses every licence file.
	 */
	public boolean doValidation(String serverHome, String user, String licenseFile, boolean isSilent, boolean isUpgrade)
	{
		LOGGER.info("Licence file " + licenseFile + " refused: licences cannot be applied");
		return false;
	}

	/**
	 * Re-reads the installed licence: there is none, so nothing changes.
	 */
	public void validateInvoke(String productName)
	{
		LOGGER.info("No licence installed for " + productName);
	}

	/**
	 * Refuses to apply a licence; nothing changes.
	 */
	public boolean applyLicense(String isSilent, String productName, String licenseFile)
	{
		LOGGER.info("Licence not applied for " + productName + ": licences cannot be applied");
		return false;
	}
}

// Stand-in for the host framework's licence manager: there is no licence service here, so it always
// refuses. Every install runs the Free edition; no licence file, setting or date changes that, and no
// key is read or made.
package com.manageengine.ads.fw.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseManager
{
	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());

	public static final String REFUSAL = "No licence can be applied: this build runs the Free edition only";

	/**
	 * A licence given as text is never accepted: the constructor refuses it, so no licence file is
	 * written and nothing downstream sees a licence.
	 */
	public LicenseManager(String productName, String licenseContent) throws Exception
	{
		LOGGER.log(Level.INFO, "Licence for {0} refused", productName);
		throw new Exception(REFUSAL);
	}

	public String getLicenseFileLocation() throws Exception
	{
		throw new Exception(REFUSAL);
	}

	/**
	 * The Free edition, with the fields the licence readers use: LICENSE_TYPE, LICENSE_TYPE_CODE
	 * ("F"), DAYS_TO_EXPIRE (-1: the Free edition has no term), BUILD_NO (from conf/product.conf) and
	 * an empty COMPONENT_DETAILS. No EXPIRY_DATE is given. A fresh object on every call, so a caller
	 * that changes it changes nothing here.
	 */
	public static JSONObject getLicenseDetails()
	{
		JSONObject details = new JSONObject();
		details.put("LICENSE_TYPE", "Free");
		details.put("LICENSE_TYPE_CODE", "F");
		details.put("DAYS_TO_EXPIRE", -1);
		details.put("NO_OF_USERS", 0);
		details.put("BUILD_NO", getBuildNumber());
		details.put("COMPONENT_DETAILS", getComponentDetails());
		return details;
	}

	/**
	 * No licensed components.
	 */
	public static JSONObject getComponentDetails()
	{
		return new JSONObject();
	}

	private static String getBuildNumber()
	{
		String home = System.getProperty("server.home");
		if (home == null)
		{
			return "";
		}
		File conf = new File(home + File.separator + "conf" + File.separator + "product.conf");
		if (!conf.isFile())
		{
			return "";
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(conf))
		{
			props.load(in);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Cannot read " + conf, e);
		}
		return props.getProperty("product.build_number", "");
	}
}

/*
 * Holds product names, registry paths and ids, plus a lazily built singleton whose fields hold
 * settings read from system parameters. Static members load when the class is first used: ids are
 * computed through GeneralUtil from the full display names, then PRODUCTS links five of those ids
 * to their names for lookups both ways. Instance fields are read once, when getInstance first
 * constructs the object.
 */
package com.zoho.za.ueba.common.constants;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.util.HashSet;

public class ProductConstants {

	private ProductConstants() {

	}

	/**
	 * volatile makes the object built by one thread in getInstance visible to threads that pass
	 * the unsynchronized null check.
	 */
	private static volatile ProductConstants instance = null;

	public static final String PRODUCT_JSON_NAME_LOG360 = "log360";
	public static final String PRODUCT_JSON_NAME_PAM360 = "pam360";
	public static final String PRODUCT_JSON_NAME_CSP = "csp";

	public static ProductConstants getInstance() {

		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each building one.
		if (instance == null) {
			synchronized (ProductConstants.class) {
				if (instance == null) {
					instance = new ProductConstants();
				}
			}
		}
		return instance;
	}

	public static final Boolean PARENT_COMPONENT_TRUE = Boolean.TRUE;

	public static final String PRODUCT_NAME_ME_UEBA = "ManageEngine Log360 UEBA";
	public static final String PRODUCT_NAME_ME_ELA = "ManageEngine EventLog Analyzer";
	public static final String PRODUCT_NAME_ME_LOG360 = "ManageEngine Log360";
	public static final String PRODUCT_NAME_ME_ADAP = "ManageEngine ADAudit Plus";
	public static final String PRODUCT_NAME_ME_CSP = "ManageEngine Cloud Security Plus";
	public static final String PRODUCT_NAME_ME_PAM360 = "ManageEngine PAM360";

	public static final String PRODUCT_NAME_ELA = "EventLog Analyzer";
	public static final String PRODUCT_NAME_LOG360 = "Log360";
	public static final String PRODUCT_NAME_ADAP = "ADAudit Plus";
	public static final String PRODUCT_NAME_CSP = "Cloud Security Plus";
	public static final String PRODUCT_NAME_PAM360 = "PAM360";

	public static final String PRODUCT_REG_PATH_ME_ELA = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{BB2EC963-6E6D-4106-A310-5AE3B31937A9}";
	public static final String PRODUCT_REG_PATH_ME_ADAP = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{B4E87CC6-F195-4CFE-92A2-8439FC3716C9}";
	public static final String PRODUCT_REG_PATH_ME_CSP = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{79D8FF64-89C8-4DB9-94F6-12CCE93E71EC}";
	public static final String PRODUCT_REG_PATH_ME_LOG360 = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{97F3C037-03D3-4CE7-840C-75550519F475}";
	public static final String PRODUCT_REG_PATH_ME_PAM360 = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{6797B7AB-4F00-4C7B-9A2B-B4FA02B50D84}";

	/**
	 * Computed at class load in textual order, so they are set before the static block below fills
	 * PRODUCTS.
	 */
	public static final int PRODUCT_ID_ME_UEBA = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_UEBA);
	public static final int PRODUCT_ID_ME_ELA = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_ELA);
	public static final int PRODUCT_ID_ME_LOG360 = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_LOG360);
	public static final int PRODUCT_ID_ME_ADAP = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_ADAP);
	public static final int PRODUCT_ID_ME_CSP = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_CSP);
	public static final int PRODUCT_ID_ME_PAM360 = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_PAM360);

	public boolean isHtmlFormat = Boolean.parseBoolean(GeneralUtil.getSysParams("IS_HTML_FORMAT"));
	public boolean isDowntimeNotifierEnabled = Boolean
			.parseBoolean(GeneralUtil.getSysParams("IS_DOWNTIME_NOTIFIER_ENABLED"));
	/**
	 * Integer.parseInt throws NumberFormatException when the parameter text is not an integer,
	 * failing the first getInstance call; parseBoolean above instead gives false for anything but
	 * "true" in any case.
	 */
	public int maxExportCount = Integer.parseInt(GeneralUtil.getSysParams("MAX_EXPORT_COUNT"));
	/**
	 * Left null until some caller assigns it.
	 */
	public Boolean isMailConfigured;
	public static HashSet<String> userKeys = new HashSet<String>();
	static {
		userKeys.add("USERNAME");
		userKeys.add("cs_username");
		userKeys.add("User Name");
	}
	/**
	 * A BiMap keeps values unique as well as keys, so put throws IllegalArgumentException if a
	 * name is already bound to a different id.
	 */
	public static final BiMap<Integer, String> PRODUCTS = HashBiMap.create();


	static {
		PRODUCTS.put(PRODUCT_ID_ME_LOG360, PRODUCT_NAME_ME_LOG360);
		PRODUCTS.put(PRODUCT_ID_ME_PAM360, PRODUCT_NAME_ME_PAM360);
		PRODUCTS.put(PRODUCT_ID_ME_ELA,    PRODUCT_NAME_ME_ELA);
		PRODUCTS.put(PRODUCT_ID_ME_ADAP,   PRODUCT_NAME_ME_ADAP);
		PRODUCTS.put(PRODUCT_ID_ME_CSP,    PRODUCT_NAME_ME_CSP);
	}

	/**
	 * Looks up through the inverse view; a name not in PRODUCTS, including the UEBA name, yields
	 * null, and unboxing that to int throws NullPointerException.
	 */
	public static int getProductId(String productName) {
		return PRODUCTS.inverse().get(productName);
	}

	/**
	 * Returns null for an id that is not among the five mapped.
	 */
	public static String getProductName(Integer productId) {
		return PRODUCTS.get(productId);
	}

}

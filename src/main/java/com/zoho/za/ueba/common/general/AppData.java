package com.zoho.za.ueba.common.general;

import com.zoho.za.ueba.common.util.GeneralUtil;

/**
 * Process-wide start-up state the login and setup screens read: whether the default admin
 * password is still in use and whether AD users were imported, as "true"/"false" text. Filled
 * from the system parameters IS_DEFAULT_PASSWORD and IS_USERS_IMPORTED when first used (absent
 * ones count as "true" and "false"); Starter and the handlers update the fields.
 */
public class AppData {

	/**
	 * Volatile, so the double-checked lock in getInstance never hands another thread a partly
	 * built instance.
	 */
	private static volatile AppData instance = null;

	public volatile String isDefaultPassword;
	public volatile String isUsersImported;

	private AppData() {
		isDefaultPassword = valueOrDefault(GeneralUtil.getSysParams("IS_DEFAULT_PASSWORD"), "true");
		isUsersImported = valueOrDefault(GeneralUtil.getSysParams("IS_USERS_IMPORTED"), "false");
	}

	private static String valueOrDefault(String value, String defaultValue) {
		// Blank counts as absent; stored values are trimmed, so " true " reads as "true".
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static AppData getInstance() {
		if (instance == null) {
			synchronized (AppData.class) {
				if (instance == null) {
					instance = new AppData();
				}
			}
		}
		return instance;
	}
}

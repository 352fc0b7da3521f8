/*
 * Lazily created singleton that picks the login view name: "demoLogin" when CommonUtil reports
 * demo mode, otherwise "loginPage".
 */
package com.zoho.za.ueba.client.api.login;

import com.manageengine.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginAPI {

	/**
	 * volatile lets the double-checked lock in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile LoginAPI instance = null;

	public static LoginAPI getInstance() {
		if (instance == null) {
			synchronized (LoginAPI.class) {
				if (instance == null) {
					instance = new LoginAPI();
				}
			}
		}
		return instance;
	}

	public String execute(HttpServletRequest request, HttpServletResponse response) {
		boolean isDemo = CommonUtil.isDemo();
		if (isDemo)
			return "demoLogin";
		return "loginPage";
	}
}

// Stand-in for the host framework's captcha check at login: when the logon captcha is enabled and the
// user has reached its count of failed logins, the login request must carry the text of the captcha
// last shown in the session (request parameter "captcha", session attribute "ADS_CAPTCHA_TEXT").
package com.manageengine.ads.fw.captcha;

import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class CaptchaUtil
{
	public static final String SESSION_ATTRIBUTE = "ADS_CAPTCHA_TEXT";

	private CaptchaUtil()
	{
	}

	public static void verifyCaptchaOnLogin(String loginName, String domainName, HttpServletRequest request) throws LoginException
	{
		JSONObject settings = CaptchaHandler.getLogonCaptchaSettings();
		if (!settings.optBoolean("IS_ENABLED") || ADSAuthenticatorUtil.getFailedLoginCount(loginName, domainName) < settings.optInt("BAD_LOGIN_COUNT", 3))
		{
			return;
		}
		HttpSession session = request.getSession();
		Object expected = session.getAttribute(SESSION_ATTRIBUTE);
		String given = request.getParameter("captcha");
		session.removeAttribute(SESSION_ATTRIBUTE);
		if (expected == null || given == null || !expected.toString().equalsIgnoreCase(given.trim()))
		{
			throw new LoginException("ads.login.common.error.invalid_captcha");
		}
	}
}

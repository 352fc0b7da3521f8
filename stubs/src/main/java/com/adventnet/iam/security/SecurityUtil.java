// Stand-in for the host framework's request-security layer: the names of the anti-CSRF request
// parameter and cookie. They can be set per context with the context init parameters
// "csrf.param.name" and "csrf.cookie.name".
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
	public static final String DEFAULT_CSRF_PARAM_NAME = "csrfparam";

	public static final String DEFAULT_CSRF_COOKIE_NAME = "csrfcookie";

	private SecurityUtil()
	{
	}

	public static String getCSRFParamName(HttpServletRequest request)
	{
		String name = request.getServletContext().getInitParameter("csrf.param.name");
		return name != null ? name : DEFAULT_CSRF_PARAM_NAME;
	}

	public static String getCSRFCookieName(HttpServletRequest request)
	{
		String name = request.getServletContext().getInitParameter("csrf.cookie.name");
		return name != null ? name : DEFAULT_CSRF_COOKIE_NAME;
	}
}

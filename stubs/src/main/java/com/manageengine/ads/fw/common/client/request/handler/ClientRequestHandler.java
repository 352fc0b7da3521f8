// Stand-in for the product framework's ClientRequestHandler: one web client request with its signed-in
// user (session USER_ID, else the thread's credential), locale (I18NUtil) and time zone (the user's
// personal settings).
package com.manageengine.ads.fw.common.client.request.handler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.manageengine.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClientRequestHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private final HttpServletRequest request;

	private final HttpServletResponse response;

	private Long userId = null;

	private Locale locale = null;

	private TimeZone timeZone = null;

	public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
		HttpSession session = request.getSession(false);
		Object sessionUser = session == null ? null : session.getAttribute("USER_ID");
		if (sessionUser != null)
		{
			userId = Long.valueOf(sessionUser.toString());
		}
		else
		{
			try
			{
				Credential credential = AuthUtil.getUserCredential();
				if (credential != null)
				{
					userId = credential.getUserId();
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.FINE, "No credential for the request", e);
			}
		}
		locale = I18NUtil.getLocale(request);
		timeZone = (TimeZone) PersonalizeUtil.getDateTimeFormat(userId, request).get("TIME_ZONE_VALUE");
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public Long getUserID()
	{
		return userId;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	public String getRequestParameter(String name)
	{
		return request.getParameter(name);
	}

	public void setContentType(ResponseType type)
	{
		if (response != null)
		{
			response.setContentType(type.getResponseType());
		}
	}

	public void writeResponse(String text) throws IOException
	{
		PrintWriter writer = response.getWriter();
		writer.write(text);
		writer.flush();
	}
}

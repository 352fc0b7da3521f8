package com.zoho.za.ueba.client;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.manageengine.ads.fw.common.util.PersonalizeUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one servlet request/response pair with the caller's session, credential, role, locale and
 * time zone, all resolved once in the constructor.
 */
public class ClientRequest 
{
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private HttpSession session = null;
	private Long loginID = null;
	private Long userID =  null;
	private Long roleId = null;
	private String roleName = null;
	private Locale locale = null;
	private Credential credential = null;
	private ADSResourceBundle rb = null;
	private TimeZone timeZone = null;
	private String urlEncoding = "utf-8";
	private boolean isAdmin = false;
	
	/**
	 * @param req HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException If the session or the user credential is not available
	 */
	public ClientRequest(HttpServletRequest req, HttpServletResponse response) throws ServletException 
	{
		this.request = req;
		this.response = response;
		
		// getSession() creates a session when none exists, so the null check below guards only
		// against a container that returns null.
		this.session = request.getSession();
		if (this.session == null)
		{
			LogWriter.EXCEPTION.info("Session value received as null");
			throw new ServletException ();
		}
		
		// Retrieving the credential of the current user
		Credential cred = AuthUtil.getUserCredential();
		if(cred == null)
		{
			LogWriter.EXCEPTION.info("Undefined Credentials");
			throw new ServletException();
		}
		
		this.credential = cred;
		// init() needs this.credential, so it must run after the assignment above; PersonalizeUtil
		// below needs this.userID, so it must run after init().
		init();
		
		// If init() failed before userID was set, this call receives a null user ID.
		JSONObject userPersonalizeDetails = PersonalizeUtil.getDateTimeFormat(this.userID, request);
		try 
		{
			// A missing TIME_ZONE_VALUE key raises JSONException and falls back to the JVM default
			// zone; a value of another type would throw ClassCastException, which is not caught
			// here.
			timeZone = (TimeZone) userPersonalizeDetails.get("TIME_ZONE_VALUE");
		}
		catch (JSONException e) 
		{
			timeZone = TimeZone.getDefault();
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Initializes the values for instance variables
	 */
	private void init()
	{
		// Any failure is logged and swallowed, so the remaining fields keep their null/false
		// defaults and callers must expect null user, role, locale or bundle.
		try
		{
			this.rb = UEBAI18N.getInstance().getBundle(this.request);
			this.locale=UEBAI18N.getSupportedLocale(I18NUtil.getLocale(this.request));
			// isAdministrator() takes no user argument, so the result depends on whatever that
			// handler derives for the current thread, not on this.credential.
			this.isAdmin = UEBATechnicianHandler.isAdministrator();
			this.userID = this.credential.getUserId();
			this.loginID = this.credential.getLoginId();
			this.roleId = UEBATechnicianHandler.getUsersRoleId(this.userID);
			this.roleName = UEBATechnicianHandler.getUserRoleName(this.userID);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * To set attribute in session
	 * @param key String
	 * @param value Object
	 */
	public void setSessionAttribute(String key, Object value)
	{
		session.setAttribute(key, value);
	}
	
	/**
	 * Retrieves the value for the specific key from session
	 * @param key String
	 * @return Value for the specific from session
	 */
	public Object getSessionAttribute(String key)
	{
		return session.getAttribute(key);
	}
	
	/**
	 * Retrieves the session ID
	 * @return Session ID
	 */
	public String getSessionId()
	{
		return session.getId();
	}
	
	/**
	 * Retrieves the current user ID
	 * @return Current user ID
	 */
	public Long getUserId()
	{
		return this.userID;
	}
	
	/**
	 * To get the suffix for the selected language
	 * @return Language suffix for the selected language
	 */
	public String languageSuffix() 
	{
		// The cast assumes the session attribute, when present, is a String; anything else throws
		// ClassCastException.
		String languageSuffix = (String)getSessionAttribute("LANGUAGE_SUFFIX");
		if( languageSuffix == null ) 
		{
			languageSuffix = "_en_US";
		}
		return languageSuffix;
	}
	
	/**
	 * Retrieves the resource bundle
	 * @return Resource bundle object
	 */
	public ADSResourceBundle getRb()
	{
		return rb;
	}
	
	/**
	 * Retrieves the locale
	 * @return Locale object
	 */
	public Locale getLocale()
	{
		return this.locale;
	}
	
	/**
	 * Retrieves the time zone
	 * @return Time zone object
	 */
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
	
	/**
	 * Whether the current user is an administrator
	 * @return <code>true</code> if the current user is an administrator else <code>false</code>
	 */
	public boolean isAdmin()
	{
		return this.isAdmin;
	}
	
	/**
	 * Retrieves the current user's role id
	 * @return Role ID of the current user
	 */
	public Long getRoleId()
	{
		return this.roleId;
	}
	
	/**
	 * Retrieves the current user's role name
	 * @return Role name of the current user
	 */
	public String getRoleName()
	{
		return this.roleName;
	}
	
	/**
	 * To set the headers for the response
	 * @param type MIME type of response string
	 */
	public void setContentType(ResponseType type)
	{
		this.response.setContentType(type.getResponseType());
	}
	
	/**
	 * To get request parameter value
	 * @param key String
	 * @return Request parameter value corresponds to key
	 */
	public String getRequestParameter(String key)
	{
		return this.request.getParameter(key);
	}
	
	/**
	 * Writes response in response object
	 * @param responseString Server response string
	 * @throws IOException if the response writer cannot be obtained
	 */
	public void writeResponse(String responseString) throws IOException
	{
		// Overrides any type set earlier through setContentType, so responses written here are
		// always sent as JSON.
		this.response.setContentType("application/json;charset="+urlEncoding);
        PrintWriter printWriter = this.response.getWriter();
        printWriter.println(responseString);
        // Closing the writer commits the response; nothing more can be written to it after this
        // call.
        printWriter.close();
	}
}

/*
 * Servlet filter that decides for each request whether it may continue down the filter chain.
 * doFilter lets URIs that fully match the EXCLUDE_URL_PATTERN init parameter straight through,
 * except those starting with /RestAPI/WC. For all other requests it reads domain and operation
 * from an optional "req" JSON parameter and, for /RestAPI/WC paths, appends a method or operation
 * name to the path. checkForAccess then matches that path against the action table and the role
 * data stored in the session. Allowed requests run the chain and are tracked; denied requests get
 * a JSON body carrying errorCode 401 instead.
 */
package com.zoho.za.ueba.client.admin.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.ueba.client.admin.authentication.ADSAuthHandler;
import com.zoho.za.ueba.client.admin.session.SessionListener;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.metracker.UEBAMETracker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides authorization for logged in user
 */
public class Authorization implements Filter
{
	/**
	 * Both type ids are loaded once, when the class loads; checkForAccess compares an action's
	 * ACTION_TYPE_ID with them to choose between the per-domain role check and the check over all
	 * the user's roles.
	 */
	private static final Long DOMAIN_ACTION = DataObjectUtil.getUVHValues("ADSActionTypes", "ADSActionTypes:TYPE_ID:DOMAIN_ACTIONS");
	private static final Long COMMON_ACTION = DataObjectUtil.getUVHValues("ADSActionTypes", "ADSActionTypes:TYPE_ID:COMMON_ACTIONS");
	/**
	 * Set only by init and read in doFilter, so init must run before the first request.
	 */
	private FilterConfig config = null;

	public void init(FilterConfig filterConfig)
	{
		this.config = filterConfig;
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain)
	{
		try
		{
			HttpServletRequest request = (HttpServletRequest) servletrequest;
			HttpServletResponse response = (HttpServletResponse) servletresponse;
			HttpSession session = request.getSession();
			String domainName = "";
			String urlPath = request.getRequestURI();
			Object operation = null;
			String excludedURLs = config.getInitParameter("EXCLUDE_URL_PATTERN");
			// Pattern.matches must match the whole URI, not just part of it, and any path starting
			// with /RestAPI/WC is never excluded, so it always goes through checkForAccess.
			if (excludedURLs != null && Pattern.matches(excludedURLs, urlPath) && !urlPath.startsWith("/RestAPI/WC"))
			{
				filterchain.doFilter(servletrequest, servletresponse);
				// After the chain has run, the response writer of /servlet/ paths is closed here,
				// before tracking.
				if (urlPath.startsWith("/servlet/"))
				{
					response.getWriter().close();
				}
				UEBAMETracker.getInstance().track(request, response, urlPath);
				return;
			}

			// The req value may be Base64-encoded or plain JSON; Base64.isBase64 picks the branch.
			// If a key is absent, domainName stays empty and operation stays null.
			if (request.getParameterMap().containsKey("req"))
			{
				String req = request.getParameter("req");
				JSONObject reqData = new JSONObject(Base64.isBase64(req) ? new String(Base64.decodeBase64(req)) : req);
				if (reqData.has("domain"))
				{
					domainName = reqData.get("domain").toString();
				}
				operation = reqData.has("operation") ? reqData.get("operation") : null;
			}

			// The extended path is the ACTION_URL looked up later, and mTCall wins over operation.
			// For example, /RestAPI/WC/Incident with mTCall=getList becomes
			// /RestAPI/WC/Incident/getList. lastIndexOf matches the prefix anywhere in the URI.
			if (urlPath.lastIndexOf("/RestAPI/WC") != -1)
			{
				if (request.getParameterMap().containsKey("mTCall"))
				{
					String method = request.getParameter("mTCall");
					urlPath = urlPath + "/" + method;
				}
				else if (operation != null)
				{
					urlPath = urlPath + "/" + operation.toString();

				}
			}

			servletrequest.setCharacterEncoding("UTF-8");
			servletresponse.setCharacterEncoding("UTF-8");
			// When access is denied the chain is never called; only a JSON error body is written,
			// and the HTTP status is left as it is.
			if (checkForAccess(session, urlPath, domainName, response, request))
			{
				filterchain.doFilter(servletrequest, servletresponse);
				if(urlPath.startsWith("/RestAPI/WC/Incident"))
				{
					response.getWriter().close();
				}
				UEBAMETracker.getInstance().track(request, response, urlPath);
			}
			else
			{
				JSONObject respData = new JSONObject();
				respData.put("errorCode", 401);
				respData.put("errorMsg", "ueba.common.noAuthorization");
				response.getWriter().print(respData);
			}
		}
		catch (JSONException e)
		{
			// Errors are logged only, so a failure before the chain runs leaves the response
			// without a body.
			LogWriter.EXCEPTION.severe("Inside Authorization.doFilter(): JSONException occurred!");
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns true for any URL with no ADSActions row, so unregistered paths are open, and returns
	 * false on any exception. Common actions drop the domain. Domain actions, and any request that
	 * still carries a domain, are checked against one role. All other actions are checked against
	 * the user's full role set.
	 */
	public static boolean checkForAccess(HttpSession session, String urlPath, String domainName, HttpServletResponse response, HttpServletRequest request)
	{
		try
		{
			DataObject dobj = ADSAuthHandler.getActionsDO();
			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_URL"), urlPath, QueryConstants.EQUAL);
			Row action = dobj.getRow("ADSActions", criteria);
			if (action == null)
			{
				return true;
			}

			Long actionType = (Long) action.get("ACTION_TYPE_ID");
			boolean isDomainAction = (actionType.compareTo(DOMAIN_ACTION) == 0) ? Boolean.TRUE : Boolean.FALSE;
			boolean isCommonAction = (actionType.compareTo(COMMON_ACTION) == 0) ? Boolean.TRUE : Boolean.FALSE;
			// Clearing the domain keeps a common action off the per-domain branch below.
			if (isCommonAction)
			{
				if (!domainName.isEmpty())
				{
					domainName = "";
				}
			}

			// If the current session lacks allDomainsDelegated, SessionListener supplies another
			// session. A secure, HttpOnly JSESSIONIDUEBA cookie holding that session's id is then
			// added so later requests present it.
			if ((session == null) || (session.getAttribute("allDomainsDelegated") == null))
			{
				session = SessionListener.getValidSession(request);
				if ((session == null) || (session.getAttribute("allDomainsDelegated") == null))
				{
					return false;
				}
				else
				{
					Cookie myCookie = new Cookie("JSESSIONIDUEBA", session.getId());
					myCookie.setSecure(true);
					myCookie.setHttpOnly(true);
					response.addCookie(myCookie);
				}
			}
			// A single role is chosen: the role under a fixed key when all domains are delegated,
			// otherwise the role mapped to this domain. Access needs an ADSRoleVsActions row
			// pairing that role with this action. A domain missing from domainVsRoles makes
			// getLong throw, which the catch turns into false.
			if (isDomainAction || !domainName.isEmpty())
			{
				long roleId;
				if ((Boolean) session.getAttribute("allDomainsDelegated"))
				{
					roleId = ((JSONObject) session.getAttribute("domainVsRoles")).getLong("Log360 UEBA Authentication");
				}
				else
				{
					roleId = ((JSONObject) session.getAttribute("domainVsRoles")).getLong(domainName);
				}
				Long actionId = (Long) action.get("ACTION_ID");
				DataObject roledobj = ADSAuthHandler.getRoleVsActionsDO();
				Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
				Criteria actionCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), actionId, QueryConstants.EQUAL);
				Row role = roledobj.getRow("ADSRoleVsActions", roleCriteria.and(actionCriteria));
				return (role != null);
			}

			// The request passes when the actions authorized for these roles include a row
			// matching the same ACTION_URL criteria.
			List<Long> userRoles = new ArrayList<Long>();
			if ((Boolean) session.getAttribute("allDomainsDelegated"))
			{
				userRoles.add(((JSONObject) session.getAttribute("domainVsRoles")).getLong("Log360 UEBA Authentication"));
			}
			else
			{
				userRoles = (List<Long>) session.getAttribute("userRoles");
			}

			DataObject roledobj = ADSAuthHandler.getAuthorizedActionsDO(userRoles);
			if (!(roledobj.isEmpty()) && (roledobj.getRow("ADSActions", criteria) != null))
			{
				return true;
			}
			return false;

		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}
}

/*
 * Serves in-app requests steered by the "url", "operation" and "isResource" parameters. It stores
 * the locale in the session, then does one of three things: streams a servlet-context resource
 * back Base64-encoded, forwards to another URL through wrappers that feed cookies set during the
 * forward back into the forwarded request, or writes a JSON tree of reports. The resource read and
 * the forward are both gated by Authorization.checkForAccess. The report tree comes from
 * ReportUtil and is reshaped by updateReportsList, which getReportsList also uses.
 */
package com.zoho.za.ueba.client.api.integ;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.client.admin.filter.Authorization;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetURIResponse {
	/**
	 * Assigned once under the class lock in getInstance; volatile so a thread that sees it
	 * non-null also sees a fully built object.
	 */
	private static volatile GetURIResponse instance = null;

	/**
	 * Double-checked locking: the first test skips the lock once created, and the second stops two
	 * threads that both saw null from each building an instance.
	 */
	public static GetURIResponse getInstance() {
		if (instance == null) {
			synchronized (GetURIResponse.class) {
				if (instance == null) {
					instance = new GetURIResponse();
				}
			}

		}
		return instance;
	}

	private GetURIResponse() {

	}

	/**
	 * This method returns the response for the API URI received.
	 * 
	 * @param req
	 * @param res
	 * @return String
	 */
	public String execute(HttpServletRequest req, HttpServletResponse res) {
		try {
			String url = req.getParameter("url");
			String operation = req.getParameter("operation");
			String isResource = req.getParameter("isResource");
			String domainName = req.getParameter("domainName");
			HttpSession session = req.getSession();
			Locale locale;
			// An explicit "locale" parameter wins over the request's own locale; the choice is
			// reused for the i18n attributes and the report bundle below.
			if(req.getParameter("locale") != null)
			{
			locale = I18NUtil.getLocale(req.getParameter("locale"));
			}
			else
			{
			locale=req.getLocale();
			}
			req.getSession().setAttribute("USER_LOCALE", locale);
			req.getSession().setAttribute("IS_APPS_PANE_LOADED", "true");

			// A bare "index.html" in any letter case becomes the root path and is always
			// forwarded, even when isResource was "true".
			if (url != null && url.equalsIgnoreCase("index.html")) {
				url = "/index.html";
				isResource = "false";
			}

			if (Boolean.parseBoolean(isResource)) {
				// Resource paths must be absolute within the context, so "img/a.png" becomes
				// "/img/a.png"; a null url becomes "/null".
				url = (url != null && url.startsWith("/")) ? url : "/" + url;

				try {
					if (Authorization.checkForAccess(session, url, domainName, res, req)) {
						byte[] data = IOUtils.toByteArray(req.getSession().getServletContext().getResourceAsStream(url));

						// The bytes are sent as Base64 text, so the caller must decode them; three
						// bytes become four characters.
						res.getOutputStream().write(Base64.encodeBase64(data));
					} else {
						LogWriter.EXCEPTION.severe("Unauthorized resource URL access - " + url);
					}
				} catch (Exception e) {
					// Failures here are logged at info level with the url only, and the response
					// body stays empty.
					LogWriter.UEBA.info("Caught exception in GetURIResponse.execute: " + url);

				}

			} else {
				// Only the forward and report-list paths refresh session credentials and i18n
				// attributes.
				GeneralUtil.setSessionAndCredentials(session, req);
				UEBAADAuthentication.setI18nSessionAttributes(session, locale);

				res.setCharacterEncoding("UTF-8");

				if (url != null) {
					// Shared by both wrappers: filled by the response wrapper during the forward
					// and read by the request wrapper.
					List<Cookie> cookies = new ArrayList<Cookie>();
					JSONObject cookieMap = new JSONObject();
					// Records each cookie the forwarded target adds, keyed by name so a later
					// cookie replaces an earlier value, and still passes it to the real response.
					HttpServletResponseWrapper finalRes = new HttpServletResponseWrapper(res) {
						@Override
						public void addCookie(Cookie cookie) {
							cookies.add(cookie);
							try {
								cookieMap.put(cookie.getName(), cookie.getValue());
							} catch (Exception exp) {
								LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exp));
							}
							super.addCookie(cookie);
						}
					};

					HttpServletRequestWrapper finalReq = new HttpServletRequestWrapper(req) {
						@Override
						public String getParameter(String name) {
							String[] values = getParameterMap().get(name);
							String value = (values != null) ? values[0] : null;
							// A cookie set during this forward under the same name overrides the
							// submitted parameter.
							try {
								// If this parameter's value is stored in cookieMap (self-generated) use that
								// value instead
								if (cookieMap.has(name))
									value = cookieMap.optString(name, null);
								if (value != null) {
									// Base64 decode the value when it is a valid URL-safe Base64 encoding
									String decodedValue = new String(Base64.decodeBase64(value), StandardCharsets.UTF_8);

									// Keeps the decoding only if re-encoding it as unpadded
									// URL-safe Base64 gives back the exact input; "YQ==" decodes
									// to "a" but re-encodes as "YQ", so it stays "YQ==".
									if (value.equals(Base64.encodeBase64URLSafeString(decodedValue.getBytes()))) {
										value = decodedValue;
									}
								}
							} catch (Exception exp) {
								LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exp));
							}
							return value;
						}

						@Override
						public String[] getParameterValues(String name) {
							// Always a one-element array, so extra values are lost and an absent
							// name gives an array holding null.
							return new String[] { this.getParameter(name) };
						}

						@Override
						public Cookie[] getCookies() {
							Cookie[] result = null;

							try {
								// Cookies sent with the request take precedence; only when there
								// are none are the cookies added during the forward returned.
								result = super.getCookies();
								if (result != null)
									return result;
								else
									return cookies.toArray(new Cookie[0]);
							} catch (Exception ex) {
								LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
							}
							return null;
						}
					};
					// A refusal is only logged and leaves the response empty.
					if (Authorization.checkForAccess(session, url, domainName, res, req)) {
						req.getRequestDispatcher(url).forward(finalReq, finalRes);
					} else {
						LogWriter.EXCEPTION.severe("Unauthorized URL access - " + url);
					}
				} else if (operation != null && operation.equalsIgnoreCase("getReportsList")) {
					// Reached only without a url; with neither url nor this operation nothing is
					// written.
					JSONArray reportsList = new JSONArray();

					ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(locale);
					ReportUtil.reportsListHierarchy(reportsList, rb);

					updateReportsList(reportsList);
					res.getWriter().write(reportsList.toString());
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// All output goes to the response; the return value is always null.
		return null;
	}

	/**
	 * This method returns the json response for the request from Reports
	 * Navigation Menu Pane.
	 * 
	 * @param req
	 * @param res
	 * @return String
	 */
	public String getReportsList(HttpServletRequest req, HttpServletResponse res) {
		// Same locale choice and report tree as the getReportsList operation of execute, but the
		// session is left untouched.
		try {
			Locale locale;
			if(req.getParameter("locale") != null)
			{
			locale = I18NUtil.getLocale(req.getParameter("locale"));
			}
			else
			{
			locale=req.getLocale();
			}
			
			JSONArray reportsList = new JSONArray();

			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(locale);
			ReportUtil.reportsListHierarchy(reportsList, rb);

			updateReportsList(reportsList);
			res.setCharacterEncoding("UTF-8");
			res.getWriter().write(reportsList.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return null;
	}

	/**
	 * Replace keys modelId, name with "REPORT_ID", "NAME" and for list update
	 * recursively
	 * 
	 * @param reportsList
	 */
	private static void updateReportsList(JSONArray reportsList) {
		// Rewrites each node in place; "name", "routeName" and "modelId" remain next to the new
		// keys.
		try {
			for (int i = 0; i < reportsList.length(); i++) {
				JSONObject report = reportsList.getJSONObject(i);
				report.put("NAME", report.optString("name", null));

				if (report.has("routeName")) {
					// Every ".all-reports" is replaced, e.g. "reports.all-reports" becomes
					// "reports/all-reports".
					report.put("ROUTE", report.optString("routeName", null).replace(".all-reports", "/all-reports"));
				}
				if (report.has("list")) {
					// A node with "list" is a group whose children move to "LIST" and are
					// rewritten recursively; other nodes are leaves.
					JSONArray list = (JSONArray) report.remove("list");
					report.put("LIST", list);
					updateReportsList(list);
				} else {
					// A leaf without "modelId" throws, ending processing of the rest of this array
					// only; the caller's loop continues.
					report.put("REPORT_ID", report.get("modelId"));
				}
			}
		} catch (JSONException e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}

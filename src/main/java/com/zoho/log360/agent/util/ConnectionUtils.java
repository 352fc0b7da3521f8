/*
 * Talks to the Log360 service using short-lived OAuth access tokens. The stored auth token is
 * exchanged for an access token, which is cached until now plus the response's ttl, and
 * getAuthorizedResponse puts it in the Authorization header; agent properties are fetched that way
 * and cached the same way. Threat requests use a separate cache, host and trimmed threat token.
 * clean() drops the cached responses so the next call fetches them again, and the configuration
 * calls use it after a token changes.
 */
package com.zoho.log360.agent.util;

import com.zoho.log360.agent.service.AgentService;
import com.zoho.log360.agent.status.DBSyncStatus;
import com.zoho.log360.agent.status.LogSyncStatus;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * all server connection utils
 */
public class ConnectionUtils {

	private static final Logger LOGGER = Logger.getLogger(ConnectionUtils.class.getName());

	/**
	 * Absolute expiry times in epoch milliseconds; each is checked only while its cached object is
	 * non-null.
	 */
	private static long accessTokenValidUptoMills;
	private static long agentPropertiesValidUptoMills;
	private static long threatValidUptoMills;

	private static JSONObject loginDetails;
	private static JSONObject agentProperties;
	private static JSONObject threatLoginDetails;
	/**
	 * Set to true after a 401 from the threat token exchange and to false after a successful one;
	 * other failures leave it unchanged.
	 */
	public static boolean updateAccessKey;

	private synchronized static String getAccessToken() throws JSONException,
			IOException {
		if (loginDetails == null || System.currentTimeMillis() > accessTokenValidUptoMills) {
			//get accessToken from server
			final StringBuilder loginDetailsUrlBuilder = new StringBuilder()
					.append(AgentUtils.getProperty(AgentUtils.PROP_KEY_LOG360_HOST_URL))
					.append("/getAccessToken?refToken=");

			// URL-encoded so that characters such as + or / in the token survive as a query
			// parameter.
			String encRefToken = URLEncoder.encode(AgentUtils.getAuthToken(), "UTF-8");
			LOGGER.log(Level.INFO, "getLoginDetails : Url : {0}{1}",
					new Object[] { loginDetailsUrlBuilder, ConnectionUtils.hideToSecure(encRefToken) });

			loginDetailsUrlBuilder.append(encRefToken);
			HttpUtils.HttpResult loginDetailsResult = HttpUtils.getUrlResponseString(loginDetailsUrlBuilder.toString());
			if (!loginDetailsResult.isSuccess()) {
				// A 401 marks both sync statuses as invalid key and any other failure marks them
				// as failed; both cases then throw, so no request is sent without a token.
				if (loginDetailsResult.getStatus() == 401) {
					DBSyncStatus.INVALID_KEY.setStatus();
					LogSyncStatus.INVALID_KEY.setStatus();
				} else {
					DBSyncStatus.FAILED.setStatus();
					LogSyncStatus.FAILED.setStatus();
				}
				throw new IOException("Couldn't get access token from Log360 service : " + loginDetailsResult);
			}

			LOGGER.log(Level.FINE, "loginDetails:{0}", loginDetailsResult);
			String content = loginDetailsResult.getContent();
			loginDetails = new JSONObject(content);
			// The ttl is added as milliseconds: a ttl of 3600000 keeps the token cached for one
			// hour.
			accessTokenValidUptoMills = System.currentTimeMillis() + loginDetails.getLong("ttl");
			String accessToken = loginDetails.getString("oAuthAccessToken");
			LOGGER.log(Level.INFO, "got accessToken:{0}", ConnectionUtils.hideToSecure(accessToken));
		}
		// Reads from the cache, so no network call is made within the ttl.
		return loginDetails.getString("oAuthAccessToken");
	}

	/**
	 * Unlike the main token exchange, a failure here leaves the sync statuses untouched and only
	 * sets updateAccessKey on a 401.
	 */
	private synchronized static JSONObject getThreatLoginDetails() throws JSONException,	IOException {
		if (threatLoginDetails == null || System.currentTimeMillis() > threatValidUptoMills) {
			//get accessToken from server
			final StringBuilder loginDetailsUrlBuilder = new StringBuilder()
					.append(ThreatAnalyticsAgentConstants.getThreatAnalyticsHostURI())
					.append("/getAccessToken?refToken=");


			String threatAuthToken = AgentUtils.getThreatAuthToken();
			// The token is sent without its data center prefix; here the prefix only selects the
			// host above.
			threatAuthToken = ThreatAnalyticsAgentConstants.trimAccessToken(threatAuthToken);
			String encRefToken = URLEncoder.encode(threatAuthToken, "UTF-8");
			LOGGER.log(Level.INFO, "getLoginDetails : Url : {0}{1}",
					new Object[] { loginDetailsUrlBuilder, ConnectionUtils.hideToSecure(encRefToken) });

			loginDetailsUrlBuilder.append(encRefToken);
			HttpUtils.HttpResult loginDetailsResult = HttpUtils.getUrlResponseString(loginDetailsUrlBuilder.toString());
			if (!loginDetailsResult.isSuccess()) {
				if (loginDetailsResult.getStatus() == 401){
					updateAccessKey = true; // signals that a new access key is needed
				}
				throw new IOException("Couldn't get access token from Log360 service : " + loginDetailsResult);
			}
			updateAccessKey = false;
			LOGGER.log(Level.FINE, "loginDetails:{0}", loginDetailsResult);
			String content = loginDetailsResult.getContent();
			threatLoginDetails = new JSONObject(content);
			threatValidUptoMills = System.currentTimeMillis() + threatLoginDetails.getLong("ttl");
			String accessToken = threatLoginDetails.getString("oAuthAccessToken");
			LOGGER.log(Level.INFO, "got accessToken:{0}", ConnectionUtils.hideToSecure(accessToken));
		}
		return threatLoginDetails;
	}

	public static void initAgentProperties() throws JSONException, IOException {
		// Not synchronized itself; getAgentProperties wraps it in the class lock.
		if (agentProperties == null || System.currentTimeMillis() > agentPropertiesValidUptoMills) {
			HttpGet agentPropertiesGet = new HttpGet(AgentUtils.getProperty(AgentUtils.PROP_KEY_LOG360_HOST_URL)
					+ "/agentProperties?buildNumber=" + AgentUtils.getBuildNum() + "&propNeeded=default");

			HttpUtils.HttpResult agentPropertiesResult = getAuthorizedResponse(agentPropertiesGet);
			LOGGER.log(Level.INFO, "agentProperties Result:{0}", agentPropertiesResult);
			if (!agentPropertiesResult.isSuccess()) {
				DBSyncStatus.FAILED.setStatus();
				LogSyncStatus.FAILED.setStatus();
				throw new IOException("Unable to get agent Properties - " + agentPropertiesResult);
			}

			agentProperties = new JSONObject(agentPropertiesResult.getContent());
			agentPropertiesValidUptoMills = System.currentTimeMillis() + agentProperties.getLong("ttl");

			// A missing canSyncLogs counts as true; false marks log sync as incompatible, stores
			// that flag and stops log sync, without stopping DB sync here.
			if (!agentProperties.optBoolean("canSyncLogs", true)) {
				LogSyncStatus.INCOMPATIBLE_BUILD.setStatus();
				DBUtils.setAgentProperty("logSyncInCompatible", "true");
				AgentService.stopLogSync();
			}
		}
	}

	public synchronized static JSONObject getAgentProperties() throws JSONException, IOException {
		initAgentProperties();
		return agentProperties;
	}

	/**
	 * Expiry times are left as they are; nulling the objects is enough to force a fresh fetch on
	 * the next call.
	 */
	public synchronized static void clean() {
		agentProperties = null;
		loginDetails = null;
		cleanThreatLoginDetails();
	}

	public synchronized static void cleanThreatLoginDetails() {
		threatLoginDetails = null;
	}

	public static HttpUtils.HttpResult getAuthorizedResponse(HttpRequestBase request) throws JSONException, IOException {
		return getAuthorizedResponse(request, false);
	}

	/**
	 * Each call may first trigger a token exchange, so it can throw that exchange's IOException
	 * before the request is sent.
	 */
	public static HttpUtils.HttpResult getAuthorizedResponse(HttpRequestBase request, boolean getStreamQuietly)
			throws JSONException, IOException {
		String accessToken = getAccessToken();
		request.setHeader("Authorization", "Zoho-oauthtoken " + accessToken);
		return HttpUtils.getResponse(request, getStreamQuietly);
	}

	public static HttpUtils.HttpResult getAuthorizedThreatResponse(HttpRequestBase request) throws JSONException,	IOException {
		String accessToken = getThreatAccessToken();
		request.setHeader("Authorization", "Zoho-oauthtoken " + accessToken);
		return HttpUtils.getResponse(request);
	}

	private static String getThreatAccessToken() throws JSONException, IOException {
		return getThreatLoginDetails().getString("oAuthAccessToken");
	}

	public static String getFileUploadUrl() throws JSONException, IOException {
		return getAgentProperties().getString("fileUploadUrl");
	}

	public static JSONObject getFileUploadHeaders() throws JSONException, IOException {
		return getAgentProperties().getJSONObject("fileUploadHeaders");
	}

	/**
	 * Any JSON or network failure yields null, so callers must handle a null status.
	 */
	public static String getAgentStatus() {
		try {
			return getAgentProperties().getString("agentStatus");
		} catch (JSONException | IOException e) {
			return null;
		}
	}

	private static String hideToSecure(String source) {
		return hideToSecure(source, 8, 5);
	}

	/**
	 * Keeps the first 8 and last 5 characters by default, so a 20-character token becomes
	 * characters 0–7, then "*****", then characters 15–19; when the kept counts exceed the length,
	 * the text is returned whole.
	 */
	private static String hideToSecure(String source, final int showStartNChars, final int showEndNChars) {
		int len = source.length();
		if (showStartNChars + showEndNChars > len) {
			return source;
		}
		return source.substring(0, showStartNChars) + "*****" + source.substring(len - showEndNChars);
	}

}

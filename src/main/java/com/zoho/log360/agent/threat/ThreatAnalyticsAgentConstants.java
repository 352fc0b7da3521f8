/*
 * Picks the threat analytics host from the stored threat auth token and caches the feed and
 * dynamic-data URLs built from it. The token's text before its first dot decides the host: a
 * non-numeric prefix names a data center whose host property is read, and otherwise the default
 * host property is used. loadURI fills the three cached URLs on first use and clearURI resets
 * them, so a token change is seen on the next getter call.
 */
package com.zoho.log360.agent.threat;

import com.zoho.log360.agent.util.AgentUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Config values for threat sync.
 */
public class ThreatAnalyticsAgentConstants {

	public static final Charset INTERMEDIATE_CHARSET = StandardCharsets.UTF_8;
	public static final String INTERMEDIATE_FIELDS_DELIMITER = "\t",
			INTERMEDIATE_RECORDS_DELIMITER = "\n";

	/**
	 * Matches everything up to the first dot, or the whole string when it has no dot; find()
	 * always succeeds, possibly with an empty match.
	 */
	private static final Pattern KEY_PREFIX_PATTERN = Pattern.compile("[^\\.]*", Pattern.CASE_INSENSITIVE);

	private enum DCHost {

		EU("log360.threat.host_eu.url"),
		AU("log360.threat.host_au.url"),
		CA("log360.threat.host_ca.url"),
		IN("log360.threat.host_in.url");

		private final String host;

		DCHost(String host) {
			this.host = host;
		}

		public String getHost() {
			return host;
		}
	};

	private static String threatAnalyticsHostURI;
	private static String threatAnalyticsURI;
	private static String threatAnalyticsDynamicURI;

	/**
	 * When the host property is missing, the host stays null and the two endpoint URLs are left as
	 * they were, so each getter call tries loading again.
	 */
	private static void loadURI() {
		String authToken = AgentUtils.getThreatAuthToken();
		threatAnalyticsHostURI = getThreatAnalyticsHostURI(authToken);
		if (threatAnalyticsHostURI != null) {
			threatAnalyticsURI = threatAnalyticsHostURI + "/v2/getThreatAnalyticsFeedUpdates";
			threatAnalyticsDynamicURI = threatAnalyticsHostURI + "/v2/getThreatAnalyticsDynamicData";
		}
	}

	public static void clearURI(){
		threatAnalyticsDynamicURI = null;
		threatAnalyticsURI = null;
		threatAnalyticsHostURI = null;
	}

	public static String getThreatAnalyticsHostURI() {
		if (threatAnalyticsHostURI == null) {
			synchronized (ThreatAnalyticsAgentConstants.class) {
				if (threatAnalyticsHostURI == null) {
					loadURI();
				}
			}
		}
		return threatAnalyticsHostURI;
	}

	public static String getThreatAnalyticsDynamicUri() {
		if (threatAnalyticsDynamicURI == null) {
			synchronized (ThreatAnalyticsAgentConstants.class) {
				if (threatAnalyticsDynamicURI == null) {
					loadURI();
				}
			}
		}
		return threatAnalyticsDynamicURI;
	}

	public static String getThreatAnalyticsUri() {
		if (threatAnalyticsURI == null) {
			synchronized (ThreatAnalyticsAgentConstants.class) {
				if (threatAnalyticsURI == null) {
					loadURI();
				}
			}
		}
		return threatAnalyticsURI;
	}

	// a non-numeric prefix is a data center code that is cut off the token
	public static String trimAccessToken(String accessToken) {
		// For example, "eu.xyz" gives the prefix "eu", which is not numeric, so the first three
		// characters are dropped and "xyz" is returned; "123.xyz" is returned unchanged.
		Matcher match = KEY_PREFIX_PATTERN.matcher(accessToken);
		String prefix = match.find() ? match.group(0) : null;
		return !isNumeric(prefix) ? accessToken.substring(3) : accessToken;
	}

	public static String getThreatAnalyticsHostURI(String authToken) {
		Matcher match = KEY_PREFIX_PATTERN.matcher(authToken);
		String prefix = match.find() ? match.group(0) : null;
		if (!isNumeric(prefix)){
			// For "au.xyz" this reads log360.threat.host_au.url; a prefix naming no DCHost
			// constant, including an empty one, makes valueOf throw IllegalArgumentException.
			DCHost dcHost  = DCHost.valueOf(prefix.toUpperCase());
			return AgentUtils.getProperty(dcHost.getHost());
		}
		return AgentUtils.getProperty("log360.threat.host.url");
	}

	public static String getThreatAnalyticsDynamicUri(String authToken) {
		// Also overwrites the cached host shared with the no-argument getters, but does not
		// rebuild the cached endpoint URLs.
		threatAnalyticsHostURI = getThreatAnalyticsHostURI(authToken);
		if (threatAnalyticsHostURI != null) {
			return threatAnalyticsHostURI + "/v2/getThreatAnalyticsDynamicData";
		}
		return null;
	}

	private static boolean isNumeric(String str) {
		if (str == null) {
			return false;
		}
		try {
			Long.parseLong(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}

package com.zoho.log360.agent.api;

import com.zoho.log360.agent.service.AgentService;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.AgentUtils;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.DBUtils;

import org.json.JSONException;

/**
 * API to configure agent
 */
public class ConfigureAgentAPI {

	private static ConfigureAgentAPI instance;

	private ConfigureAgentAPI() {
	}

	public synchronized void configure(String authToken) throws JSONException {
		configure(authToken, true);
	}

	/**
	 * Configures an agent with the given token and starts syncing logs and DB.
	 * 
	 * @param authToken
	 *            access token
	 * @param reconfigure
	 *            whether the threat URIs are reset and the threat auth token is updated too
	 */
	public synchronized void configure(String authToken, boolean reconfigure) throws JSONException {
		// Cached login details and agent properties are dropped first so the next server call
		// fetches fresh ones for the new token.
		ConnectionUtils.clean();
		DBUtils.setAuthToken(authToken);
		// With reconfigure false, as from enable(), the stored threat token and the resolved
		// threat URIs are kept.
		if (reconfigure) {
			ThreatAnalyticsAgentConstants.clearURI();
			AgentUtils.updateThreatAuthToken(authToken);
		}
		DBUtils.setAgentProperty("agentPaused", "false");
		AgentService.startLogSync();
		// Runs after log sync starts and before DB sync starts, so DB sync begins from the updated
		// last id.
		DBUtils.updateDefaultLastId();
		AgentService.startDBSync();
	}

	public synchronized void updateAccessKey(String newToken) {
		ConnectionUtils.clean();
		DBUtils.setAuthToken(newToken);
		ThreatAnalyticsAgentConstants.clearURI();
		AgentUtils.updateThreatAuthToken(newToken);
		DBUtils.setAgentProperty("agentPaused", "false");
		AgentService.startLogSync();
		DBUtils.updateDefaultLastId();
		AgentService.startDBSync();
	}

	public synchronized void enable() {
		// Nothing happens when no threat token is stored, and the agent stays paused.
		String threatAuthToken = DBUtils.getThreatAuthToken();
		if (threatAuthToken != null) {
			// A stored token with a non-numeric prefix loses its first three characters before it
			// is reused as the main auth token.
			threatAuthToken = ThreatAnalyticsAgentConstants.trimAccessToken(threatAuthToken);
			configure(threatAuthToken, false);
		}
	}

	/**
	 * Unconfigures the agent and stops syncing.
	 */
	public synchronized void unConfigure() {
		ConnectionUtils.clean();
		ThreatAnalyticsAgentConstants.clearURI();
		// The token is cleared after the URI cache, so a later lookup cannot resolve a host from
		// the old token.
		DBUtils.setAuthToken(null);
		DBUtils.setAgentProperty("agentPaused", "true");
		AgentService.stopLogSync();
		AgentService.stopDBSync();
	}

	/**
	 * Enables sync. called when agent is activated and starts syncing logs and DB.
	 */
	public synchronized void enableSync() throws JSONException {
		ConnectionUtils.clean();
		DBUtils.setAgentProperty("agentPaused", "false");
		AgentService.startLogSync();
		DBUtils.updateDefaultLastId();
		AgentService.startDBSync();
	}

	/**
	 * Stops sync so no logs/dbs will be synced
	 */
	public synchronized void disableSync() {
		ConnectionUtils.clean();
		DBUtils.setAgentProperty("agentPaused", "true");
		AgentService.stopLogSync();
		AgentService.stopDBSync();
	}

	/**
	 * Syncs DB just once
	 */
	public synchronized void dbSyncNow() {
		// Enables the scheduled DB sync task if needed and also runs it once immediately.
		AgentUtils.modifySyncScheduler(true);
	}

	/**
	 * get configuration and sync information
	 * 
	 * @return ConfiguredInfo of the agent
	 */
	public ConfiguredInfo getSyncStatus() {
		return new ConfiguredInfo();
	}

	public boolean isThreatSourceConfigured() {
		String threatAccessToken = AgentUtils.getThreatAuthToken();
		return threatAccessToken != null;
	}

	public static ConfigureAgentAPI getInstance() {
		// The check is not synchronized, so two first callers at the same time can each create an
		// instance.
		if (instance == null) {
			instance = new ConfigureAgentAPI();
		}
		return instance;
	}
}

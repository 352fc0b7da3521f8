/*
 * Posts this agent's identity to the server's firewall configuration endpoint and wraps the reply
 * as JSON. The constructor records the app name, agent IP, port, user and milestone version.
 * getDataAsFormat then fills the POST body from those values and performs the call.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;

public class WAFConfigurationFetcher extends WAFAgentServerPostCall {

	public static final String APP_NAME = "appName";

	public static final String AGENT_IP = "agentIP";

	public static final String AGENT_PORT = "agentPort";

	public static final String AGENT_USER = "agentUser";

	public static final String AGENT_VERSION = "agentVersion";

	public static final String PARAM_INCLUDE_PORTAL = "includePortal";

	private String appName;

	private String agentIP;

	private int agentPort;

	private String agentUser;

	private String agentVersion;

	public WAFConfigurationFetcher(WAFAgentProxy agent) {
		super(agent, "/waf/agent/firewallConfiguration");
		this.appName = agent.getWAFApp().getName();
		WAFAgent wafAgent = agent.getWAFAgent();
		this.agentIP = wafAgent.getIp();
		this.agentPort = wafAgent.getPort();
		this.agentUser = wafAgent.getUser();
		
		// A null version is allowed, and initBodyParams then leaves the agentVersion parameter
		// out.
		this.agentVersion = getAgentProxy().getWAFAgentMilestone().getVersion();
	}

	/**
	 * The portal ID is added first, followed by the identity fields. The port is sent as its
	 * decimal string, so 8443 becomes "8443".
	 */
	private void initBodyParams() {
		addPortalIDToBodyParam();
		addBodyParam(APP_NAME, appName);
		addBodyParam(AGENT_IP, agentIP);
		addBodyParam(AGENT_PORT, String.valueOf(agentPort));
		addBodyParam(AGENT_USER, agentUser);
		if (agentVersion != null) {
			addBodyParam(AGENT_VERSION, agentVersion);
		}
		addBodyParam(PARAM_INCLUDE_PORTAL, "true");
	}

	public DataFormat getDataAsFormat() throws WAFAgentServerCallException, WAFAgentException {
		// Parameters are added just before getData, so the request carries the values captured
		// when the object was constructed.
		initBodyParams();
		return new JSONDataFormat(getData());
	}
}

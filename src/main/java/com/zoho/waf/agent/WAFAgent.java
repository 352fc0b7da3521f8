/*
 * Holds one agent's identity and endpoint, built either from a DataFormat record or from plain
 * values. getData writes the fields back under the same keys the record constructor reads, so the
 * two round-trip.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Logger;

public class WAFAgent {

    private static final Logger LOGGER = Logger.getLogger(WAFAgent.class.getName());
    private static final String AGENT_ID = "AGENT_ID";
    private static final String USER = "USER";
    private static final String IP = "IP";
    private static final String PORT = "PORT";
    private static final String AGENT_ENABLED = "AGENT_ENABLED";

    private String agentId;
    private String user;
    private String ip;
    private int port;
    private boolean agentEnabled;
    private String agentVersion;

    public WAFAgent(DataFormat format) {
        this.agentId = format.getString(AGENT_ID);
        this.user = format.getString(USER);
        this.ip = format.getString(IP);
        // Port may be stored as an Integer or a numeric String. When it is absent it stays 0, and
        // a non-numeric String makes parseInt throw NumberFormatException.
        Object port = format.get(PORT);
        if (port != null) {
            this.port = (port instanceof Integer) ? (int) port : Integer.parseInt((String) port);
        }
        Object agentEnabled = format.get(AGENT_ENABLED);
        // Anything other than a stored Boolean, including a missing key, counts as enabled.
        this.agentEnabled = (agentEnabled instanceof Boolean) ? (boolean) agentEnabled : true;
    }

    public WAFAgent(String agentId, String user, String ip) {
        // Without a port the agent defaults to 8080 and, like the four-argument form, starts
        // enabled.
        this(agentId, user, ip, 8080);
    }

    public WAFAgent(String agentId, String user, String ip, int port) {
        this.agentId = agentId;
        this.user = user;
        this.ip = ip;
        this.port = port;
        this.agentEnabled = true;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getUser() {
        return user;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isAgentEnabled() {
        return agentEnabled;
    }

    /**
     * Port is put as an int, a form the record constructor accepts when it reads the record back.
     */
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(AGENT_ID, getAgentId());
        data.put(USER, getUser());
        data.put(IP, getIp());
        data.put(PORT, getPort());
        data.put(AGENT_ENABLED, isAgentEnabled());
        return data;
    }
}

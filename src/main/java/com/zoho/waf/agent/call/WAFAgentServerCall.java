/*
 * Base for HTTP calls from the agent to the WAF server. The URL is the proxy's server host plus a
 * path, and subclasses can add portal or app ids as query parameters. Every read method first runs
 * doCall, which applies the proxy's authenticator if one is set and then sends the request. Reads
 * return the raw stream, the body text, or the body parsed as a JSON object or array. IO and parse
 * failures surface as WAFAgentServerCallException with CALL_FAILED.
 */
package com.zoho.waf.agent.call;

import com.zoho.waf.agent.AgentAuthenticator;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WAFAgentServerCall extends HttpCall {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentServerCall.class.getName());
    private final WAFAgentProxy agentProxy;

    WAFAgentServerCall(WAFAgentProxy agentProxy, String path, HttpMethod method) {
        super(agentProxy.getWAFServerHost() + path, method);
        this.agentProxy = agentProxy;
    }

    public WAFAgentProxy getAgentProxy() {
        return agentProxy;
    }

    protected void addPortalIdToQueryParam() {
        this.addQueryParam("portalId", this.getAgentProxy().getWAFPortal().getPortalID());
    }

    protected void addAppIdToQueryParam() {
        // The app's auto id is sent as its decimal string.
        this.addQueryParam("appId", String.valueOf(this.getAgentProxy().getWAFApp().getAppAutoId()));
    }

    public InputStream getDataAsStream() throws WAFAgentServerCallException, WAFAgentException {
        try {
            this.doCall();
            return this.getResponseStream();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[]{e.getMessage(), this.getURL()});
            throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e.getMessage(), e);
        }
    }

    public JSONObject getData() throws WAFAgentServerCallException {
        String response = this.getDataAsString();
        // An absent body, or one that WAFCommonUtil.isValid rejects, yields null rather than an
        // exception, so callers must check for null. Only a body that fails to parse throws.
        if (response != null && WAFCommonUtil.isValid(response)) {
            try {
                return JSONFactory.library().desJSONObject(response);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[]{e.getMessage(), this.getURL()});
                throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Same flow as getData, except that the body must parse as a JSON array.
     */
    public JSONArray getDataCollection() throws WAFAgentServerCallException {
        String response = this.getDataAsString();
        if (response != null && WAFCommonUtil.isValid(response)) {
            try {
                return JSONFactory.library().desJSONArray(response);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[]{e.getMessage(), this.getURL()});
                throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e.getMessage(), e);
            }
        }
        return null;
    }

    protected String getDataAsString() throws WAFAgentServerCallException {
        // The request is sent and its status checked before the body is read; only errors while
        // reading the body are wrapped here.
        this.doCall();
        try {
            return this.getResponse();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[]{e.getMessage(), this.getURL()});
            throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e.getMessage(), e);

        }
    }

    protected void doCall() throws WAFAgentServerCallException {
        try {
            AgentAuthenticator agentAuthenticator = this.getAgentProxy().getAgentAuthenticator();
            // Authentication is optional: with no authenticator on the proxy the request goes out
            // unchanged, and when one is present it runs on this call before it is sent.
            if (agentAuthenticator != null) {
                agentAuthenticator.authenticate(this);
            }
            this.call();
            if (!this.isSuccess()) {
                LOGGER.log(Level.SEVERE, "Invalid response status code \"{0}\" for uri \"{1}\"", new Object[]{this.getResponseCode(), this.getURL()});
                throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.INVALID_RESPONSE_STATUS);
            }
        } catch (IOException | GeneralException e) {
            LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[]{e.getMessage(), this.getURL()});
            throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e.getMessage(), e);
        }
    }
}

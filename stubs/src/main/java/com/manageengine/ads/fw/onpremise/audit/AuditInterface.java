// Stand-in for the product framework's AuditInterface: the product's audit hook (the "auditImpl"
// plug-in of ADSPlugins), told when a framework feature (e.g. "MAIL", "SMS" server settings) is
// changed, with the request and {STATUS: {sSTATUS | eSTATUS}}.
package com.manageengine.ads.fw.onpremise.audit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface AuditInterface
{
	void updateAuditDetails(String featureName, HttpServletRequest request, JSONObject auditDetails);
}

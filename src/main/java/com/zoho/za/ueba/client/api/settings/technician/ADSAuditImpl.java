/*
 * Turns framework audit callbacks for the MAIL and SMS features into technician audit records
 * under the general settings category; any other feature name records nothing. The STATUS object
 * inside the audit details decides whether the record is a success or a failure, and it supplies
 * the message text.
 */
package com.zoho.za.ueba.client.api.settings.technician;

import com.manageengine.ads.fw.onpremise.audit.AuditInterface;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSAuditImpl implements AuditInterface {

    @Override
    public void updateAuditDetails(String featureName, HttpServletRequest request, JSONObject auditDetails) {

        TechnicianAudit.TechinicianAuditActions techAuditEvent = null;
        if(featureName.equals("MAIL")){
            techAuditEvent = TechnicianAudit.TechinicianAuditActions.MAIL_SERVER;
            recordTechnicianAudit(request, auditDetails, techAuditEvent, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS);
        } else if(featureName.equals("SMS")) {
            techAuditEvent = TechnicianAudit.TechinicianAuditActions.SMS_SERVER;
            recordTechnicianAudit(request, auditDetails, techAuditEvent, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS);
        }
    }

    static void recordTechnicianAudit(HttpServletRequest request, JSONObject auditDetails, TechnicianAudit.TechinicianAuditActions techAuditEvent, TechnicianAudit.TechinicianAuditCategory category){
        JSONObject status = auditDetails.getJSONObject("STATUS");
        // If sSTATUS is present, the record is SUCCESS with that text; otherwise it is FAILED with
        // the eSTATUS text. A missing STATUS, or a missing eSTATUS on failure, throws
        // JSONException before TechnicianAudit is called, so it escapes updateAuditDetails.
        TechnicianAudit.recordTechnicianAudit(request, category, techAuditEvent, status.has("sSTATUS") ? TechnicianAudit.TechinicianAuditStatus.SUCCESS : TechnicianAudit.TechinicianAuditStatus.FAILED, status.has("sSTATUS") ? status.getString("sSTATUS") : status.getString("eSTATUS"));
    }
    
}

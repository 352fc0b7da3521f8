/*
 * Answers the delta agent's consent and scheduling questions from wrapper properties. Each consent
 * method reads its own property, turns it into a boolean, logs it and returns it, so every answer
 * is fixed by configuration and nothing prompts a user. Scheduling ignores what the agent passes
 * in and always asks for a time five minutes from the call.
 */
package com.zoho.za.ueba.startup.deltaagent;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.DeltaAgentUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputProvider implements AgentInputProvider {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    public boolean getConsentForImportCertificate(X509Certificate certificate) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a null, empty or
        // other value of the property denies consent.
        Boolean userConcent = Boolean.parseBoolean(GeneralUtil.getWrapperProperty("ueba.end_user_consent.import_certificate"));
        LOGGER.log(Level.INFO,"End user consent for import certificate "+userConcent);
        return userConcent;
    }

    /**
     * Both arguments go unused; the minimum patch validity does not shift the schedule.
     */
    public LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat) {
        LOGGER.log(Level.INFO,"UEBA Patch will apply on "+LocalDateTime.now().plusMinutes(5));
        // LocalDateTime.now() is read again here, so the returned time can be slightly later than
        // the one just logged.
        return LocalDateTime.now().plusMinutes(5);
    }

    public boolean getSelfSignedPatchConsent(com.zoho.delta.agent.PatchInfo patchInfo) {
        Boolean userConcent = Boolean.parseBoolean(GeneralUtil.getWrapperProperty("ueba.end_user_consent.self_signed_patch"));
        LOGGER.log(Level.INFO,"End user consent for self signed patch "+userConcent);
        return userConcent;
    }

    public boolean getHotswapConsent(List<com.zoho.delta.agent.PatchInfo> list) {
        Boolean userConcent = Boolean.parseBoolean(GeneralUtil.getWrapperProperty("ueba.end_user_consent_for_hot_swapping"));
        LOGGER.log(Level.INFO,"End user consent for hotswapping "+userConcent);
        return userConcent;
    }

    /**
     * Returns true only when the halt property is set to "true"; any other value lets the agent
     * keep running.
     */
    public boolean haltAgent() {
        Boolean userConcent = Boolean.parseBoolean(GeneralUtil.getWrapperProperty("ueba.halt.delta_agent"));
        LOGGER.log(Level.INFO,"End user consent for halting delta agent "+userConcent);
        return userConcent;
    }

    public boolean getEULAConsentForPatch(com.zoho.delta.agent.PatchInfo patchInfo) {
        Boolean userConcent = Boolean.parseBoolean(GeneralUtil.getWrapperProperty("ueba.end_user.consent.license_agreement_patch"));
        LOGGER.log(Level.INFO,"End user consent for license agreement "+userConcent);
        return userConcent;
    }
}

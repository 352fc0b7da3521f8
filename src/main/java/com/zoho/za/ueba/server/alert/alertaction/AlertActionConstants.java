/*
 * Ticketing tool names, plus DEFAULT, used as keys for the per-tool thread counts in
 * AlertActionThreadProvider.
 */
package com.zoho.za.ueba.server.alert.alertaction;

public class AlertActionConstants {

    /**
     * Fallback key, used when no ticketing tool is configured.
     */
    public static final String DEFAULT = "DEFAULT";
    public static final String ALARMS_ONE_CLOUD = "ALARMS_ONE_CLOUD";
    public static final String SERVICE_NOW_CLOUD = "SERVICE_NOW_CLOUD";
    public static final String ZEN_DESK_CLOUD = "ZEN_DESK_CLOUD";
    public static final String KAYAKO_CLOUD = "KAYAKO_CLOUD";
    public static final String JIRA_SERVICE_DESK_CLOUD = "JIRA_SERVICE_DESK_CLOUD";
    public static final String JIRA_SERVICE_DESK_ONPREMISE = "JIRA_SERVICE_DESK_ONPREMISE";
}

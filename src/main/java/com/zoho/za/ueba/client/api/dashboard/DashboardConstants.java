/*
 * Holds string keys for dashboard widgets, each equal to its own name: users' and entities'
 * risk-score distributions, the anomaly trend, and top users and entities by risk score.
 */
package com.zoho.za.ueba.client.api.dashboard;

public class DashboardConstants
{
    public static final String USERS_RISKSCORE_DISTRIBUTION             =  "USERS_RISKSCORE_DISTRIBUTION";
    public static final String ENTITIES_RISKSCORE_DISTRIBUTION          =  "ENTITIES_RISKSCORE_DISTRIBUTION"; 

    public static final String ANOMALY_TREND                            =  "ANOMALY_TREND";
    public static final String TOP_USERS_BY_RISKSCORE                   =  "TOP_USERS_BY_RISKSCORE";
    public static final String TOP_ENTITIES_BY_RISKSCORE                =  "TOP_ENTITIES_BY_RISKSCORE";
}

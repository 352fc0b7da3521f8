/*
 * Contract for one alert action: doAction performs it and reports success, and updateActionStatus
 * writes that result into a shared status JSON.
 */
package com.zoho.za.ueba.server.alert.alertaction;

import com.zoho.za.ueba.server.alert.processmanager.AlertMap;

import org.json.JSONObject;

public interface AlertAction {

    public boolean doAction(AlertMap alertMap);

    public void updateActionStatus(AlertMap alertMap, JSONObject actionStatusObject, boolean status);

}

/*
 * Lazily created singleton that caches one BusinessHour per user id in a concurrent map. The
 * static getBusinessHours reads stored settings through BusinessHoursHandler and first writes
 * defaults when none exist; the BusinessHour constructor calls it to load its fields.
 * getBussinessHour creates and caches an entry on first request. updateBussinessHour reloads only
 * users already cached and replaces the entry when the reloaded values differ.
 */
package com.zoho.za.ueba.server.bussiness;

import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHourManager {

    /**
     * volatile so that, with the double-checked locking below, other threads never see a partly
     * constructed instance.
     */
    private static volatile BusinessHourManager instance = null;
    public static BusinessHourManager getInstance() {
        if(instance== null) {
            synchronized(BusinessHourManager.class) {
                if(instance == null)
                    instance = new BusinessHourManager();
            }
        }
        return instance;
    }
    private Map<Long,BusinessHour> map=new ConcurrentHashMap<>();
    public static JSONObject getBusinessHours(Long userId) {
        JSONObject businessHours = null;
        try {
            businessHours = BusinessHoursHandler.getBusinessHours(userId);
            if (businessHours == null) {
                // No stored configuration yet: store the default hours and read them back
                businessHours = new JSONObject();
                businessHours.put("USER_ID", userId);
                // Defaults are Monday to Friday (days 1 to 5), from 10 to 20, marked as not
                // configured by the user.
                businessHours.put("FROM_TIME", 10);
                businessHours.put("TO_TIME", 20);
                businessHours.put("DAYS", new JSONArray().put(1).put(2).put(3).put(4).put(5));
                businessHours.put("IS_USER_CONFIGURED", false);
                BusinessHoursHandler.setBusinessHours(businessHours);
                businessHours = BusinessHoursHandler.getBusinessHours(userId);

            }
        } catch (Exception e) {
            // After an exception, whatever was assigned is returned, possibly null;
            // BusinessHour.init then fails and logs when it reads the fields.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return businessHours;
    }

    public void configureBussinessHour(Long userId){
        BusinessHour object = map.get(userId);
        if(object == null){
            object = new BusinessHour(userId);
            map.put(userId,object);
            LogWriter.GENERAL.log(Level.INFO, "BussinessHour configured for user {0}", userId);
        }
    }
    public   BusinessHour getBussinessHour(Long userId){
        // Creates the entry first if needed, so the lookup below finds a cached object.
        configureBussinessHour(userId);
        return map.get(userId);
    }
    public  void updateBussinessHour(Long userId){
        BusinessHour object = map.get(userId);
        // Users not yet cached are skipped; they are loaded fresh on their first getBussinessHour
        // call.
        if(object != null){
            BusinessHour newObject = new BusinessHour(userId);
            if(!object.equals(newObject))
                map.put(userId,newObject);
            // Logged whether or not the entry was replaced.
            LogWriter.GENERAL.log(Level.INFO, "BussinessHour updated for user {0}", userId);
        }

    }

}

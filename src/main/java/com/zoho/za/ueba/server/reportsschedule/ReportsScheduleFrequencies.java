/*
 * Names the schedule frequencies, each pairing a numeric key with a message key for its label, and
 * maps stored keys back to constants.
 */
package com.zoho.za.ueba.server.reportsschedule;

public enum ReportsScheduleFrequencies {

	    ONLY_ONCE(0, "ueba.common.only_once"),
	    HOURLY(1, "ueba.common.Hourly"),
	    DAILY(2, "ueba.common.Daily"),
	    WEEKLY(3, "ueba.common.Weekly"),
	    MONTHLY(4, "ueba.common.Monthly");

	    private int key;
	    private String value;

	    ReportsScheduleFrequencies(int key, String value) {
	        this.key = key;
	        this.value = value;
	    }

	    public String getValue() {
	        return value;
	    }

	    /**
	     * Maps keys 0 to 4 to the constants in declared order, so 3 gives WEEKLY; any other key,
	     * such as 5 or -1, gives null, so callers must check for it.
	     */
	    public static ReportsScheduleFrequencies getReportsScheduleFrequency(int key) {
	        if(key == 0) {
	        	return ONLY_ONCE;
	        } else if(key == 1) {
	        	return HOURLY;
	        } else if(key == 2) {
	        	return DAILY;
	        } else if(key == 3) {
	        	return WEEKLY;
	        } else if(key == 4) {
	        	return MONTHLY;
	        }
	        
	        return null;
	    }
	    
}

/*
 * Names the time windows a scheduled report can cover, each pairing a numeric key with a message
 * key for its label, and maps stored keys back to constants. "Previous" windows and "last N"
 * windows alternate in key order: PREVIOUS_DAY is 2 and LAST_TWENTY_FOUR_HOURS is 3.
 */
package com.zoho.za.ueba.server.reportsschedule;

public enum ReportsScheduleTimeRange {
	
	PREVIOUS_HOUR(0, "ueba.common.calendar.previous_hour"),
	LAST_SIXTY_MINUTES(1, "ueba.common.calendar.last_60_minutes"),
	PREVIOUS_DAY(2, "ueba.common.calendar.previous_day"),
	LAST_TWENTY_FOUR_HOURS(3, "ueba.common.calendar.last_24_hours"),
	PREVIOUS_WEEK(4, "ueba.common.calendar.previous_week"),
	LAST_SEVEN_DAYS(5, "ueba.common.calendar.last_7_days"),
	PREVIOUS_MONTH(6, "ueba.common.calendar.previous_month"),
	LAST_THIRTY_DAYS(7, "ueba.common.calendar.last_30_days");
	
	
	private int key;
	private String timeRange;
	
	ReportsScheduleTimeRange(int key, String timeRange){
		this.key = key;
		this.timeRange = timeRange;
	}
	
	public String getTimeRange() {
		return timeRange;
	}
	
	/**
	 * Maps keys 0 to 7 to the constants in declared order, so 5 gives LAST_SEVEN_DAYS; any key
	 * outside 0 to 7 gives null, which callers must handle.
	 */
	public static ReportsScheduleTimeRange getReportsScheduleTimeRange(int key) {
        if(key == 0) {
        	return PREVIOUS_HOUR;
        } else if(key == 1) {
        	return LAST_SIXTY_MINUTES;
        } else if(key == 2) {
        	return PREVIOUS_DAY;
        } else if(key == 3) {
        	return LAST_TWENTY_FOUR_HOURS;
        } else if(key == 4) {
        	return PREVIOUS_WEEK;
        } else if(key == 5) {
        	return LAST_SEVEN_DAYS;
        } else if(key == 6) {
        	return PREVIOUS_MONTH;
        } else if(key == 7) {
        	return LAST_THIRTY_DAYS;
        }
        
        return null;
    }
}

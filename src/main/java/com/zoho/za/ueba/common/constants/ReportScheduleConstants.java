/*
 * Collects string and numeric constants used when defining scheduled reports: field key names,
 * notification modes, and dotted keys for frequencies and time ranges.
 */
package com.zoho.za.ueba.common.constants;

public class ReportScheduleConstants 
{
	public static final String SCHEDULE_NAME = "SCHEDULE_NAME";
	
	public static final String SCHEDULE_FREQUENCY = "SCHEDULE_FREQUENCY";
	
	public static final String TIME_RANGE = "TIME_RANGE";
	
	public static final String UEBA_SUB_CATEGORY_NAMES = "UEBA_SUB_CATEGORY_NAMES";
	
	public static final String DESCRIPTION = "DESCRIPTION";
	
	public static final String SCHEDULE_TIME = "SCHEDULE_TIME";
	
	public static final String SCHEDULE_AT = "SCHEDULE_AT";
	
	public static final String MINUTES = "MINUTES";
	
	public static final String HOURS = "HOURS";
	
	/**
	 * The Java name adds a _UC suffix that the stored string lacks.
	 */
	public static final String IS_DONT_ATTACH_EMPTY_FILES_UC = "IS_DONT_ATTACH_EMPTY_FILES";
	
	/**
	 * The two notification modes are told apart by the Long values 1 and 2.
	 */
	public static final Long NOTIFY_ALL_REPORTS = 1L;
	
	public static final Long NOTIFY_ALL_REPORTS_INDIVIDUALLY = 2L;
	
	/**
	 * Frequency options are stored as dotted keys under ueba.common rather than as plain words.
	 */
	public static final String ONLY_ONCE = "ueba.common.only_once";
	
	public static final String HOURLY = "ueba.common.Hourly";
	
	public static final String DAILY = "ueba.common.Daily";
	
	public static final String WEEKLY = "ueba.common.Weekly";
	
	public static final String MONTHLY = "ueba.common.Monthly";
	
	/**
	 * Time ranges come in pairs per period, a previous period and a last-N window, such as
	 * previous_day beside last_24_hours.
	 */
	public static final String PREVIOUS_HOUR = "ueba.common.calendar.previous_hour";
	
	public static final String LAST_SIXTY_MINUTES = "ueba.common.calendar.last_60_minutes";
	
	public static final String PREVIOUS_DAY = "ueba.common.calendar.previous_day";
	
	public static final String LAST_TWENTY_FOUR_HOURS = "ueba.common.calendar.last_24_hours";
	
	public static final String PREVIOUS_WEEK = "ueba.common.calendar.previous_week";
	
	public static final String LAST_SEVEN_DAYS = "ueba.common.calendar.last_7_days";
	
	public static final String PREVIOUS_MONTH = "ueba.common.calendar.previous_month";
	
	public static final String LAST_THIRTY_DAYS = "ueba.common.calendar.last_30_days";
}

/*
 * Builds and edits persistence DataObjects for scheduled report exports, tying a
 * UEBAReportsSchedule row to a scheduler entry that is either periodic (once, hourly) or calendar
 * based (daily, weekly, monthly). Create and update share one flow: sync fields from the request
 * are copied into a syncInfo blob and a TIME object, TIME is put back into the request, and the
 * periodic and calendar builders then read TIME, so it must be set before either builder is
 * called. The create and update methods return DataObjects without writing them, while the delete
 * and enable/disable methods act on schedules by id and pass their scheduler ids to SchedulerUtil.
 */
package com.zoho.za.ueba.client.api.export.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.ReportExportHashImpl;
import com.zoho.za.ueba.client.api.export.ReportStatusUpdater;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.client.util.DateFormatUtil;
import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.scheduler.CalendarScheduleImpl;
import com.zoho.za.ueba.common.scheduler.CalendarScheduleImpl.RepeatFrequency;
import com.zoho.za.ueba.common.scheduler.PeriodicScheduleImpl;
import com.zoho.za.ueba.common.scheduler.ReportScheduleTask;
import com.zoho.za.ueba.common.scheduler.TableBaseExportSchedule;
import com.zoho.za.ueba.common.scheduler.UEBABaseScheduleImpl;
import com.zoho.za.ueba.common.scheduler.UEBABaseScheduleImpl.UnitofTime;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableScheduleUtil {
	
	/**
	 * Ordinals are the integer "syncFreq" values and are stored as EXPORT_FREQUENCY, so order
	 * matters: ONCE (0) and HOURLY (1) sit below DAILY and map to periodic schedules, while DAILY
	 * (2) to MONTHLY (4) map to calendar schedules.
	 */
	public static enum Frequency {
		ONCE,
		HOURLY,
		DAILY,
		WEEKLY,
		MONTHLY
	}
	
	/**
	 * Indexed by day number, 1 for Sunday through 7 for Saturday, so slot 0 holds an empty
	 * placeholder.
	 */
	public static final String[] DAYS_OF_WEEK = {"","ueba.common.day.sundays","ueba.common.day.mondays","ueba.common.day.tuesdays","ueba.common.day.wednesdays","ueba.common.day.thursdays","ueba.common.day.fridays","ueba.common.day.saturdays"};

	 /**
	  * True when at least one UEBAReportsSchedule row already has this display name;
	  * getNewScheduleDO uses this to reject a duplicate name before doing any other work.
	  */
	 private static boolean isScheduleExists(String name) throws Exception
	 {
		 Criteria criteria = new Criteria(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"), name, QueryConstants.EQUAL,false);
		 DataObject obj = CommonUtil.getPersistence().get("UEBAReportsSchedule",criteria);
		 return !obj.isEmpty();
	 }
	 
	 
	 /**
	  * Returns the mapped report ids as strings, one per mapping row, and an empty list when the
	  * schedule has no mappings.
	  */
	 public static ArrayList getReportIds(Long reportsScheduleId) throws Exception
	 {
		 ArrayList reportIds = new ArrayList();
		 Criteria criteria = new Criteria(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORTS_SCHEDULE_ID"), reportsScheduleId, QueryConstants.EQUAL);
		 
		 DataObject dataObject = DataAccess.get("UEBASchedulesReportsMapping", criteria);
		 
		 if(!dataObject.isEmpty()) {
			Iterator iter = dataObject.getRows("UEBASchedulesReportsMapping");
			 
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				reportIds.add(row.get("UEBA_REPORT_ID").toString());
			}	
		}
		 
		 return reportIds;
	 }
	 
	/**
	 * Builds the scheduler rows and the new UEBAReportsSchedule row in one DataObject, linked by
	 * SCHEDULE_ID, so a caller can persist them together.
	 */
	public static DataObject getNewScheduleDO(JSONObject request, Long userID, ADSResourceBundle rb) throws Exception
	{
		try {
			
			if( isScheduleExists(request.optString("SCHEDULE_DISPLAY_NAME",null)) )
			{
 				throw new Exception(rb.getString("ueba.schedule_reports.unique_name"));
			}
			
			// Only parsed when syncFreq is ONCE; for the other frequencies givenDate stays at the
			// current time.
			String timeUnparsed = request.optString("onlyOnceText",null);
			SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
		
			Date givenDate = new Date();

			JSONObject syncInfo = new JSONObject();
			// getInt throws JSONException when syncFreq is missing, and the catch below logs it
			// and rethrows it as a plain Exception.
			syncInfo.put("syncFreq", request.getInt("syncFreq"));
			syncInfo.put("syncMin", request.optString("syncMin",null));
			syncInfo.put("syncHr", request.optString("syncHr",null));
			syncInfo.put("syncMask", request.optString("syncMask",null));
			syncInfo.put("syncDate", request.optString("syncDate",null));
			// The one-time text is kept in the calendar format inside ADDITIONAL_PARAMS_STR, so
			// the form's original choices can be read back later.
			syncInfo.put("onlyOnceText", DateFormatUtil.convertToFormat(timeUnparsed, DateTimeUtil.getDateFormat(),DateFormatUtil.getCalendarDateformat()));
				
			if(request.getInt("syncFreq") == Frequency.ONCE.ordinal())
			{
				givenDate = dateFormat.parse(timeUnparsed);
			}
			
			//parse json object for time
			JSONObject time = new JSONObject();
			// SCHEDULE_AT is in epoch milliseconds and is read by getPeriodicSchedule only for
			// ONCE; the calendar builder ignores it.
			time.put("SCHEDULE_AT", givenDate.getTime());
			time.put("MINUTES", request.optString("syncMin",null));
			time.put("HOURS", request.optString("syncHr",null));
			time.put("DAY_OF_WEEK", request.optString("syncMask",null));
			time.put("DATE_OF_MONTH",request.optString("syncDate",null));
			// Mutates the caller's request; both schedule builders read TIME from it.
			request.put("TIME",time);
			
			// A one-time schedule may not point at the past, for example a ONCE time one minute
			// ago is rejected with the localized time-constraint message.
			if( (request.getInt("syncFreq") == Frequency.ONCE.ordinal()) && (givenDate.getTime() < System.currentTimeMillis()))
			{
				throw new Exception(rb.getString("ueba.schedule_reports.time_constraint"));
			}
			
			// The scheduler's own name is made distinct with the current millisecond time; the
			// user-facing name goes to SCHEDULE_DISPLAY_NAME instead.
			request.put("SCHEDULE_NAME", "Report Schedule : "+System.currentTimeMillis());
			UEBABaseScheduleImpl schedule = null;
			Integer frequency = request.getInt("syncFreq");
			// For example, syncFreq 1 (HOURLY) is below 2 and gets a periodic schedule, while 3
			// (WEEKLY) falls into the calendar branch.
			if( frequency < Frequency.DAILY.ordinal() )
			{
				schedule = getPeriodicSchedule(frequency,request);
			}
			
			else if( frequency <= Frequency.MONTHLY.ordinal() )
			{
				schedule = getCalendarSchedule(frequency,request);
			}
			
			// The schedule's DataObject already holds its scheduler rows; the UEBAReportsSchedule
			// row is added to it so all rows stay in one unit.
			DataObject dobj = schedule.getDataObject();
			
			Row row = new Row("UEBAReportsSchedule");
			// Fills the row's generated key values before the other columns are set.
			DataAccess.generateValues(row);
			row.set("SCHEDULE_ID", schedule.getScheduleId());
			row.set("SCHEDULE_DISPLAY_NAME", request.optString("SCHEDULE_DISPLAY_NAME",null));
			// The description arrives URL-encoded and is decoded as UTF-8; an absent or empty one
			// is stored as "-".
			row.set("SCHEDULE_DESCRIPTION",request.optString("SCHEDULE_DESCRIPTION","").isEmpty()?"-":URLDecoder.decode(request.getString("SCHEDULE_DESCRIPTION"), "UTF-8"));
			row.set("USER_ID", userID);
			row.set("FORMAT", request.optString("FORMAT", null));
			row.set("NOTIFICATION_OPTION",request.optString("notificationSetting","0"));
			row.set("IS_DONT_ATTACH_EMPTY_FILES", request.optBoolean("isDontAttachEmptyFiles",true));
			row.set("EXPORT_FREQUENCY", frequency);
			row.set("STORAGE_PATH", request.optString("STORAGE_PATH"));
			row.set("LAST_RUN_STATUS", ReportScheduleManager.StatusEnum.NOT_STARTED.ordinal());
			row.set("EXPORT_TIME_TYPE",request.optInt("exportTimeRange",0));
			row.set("IS_ENABLED", true);
			row.set("BUSINESS_HOUR",request.optInt("BUSINESS_HOUR"));
			row.set("ADDITIONAL_PARAMS_STR", syncInfo);
			
			dobj.addRow(row);
			return dobj;
		} catch (JSONException | DataAccessException e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Deletes only the direct children of the directory; a subdirectory that still holds files is
	 * not removed, and File.delete reports that only through its unchecked return value.
	 */
	public static void clearDirectory(String path)
	{
		File file=new File(path);
		if(file.exists() && file.isDirectory())
		{
		    File[] files = file.listFiles();
		    for(int i=0; i<files.length; i++)
		    {
		           files[i].delete();
		    }
		}
	}
	
	/**
	 * Loads the existing schedule with its scheduler rows and edits them in place, choosing one of
	 * four branches from the old EXPORT_FREQUENCY and the new syncFreq: periodic to periodic,
	 * calendar to calendar, periodic to calendar, or calendar to periodic.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public static DataObject getUpdatedScheduleDO(JSONObject request,ADSResourceBundle rb) throws Exception
	{
		try {
			String timeUnparsed = request.optString("onlyOnceText",null);
			SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
		
			Date givenDate = new Date();
			
			JSONObject syncInfo = new JSONObject();
			syncInfo.put("syncFreq", request.getInt("syncFreq"));
			syncInfo.put("syncMin", request.optString("syncMin",null));
			syncInfo.put("syncHr", request.optString("syncHr",null));
			syncInfo.put("syncMask", request.optString("syncMask",null));
			syncInfo.put("syncDate", request.optString("syncDate",null));
			syncInfo.put("onlyOnceText", DateFormatUtil.convertToFormat(timeUnparsed, DateTimeUtil.getDateFormat(),DateFormatUtil.getCalendarDateformat()));
				
			
			if(request.getInt("syncFreq") == Frequency.ONCE.ordinal())
			{
				givenDate = dateFormat.parse(timeUnparsed);
			}
			
			//parse json object for time
			JSONObject time = new JSONObject();
			time.put("SCHEDULE_AT", givenDate.getTime());
			time.put("MINUTES", request.optString("syncMin",null));
			time.put("HOURS", request.optString("syncHr",null));
			time.put("DAY_OF_WEEK", request.optString("syncMask",null));
			time.put("DATE_OF_MONTH",request.optString("syncDate",null));
			request.put("TIME",time);
			
			if( (request.getInt("syncFreq") == Frequency.ONCE.ordinal()) && (givenDate.getTime() < System.currentTimeMillis()))
			{
				throw new Exception(rb.getString("ueba.schedule_reports.time_constraint"));
			}
			
			// getScheduleQuery selects only some columns, so all columns of Periodic, Calendar and
			// Task_Input are added so that those rows can be updated wholesale.
			SelectQuery selectQuery = getScheduleQuery(request.getLong("UEBA_REPORTS_SCHEDULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Periodic", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Calendar", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
			
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			// Takes the first UEBAReportsSchedule row; the id criterion is expected to match
			// exactly one.
			Row row = dobj.getRow("UEBAReportsSchedule");
			
			Integer frequency = request.getInt("syncFreq");
			
			// Both the old and new frequencies are periodic, so the existing Periodic row is
			// rewritten from a freshly built schedule.
			if( frequency < Frequency.DAILY.ordinal() && (Integer)row.get("EXPORT_FREQUENCY") < Frequency.DAILY.ordinal())
			{
				PeriodicScheduleImpl periodicSchedule = getPeriodicSchedule(frequency,request);
				Row periodicRow = dobj.getRow("Periodic");
				periodicRow.set("TIME_PERIOD",periodicSchedule.getTimePeriod());
				periodicRow.set("UNIT_OF_TIME",periodicSchedule.getUnitsOfTime().getCondnString());
				periodicRow.set("START_DATE", periodicSchedule.getStartDate()!=null?UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getStartDate()):null);
				periodicRow.set("END_DATE", periodicSchedule.getEndDate()!=null?UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getEndDate()):null);
				periodicRow.set("EXECUTE_IMMEDIATELY", periodicSchedule.isExecuteImediately());
				
				Row taskInput = dobj.getRow("Task_Input");
				// Task_Input's SCHEDULE_TIME carries the next run time, so it is updated alongside
				// the schedule's config row.
				taskInput.set("SCHEDULE_TIME",UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
				dobj.updateRow(periodicRow);
				dobj.updateRow(taskInput);
			}
			
			else if( frequency >= Frequency.DAILY.ordinal() && (Integer)row.get("EXPORT_FREQUENCY") >= Frequency.DAILY.ordinal())
			{
				Row calendarRow = dobj.getRow("Calendar");
				CalendarScheduleImpl calScheduleImpl = getCalendarSchedule(frequency,request);
				calendarRow.set("REPEAT_FREQUENCY",calScheduleImpl.getRepeatFrequency().getFrequency());
				calendarRow.set("TIME_OF_DAY",calScheduleImpl.getTimeOfDay());
				calendarRow.set("UNIT_OF_TIME", calScheduleImpl.getUnitsOfTime().getCondnString());
				calendarRow.set("DAY_OF_WEEK", calScheduleImpl.getDayOfWeek());
				calendarRow.set("WEEK", calScheduleImpl.getWeek().longValue());
				calendarRow.set("DATE_OF_MONTH",calScheduleImpl.getDateOfMonth());
				calendarRow.set("MONTH_OF_YEAR",calScheduleImpl.getMonthOfYear());
				calendarRow.set("YEAR_OF_DECADE", calScheduleImpl.getYearOfDecade());
				calendarRow.set("USE_DATE_IN_REVERSE", calScheduleImpl.useDateInReverse());
				dobj.updateRow(calendarRow);
				
				Row taskInput = dobj.getRow("Task_Input");
				taskInput.set("SCHEDULE_TIME", UEBABaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
				dobj.updateRow(taskInput);
			}
			
			else if(frequency >= Frequency.DAILY.ordinal())  //periodic to calendar
			{
				Row periodicRow = dobj.getRow("Periodic");
				Row calendarRow = getCalendarSchedule(frequency,request).getConfigRow();
				calendarRow.set("SCHEDULE_ID", periodicRow.get("SCHEDULE_ID"));
				dobj.deleteRow(periodicRow);
				dobj.addRow(calendarRow);
				// A second builder call is made only to read the initial schedule time for
				// Task_Input.
				CalendarScheduleImpl calScheduleImpl = getCalendarSchedule(frequency,request);
				Row taskInput = dobj.getRow("Task_Input");
				taskInput.set("SCHEDULE_TIME", UEBABaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
				dobj.updateRow(taskInput);
			}
			
			else //calendar to periodic
			{
				Row calendarRow = dobj.getRow("Calendar");
				Row periodicRow = getPeriodicSchedule(frequency,request).getConfigRow();
				periodicRow.set("SCHEDULE_ID", calendarRow.get("SCHEDULE_ID"));
				dobj.deleteRow(calendarRow);
				dobj.addRow(periodicRow);
				PeriodicScheduleImpl periodicSchedule = getPeriodicSchedule(frequency,request);
				Row taskInput = dobj.getRow("Task_Input");
				taskInput.set("SCHEDULE_TIME",UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
				dobj.updateRow(taskInput);
				
			}
		
			// Unlike creation, the display name, USER_ID, IS_ENABLED and LAST_RUN_STATUS are left
			// unchanged, and NOTIFICATION_OPTION defaults to null rather than "0".
			row.set("SCHEDULE_DESCRIPTION", request.optString("SCHEDULE_DESCRIPTION","").isEmpty()?"-":URLDecoder.decode(request.getString("SCHEDULE_DESCRIPTION"), "UTF-8"));
			row.set("STORAGE_PATH", request.optString("STORAGE_PATH"));
			row.set("NOTIFICATION_OPTION",request.optString("notificationSetting",null));
			row.set("IS_DONT_ATTACH_EMPTY_FILES", request.optBoolean("isDontAttachEmptyFiles",true));
			row.set("EXPORT_FREQUENCY", frequency);
			row.set("EXPORT_TIME_TYPE",request.optInt("exportTimeRange",0));
			row.set("FORMAT",request.optString("FORMAT",null));
			row.set("BUSINESS_HOUR",request.optInt("BUSINESS_HOUR"));
			row.set("ADDITIONAL_PARAMS_STR", syncInfo);
			dobj.updateRow(row);
			return dobj;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new Exception(e.getMessage());
		} 
	}
	
	
	/**
	 * The inner join means nothing is returned unless a Schedule row exists. Calendar, Periodic
	 * and Task_Input are left joined because a schedule has either a Calendar row or a Periodic
	 * row, not both.
	 */
	private static SelectQuery getScheduleQuery(long reportsScheduleId)
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));	
	    selectQuery.addJoin(new Join(Table.getTable("UEBAReportsSchedule"), Table.getTable("Schedule"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
	    selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
	    selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Periodic"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
	    selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Task_Input"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
	    selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
	    selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DESCRIPTION"));
	    selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule","ADDITIONAL_PARAMS_STR"));
	    // Aliases such as EXPORT_SCHEDULE_ID, CAL_SCH_ID and PER_SCH_ID keep the several
	    // SCHEDULE_ID columns apart in the result.
	    selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID","EXPORT_SCHEDULE_ID"));
	    selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
	    selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_TIME_TYPE"));
	    selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "FORMAT"));
	    selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
	    selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
	    selectQuery.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID", "CAL_SCH_ID"));
	    selectQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
	    selectQuery.addSelectColumn(Column.getColumn("Calendar", "DATE_OF_MONTH"));
	    selectQuery.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID","PER_SCH_ID"));
	    selectQuery.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
	    selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
	    selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
	    selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), reportsScheduleId, QueryConstants.EQUAL));
	    
		return selectQuery;
	}
	
	/**
	 * For ONCE, the start, end and initial time are all the same SCHEDULE_AT instant, with a
	 * 100-second period. Any other frequency gets an hourly schedule starting at the next
	 * occurrence of the requested minute.
	 */
	@SuppressWarnings("deprecation")
	private static PeriodicScheduleImpl getPeriodicSchedule(Integer frequency,JSONObject request) throws JSONException
	{
		JSONObject time = request.getJSONObject("TIME");
		PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(request.optString("SCHEDULE_NAME"),getScheduleClass(request.optString("SCHEDULE_CLASS",null)));
		if(frequency == Frequency.ONCE.ordinal())
		{
			Date date = new Date(time.getLong("SCHEDULE_AT"));
			
	    	periodicSchedule.setTimePeriod(100L);
	    	periodicSchedule.setUnitsOfTime(UnitofTime.SECONDS);
	    	periodicSchedule.setInitialScheduleTime(date);
	    	periodicSchedule.setStartDate(date);
	    	periodicSchedule.setEndDate(date);
		}
		
		else 
		{
			DateTime date = new DateTime(new Date());
			
			int hour = date.getHourOfDay();
			int minutes = time.getInt("MINUTES");
			
			// Worked example: at 10:45 with MINUTES 30, the minute 45 is past 30, so one hour is
			// added to give 11:30:00.000; at 10:15 the result is 10:30. At 10:30:20 the minute is
			// not greater, so the start is 10:30:00, a few seconds before now.
			if(date.getMinuteOfHour() > minutes)
			{
				date = date.withHourOfDay(hour);
				date = date.plusHours(1);
			}
			
			date = date.withMinuteOfHour(minutes);
			// Seconds and milliseconds are zeroed so the run lands exactly on the minute.
			date = date.withSecondOfMinute(0).withMillisOfSecond(0);
			
	    	periodicSchedule.setUnitsOfTime(UnitofTime.HOURS);
	    	periodicSchedule.setTimePeriod(1L);
	    	periodicSchedule.setInitialScheduleTime(date.toDate());
	    	periodicSchedule.setStartDate(date.toDate());
		}
		
		
    	// Missed runs are not skipped for either kind of periodic schedule.
    	periodicSchedule.setSkipMissedSchedule(false);
    	
    	return periodicSchedule;
	}
	
	/**
	 * Any frequency other than WEEKLY or DAILY is treated as MONTHLY here; the time of day always
	 * comes from HOURS and MINUTES.
	 */
	private static CalendarScheduleImpl getCalendarSchedule(Integer frequency,JSONObject request) throws JSONException
	{
		JSONObject time = request.getJSONObject("TIME");
		CalendarScheduleImpl calendarSchedule = new CalendarScheduleImpl(request.optString("SCHEDULE_NAME"), getScheduleClass(request.optString("SCHEDULE_CLASS",null)));
		
		if(frequency == Frequency.WEEKLY.ordinal())
		{
	    	calendarSchedule.setRepeatFrequency(RepeatFrequency.WEEKLY);
        	// DAY_OF_WEEK carries the request's syncMask value.
        	calendarSchedule.setDayOfWeek(time.getInt("DAY_OF_WEEK"));
		}
		
		else if(frequency == Frequency.DAILY.ordinal())
		{
			calendarSchedule.setRepeatFrequency(RepeatFrequency.DAILY);
		}
		
		else
		{
			calendarSchedule.setRepeatFrequency(RepeatFrequency.MONTHLY);
        	calendarSchedule.setDateOfMonth(time.getInt("DATE_OF_MONTH"));
		}
		
		// Converts the time of day to seconds after midnight, for example HOURS 9 and MINUTES 30
		// give 9*3600 + 30*60 = 34200, matching the SECONDS unit set next.
		Long secondsOfDay = time.getInt("HOURS")*60*60L + time.getInt("MINUTES")*60L;
		
    	calendarSchedule.setTimeOfDay(secondsOfDay);
    	calendarSchedule.setUnitsOfTime(UnitofTime.SECONDS);
    	calendarSchedule.setSkipMissedSchedule(false);
		
    	return calendarSchedule;
	}
	
	/**
	 * An empty id array returns at once without querying. Otherwise the schedules' exported files
	 * and matching in-memory export entries are removed before their scheduler entries are
	 * deleted.
	 */
	public static void deleteExportSchedule(JSONArray scheduleReportIds) throws Exception
	{
		if(scheduleReportIds.length()==0)
		{
			return;
		}
		try
		{
			Long[] exportIDs = JSONUtil.toLongArray(scheduleReportIds);
			
			SelectQuery  query = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));
			// A left join keeps schedules that have no operation history, so their scheduler ids
			// are still collected below.
			query.addJoin(new Join("UEBAReportsSchedule", "UEBAReportsScheduleOperations", new String[] { "UEBA_REPORTS_SCHEDULE_ID" }, new String[] { "UEBA_REPORTS_SCHEDULE_ID" }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_ID","HISTORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "DOWNLOAD_PATH"));
			query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"),exportIDs,QueryConstants.IN));
			JSONArray scheduleIDs= new JSONArray();
			
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator iter = null;
			
			Set<String> deletedFiles = new HashSet();
			
			// For each history row, the download file and a sibling archive with the same base
			// name are deleted, for example /x/report.csv and /x/report.zip.
			iter = dobj.getRows("UEBAReportsScheduleOperations");
			
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				String filePath = (String) row.get("DOWNLOAD_PATH");
				FileUtils.deleteFile(filePath);
				// Records the deleted paths so that in-memory export entries pointing at them can
				// be dropped.
				deletedFiles.add(filePath);
				File zipArchive = new File(FilenameUtils.removeExtension(filePath)+".zip");
				if(zipArchive.exists()) {
					FileUtils.deleteFile(zipArchive);
				}
			}
			
			// Scans the export entries returned here and removes each one whose file path was just
			// deleted.
			for(ReportStatusUpdater updater: ReportExportHashImpl.getInstance().getReportsData(1L, Integer.MAX_VALUE, true).values())
			{
				if(deletedFiles.contains(updater.getFilePath()))
				{
					ReportExportHashImpl.getInstance().remove(updater.getReportSerialID(),1L,true);
				}
			}
			
			// The scheduler's SCHEDULE_ID, not UEBA_REPORTS_SCHEDULE_ID, is what
			// SchedulerUtil.deleteSchedule receives.
			iter = dobj.getRows("UEBAReportsSchedule");
			
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				
				scheduleIDs.put(row.get("SCHEDULE_ID"));
			}
			SchedulerUtil.deleteSchedule(scheduleIDs);		
		}catch(DataAccessException | JSONException e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new Exception("Unable to delete schedule report");
		}
	}
	
	/**
	 * Sets IS_ENABLED on each matched row, then passes the scheduler ids to SchedulerUtil; when no
	 * row matches, nothing is updated and SchedulerUtil is not called.
	 */
	public static void enableDisableSchedule(JSONArray exportIDs,boolean isEnable) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), JSONUtil.toLongArray(exportIDs),QueryConstants.IN);
		 
		DataObject dobj = CommonUtil.getPersistence().get("UEBAReportsSchedule", criteria);
		Iterator iter = dobj.getRows("UEBAReportsSchedule");
		
		if(iter.hasNext())
		{
			JSONArray scheduleIDs = new JSONArray();
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				scheduleIDs.put(row.get("SCHEDULE_ID"));
				row.set("IS_ENABLED", isEnable);
				dobj.updateRow(row);
				// The whole DataObject is written once per row inside the loop, so earlier rows
				// are written again on later passes.
				CommonUtil.getPersistence().update(dobj);
			}
			SchedulerUtil.enableDisableSchedule(scheduleIDs,isEnable);
		}
	}
	
	/**
	 * A null name selects TableBaseExportSchedule; any non-null name selects ReportScheduleTask
	 * whatever its value, and that value is only logged.
	 */
	private static String getScheduleClass(String className)
	{
		if(className == null)
		{
			return TableBaseExportSchedule.class.getCanonicalName();
		}
		
		LogWriter.GENERAL.info("getScheduleClass - "+className);
		return ReportScheduleTask.class.getCanonicalName();
	}

}

/*
 * Holds the parameters of one report query. These are a time range in epoch millis with its zone,
 * a criteria string built from filters, paging limits, user and role, file type and field details.
 * The range is set through setDuration or setDate, both of which clamp negative values to zero,
 * and getInterval works out the span from it.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchQueryParams {

	/**
	 * Epoch millis; both are 0 until a range is set, which makes getInterval 0.
	 */
	private Long startTime=0L, endTime=0L;
	/**
	 * Starts as the JVM default zone. setDate keeps it when given null, while setTimeZone replaces
	 * it even with null.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	private String criteria=null;
	private boolean isLog360Request=false;
	
	private Long userID=null;
	private String roleName = null;
	
	private int limit=0, startLimit=0;
	
	private String logType=null;
	private String fileType=null;
	
	private boolean isWindows = false;

	private FieldDetails feilds = null;
	public JSONObject requestParams = null;
	
	private Map<String,Collection<?>> accessMap = null;

	private ArrayList<Long> reportsList = null;
	private String title = null;
	
	/**
	 * Stores the range as given and clamps negatives to 0. End before start is not checked, so
	 * getInterval can be negative.
	 */
	public void setDuration(Long startTime,Long endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		
		if( this.startTime < 0L) this.startTime = 0L;
		if( this.endTime < 0L) this.endTime = 0L;
	}
	
	public void setRequestParams(JSONObject requestParams)
	{
		this.requestParams = requestParams;
	}
	
	/**
	 * Parses startDate and endDate with DateTimeUtil.getDateFormat in the current zone. On a
	 * ParseException it rereads both as plain long values. If that also fails, each field keeps
	 * whatever it last held, which may be a new start next to an old end.
	 */
	public void setDate(JSONObject date, TimeZone timeZone) throws JSONException
	{
		if(timeZone != null)
		{
			this.timeZone = timeZone;
		}
		if( date != null )
		{
			try
			{
				String dateFormatString = DateTimeUtil.getDateFormat();      
				SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
				dateFormat.setTimeZone(this.timeZone); // Input time zone
				
				startTime = (dateFormat.parse(date.optString("startDate",null)).getTime());
				endTime = (dateFormat.parse(date.optString("endDate", null)).getTime());
			}
			catch(ParseException e)
			{
				try
				{
					// Fall back support for normal format
					startTime = date.getLong("startDate");
					endTime = date.getLong("endDate");
				}
				catch(Exception e1)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			}
			
			// Clamping also covers values from the numeric fallback, e.g. -5 becomes 0.
			if( startTime < 0L) startTime = 0L;
			if( endTime < 0L) endTime = 0L;
		}
		else
		{
			// default range: the last 24 hours
			startTime = System.currentTimeMillis() - 86400000L;
			// The clock is read twice, so the span can be a few millis longer than 86400000.
			endTime = System.currentTimeMillis();
		}
	}
	
	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	
	/**
	 * Each filter is appended after a space with no joining operator, so adding a and then b gives
	 * " a b".
	 */
	public void addFilter(String filter) {
		if(criteria == null) criteria ="";
		criteria=criteria + " "+filter;
	}
	

	public void setFields(FieldDetails feilds)
	{
		this.feilds = feilds;
	}

	public FieldDetails getFields()
	{
		return feilds;
	}
	
	public String getFileType()
	{
		return fileType;
	}

	public void setFileType(String fileType) 
	{
		this.fileType = fileType;
	}
	public String getCriteria()
	{
		return criteria;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public Map<String,Collection<?>> getAccessMap()
	{
		return accessMap;
	}
	public ArrayList<Long> getMultiReportList(){
		return reportsList;
	}
	public Long getUserID()
	{
		return userID;
	}
	
	public void setUserID(Long userID) 
	{
		this.userID = userID;
	}
	public void setRoleName(String roleName) 
	{
		this.roleName = roleName;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public int getLimit(){
		return limit;
	}
	
	public int getStartLimit(){
		return startLimit;
	}

	
	public String getTitle()
	{
		return title;
	}
	
	
	/**
	 * End minus start in millis, e.g. about 86400000 after setDate with a null date.
	 */
	public long getInterval()
	{
		return (endTime - startTime);
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public void setStartLimit(int startLimit) {
		this.startLimit = startLimit;
	}
	

	public boolean isWindowsQuery()
	{
		return isWindows;
	}
	
	public void setIsWindowsQuery(boolean isWindows)
	{
		this.isWindows = isWindows;
	}
	
	public void setTimeZone(TimeZone timeZone)
	{
		this.timeZone = timeZone;
	}
	
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
}

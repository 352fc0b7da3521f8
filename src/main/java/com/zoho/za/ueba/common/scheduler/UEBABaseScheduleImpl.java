/*
 * Defines a schedule as rows for the task engine: the constructor seeds a Schedule row with a name
 * and description, and setters record the mode, the skip-missed flag and the first run time.
 * getDataObject builds one DataObject on its first call and caches it. That object links the
 * Schedule, TaskEngine_Task, Scheduled_Task and Task_Input rows by SCHEDULE_ID and TASK_ID, adds
 * the row from getConfigRow and appends any dependent DataObject. createSchedule passes the object
 * to the Scheduler bean. Setters take effect only if called before that first build, and
 * setDefaultTaskInput needs the object to exist already.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.util.DateFormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class UEBABaseScheduleImpl implements UEBASchedule
{

	/**
	 * Returned by getScheduleExecutor and stored as the task's CLASS_NAME.
	 */
	private String className = null;
	protected Row scheduleRow = null;
	protected DataObject scheduleDobj = null;
	/**
	 * Merged into the schedule object at the end of its first build.
	 */
	protected DataObject depedntDO = null;
	protected Date initialScheduleTime = null;
	private boolean isExecuteImediately = false;
	private boolean skipMissedSchedule = false;
	private int scheduleMode = 0;
	private UnitofTime unitsOfTime = null;
		
	/**
	 * Shared by all instances; it writes SCHEDULE_TIME as text in the display date format.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());

	/**
	 * Each constant carries a display string that getCondnString returns.
	 */
	public enum UnitofTime{
		
		HOURS("Hours"),
		MINUTES("Minutes"),
		SECONDS("Seconds");
		
		String condn = null;
		UnitofTime(String type){
			this.condn = type;
		}
	
		public String getCondnString(){
			return this.condn;
		}

	}
	
	public UEBABaseScheduleImpl(String scheduleName, String className,String scheduleDescription) 
	{
		this.className = className;
		this.scheduleRow = new Row("Schedule");
		this.scheduleRow.set("SCHEDULE_NAME", scheduleName);
		scheduleRow.set("DESCRIPTION",scheduleDescription);
	}
	@Override
	 public String getScheduleExecutor()
	 {
		return this.className;
	 }
	@Override
	public void addDependentDO(final DataObject dobj){
		this.depedntDO = dobj;
		
	}

	@Override
	public DataObject createSchedule() throws Exception{
		
		// Builds the object only once; later calls reuse the cached one.
		if(this.scheduleDobj == null){
			getDataObject();
		}
		
		try {
			Scheduler scheduler =  (Scheduler)BeanUtil.lookup("Scheduler");
			scheduler.updateSchedule(scheduleDobj);
			return scheduleDobj;
		}catch (DataAccessException dae) {
			throw dae;
		}
		catch(Exception exp){
			throw new Exception("Exception in UEBABaseScheduleImpl.createSchedule()");
		}
	}
	@Override
	public DataObject getDataObject() throws Exception
	{
		
		// Because the object is cached, setter changes made after the first build are not
		// reflected in it.
		if(scheduleDobj != null){
			return (scheduleDobj);
		}
		scheduleDobj = CommonUtil.getPersistence().constructDataObject();
		this.scheduleDobj.addRow(this.scheduleRow);
		
		Row taskengineRow = new Row("TaskEngine_Task");
		taskengineRow.set("TASK_NAME",this.scheduleRow.get("SCHEDULE_NAME"));
		taskengineRow.set("CLASS_NAME", getScheduleExecutor());
		
		scheduleDobj.addRow(taskengineRow);
			
		Row row = new Row("Scheduled_Task");		
		// The child rows take their ids from scheduleRow and taskengineRow, which ties all rows in
		// this object to one schedule and one task.
		row.set("SCHEDULE_ID", this.scheduleRow.get("SCHEDULE_ID"));
		row.set("TASK_ID", taskengineRow.get("TASK_ID"));
		// The flag and mode are read here at build time, so they must be set before the first
		// build.
		row.set("SKIP_MISSED_SCHEDULE", isSkipMissedSchedule());
		row.set("SCHEDULE_MODE", this.scheduleMode);		
		scheduleDobj.addRow(row);

		row = new Row("Task_Input");
		row.set("SCHEDULE_ID", this.scheduleRow.get("SCHEDULE_ID"));
		// An unset initial time falls back to the current time.
		row.set("SCHEDULE_TIME", DATEFORMAT.format(getInitialScheduleTime()));
		row.set("TASK_ID", taskengineRow.get("TASK_ID"));
		scheduleDobj.addRow(row);
		
		// The configuration row from getConfigRow is added to every built object.
		scheduleDobj.addRow(getConfigRow());
		
		if(this.depedntDO != null){
			this.scheduleDobj.append(this.depedntDO);
		}
		
		return this.scheduleDobj;
	}
	public boolean isExecuteImediately()
	{
		return isExecuteImediately;
	}

	public void setExecuteImediately(boolean isExecuteImediately) 
	{
		this.isExecuteImediately = isExecuteImediately;
	}
	@Override
	public Object getScheduleId() 
	{
		return scheduleRow.get("SCHEDULE_ID");
	}

	public void setInitialScheduleTime(Date date) 
	{
		this.initialScheduleTime = date;
	}

	public Date getInitialScheduleTime() 
	{
		if(this.initialScheduleTime == null)
		{
			// A new Date is made on each call, so the result is the time of that call.
			return new Date();
		}
		else
		{
			return this.initialScheduleTime;
		}
	}
	public void setDefaultTaskInput(HashMap<String,String> variables) throws Exception 
	{        
		// Precondition: the schedule object must be built and variables must be non-empty,
		// otherwise an exception is thrown.
		if ((this.scheduleDobj == null) || (variables.isEmpty()))
		{
			throw new Exception("Exception in UEBABaseScheduleImpl.setDefaultTaskInput()");
		}
		DataObject dobj =  CommonUtil.getPersistence().constructDataObject();
		// All variable rows are keyed by the first Task_Input row's INSTANCE_ID, parsed from its
		// text form.
		Long instanceId= Long.parseLong(this.scheduleDobj.getFirstRow("Task_Input").get("INSTANCE_ID").toString());
		
		Set<Map.Entry<String,String>> set = variables.entrySet();   
		Iterator<Map.Entry<String,String>> iter = set.iterator();
	    while(iter.hasNext()) 
	    {  
	    	Map.Entry<String,String> mapEntry = iter.next();
	    	Row row = new Row("Default_Task_Input");
	    	row.set("INSTANCE_ID", instanceId);
	    	row.set("VARIABLE_NAME",mapEntry.getKey());
	    	row.set("VARIABLE_VALUE",mapEntry.getValue());
	    	dobj.addRow(row);
	    }
	    // The variable rows are stored in a separate add and do not become part of scheduleDobj.
	    CommonUtil.getPersistence().add(dobj);    	
	}
	public UnitofTime getUnitsOfTime(){
		return unitsOfTime;
	}

	public void setUnitsOfTime(UnitofTime unitsOfTime){
		this.unitsOfTime = unitsOfTime;
	}
	public boolean isSkipMissedSchedule() {
		return skipMissedSchedule;
	}

	public void setSkipMissedSchedule(boolean skipMissedSchedule) {
		this.skipMissedSchedule = skipMissedSchedule;
	}


	public int getScheduleMode() {
		return scheduleMode;
	}


	public void setScheduleMode(int scheduleMode) {
		this.scheduleMode = scheduleMode;
	}
	
}

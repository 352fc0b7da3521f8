/*
 * Holds the settings of a repeating schedule and turns them into its "Periodic" config row. A
 * caller sets the time period and optional start and end dates, and the base class supplies the
 * unit of time. The setters must run before getConfigRow, since it reads the fields as they stand
 * then.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.persistence.Row;

import java.util.Date;

/**
 * A schedule that repeats every TIME_PERIOD units of time between a start and an end date, kept
 * in a "Periodic" config row.
 */
public class PeriodicScheduleImpl extends UEBABaseScheduleImpl
{
	/**
	 * -1 marks the period as unset, so getConfigRow throws until setTimePeriod stores a value
	 * above zero.
	 */
	private long timePeriod = -1;
	private Date startDate = null;
	private Date endDate = null;

	public PeriodicScheduleImpl(String scheduleName, String className)
	{
		this(scheduleName, className, "No description");
	}

	public PeriodicScheduleImpl(String scheduleName, String className, String scheduleDescription)
	{
		super(scheduleName, className, scheduleDescription);
	}

	/**
	 * Needs a positive time period and a unit of time.
	 */
	@Override
	public Row getConfigRow() throws Exception
	{
		if (this.timePeriod <= 0 || getUnitsOfTime() == null)
		{
			throw new Exception("Exception in PeriodicScheduleImpl.getConfigRow()");
		}
		Row row = new Row("Periodic");
		// SCHEDULE_ID is copied from the inherited scheduleRow, so that row must already hold the
		// id when this runs.
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		row.set("TIME_PERIOD", this.timePeriod);
		row.set("UNIT_OF_TIME", getUnitsOfTime().getCondnString());
		// An unset date is stored as null rather than formatted with the base class's DATEFORMAT.
		row.set("START_DATE", this.startDate != null ? DATEFORMAT.format(this.startDate) : null);
		row.set("END_DATE", this.endDate != null ? DATEFORMAT.format(this.endDate) : null);
		row.set("EXECUTE_IMMEDIATELY", isExecuteImediately());
		return row;
	}

	public long getTimePeriod()
	{
		return timePeriod;
	}

	public void setTimePeriod(long timePeriod)
	{
		this.timePeriod = timePeriod;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}

package com.zoho.za.ueba.common.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A task-engine schedule being built: the task class that runs it, the schedule's rows (Schedule,
 * TaskEngine_Task, Scheduled_Task, Task_Input and the kind's config row) and their hand-over to
 * the Scheduler.
 */
public interface UEBASchedule
{
	/**
	 * Fully qualified name of the task class the schedule runs.
	 */
	String getScheduleExecutor();

	/**
	 * Rows saved together with the schedule's own.
	 */
	void addDependentDO(DataObject dobj);

	/**
	 * Hands the schedule to the Scheduler and returns its rows.
	 */
	DataObject createSchedule() throws Exception;

	DataObject getDataObject() throws Exception;

	/**
	 * Typed Object: the interface fixes no id type, so callers cast to what their implementation
	 * returns.
	 */
	Object getScheduleId();

	/**
	 * The row that says when the schedule runs (Periodic or Calendar).
	 */
	Row getConfigRow() throws Exception;
}

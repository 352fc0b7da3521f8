// Stand-in for the host framework's task engine: what one run of a task gets from the Scheduler, the
// ids of the Task_Input row (schedule, task and instance) that fell due.
package com.adventnet.taskengine;

public class TaskContext
{
	private final Long scheduleID;

	private final Long taskID;

	private final Long instanceID;

	public TaskContext(Long scheduleID, Long taskID, Long instanceID)
	{
		this.scheduleID = scheduleID;
		this.taskID = taskID;
		this.instanceID = instanceID;
	}

	/**
	 * Schedule.SCHEDULE_ID of the schedule this run belongs to.
	 */
	public Long getScheduleID()
	{
		return this.scheduleID;
	}

	@Override
	public String toString()
	{
		return "TaskContext[schedule=" + this.scheduleID + ", task=" + this.taskID + ", instance=" + this.instanceID + "]";
	}
}

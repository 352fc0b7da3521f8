// Stand-in for the host framework's task engine: the contract of a class named in
// TaskEngine_Task.CLASS_NAME, which the Scheduler instantiates (public no-argument constructor) and
// runs each time its schedule falls due.
package com.adventnet.taskengine;

public interface Task
{
	void executeTask(TaskContext context) throws TaskExecutionException;

	/**
	 * Asks a running task to stop; called when the scheduler shuts down.
	 */
	void stopTask() throws TaskExecutionException;
}

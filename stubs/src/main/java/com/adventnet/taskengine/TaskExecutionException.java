// Stand-in for the host framework's task engine: the failure a Task reports from executeTask or
// stopTask.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TaskExecutionException(String message)
	{
		super(message);
	}

	public TaskExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TaskExecutionException(Throwable cause)
	{
		super(cause);
	}
}

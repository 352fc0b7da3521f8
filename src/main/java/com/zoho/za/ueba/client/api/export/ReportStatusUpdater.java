package com.zoho.za.ueba.client.api.export;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The progress of one export, read by the export status page while the export runs on a queue
 * thread: the rows to write and written, when it started, whether filling and writing are done,
 * and whether the user asked it to stop.
 */
public class ReportStatusUpdater extends ReportDetails
{
	/**
	 * Queued, not started yet.
	 */
	public static final int STATUS_QUEUED = 0;
	/**
	 * Rows are being read and filled into the report.
	 */
	public static final int STATUS_STARTED = 1;
	/**
	 * The report is filled and the file is being written.
	 */
	public static final int STATUS_WRITING = 2;

	/**
	 * Volatile and atomic fields, because the queue thread writes them while the status page reads
	 * them from another thread.
	 */
	private volatile int reportStatus = STATUS_QUEUED;
	private volatile long startedTime = 0L;
	private volatile Long totalEntries = 0L;
	private final AtomicLong completedEntries = new AtomicLong(0L);
	private volatile boolean fillcompleted = false;
	private volatile boolean completed = false;
	private volatile boolean forceStop = false;

	/**
	 * Moves the export to the given state; the first move to STATUS_STARTED or later records the
	 * start time.
	 */
	public void updateReportStatus(int status)
	{
		this.reportStatus = status;
		// A startedTime of 0 means not started, so only the first move past STATUS_QUEUED records
		// the time. A later move, such as to STATUS_WRITING, keeps it.
		if (status >= STATUS_STARTED && this.startedTime == 0L)
		{
			this.startedTime = System.currentTimeMillis();
		}
	}

	public int getReportStatus()
	{
		return reportStatus;
	}

	/**
	 * Epoch milliseconds of the start, 0 while not started.
	 */
	public long getStartedTime()
	{
		return startedTime;
	}

	public Long getTotalEntries()
	{
		return totalEntries;
	}

	public void setTotalEntries(Long totalEntries)
	{
		// Null is stored as 0, so readers of the total never see null.
		this.totalEntries = (totalEntries == null) ? 0L : totalEntries;
	}

	public long getCompletedEntries()
	{
		return completedEntries.get();
	}

	public void incrementCompletedEntries()
	{
		completedEntries.incrementAndGet();
	}

	public boolean isFillcompleted()
	{
		return fillcompleted;
	}

	public void setFillcompleted(boolean fillcompleted)
	{
		this.fillcompleted = fillcompleted;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	public void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	public boolean isForceStop()
	{
		return forceStop;
	}

	public void setForceStop(boolean forceStop)
	{
		this.forceStop = forceStop;
	}

	/**
	 * True when the export had no rows to write.
	 */
	public boolean isEmptyReport()
	{
		// The Long is unboxed here, so its value is compared with 0, not its reference.
		return totalEntries == null || totalEntries == 0L;
	}
}

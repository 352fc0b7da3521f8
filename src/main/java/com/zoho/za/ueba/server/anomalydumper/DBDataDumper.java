/*
 * Adds event and anomaly counts to per-subcategory counter columns of the
 * SubcategoryAnomalyStatistics table. The two public methods pick the target column or columns
 * from their flags and call the private helper once per column. The helper reports success as a
 * boolean, and callers only log that result.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

public class DBDataDumper
{
	private DBDataDumper()
	{
		// no need to initialize the db data dumper
	}

	/**
	 * Builds a single UPDATE that sets the column to its current value plus count on rows whose
	 * SUB_CATEGORY_ID matches, so the database does the increment and no prior read is needed.
	 * Returns true once the update call completes, or false after logging the stack trace if
	 * building or running the query throws.
	 */
	private static boolean updateStatisticsCount(Integer subCategoryID, String columnName, int count)
	{
		LogWriter.ML.fine("Updating count Detail - SubCategoryID :" + subCategoryID + " UpdateColumn :" + columnName + " Count :" + count);
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("SubcategoryAnomalyStatistics");
			Criteria crit = new Criteria(Column.getColumn("SubcategoryAnomalyStatistics", "SUB_CATEGORY_ID"), subCategoryID, 0);
			updateQuery.setCriteria(crit);
			Column updateColumn = Column.createOperation(Operation.operationType.ADD, Column.getColumn("SubcategoryAnomalyStatistics", columnName), count);
			updateColumn.setType(4);
			updateQuery.setUpdateColumn(columnName, updateColumn);
			CommonUtil.getPersistence().update(updateQuery);
			return true;
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Exactly one of TRAINED_EVENTS or ANALYZED_EVENTS always gets the count; INGESTED_EVENTS gets
	 * the same count as well when areIngestedEvents is set. Example: isTrainedEvents false,
	 * eventsCount 5, areIngestedEvents true adds 5 to ANALYZED_EVENTS and 5 to INGESTED_EVENTS.
	 */
	public static void updateSubcategoryEventCount(Integer subCategoryID, boolean isTrainedEvents, int eventsCount, boolean areIngestedEvents)
	{
		boolean result;
		if (isTrainedEvents)
		{
			result = updateStatisticsCount(subCategoryID, "TRAINED_EVENTS", eventsCount);
		}
		else
		{
			result = updateStatisticsCount(subCategoryID, "ANALYZED_EVENTS", eventsCount);
		}
		if (areIngestedEvents)
		{
			// The non-short-circuit &= still runs this second update after a failed first one, and
			// the logged result is true only if both succeed.
			result &= updateStatisticsCount(subCategoryID, "INGESTED_EVENTS", eventsCount);
		}
		LogWriter.ML.fine("Result of updating event count " + result);
	}

	/**
	 * Types 1, 2, 3 and 0 map to the time, count, pattern and plain columns. Any other type
	 * updates nothing and logs false.
	 */
	public static void updateSubcategoryAnomalyCount(Integer subCategoryID, int anomalyType, int anomalyCount)
	{
		boolean result = false;
		if (anomalyType == 1)
		{
			result = updateStatisticsCount(subCategoryID, "TIME_ANOMALIES", anomalyCount);
		}
		else if (anomalyType == 2)
		{
			result = updateStatisticsCount(subCategoryID, "COUNT_ANOMALIES", anomalyCount);
		}
		else if (anomalyType == 3)
		{
			result = updateStatisticsCount(subCategoryID, "PATTERN_ANOMALIES", anomalyCount);
		}
		else if (anomalyType == 0)
		{
			result = updateStatisticsCount(subCategoryID, "PLAIN_ANOMALIES", anomalyCount);
		}
		LogWriter.ML.fine("Result of updating anomaly count " + result);

	}

}

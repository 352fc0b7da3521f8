/*
 * Lists the Elasticsearch index name prefixes used by the dumper, each paired with a table whose
 * generated UNIQUE_ID becomes the document ID. generateUniqueId takes an ID from a new row and
 * buffers that row in one data object shared by all constants, persisting it every 250 rows.
 * updateDocumentIdsDO persists whatever is buffered and resets the counter.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.atomic.AtomicInteger;

public enum EsIndices
{

	/**
	 * DATAMASK_INDEX has no trailing separator because it is indexed with a null date, so its name
	 * is used as is.
	 */
	ANOMALY_INDEX("ueba_anomalies_", "UEBAAnomaliesIdGenerator"), RETRAIN_INDEX("ueba_retraindata_", "UEBARetrainIdGenerator"), PG_CLUSTER_AGGREGATION_INDEX("ueba_pgclusteraggregationdata_", "UEBAPGClusterAggIdGenerator"), PG_CLUSTER_TEMPLATES_INDEX("ueba_pgclustertemplates_", "UEBAPGClusterTemplatesIdGenerator"), ALERT_INDEX("ueba_alerts_", "UEBAAlertsIdGenerator"), DATAMASK_INDEX("ueba_datamask", "UEBADataMaskIdGenerator");

	private String indexName;
	private String tableName;

	private static final int BATCH_SIZE = 250;
	private static DataObject dobj = new WritableDataObject();
	private static final AtomicInteger COUNT = new AtomicInteger(0);

	EsIndices(String indexName, String tableName)
	{
		this.indexName = indexName;
		this.tableName = tableName;
	}

	/**
	 * Returns 0 when ID generation or persisting fails, after logging.
	 */
	public long generateUniqueId()
	{
		long uniqueId = 0;

		try
		{
			Row row = new Row(tableName);

			DataAccess.generateValues(row);
			uniqueId = (long) row.get("UNIQUE_ID");

			// Locking on COUNT keeps adding to and swapping the shared buffer atomic.
			// compareAndSet fires only at exactly 250, so the 250th call persists 250 rows and the
			// count restarts at 0.
			synchronized(COUNT)
			{
				dobj.addRow(row);
				COUNT.incrementAndGet();

				if(COUNT.compareAndSet(EsIndices.BATCH_SIZE, 0))
				{
					DataAccess.add(dobj);
					dobj = new WritableDataObject();
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return uniqueId;
	}

	/**
	 * Persists the buffered rows even if fewer than 250, then starts a fresh buffer.
	 */
	public static void updateDocumentIdsDO()
	{
		try
		{
			DataAccess.add(dobj);
			dobj = new WritableDataObject();
			COUNT.set(0);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public String getIndexName()
	{
		return indexName;
	}

	public String getTableName()
	{
		return tableName;
	}

}

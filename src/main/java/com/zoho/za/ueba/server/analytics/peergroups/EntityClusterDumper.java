/*
 * Buffers rows for the UEBAClusterModelEntityMapping and UEBAEntityClusterIndexMapping tables in
 * two FiletoDBImporter buffers and hands each filled batch to a BatchDump worker thread, which
 * writes it to the database. The single instance comes from getInstance. The buffering paths use
 * the static clusterEntityDumpThread, so initialize must run before any rows are inserted.
 * closeDumper forces out the partial batches and writes the cluster indices gathered in
 * EntityClusterHandler.newClusterIndices. It then deletes outdated clusters and stops the worker.
 * Static helpers replay leftover files in the dbdata folder and delete the outdated clusters
 * listed in a text file.
 */
package com.zoho.za.ueba.server.analytics.peergroups;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.FiletoDBImporter;
import com.zoho.za.ueba.common.api.querygenerator.NoSqlWriterObject;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.server.dump.DumpQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityClusterDumper {

	/**
	 * Created lazily under the class lock in getInstance and shared by every caller.
	 */
	private static EntityClusterDumper writer = null;
	/**
	 * Holds model-entity rows until a batch is queued; modelEntityDumperInit then starts a fresh
	 * buffer for the rows that follow.
	 */
	private FiletoDBImporter modelEntityDBImporter = new FiletoDBImporter();
	/**
	 * Holds entity-cluster-index rows the same way; entityClusterDumperInit starts a fresh buffer
	 * after each queued batch.
	 */
	private FiletoDBImporter entityClusterDBImporter = new FiletoDBImporter();

	/**
	 * A finished Thread cannot be restarted, so closeDumper sets this to null after join; the next
	 * initialize then builds a new worker.
	 */
	static BatchDump clusterEntityDumpThread;

	public static EntityClusterDumper getInstance() {
		synchronized (EntityClusterDumper.class) {
			if (writer == null) {
				writer = new EntityClusterDumper();
			}
		}
		return writer;
	}

	private EntityClusterDumper() {
	}

	/**
	 * Resets both buffers first, so rows that were buffered earlier but never queued are
	 * discarded. It then creates and starts the worker if none exists.
	 */
	public void initialize() {
		getInstance().modelEntityDumperInit();
		getInstance().entityClusterDumperInit();

		if (clusterEntityDumpThread == null) {
			clusterEntityDumpThread = new BatchDump();
		}
		if (!clusterEntityDumpThread.isAlive()) {
			clusterEntityDumpThread.start();
		}
	}

	/**
	 * The order matters: both forced flushes and the deletes come before the stop flag. The worker
	 * exits only once the queue is empty and syncDone is set, so every batch queued here is still
	 * written before join returns.
	 */
	public void closeDumper() {
		try {
			getInstance().modelEntityQueueProcessing(true);

			getInstance().writeClusterData();
			getInstance().deleteOutdatedClusters();

			if (clusterEntityDumpThread.isAlive()) {
				// The flag is set and the queue notified while holding the queue's lock, so a
				// worker waiting in waitOrNotify wakes up and sees syncDone.
				synchronized (clusterEntityDumpThread.dumpQueue) {
					clusterEntityDumpThread.syncDone = true;
					clusterEntityDumpThread.dumpQueue.notifyQueue();
				}
				clusterEntityDumpThread.join();
				clusterEntityDumpThread = null;
			}
			NoSqlWriterObject.clearSkipFiles();
		} catch (Exception ex) {
			// On failure only the flag is set, so the worker can exit the next time it finds the
			// queue empty.
			clusterEntityDumpThread.syncDone = true;
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Writes one row per (mapId, clusterIndex) pair and forces a batch every 5000 rows. For
	 * example, 12000 pairs queue batches of 5000 and 5000, and the last 2000 are queued after the
	 * loop.
	 */
	private void writeClusterData()
	{
		int rowCount = 0;
		for(Map.Entry<Long,Set<Long>> mapIdVsClusterIndices : EntityClusterHandler.newClusterIndices.entrySet())
		{
			Long mapId = mapIdVsClusterIndices.getKey();
			Set<Long> clusterIndices = mapIdVsClusterIndices.getValue();
			for(Long clusterIndex : clusterIndices)
			{
				JSONObject data = new JSONObject();
				// Each row gets its own UNIQUE_ID from the database's value generator.
				data.put("UNIQUE_ID", getInstance().generateUVH("UEBAEntityClusterIndexMapping", "UNIQUE_ID"));
				data.put("MAP_ID", mapId);
				data.put("CLUSTER_INDEX", clusterIndex);
				getInstance().insertEntityClusterData(data);
				rowCount ++;
				if(rowCount >= 5000)
				{
					getInstance().entityClusterQueueProcessing(true);
					rowCount = 0;
				}
			}
		}
		if(rowCount > 0)
		{
			getInstance().entityClusterQueueProcessing(true);
		}
	}
	
	/**
	 * Issues one delete per peer-group model. It joins the index mapping to the model-entity
	 * mapping on MAP_ID and applies conditions on PG_MODEL_ID and on that model's outdated
	 * CLUSTER_INDEX values. A failed delete is logged and the loop moves on to the next model.
	 */
	private void deleteOutdatedClusters()
	{
		for(Map.Entry<Long,Set<Long>> pgModelIdVsOutdatedClusterIndices : EntityClusterHandler.outdatedClusters.entrySet())
		{
			Long pgModelId = pgModelIdVsOutdatedClusterIndices.getKey();
			Set<Long> outdatedClusterIndices = pgModelIdVsOutdatedClusterIndices.getValue();
			Long[] arr = new Long[outdatedClusterIndices.size()]; 
			outdatedClusterIndices.toArray(arr);
			DeleteQuery query = new DeleteQueryImpl("UEBAEntityClusterIndexMapping");
			Criteria joinCrit = new Criteria(Column.getColumn("UEBAEntityClusterIndexMapping", "MAP_ID"), Column.getColumn("UEBAClusterModelEntityMapping", "MAP_ID"), 0);
            query.addJoin(new Join(Table.getTable("UEBAEntityClusterIndexMapping"), Table.getTable("UEBAClusterModelEntityMapping"), joinCrit, 2));
            Criteria criteria = new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "PG_MODEL_ID"), pgModelId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"), arr, 8));
            query.setCriteria(criteria);
            try
            {
				DataAccess.delete(query);
			} 
            catch (DataAccessException e)
            {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Looks for the file under server.home/dbdata and only logs the outcome; a failed delete
	 * leaves the file in place.
	 */
	public static void deleteOutdatedClustersFile()
	{
		try
		{
			String outDatedClustersFilePath = System.getProperty("server.home") + File.separator + "dbdata" + File.separator + "OutdatedClustersFile.txt";
			File outDatedClustersFile = new File(outDatedClustersFilePath);
			if(outDatedClustersFile.exists())
			{
				if(outDatedClustersFile.delete())
				{
					LogWriter.GENERAL.info("Outdated clusters file deleted successfully");
				}
				else
				{
					LogWriter.GENERAL.severe("Couldn't delete outdated clusters file");
				}
			}
			else
			{
				LogWriter.GENERAL.info("No outdated clusters to delete");
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe("Unable to delete outdated clusters file : " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Applies each line of the file as one delete, built the same way as in
	 * deleteOutdatedClusters. Reading stops at the end of the file or at the first empty line. The
	 * first exception ends the loop, but the finally block still closes the reader and deletes the
	 * file.
	 */
	public static void deleteDumpedOutdatedClusters()
	{
		BufferedReader bufferedReader = null;
		String outDatedClustersFilePath = System.getProperty("server.home") + File.separator + "dbdata" + File.separator + "OutdatedClustersFile.txt";
		try
		{
			File outDatedClustersFile = new File(outDatedClustersFilePath);
			if(outDatedClustersFile.exists())
			{
				bufferedReader = new BufferedReader(new FileReader(outDatedClustersFile));  
				String mapString = null;
				String[] mapArr = null;
				Long pgModelId = 0L;
				Long[] outDatedClusterIndices = null;
				DeleteQuery query = null;
				Criteria joinCrit = null;
				Criteria criteria = null;
				
				// Each line has the form "<pgModelId>-<index1>,<index2>,..."
				while((mapString = bufferedReader.readLine()) != null && !mapString.isEmpty())
				{
					// For the line "42-3,7", mapArr[0] is "42" and mapArr[1] is "3,7", which gives
					// model 42 and indices [3, 7].
					mapArr = mapString.split("-");
					pgModelId = Long.parseLong(mapArr[0]);
					outDatedClusterIndices = getOutdatedClusterIndices(mapArr[1]);
					query = new DeleteQueryImpl("UEBAEntityClusterIndexMapping");
					joinCrit = new Criteria(Column.getColumn("UEBAEntityClusterIndexMapping", "MAP_ID"), Column.getColumn("UEBAClusterModelEntityMapping", "MAP_ID"), 0);
		            query.addJoin(new Join(Table.getTable("UEBAEntityClusterIndexMapping"), Table.getTable("UEBAClusterModelEntityMapping"), joinCrit, 2));
		            criteria = new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "PG_MODEL_ID"), pgModelId, 0);
		            criteria = criteria.and(new Criteria(Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"), outDatedClusterIndices, 8));
		            query.setCriteria(criteria);
		            DataAccess.delete(query);
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe("Exception while deleting dumped outdated clusters : " + LogWriter.getStackTrace(e));
		}
		finally
		{
			FileUtils.closeBufferReaderWriter(bufferedReader, null);
			deleteOutdatedClustersFile();
		}
	}
	
	/**
	 * Splits on commas and parses each piece, so "3,7" becomes [3, 7]. A piece that is not a
	 * number throws NumberFormatException to the caller.
	 */
	public static Long[] getOutdatedClusterIndices(String indicesString)
	{
		List<Long> outDatedClusterIndices = new ArrayList<Long>();
		String[] indices = indicesString.split(",");
		for(String index : indices)
		{
			outDatedClusterIndices.add(Long.parseLong(index));
		}
		Long[] result = new Long[outDatedClusterIndices.size()];
		return outDatedClusterIndices.toArray(result);
	}

	/**
	 * Buffers one row. The non-forced queue step then hands the batch off only when the importer's
	 * dumpModelEntityDataToDB returns true.
	 */
	public void insertModelEntityData(Long mapId, long pgModelId, Long entityId) {
		try {
			JSONObject data = new JSONObject();
			data.put("MAP_ID", mapId);
			data.put("PG_MODEL_ID", pgModelId);
			data.put("ENTITY_ID", entityId);
			getInstance().insertModelEntityData(data);
			getInstance().modelEntityQueueProcessing(false);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	public void insertEntityClusterData(Long mapId, Set<Long> clusterIndices)
	{
		try
		{
			// Each index goes through the single-row overload, so each one gets its own UNIQUE_ID
			// and its own check for a full batch.
			clusterIndices.forEach(clusterIndex -> getInstance().insertEntityClusterData(mapId, clusterIndex));
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	public void insertEntityClusterData(Long mapId, Long clusterIndex)
	{
		try
		{
			JSONObject data = new JSONObject();
			data.put("UNIQUE_ID", getInstance().generateUVH("UEBAEntityClusterIndexMapping", "UNIQUE_ID"));
			data.put("MAP_ID", mapId);
			data.put("CLUSTER_INDEX", clusterIndex);
			getInstance().insertEntityClusterData(data);
			getInstance().entityClusterQueueProcessing(false);
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * With forceDump, a batch is queued only when it holds at least one row, so an empty buffer is
	 * never queued. Without forceDump, the importer decides. The current dumper must be taken
	 * before modelEntityDumperInit resets the buffer, or the queued batch would be the empty new
	 * one.
	 */
	private void modelEntityQueueProcessing(boolean forceDump) {
		try {
			if ((forceDump && modelEntityDBImporter.getModelEntityCount() > 0) || modelEntityDBImporter.dumpModelEntityDataToDB()) {
				List<NoSqlWriterObject> ar = new ArrayList<NoSqlWriterObject>();
				// The worker reads element 0 of each queued list as the NoSqlWriterObject to
				// write.
				ar.add(0, getInstance().getModelEntityDumper());
				clusterEntityDumpThread.dumpQueue.add(ar);
				if (!clusterEntityDumpThread.isAlive()) {
					clusterEntityDumpThread.start();
				}
				getInstance().modelEntityDumperInit();
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Follows the same queueing steps as modelEntityQueueProcessing, applied to the entity-cluster
	 * buffer.
	 */
	private void entityClusterQueueProcessing(boolean forceDump) {
		try {
			if ((forceDump && entityClusterDBImporter.getEntityClusterCount() > 0) || entityClusterDBImporter.dumpEntityClusterDataToDB()) {
				List<NoSqlWriterObject> ar = new ArrayList<NoSqlWriterObject>();
				ar.add(0, getInstance().getEntityClusterDumper());
				clusterEntityDumpThread.dumpQueue.add(ar);
				if (!clusterEntityDumpThread.isAlive()) {
					clusterEntityDumpThread.start();
				}
				getInstance().entityClusterDumperInit();
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Fills a blank Row with DataAccess.generateValues and parses the generated uvhColumn as a
	 * Long. It returns null if generation or parsing fails. The lock is the String object itself,
	 * so callers that pass the same literal share it.
	 */
	public Long generateUVH(String tableName, String uvhColumn) {
		synchronized (tableName) {
			try {
				Row row = new Row(tableName);
				DataAccess.generateValues(row);
				return Long.parseLong(row.get(uvhColumn).toString());

			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				return null;
			}
		}
	}

	private void modelEntityDumperInit() {
		modelEntityDBImporter.modelEntityDumperInit();
	}

	private void entityClusterDumperInit() {
		entityClusterDBImporter.entityClusterDumperInit();
	}

	/**
	 * Synchronized on the instance so that concurrent callers do not interleave their writes into
	 * the shared importer buffer.
	 */
	synchronized private void insertModelEntityData(JSONObject data) {
		try {
			modelEntityDBImporter.modelEntityWriteInfo(data);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	synchronized private void insertEntityClusterData(JSONObject data) {
		try {
			entityClusterDBImporter.entityClusterWriteInfo(data);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	NoSqlWriterObject getModelEntityDumper() {
		return modelEntityDBImporter.modelEntityDumper();
	}

	NoSqlWriterObject getEntityClusterDumper() {
		return entityClusterDBImporter.entityClusterDumper();
	}

	/**
	 * Replays leftover files in dbdata through the same buffered path. A file's table is the part
	 * of its name before the first "_", so a file named "UEBAEntityClusterIndexMapping_5" maps to
	 * UEBAEntityClusterIndexMapping. Files for other tables are skipped. closeDumper runs only
	 * when at least one file matched; it flushes the replayed rows and stops the worker.
	 */
	public static void dumpRemainingFiles() {
		getInstance().initialize();
		String dbDataFilePath = System.getProperty("server.home") + File.separator + "dbdata";
		File dbFile = new File(dbDataFilePath);
		File[] listOfFiles = dbFile.listFiles();
		List<String> deletedFileList = new ArrayList<>();
		String tableName = null;
		try {
			if (listOfFiles != null && listOfFiles.length > 0) {
				for (File file : listOfFiles) {
					if (file.getName().contains("_")) {
						tableName = file.getName().substring(0, file.getName().indexOf("_"));
						if (tableName.equals("UEBAClusterModelEntityMapping")) {
							JSONArray rows = loadFileValues(file.getAbsolutePath(), tableName);
							for (int i = 0; i < rows.length(); i++) {
								JSONObject row = rows.getJSONObject(i);
								getInstance().insertModelEntityData(row);
								getInstance().modelEntityQueueProcessing(false);
							}
							deletedFileList.add(file.toString());
						} else if (tableName.equals("UEBAEntityClusterIndexMapping")) {
							JSONArray rows = loadFileValues(file.getAbsolutePath(), tableName);
							for (int i = 0; i < rows.length(); i++) {
								JSONObject row = rows.getJSONObject(i);
								getInstance().insertEntityClusterData(row);
								getInstance().entityClusterQueueProcessing(false);
							}
							deletedFileList.add(file.toString());
						}
					}
				}
			}
			else
			{
				LogWriter.ML.info("EntityClusterDumper.dumpRemainingFiles() : No files remaining");
			}
			// tableName holds whatever the last file with "_" in its name set it to, and it is
			// null if no name had "_".
			NoSqlWriterObject fileImporter = new NoSqlWriterObject(tableName);
			fileImporter.deletedRemainingFiles(deletedFileList);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		if (deletedFileList.size() > 0) {
			getInstance().closeDumper();
		}
	}

	/**
	 * Splits each line on whitespace and maps value i-1 to column i of the table's column list.
	 * For example, with 4 columns the line "10 20 30" fills columns 1 to 3 with those strings. A
	 * line whose value count is not one less than the column count is skipped. On error, the rows
	 * parsed so far are returned.
	 */
	private static JSONArray loadFileValues(String filePath, String tableName) {
		JSONArray rows = new JSONArray();
		BufferedReader bufferedReader = null;
		FiletoDBImporter filetoDBImporter = new FiletoDBImporter();

		try {
			String line;
			bufferedReader = new BufferedReader(new FileReader(filePath));
			JSONArray columnArray = filetoDBImporter.getTableColumnsByIndex(tableName);

			while ((line = bufferedReader.readLine()) != null) {
				String[] columnValues = line.split("\\s+");
				JSONObject row = new JSONObject();

				// The first column is not present in the file, so values are shifted by one
				if (columnArray.length() == (columnValues.length + 1)) {
					for (int index = 1; index < columnArray.length(); index++) {
						row.put(columnArray.get(index).toString(), columnValues[index - 1]);
					}
					rows.put(row);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					LogWriter.EXCEPTION.severe("Exception in Buffered Reader: " + LogWriter.getStackTrace(e));
				}
			}
		}
		return rows;
	}

	/**
	 * Writes the queued batches on its own thread, one at a time, in the order remove returns
	 * them.
	 */
	static class BatchDump extends Thread {
		DumpQueue dumpQueue = new DumpQueue();

		/**
		 * Read and written only while holding the dumpQueue lock, in both closeDumper and
		 * waitOrNotify.
		 */
		Boolean syncDone = false;

		@Override
		public void run() {
			while (!waitOrNotify()) {
				List details = dumpQueue.remove();
				// The null check means a remove that yields nothing just loops back to
				// waitOrNotify.
				if (details != null) {
					NoSqlWriterObject fileImporter = (NoSqlWriterObject) details.get(0);
					fileImporter.dumpDataBase();
				}
			}
		}

		/**
		 * Returns true only when the queue is empty and syncDone is set, which ends run. If the
		 * queue is empty but not done, it waits and then returns false, so run tries remove again.
		 * A non-empty queue returns false at once.
		 */
		public boolean waitOrNotify() {
			synchronized (dumpQueue) {
				if (dumpQueue.isEmpty()) {
					if (syncDone) {
						return true;
					} else {
						dumpQueue.waitQueue();
					}
				}
				return false;
			}
		}
	}
	
	/**
	 * Writes both batches on the caller's thread and bypasses the worker queue. Model-entity rows
	 * go first, so an exception there skips the cluster-index write.
	 */
	public void dumpRealTimeClusterDataToDB(FiletoDBImporter realTimeModelEntityDBImporter, FiletoDBImporter realTimeEntityClusterDBImporter)
	{
		try
		{
			realTimeModelEntityDBImporter.modelEntityDumper().dumpDataBase();
			realTimeEntityClusterDBImporter.entityClusterDumper().dumpDataBase();
			LogWriter.ML_RT.info("RealTime cluster data dumped to DB");
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe("Exception in dumping real time cluster data to DB : " + LogWriter.getStackTrace(e));
		}
	}
}

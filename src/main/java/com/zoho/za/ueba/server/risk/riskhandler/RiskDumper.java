/*
 * Persists in-memory risk state to the database in batches: per-session card risk scores plus the
 * card-anomaly and card-to-card links. It can also rebuild that state from leftover data files.
 * New rows go through an insert importer for the main tables, and changes to existing rows go
 * through an update importer for "_temp" staging tables, which mergingTempTables later folds into
 * the main tables and drops. Each writer is filled up to 5000 rows and handed to a BatchDump
 * background thread through its queue; writeToFiles then tells that thread to finish and joins it,
 * so merging runs only after every queued batch is dumped. commitRisks runs this cycle over the
 * RiskScoreHandler and AnomalyHandler maps, and dumpRemainingTempTablesOrFiles first reloads those
 * maps from files under the server's dbdata directory.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.FiletoDBImporter;
import com.zoho.za.ueba.common.api.querygenerator.NoSqlWriterObject;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertCardParser;
import com.zoho.za.ueba.server.dump.DumpQueue;
import com.zoho.za.ueba.server.risk.riskutil.CardUtils;
import com.zoho.za.ueba.server.risk.riskutil.SessionDetails;
import com.zoho.za.ueba.server.risk.riskutil.UserRiskKeyClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiskDumper
{
	/**
	 * Lazily created sole instance, guarded by the class lock in getInstance.
	 */
	private static RiskDumper writer = null;
	/**
	 * Writer for changed rows; updateDumperInit always points it at a "_temp" staging table.
	 */
	private FiletoDBImporter updateDBImporter = new FiletoDBImporter();
	/**
	 * Writer for new rows; insertDumperInit points it at a main table.
	 */
	private FiletoDBImporter insertDBImporter = new FiletoDBImporter();
	/**
	 * Shared by writeToFiles and dumpRemainingTempTablesOrFiles. It is set to null after each
	 * finished cycle because a Java Thread cannot be started twice, so the next cycle builds a new
	 * BatchDump.
	 */
	static BatchDump riskDumpThread;

	/**
	 * Main tables and their "_temp" staging twins. Each staging table holds only the columns that
	 * are updated on its main table, as listed in creatingTemptables and mergingTempTables.
	 */
	public static interface TableNames {
		public static final String GENERAL_CARD = "UEBAUserCardHistory";
		public static final String GENERAL_CARD_ANOM = "UEBACardAnomalyMapper";
		public static final String GENERAL_CARD_CARD = "UEBACardCardMapper";

		public static final String GENERAL_CARD_TEMP = "UEBAUserCardHistory_temp";
		public static final String GENERAL_CARD_ANOM_TEMP = "UEBACardAnomalyMapper_temp";
		public static final String GENERAL_CARD_CARD_TEMP = "UEBACardCardMapper_temp";
	}

	/**
	 * Locking on the class keeps two callers from creating two instances, and with them two
	 * separate pairs of importers.
	 */
	public static RiskDumper getInstance()
	{
		synchronized (RiskDumper.class)
		{
			if(writer == null)
			{
				writer = new RiskDumper();
			}
		}
		return writer;
	}

	private RiskDumper()
	{

	}

	/**
	 * Order matters. The staging tables are dropped and recreated empty first, so update rows from
	 * an earlier cycle cannot be merged again, and the merge runs only after writeToFiles returns
	 * true, which means its dump thread has been joined. The method returns true whenever no
	 * exception reaches it, even when writeToFiles reports false.
	 */
	public static boolean commitRisks()
	{
		try
		{
			creatingTemptables();
			
			if(writeToFiles())
			{
				LogWriter.RISK.finest("RiskDumper.commitRisks writeToFiles merging temp tables");
				mergingTempTables();
				LogWriter.RISK.finest("RiskDumper.commitRisks writeToFiles merged");
			}
			return true;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	//json->file method
	private static boolean writeToFiles()
	{
		try
		{
			// These count rows in the current update and insert writers. The three sections
			// (history, anomaly mapper, card mapper) share them, and each is zeroed whenever its
			// writer is queued, so no queued writer holds more than 5000 rows.
			int tempTableCount = 0;
			int tableCount = 0;

			// Both writers must be initialised before the first row is written. The update writer
			// targets the history staging table and the insert writer the history table itself.
			getInstance().updateDumperInit(TableNames.GENERAL_CARD_TEMP);
			getInstance().insertDumperInit(TableNames.GENERAL_CARD);

			if(riskDumpThread == null)
			{
				riskDumpThread = new BatchDump();
			}

			// The thread starts before any batch exists; it waits on the empty queue until work is
			// added or syncDone is set.
			if(!riskDumpThread.isAlive())
			{
				riskDumpThread.start();
			}
			// The key's update flag picks the path. Keys flagged as update are sessions already
			// stored, so only their latest score goes to the staging table with IS_LATEST 1; other
			// keys are new sessions inserted as full history rows.
			Iterator<Entry<UserRiskKeyClass,SessionDetails>> iter = RiskScoreHandler.cardLatestList.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<UserRiskKeyClass, SessionDetails> mapEntry = (Map.Entry<UserRiskKeyClass, SessionDetails>) iter.next();
				UserRiskKeyClass userRiskKey = mapEntry.getKey();
				SessionDetails sessionDetails = (SessionDetails)mapEntry.getValue();
				LogWriter.RISK.finer("1:" +userRiskKey.toString()+"<->"+sessionDetails.toString());
				if((Boolean)userRiskKey.getIsUpdate()) //For updating live session last scores to temp table
				{
					updateUserCardHistoryTempTable(sessionDetails,1);
					tempTableCount++;
					// At 5000 rows the writer is placed at index 0 of a one-element list, the form
					// BatchDump reads, and queued; the importer is then re-initialised on the same
					// staging table for later rows. Example: 12000 update rows and no expired
					// sessions give two batches queued here and 2000 rows for the tail flush.
					if(tempTableCount >= 5000)
					{
						List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
						batch.add(0, getInstance().getUpdateDumper());
						riskDumpThread.dumpQueue.add(batch);
						getInstance().updateDumperInit(TableNames.GENERAL_CARD_TEMP);
						tempTableCount = 0;
					}
				}
				else //For every new session is inserted to history table
				{
					JSONObject riskData = new JSONObject();
					riskData.put("ENTRY_ID", sessionDetails.getEntryID());
					riskData.put("ENTRY_DATE", userRiskKey.getEntryDate());
					riskData.put("LAST_UPDATE", sessionDetails.getLastUpDate());
					riskData.put("CARD_ID", userRiskKey.getParentCardID());
					riskData.put("ENTITY_ID", userRiskKey.getEntityID());
					riskData.put("RISK_SCORE", sessionDetails.getRiskScore());
					riskData.put("ENTITY_TYPE", userRiskKey.getEntityType());
					riskData.put("IS_LATEST", userRiskKey.getIsLatest() ? 1:0);
					riskData.put("DECAY_FACTOR", sessionDetails.getDecayFactor());
					// The contextual score is always written as 0 on insert.
					riskData.put("CONTEXTUAL_RISK_SCORE", 0);
					getInstance().insertRiskData(riskData);
					tableCount++;
					if(tableCount >= 5000)
					{
						List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
						batch.add(0, getInstance().getInsertDumper());
						riskDumpThread.dumpQueue.add(batch);
						getInstance().insertDumperInit(TableNames.GENERAL_CARD);
						tableCount = 0;
					}
				}
				// Whether the session was inserted or updated, every session whose card is marked
				// for display also feeds AlertCardParser. The score is scaled to a whole
				// percentage by truncation, so 0.734 becomes 73.
				if(CardUtils.getInstance().getCardValues((Long)userRiskKey.getParentCardID()).isToDisplay())
				{
					Map<String, Object> riskScoreMap = new HashMap<String, Object>();
					riskScoreMap.put("SESSION_ENTRY_ID", sessionDetails.getEntryID());
					riskScoreMap.put("CARD_ID", userRiskKey.getParentCardID());
					riskScoreMap.put("RISK_SCORE", (int) (sessionDetails.getRiskScore() * 100));
					riskScoreMap.put("ENTITY_ID", userRiskKey.getChildEntityId());
					riskScoreMap.put("AD_ENTITY_ID", userRiskKey.getEntityID());
					riskScoreMap.put("TIME", sessionDetails.getLastUpDate());
					riskScoreMap.put("ENTITY_TYPE", userRiskKey.getEntityType());
					AlertCardParser.addCardMap(riskScoreMap);
				}
			}
			// Ended sessions go to the same staging writer with IS_LATEST 0 and share its counter
			// with the live updates above.
			for(SessionDetails sessionDetails : RiskScoreHandler.expiredSessions) //update expired sessions are made not latest
			{
				LogWriter.RISK.finer("2:" +sessionDetails.toString());
				updateUserCardHistoryTempTable(sessionDetails,0);
				tempTableCount++;
				if(tempTableCount >= 5000)
				{
					List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
					batch.add(0, getInstance().getUpdateDumper());
					riskDumpThread.dumpQueue.add(batch);
					getInstance().updateDumperInit(TableNames.GENERAL_CARD_TEMP);
					tempTableCount = 0;
				}
			}
			// Rows left under the 5000 threshold are queued here, so none remain in the writer
			// when it is re-initialised for the next table.
			if(tempTableCount != 0)
			{
				//persist if not 5000 as the remaining number of rows to be inserted
				List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
				batch.add(0, getInstance().getUpdateDumper());
				riskDumpThread.dumpQueue.add(batch);
				tempTableCount = 0;
			}
			if(tableCount != 0)
			{
				//persist if not 5000 as the remaining number of rows to be inserted
				List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
				batch.add(0, getInstance().getInsertDumper());
				riskDumpThread.dumpQueue.add(batch);
				tableCount = 0;
			}

			//File Write for Anom map
			getInstance().updateDumperInit(TableNames.GENERAL_CARD_ANOM_TEMP);
			getInstance().insertDumperInit(TableNames.GENERAL_CARD_ANOM);
			
			//For every Anomaly, with link of card and entry_id is inserted to Card Anomaly Mapper table
			Iterator<Entry<String,JSONObject>> iterMap = AnomalyHandler.anomMapList.entrySet().iterator();
			while(iterMap.hasNext())
			{
				Map.Entry<String, JSONObject> mapEntry = iterMap.next();
				LogWriter.RISK.finer("3:" +mapEntry.getKey()+"<->"+mapEntry.getValue().toString());
				if(mapEntry.getValue().has("MAPPER_ID"))
				{
					updateCardAnomalyMapperTempTable(mapEntry.getValue());
					tempTableCount++;
					if(tempTableCount >= 5000)
					{
						List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
						batch.add(0, getInstance().getUpdateDumper());
						riskDumpThread.dumpQueue.add(batch);
						getInstance().updateDumperInit(TableNames.GENERAL_CARD_ANOM_TEMP);
						tempTableCount = 0;
					}
				}
				else
				{
					String[] cardEntryIDs = mapEntry.getKey().split("_");
					JSONObject anomJSON = new JSONObject();
					// Each new mapper row takes its MAPPER_ID from generateMapperID, which returns
					// null if generation throws.
					anomJSON.put("MAPPER_ID", generateMapperID(TableNames.GENERAL_CARD_ANOM));
					anomJSON.put("ENTRY_ID", Long.parseLong(cardEntryIDs[0]));
					anomJSON.put("CARD_ID", Long.parseLong(cardEntryIDs[1]));
					anomJSON.put("ANOMALY_ID", mapEntry.getValue().getLong("ID"));
					anomJSON.put("ANOMALY_SCORE", mapEntry.getValue().getDouble("SCORE"));
					getInstance().insertRiskData(anomJSON);
					tableCount++;
					if(tableCount >= 5000)
					{
						List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
						batch.add(0, getInstance().getInsertDumper());
						riskDumpThread.dumpQueue.add(batch);
						getInstance().insertDumperInit(TableNames.GENERAL_CARD_ANOM);
						tableCount = 0;
					}
				}
			}
			if(tempTableCount != 0)
			{
				//persist if not 5000 as the remaining number of rows to be inserted
				List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
				batch.add(0, getInstance().getUpdateDumper());
				riskDumpThread.dumpQueue.add(batch);
				tempTableCount = 0;
			}
			if(tableCount != 0)
			{
				//persist if not 5000 as the remaining number of rows to be inserted
				List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
				batch.add(0, getInstance().getInsertDumper());
				riskDumpThread.dumpQueue.add(batch);
				tableCount = 0;
			}

			//File Write for Card map
			getInstance().updateDumperInit(TableNames.GENERAL_CARD_CARD_TEMP);
			getInstance().insertDumperInit(TableNames.GENERAL_CARD_CARD);
			
			//For every pair of Card, where second card already had same Anomaly, with link of first card and entry_id is inserted to Card Card Mapper table
			Iterator<Entry<String,JSONObject>> iterCardMap = AnomalyHandler.cardMapList.entrySet().iterator();
			while(iterCardMap.hasNext())
			{
				Map.Entry<String, JSONObject> mapEntry = iterCardMap.next();
				LogWriter.RISK.finer("4:" +mapEntry.getKey()+"<->"+mapEntry.getValue().toString());
				if(mapEntry.getValue().has("MAPPER_ID"))
				{
					updateCardCardMapperTempTable(mapEntry.getValue());
					tempTableCount++;
					if(tempTableCount >= 5000)
					{
						List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
						batch.add(0, getInstance().getUpdateDumper());
						riskDumpThread.dumpQueue.add(batch);
						getInstance().updateDumperInit(TableNames.GENERAL_CARD_CARD_TEMP);
						tempTableCount = 0;
					}
				}
				else
				{
					String[] cardEntryIDs = mapEntry.getKey().split("_");
					JSONObject anomJSON = new JSONObject();
					anomJSON.put("MAPPER_ID", generateMapperID(TableNames.GENERAL_CARD_CARD));
					anomJSON.put("ENTRY_ID", Long.parseLong(cardEntryIDs[0]));
					anomJSON.put("CARD_ID", Long.parseLong(cardEntryIDs[1]));
					anomJSON.put("CHILD_ENTRY_ID", mapEntry.getValue().getLong("ID"));
					anomJSON.put("ANOMALY_SCORE", mapEntry.getValue().getDouble("SCORE"));
					getInstance().insertRiskData(anomJSON);
					tableCount++;
					if(tableCount >= 5000)
					{
						List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
						batch.add(0, getInstance().getInsertDumper());
						riskDumpThread.dumpQueue.add(batch);
						getInstance().insertDumperInit(TableNames.GENERAL_CARD_CARD);
						tableCount = 0;
					}
				}
			}
			// The counters are not reset here because nothing writes to them after this point.
			if(tempTableCount != 0)
			{
				//persist if not 5000 as the remaining number of rows to be inserted
				List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
				batch.add(0, getInstance().getUpdateDumper());
				riskDumpThread.dumpQueue.add(batch);
			}
			if(tableCount != 0)
			{
				//persist if not 5000 as the remaining number of rows to be inserted
				List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
				batch.add(0, getInstance().getInsertDumper());
				riskDumpThread.dumpQueue.add(batch);
			}
			// Setting syncDone and waking the queue lets the thread drain the remaining batches
			// and exit. join waits for that, so on a true return every queued writer has been
			// dumped and the staging tables are ready to merge.
			if(riskDumpThread.isAlive())
			{
				//risk Dumping thread sync status
				riskDumpThread.syncDone  = true;
				riskDumpThread.dumpQueue.notifyQueue();
				riskDumpThread.join();
				riskDumpThread = null;
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// On failure the thread is told to stop when its queue runs dry, but it is not joined
			// here; it is cleared so the next cycle starts a new one.
			riskDumpThread.syncDone  = true;
			riskDumpThread.dumpQueue.notifyQueue();
			riskDumpThread = null;
			return false;
		}

		return true;
	}

	/**
	 * Builds an empty Row for the table and lets the persistence layer fill its generated columns,
	 * then parses MAPPER_ID as a long. On any exception it logs and returns null.
	 */
	private static Long generateMapperID(String tableName)
	{
		try
		{
			Row subRow = new Row(tableName);
			DataAccess.generateValues(subRow);
			LogWriter.RISK.finest("RiskDumper generateMapperID " + tableName + " ->" + subRow.get("MAPPER_ID").toString());

			return Long.parseLong(subRow.get("MAPPER_ID").toString());

		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns whatever writer the update importer holds at this moment; callers queue it right
	 * before re-initialising the importer.
	 */
	NoSqlWriterObject getUpdateDumper()
	{
		return updateDBImporter.getGeneralRiskDumper();
	}

	NoSqlWriterObject getInsertDumper()
	{
		return insertDBImporter.getGeneralRiskDumper();
	}

	private void updateDumperInit(String tableName)
	{
		updateDBImporter.generalRiskDumperInit(tableName);
	}

	private void insertDumperInit(String tableName)
	{
		insertDBImporter.generalRiskDumperInit(tableName);
	}

	/**
	 * Synchronised on the singleton, so calls into the insert importer run one at a time. A row
	 * that fails is logged and dropped, not rethrown.
	 */
	private synchronized void insertRiskData(JSONObject event)
	{
		try
		{
			insertDBImporter.generalRiskWriteInfo(event);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}

	/**
	 * Same as insertRiskData, but for the update importer that feeds the staging tables.
	 */
	private synchronized void updateRiskData(JSONObject event)
	{
		try
		{
			updateDBImporter.generalRiskWriteInfo(event);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Consumer for the writers queued by writeToFiles and dumpRemainingTempTablesOrFiles. Each
	 * queue item is a list whose element 0 is the NoSqlWriterObject to dump.
	 */
	static class BatchDump extends Thread
	{
		DumpQueue dumpQueue = new DumpQueue();
		/**
		 * writeToFiles sets this after the last batch; the thread exits only once it is true and
		 * the queue is empty.
		 */
		Boolean syncDone = false;

		@Override
		public void run()
		{
			// Loops until waitOrNotify reports an empty queue with syncDone set. remove can still
			// give null after a wake-up with nothing queued, which is why details is checked.
			while (!waitOrNotify())
			{
				List details = dumpQueue.remove();
				if (details != null)
				{
					NoSqlWriterObject fileImporter = (NoSqlWriterObject) details.get(0);
					fileImporter.dumpDataBase();
				}
			}
		}

		/**
		 * Returns true only when the queue is empty and syncDone is set. With an empty queue and
		 * syncDone false it blocks in waitQueue, then returns false so run checks again; a
		 * non-empty queue returns false at once.
		 */
		public boolean waitOrNotify()
		{
			if (dumpQueue.isEmpty())
			{
				if (syncDone)
				{
					return true;
				}
				dumpQueue.waitQueue();
			}
			return false;
		}
	}

	/**
	 * Merging all temp tables into their main tables
	 */
	public static void mergingTempTables()
	{
		// Merges in the order anomaly mapper, card mapper, history. Each staging table is read
		// only to test whether it has rows; if it does, DBUtil.updateDB copies the listed columns
		// into the main table. The staging table is dropped either way, and a missing one is
		// skipped. An exception stops the remaining merges and is logged.
		try
		{
			//merge for card anomaly Mapper
			if(DBUtil.isTableExists(TableNames.GENERAL_CARD_ANOM_TEMP))
			{
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(TableNames.GENERAL_CARD_ANOM_TEMP));
				query.addSelectColumn(Column.getColumn(TableNames.GENERAL_CARD_ANOM_TEMP, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if(!dobj.isEmpty())
				{
					List<String> columns = new ArrayList<String>();
					columns.add("MAPPER_ID");
					columns.add("ANOMALY_ID");
					columns.add("ANOMALY_SCORE");
					DBUtil.updateDB(TableNames.GENERAL_CARD_ANOM, TableNames.GENERAL_CARD_ANOM_TEMP, columns);
				}
				DBUtil.dropTempTable(TableNames.GENERAL_CARD_ANOM_TEMP);
			}
			//merge for card card Mapper
			if(DBUtil.isTableExists(TableNames.GENERAL_CARD_CARD_TEMP))
			{
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(TableNames.GENERAL_CARD_CARD_TEMP));
				query.addSelectColumn(Column.getColumn(TableNames.GENERAL_CARD_CARD_TEMP, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if(!dobj.isEmpty())
				{
					List<String> columns = new ArrayList<String>();
					columns.add("MAPPER_ID");
					columns.add("CHILD_ENTRY_ID");
					columns.add("ANOMALY_SCORE");
					DBUtil.updateDB(TableNames.GENERAL_CARD_CARD, TableNames.GENERAL_CARD_CARD_TEMP,columns);
				}
				DBUtil.dropTempTable(TableNames.GENERAL_CARD_CARD_TEMP);
			}
			//merge for card History
			if(DBUtil.isTableExists(TableNames.GENERAL_CARD_TEMP))
			{
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(TableNames.GENERAL_CARD_TEMP));
				query.addSelectColumn(Column.getColumn(TableNames.GENERAL_CARD_TEMP, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if(!dobj.isEmpty())
				{
					List<String> columns = new ArrayList<String>();
					columns.add("ENTRY_ID");
					columns.add("LAST_UPDATE");
					columns.add("RISK_SCORE");
					columns.add("IS_LATEST");
					columns.add("DECAY_FACTOR");
					DBUtil.updateDB(TableNames.GENERAL_CARD, TableNames.GENERAL_CARD_TEMP, columns);
				}
				DBUtil.dropTempTable(TableNames.GENERAL_CARD_TEMP);
			}
        }
        catch (Exception e)
        {
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
	}

	/**
	 * Dump remaining files and temp tables to the database before flush start
	 */
	public static void dumpRemainingTempTablesOrFiles()
	{
		// Any staging tables left from an earlier run are merged before the files are read, so
		// their data is already in the main tables.
		LogWriter.ML.info("dumpRemainingTempTablesOrFiles called");
		mergingTempTables();
		// Each file name is a table name, an underscore and more parts, so the prefix before the
		// first "_" is the table; a name containing "_temp" holds update rows for the staging
		// table. If the directory is missing, listFiles returns null and the method only logs.
		String dbDataFilePath = System.getProperty("server.home") + File.separator + "dbdata";
		File file = new File(dbDataFilePath);
		File[] listOfFiles = file.listFiles();
		List<String> deletedFileList = new ArrayList<>();
		List<Long> entryIdList = new ArrayList<>();
		String tableName = null;
		long tempTableCount = 0;
		boolean tempTablesCreated = false;
		try
		{
			if (listOfFiles != null && listOfFiles.length > 0)
			{
				JSONArray columnValues;
				boolean isUpdate;
				// The first pass reads only history files. This fills cardLatestList and
				// entryIdList before the second pass checks mapper files against them.
				for (File listOfFile : listOfFiles)
				{
					//	fileName  = UEBACardCardMapper_1_7
					if (listOfFile.getName().contains("_"))
					{
						tableName = listOfFile.getName().substring(0, listOfFile.getName().indexOf("_"));
						//card history has to be called as first file
						if (tableName.equals(TableNames.GENERAL_CARD))
						{
							//check update (or) insert
							isUpdate = listOfFile.getName().contains("_temp");
							if (isUpdate)
							{
								// Temp tables are dropped and created again before the first update
								// rows are queued, and the dump thread is started so batches queued
								// below are consumed.
								if (!tempTablesCreated)
								{
									creatingTemptables();
									tempTablesCreated = true;
								}
								if(riskDumpThread == null)
								{
									riskDumpThread = new BatchDump();
								}
								if(!riskDumpThread.isAlive())
								{
									riskDumpThread.start();
								}
								columnValues = loadFileValues(listOfFile.getAbsolutePath(), tableName + "_temp");
							}
							else
							{
								columnValues = loadFileValues(listOfFile.getAbsolutePath(), tableName);
							}
							// Rows with IS_LATEST "0" go to expiredSessions whatever the file
							// kind. Latest update rows are written to staging and batched at 5000
							// as in writeToFiles; latest insert rows are kept only if their
							// ENTRY_ID is not yet in the history table.
							getInstance().updateDumperInit(TableNames.GENERAL_CARD_TEMP);
							for (int j = 0; j < columnValues.length(); j++)
							{
								JSONObject columnData = columnValues.getJSONObject(j);
								UserRiskKeyClass userRiskKeyClass = null;

								SessionDetails sessionDetails = new SessionDetails(Long.parseLong(columnData.get("ENTRY_ID").toString()), Long.parseLong(columnData.get("LAST_UPDATE").toString()), Float.parseFloat(columnData.get("RISK_SCORE").toString()), Float.parseFloat(columnData.get("DECAY_FACTOR").toString()));
								if (columnData.get("IS_LATEST").toString().equals("0"))
								{
									RiskScoreHandler.expiredSessions.add(sessionDetails);
								}
								else
								{
									if (isUpdate)
									{
										updateUserCardHistoryTempTable(sessionDetails, 1);
										tempTableCount++;
										if (tempTableCount >= 5000)
										{
											List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
											batch.add(0, getInstance().getUpdateDumper());
											riskDumpThread.dumpQueue.add(batch);
											getInstance().updateDumperInit(TableNames.GENERAL_CARD_TEMP);
											tempTableCount = 0;
										}
									}
									else
									{
										//check entry_id is present in persisteddata before accessing cardlatestlist.
										if (!isIdExists(TableNames.GENERAL_CARD, "ENTRY_ID", Long.parseLong(columnData.get("ENTRY_ID").toString())))
										{
											// The key is built with the update flag false, so
											// writeToFiles later inserts this session as a new
											// history row. The entry ID is recorded so mapper rows
											// that point at it are accepted before it reaches the
											// database.
											userRiskKeyClass = new UserRiskKeyClass(Long.parseLong(columnData.optString("ENTITY_ID")), Integer.parseInt(columnData.optString("ENTITY_TYPE")), Long.parseLong(columnData.optString("CARD_ID")), isUpdate);
											userRiskKeyClass.setEntryDate(columnData.getLong("ENTRY_DATE"));
											RiskScoreHandler.cardLatestList.put(userRiskKeyClass, sessionDetails);
											entryIdList.add(Long.parseLong(columnData.get("ENTRY_ID").toString()));
										}
									}
								}
							}

							//persist if not 5000 as the remaining number of rows to be inserted
							if(tempTableCount != 0)
							{
								List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
								batch.add(0, getInstance().getUpdateDumper());
								riskDumpThread.dumpQueue.add(batch);
								tempTableCount = 0;
							}
							deletedFileList.add(listOfFile.toString());
						}
					}
				}
				// The second pass covers every file. Domain sync files are deleted outright and
				// mapper files are loaded; history files are loaded again but match neither mapper
				// branch, so nothing more is done with them.
				for (File listOfFile : listOfFiles)
				{
					if (listOfFile.getName().contains("_"))
					{
						tableName = listOfFile.getName().substring(0, listOfFile.getName().indexOf("_"));
						Set<String> domainSyncTables = new HashSet<String>();
						domainSyncTables.add("UEBAADUserDetails");
						domainSyncTables.add("UEBAUniqueEntitiesTable");
						domainSyncTables.add("UEBADomainGroupDetails");
						domainSyncTables.add("UEBADomainGroupMemberDetails");
						if (domainSyncTables.contains(tableName)) {
							LogWriter.GENERAL.info("Deleting domain sync related files: " +listOfFile.getName() );
							listOfFile.delete();
						} else {
							//check update (or) insert
							isUpdate = listOfFile.getName().contains("_temp");
							if (isUpdate) {
								if (!tempTablesCreated) {
									creatingTemptables();
									tempTablesCreated = true;
								}
								if (riskDumpThread == null) {
									riskDumpThread = new BatchDump();
								}
								if (!riskDumpThread.isAlive()) {
									riskDumpThread.start();
								}
								columnValues = loadFileValues(listOfFile.getAbsolutePath(), tableName + "_temp");

							} else {
								columnValues = loadFileValues(listOfFile.getAbsolutePath(), tableName);
							}//Card anomaly Mapper
							// Update rows get their MAPPER_ID and go to staging. An insert row
							// goes into anomMapList under "ENTRY_ID_CARD_ID" only when no
							// identical row is in the mapper table and its entry ID was loaded
							// above or is already in the history table.
							if (tableName.equals(TableNames.GENERAL_CARD_ANOM)) {

								getInstance().updateDumperInit(TableNames.GENERAL_CARD_ANOM_TEMP);
								for (int j = 0; j < columnValues.length(); j++) {
									JSONObject columnData = columnValues.getJSONObject(j);
									String key = "";
									JSONObject values = new JSONObject();
									values.put("ID", columnData.get("ANOMALY_ID"));
									values.put("SCORE", columnData.get("ANOMALY_SCORE"));

									if (isUpdate) {
										values.put("MAPPER_ID", columnData.get("MAPPER_ID"));
										updateCardAnomalyMapperTempTable(values);
										tempTableCount++;
										if (tempTableCount >= 5000) {
											List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
											batch.add(0, getInstance().getUpdateDumper());
											riskDumpThread.dumpQueue.add(batch);
											getInstance().updateDumperInit(TableNames.GENERAL_CARD_ANOM_TEMP);
											tempTableCount = 0;
										}
									} else {
										long entryId = Long.parseLong(columnData.get("ENTRY_ID").toString());
										if (!isMapperValueExists(tableName, columnData)) {
											//while loading values from file entryid is checked in cardLatestlist & in #DB persisteddata.
											if (entryIdList.contains(entryId) || isIdExists(TableNames.GENERAL_CARD, "ENTRY_ID", entryId)) {
												key = columnData.get("ENTRY_ID") + "_" + columnData.get("CARD_ID");
												AnomalyHandler.anomMapList.put(key, values);
											}
										}
									}
								}
								//persist if not 5000 as the remaining number of rows to be inserted
								if (tempTableCount != 0) {
									List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
									batch.add(0, getInstance().getUpdateDumper());
									riskDumpThread.dumpQueue.add(batch);
									tempTableCount = 0;
								}
								deletedFileList.add(listOfFile.toString());
							}
							//Card CArd mapper
							else if (tableName.equals(TableNames.GENERAL_CARD_CARD)) {
								getInstance().updateDumperInit(TableNames.GENERAL_CARD_CARD_TEMP);

								for (int j = 0; j < columnValues.length(); j++) {
									JSONObject columnData = columnValues.getJSONObject(j);
									String key = "";
									JSONObject values = new JSONObject();
									values.put("ID", columnData.get("CHILD_ENTRY_ID"));
									values.put("SCORE", columnData.get("ANOMALY_SCORE"));
									if (isUpdate) {
										values.put("MAPPER_ID", columnData.get("MAPPER_ID"));
										updateCardCardMapperTempTable(values);
										tempTableCount++;
										if (tempTableCount >= 5000) {
											List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
											batch.add(0, getInstance().getUpdateDumper());
											riskDumpThread.dumpQueue.add(batch);
											getInstance().updateDumperInit(TableNames.GENERAL_CARD_CARD_TEMP);
											tempTableCount = 0;
										}
									} else {
										long entryId = Long.parseLong(columnData.get("ENTRY_ID").toString());
										long childEntryId = Long.parseLong(columnData.get("CHILD_ENTRY_ID").toString());
										if (!isMapperValueExists(tableName, columnData)) {
											//while loading values from file entryid is checked in cardLatestlist & in #DB persisteddata.
											if ((entryIdList.contains(entryId) && entryIdList.contains(childEntryId)) || isIdExists(TableNames.GENERAL_CARD, "ENTRY_ID", entryId, childEntryId)) {
												key = columnData.get("ENTRY_ID") + "_" + columnData.get("CARD_ID");
												AnomalyHandler.cardMapList.put(key, values);
											}
										}
									}
								}
								//persist if not 5000 as the remaining number of rows to be inserted
								if (tempTableCount != 0) {
									List<NoSqlWriterObject> batch = new ArrayList<NoSqlWriterObject>();
									batch.add(0, getInstance().getUpdateDumper());
									riskDumpThread.dumpQueue.add(batch);
									tempTableCount = 0;
								}
								deletedFileList.add(listOfFile.toString());
							}
						}
					}
				}
				// With the maps rebuilt, the normal write and merge cycle runs, and then the files
				// recorded as processed are deleted. tableName here is the prefix of the last file
				// scanned.
				writeToFiles();
				mergingTempTables();
				NoSqlWriterObject fileImporter = new NoSqlWriterObject(tableName);
				fileImporter.deletedRemainingFiles(deletedFileList);
			}
			else
			{
				LogWriter.EXCEPTION.severe("listoffiles is empty");
			}

		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Parses a whitespace-separated file into one JSON object per line, following the column order
	 * of the named table. A line is kept only if it has exactly one token fewer than the table has
	 * columns, and token i fills column i+1. With 6 columns, a 5-token line maps tokens 0 to 4
	 * onto columns 1 to 5, and other lines are skipped silently. Values stay strings, and on an
	 * exception the rows parsed so far are returned.
	 */
	private static JSONArray loadFileValues(String filePath, String tableName)
	{
		BufferedReader bufferedReader = null;
		JSONArray allColumnValues = new JSONArray();
		FiletoDBImporter filetoDBImporter = new FiletoDBImporter();
		try
		{
			bufferedReader = new BufferedReader(new FileReader(filePath));
			JSONArray columnArray = filetoDBImporter.getTableColumnsByIndex(tableName);
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
			{
				String[] columnValues = line.split("\\s+");
				JSONObject cardLatestListVales = new JSONObject();
				if (columnArray.length() == columnValues.length + 1)
				{
					//the first column of the table has no value in the file line
					for (int index = 1; index < columnArray.length(); index++)
					{
						cardLatestListVales.put(columnArray.get(index).toString(), columnValues[index - 1]);
					}
					allColumnValues.put(cardLatestListVales);
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			if(bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				}
				catch(IOException e)
				{
					LogWriter.EXCEPTION.severe("Exception in Buffered Reader: " + LogWriter.getStackTrace(e));
				}
			}
		}
		return allColumnValues;
	}


	/**
	 * isLatest is 1 for live sessions and 0 for expired ones. Only the five staging columns are
	 * written, and failures are logged, not thrown.
	 */
	private static void updateUserCardHistoryTempTable(SessionDetails sessionDetails,int isLatest)
	{
		try
		{
			JSONObject riskData = new JSONObject();
			riskData.put("ENTRY_ID", sessionDetails.getEntryID());
			riskData.put("LAST_UPDATE", sessionDetails.getLastUpDate());
			riskData.put("RISK_SCORE", sessionDetails.getRiskScore());
			riskData.put("IS_LATEST", isLatest);
			riskData.put("DECAY_FACTOR", sessionDetails.getDecayFactor());
			getInstance().updateRiskData(riskData);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Renames an anomMapList value's ID, SCORE and MAPPER_ID to the anomaly staging table's
	 * columns.
	 */
	private static void updateCardAnomalyMapperTempTable(JSONObject updateValues)
	{
		try
		{
			JSONObject anomJSON = new JSONObject();
			anomJSON.put("MAPPER_ID", updateValues.getLong("MAPPER_ID"));
			anomJSON.put("ANOMALY_ID", updateValues.getLong("ID"));
			anomJSON.put("ANOMALY_SCORE", updateValues.getDouble("SCORE"));
			getInstance().updateRiskData(anomJSON);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Same as the anomaly version, but maps ID to CHILD_ENTRY_ID for the card mapper staging
	 * table.
	 */
	private static void updateCardCardMapperTempTable(JSONObject updateValues)
	{
		try
		{
			JSONObject anomJSON = new JSONObject();
			anomJSON.put("MAPPER_ID", updateValues.getLong("MAPPER_ID"));
			anomJSON.put("CHILD_ENTRY_ID", updateValues.getLong("ID"));
			anomJSON.put("ANOMALY_SCORE", updateValues.getDouble("SCORE"));
			getInstance().updateRiskData(anomJSON);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Drop and recreate the card temp tables
	 */
	private static void creatingTemptables()
	{
		// Each staging table is dropped, then created from its main table with the "_temp" suffix
		// and only the listed columns. These match the columns that mergingTempTables copies back.
		// An exception skips the tables not yet handled.
		try
		{
			List<String> columns = new ArrayList<String>();

			columns.add("MAPPER_ID");
			columns.add("ANOMALY_ID");
			columns.add("ANOMALY_SCORE");
			DBUtil.dropTempTable(TableNames.GENERAL_CARD_ANOM_TEMP);
			DBUtil.createTable(TableNames.GENERAL_CARD_ANOM,"_temp",columns,false,false,null);

			columns = new ArrayList<String>();
			columns.add("MAPPER_ID");
			columns.add("CHILD_ENTRY_ID");
			columns.add("ANOMALY_SCORE");
			DBUtil.dropTempTable(TableNames.GENERAL_CARD_CARD_TEMP);
			DBUtil.createTable(TableNames.GENERAL_CARD_CARD,"_temp",columns,false,false,null);

			columns = new ArrayList<String>();
			columns.add("ENTRY_ID");
			columns.add("LAST_UPDATE");
			columns.add("RISK_SCORE");
			columns.add("IS_LATEST");
			columns.add("DECAY_FACTOR");
			DBUtil.dropTempTable(TableNames.GENERAL_CARD_TEMP);
			DBUtil.createTable(TableNames.GENERAL_CARD,"_temp",columns,false,false,null);
        } 
        catch (Exception e)
        {
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
	}
	
	/**
	 * Check the values are present in dao or not based the parameters
	 * @param tableName
	 * @param columnName
	 * @param id
	 * @return isExists(values are present in dao or not)
	 */
	public static boolean isIdExists(String tableName, String columnName, long... id)
	{
		// Queries rows whose column is IN the given IDs. It returns true only when the number of
		// rows equals the number of IDs: IDs 7 and 9 with only 7 present give false, and any error
		// gives false.
		boolean isExists = false;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(tableName,columnName),id,QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if(!dataObject.isEmpty())
			{
				if(dataObject.size(tableName) == id.length)
				{
					isExists = true;
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isExists;
	}

	/**
	 * Check the particular values are present in mapper table or not based the parameters
	 * @param tableName
 	* @param values
	 * @return isExists(values are present in dao or not)
	 */
	public static boolean isMapperValueExists(String tableName, JSONObject values)
	{
		// Matches on the link column (CHILD_ENTRY_ID for the card mapper, ANOMALY_ID otherwise)
		// plus ENTRY_ID, CARD_ID and an exactly equal ANOMALY_SCORE. The same link with a
		// different score counts as absent, and any error returns false, so the row is treated as
		// new.
		boolean isExists = false;
		try
		{
			Criteria criteria;
			if(tableName.equals(TableNames.GENERAL_CARD_CARD))
			{
				 criteria = new Criteria(Column.getColumn(tableName,"CHILD_ENTRY_ID"), values.getLong("CHILD_ENTRY_ID"), QueryConstants.EQUAL);
			}
			else {
				 criteria = new Criteria(Column.getColumn(tableName,"ANOMALY_ID"), values.getLong("ANOMALY_ID"), QueryConstants.EQUAL);
			}
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"ENTRY_ID"), values.getLong("ENTRY_ID"), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"CARD_ID"), values.getLong("CARD_ID"), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"ANOMALY_SCORE"), values.getDouble("ANOMALY_SCORE"), QueryConstants.EQUAL));

			DataObject dObj = CommonUtil.getPersistence().get(tableName, criteria);

			if(!dObj.isEmpty())
			{
				isExists = true;
			}

		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isExists;
	}
}

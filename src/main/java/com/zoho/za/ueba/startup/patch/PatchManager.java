/*
 * Runs a resumable, version-gated data migration on a background thread while the calling thread
 * waits for it. Progress lives in the UEBADataMigrationInfo table, which holds one entry for the
 * current build and one row per operation. The entry's OPERATION_STATUS of Start means a migration
 * is pending, and each operation row is keyed by previous version, current version and operation
 * type. checkForDataMigration calls getDataMigrationStatus, which calls hasDataMigration to load
 * oldVersion and currVersion from that entry and, if the entry is pending, starts startMigration
 * on a new thread. startMigration passes batches of operation ids to performDataMigration, which
 * skips operations already recorded as finished, so a migration that fails partway resumes on a
 * later run instead of repeating finished steps.
 */
package com.zoho.za.ueba.startup.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.common.domain.HostHandler;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.dbsync.UEBAComponentsSync;
import com.zoho.za.ueba.server.i18n.I18NKeyValuesHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchManager
   {
    /**
     * Held in a volatile field so that the double-checked locking in getInstance publishes a fully
     * built object to other threads.
     */
    private static volatile PatchManager      instance       = null;

    public static PatchManager getInstance()
        {
        // The outer check avoids taking the lock once the instance exists; the inner check, under
        // the class lock, stops two threads that both saw null from creating two instances.
        if (instance == null)
           {
            synchronized (PatchManager.class)
               {
                if (instance == null)
                   {
                    instance = new PatchManager();
                   }
               }
           }
        return instance;
        }

    /**
     * Written by the thread that starts the migration and by the migration thread, and polled by
     * checkForDataMigration; volatile makes each write visible to the polling thread without
     * locking.
     */
    public volatile Boolean                   dataMigrationInProgress = false;
    /**
     * Static and shared by every user of the class; checkForDataMigration hands its contents to
     * DataMigration.removeModels after the migration wait, and only when the list is not empty.
     */
    public static List<String>                corruptedModels         = new ArrayList<String>();
    /**
     * This class never assigns it; it is passed as is, together with corruptedModels, to
     * DataMigration.removeModels.
     */
    public Map<String, Long>                  innerModelBaseModelMap;
    private static final Logger               LOGGER                  = Logger.getLogger(PatchManager.class.getName());
    /**
     * Cache of the current build's migration entry, filled on the first getDataMigrationInfo call;
     * startMigration later marks the row of this same cached object Finish and writes it back.
     */
    private                                   DataObject dataMigrationDobj = null;
    /**
     * Set only by hasDataMigration from the entry's PREVIOUS_VERSION; every version gate in
     * startMigration and every operation-row lookup or insert reads it, so hasDataMigration must
     * run first.
     */
    protected                                 Long oldVersion;
    /**
     * Set together with oldVersion from the entry's CURRENT_VERSION and used as the second key of
     * every operation row.
     */
    protected                                 Long currVersion;

    /**
     * Body of the migration thread: it reads the entry row, waits for Elasticsearch, then runs
     * each batch whose range contains oldVersion, in the order written, and marks the entry Finish
     * only when every batch returns. An exception from any batch skips the remaining batches and
     * that update, so the entry stays Start and a later hasDataMigration call reports the
     * migration as pending again.
     */
    private void startMigration()
       {
        try
           {
            LOGGER.log(Level.INFO, "Starting data migration");
            // Fetched up front because the Finish status is written to this same row once all
            // batches are done.
            Row row = dataMigrationDobj.getFirstRow("UEBADataMigrationInfo");
            LOGGER.log(Level.INFO, "waiting for elastic search to start");
            // Blocks before any batch runs, since operations such as case 17 in
            // performDataMigration delete Elasticsearch indices.
            ESUtil.waitForElasticsearchToGetStarted();
            LOGGER.log(Level.INFO, "Started migrating data");
            // One object is reused for every batch; each block replaces its OPERATIONS key with a
            // fresh array, so performDataMigration only sees the ids of the current batch.
            JSONObject migrationInfo = new JSONObject();
            // The gates are upper bounds or half-open ranges on the previous build, not one sorted
            // chain. With oldVersion 4025, the blocks below 4031, the unconditional one, below
            // 4029, below 4043, 4010 to 4046, 4020 to 4046, below 4048, below 4060 and below 4065
            // run, and the earlier ones are skipped.
            if (oldVersion < 4010L)
               {
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.processADAPRunStatus.id);
                operations.put(1, MigrationConstants.processADAPDevicesHostType.id);
                operations.put(2, MigrationConstants.processDomainScheduleClass.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
               }
            // Runs after the batch above even though its bound is lower, so for a previous build
            // below 4003 both batches run in that order.
            if (oldVersion < 4003L)
               {
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.processDomainSchedules.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
               }
            if (oldVersion < 4011L)
               {
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.processUniqueEntitiesTable.id);
                operations.put(1, MigrationConstants.processESJavaOPTS.id);
                operations.put(2, MigrationConstants.processTranslationKeys.id);
                operations.put(3, MigrationConstants.processGroupAndMembersSync.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
               }
            if (oldVersion < 4020L)
               {
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.processDuplicateHost.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
               }
            if (oldVersion < 4021L)
               {
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.processPhotoSyncsSync.id);
                operations.put(1, MigrationConstants.processADSProductSetting.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
               }

            if (oldVersion < 4023L)
               {
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.processPAM360RunStatus.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
               }
            if (oldVersion < 4031L)
               {
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.deleteEventDetailsIndex.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
               }

            //To run always
            JSONArray operations = new JSONArray();
            // Its operation row is keyed by the version pair, so once it is recorded as finished
            // it is skipped on later runs with the same pair and runs again only for a new pair.
            operations.put(MigrationConstants.processI8NTableColumnsConfiguration.id);
            migrationInfo.put("OPERATIONS", operations);
            performDataMigration(migrationInfo);

			// Both ids run in one call, and case 15 in performDataMigration polls until the sync
			// ends, so removal of corrupted models starts only after the sync.
			if (oldVersion < 4029L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.processUEBAComponentsSync.id);
               operations.put(1, MigrationConstants.removeCorruptedModels.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
            // Two-sided gates such as this one apply only to previous builds inside the range;
            // with oldVersion 4043 this block is skipped and the next one, 4043 to 4059, runs.
            if(oldVersion >= 4027L && oldVersion < 4043L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.updatePGModelIdInEntityMapping.id);
               operations.put(1, MigrationConstants.deleteOutdatedClusters.id);
               operations.put(2, MigrationConstants.removeDynamicPGFeatures.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
             if(oldVersion >= 4043L && oldVersion < 4060L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.removeDynamicPGFeaturesForFileNotAllowedToRun.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
            if(oldVersion < 4043L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.convertMarkovLowerCase.id);
               operations.put(1, MigrationConstants.updateStaticPGDetailsForDomains.id);
               operations.put(2, MigrationConstants.fullSyncGroupAndPrimaryGroup.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
            if(oldVersion >= 4010L && oldVersion < 4047L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.convertScheduleReportsMailConfiguration.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
             if(oldVersion >= 4020L && oldVersion < 4047L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.convertAlertMailConfiguration.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
             // Called directly rather than through performDataMigration, so no operation row
             // records it and it runs each time this thread reaches it with such a version.
             if(oldVersion < 4048L)
            {
              ProductUtil.checkUpgradeStatus();
            }
            if(oldVersion < 4060L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.deleteUnwantedESIndexRTA.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
            // The block below 4029 already ran this sync id; for a previous build below 4029 its
            // row with the same version pair is already Finish, so performDataMigration skips it
            // here and it runs once.
            if(oldVersion < 4065L)
            {
               operations = new JSONArray();
               operations.put(0, MigrationConstants.processUEBAComponentsSync.id);
               migrationInfo.put("OPERATIONS", operations);
               performDataMigration(migrationInfo);
            }
            
				// Reached only when every batch returned normally.
				dataMigrationInProgress = false;
				/* Finished */
				row.set("OPERATION_STATUS", MigrationConstants.Finish.id);
				dataMigrationDobj.updateRow(row);
				CommonUtil.getPersistence().update(dataMigrationDobj);
				LOGGER.log(Level.INFO, "completed migrating data");
			}
         catch (Exception e)
           {
            // Logged rather than rethrown because nothing on this thread could handle it; the
            // entry keeps status Start, so a later check finds the migration pending.
            LOGGER.log(Level.INFO, "exception while migrating data");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
           }
         finally
           {
            // Runs on success and on failure alike, so the polling loop in checkForDataMigration
            // always ends once this thread finishes.
            dataMigrationInProgress = false;
           }
       }

    /**
     * This method perform data migration operations
     *
     * @param migrationInfo
     */
    private void performDataMigration(JSONObject migrationInfo)
       {
        try
           {
            // Ids run in array order; an exception stops the loop, so later ids in this batch get
            // no Finish status.
            JSONArray operations = migrationInfo.getJSONArray("OPERATIONS");
            for (int i = 0; i < operations.length(); i++)
               {
                // The stored long is the OPERATION_TYPE key of the operation row, and through
                // MigrationConstants.getIntValue it also yields the int that selects the switch
                // case.
                Long operationMaskValue = operations.getLong(i);
                int operationId = MigrationConstants.getIntValue(operationMaskValue);
                // Gives -1 when no row exists for this operation and version pair, otherwise the
                // stored status.
                int toDo = checkIfToDoOperation(operationMaskValue);
                //if finished then skip otherwise start/do operation
                if (toDo != MigrationConstants.Finish.id)
                   {
                    // A status of Start means an earlier attempt inserted the row but did not
                    // finish, so the row is reused and the operation runs again; a new row is
                    // inserted only when none exists.
                    if(toDo != MigrationConstants.Start.id)
                       {
                        insertStartOperation(operationMaskValue);
                       }
                    // An id with no matching case runs nothing but still reaches
                    // updateFinishOperation and is recorded as finished.
                    switch (operationId)
                       {
                        case 1:
                            I18NKeyValuesHandler.processI8NTableColumnsConfiguration();
                            break;
                        case 2:
                            ProductUtil.updateADAPRunStatus();
                            break;
                        case 3:
                            HostHandler.updateADAPHostType();
                            break;
                        case 4:
                            DomainHandler.createDomainSchedules();
                            break;
                        case 5:
                            DomainHandler.updateDomainSchedulerClass();
                            break;
                        case 6:
                            DataMigration.updateUniqueEntitiesTable();
                            break;
                        case 7:
                            DataMigration.deletESJavaOPTS();
                            break;
                        case 8:
                            DataMigration.updateTranslationKeys();
                            break;
                        case 9:
                            DataMigration.startSyncForGroupandGroupMembers();
                            break;
                        case 11:
                            DataMigration.deleteDuplicateHost();
                            break;
                        case 12:
                            ProductSettingsHandler.setADSProductSettings();
                            break;
                        case 13:
                            ProductUtil.updatePAM360RunStatus();
                            break;
                        case 14:
                            DataMigration.startImageSyncSchedule();
                            break;
                        case 15:
                            UEBAComponentsSync.syncIntegratedComponents();
                            // Polls every five seconds, so this operation is marked finished, and
                            // the next id starts, only after getSyncInProgress reports false.
                            while(UEBAComponentsSync.getSyncInProgress())
                              {
                                Thread.sleep(5000);
                                LOGGER.log(Level.INFO,"Waiting for automatic sync to get completed...");
                              }
                            break;
                        case 16:
                            DataMigration.removeCorruptedModels();
                            break;
                        case 17:
                            ESIndexer.deleteIndexAsync("ueba_event_details_*");
                            break;
                        case 18:
                            DataMigration.deleteOutdatedClusters();
                            break;
                        case 19:
                            DataMigration.convertMarkovLowerCase();
                            break;
                        case 20:
                            DataMigration.updatePGModelIdInEntityMapping();
                            break;
                        case 21:
                            DataMigration.updateStaticPGDetailsForDomains();
                            break;
                        case 22:
                            DataMigration.startSyncForGroupAndPrimaryGroupMembers();
                            break;
                        case 23:
                            DataMigration.removeDynamicPGFeatures();
                            break;
                        case 24:
                            DataMigration.convertScheduleReportsMailConfiguration();
                            break;
                        case 25:
                            DataMigration.convertAlertsMailConfiguration();
                            break;
                        case 26:
                            DataMigration.deleteUnwantedESIndicesRTA(true);
                            break;
                        case 27:
                            DataMigration.removeDynamicPGFeaturesForFileNotAllowedToRun();
                            break;
                       }
                    // Written only after the case returns normally; an exception leaves the row at
                    // Start, so the operation is retried on the next run.
                    updateFinishOperation(operationMaskValue);
                   }
               }
           }
         catch (Exception e)
           {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // Rethrown as unchecked so that startMigration abandons the remaining batches and does
            // not mark the whole entry finished.
            throw new RuntimeException(e);
           }
       }

    /**
     * Detemine operation needs to be perform or not
     * @param operationId
     * @return stored operation status, or -1 if the operation has no entry
     * @throws Exception
     */
    protected int checkIfToDoOperation(Long operationId) throws Exception
       {
        Criteria criteria = getOperationCriteria(operationId);
        DataObject dobj = CommonUtil.getPersistence().get("UEBADataMigrationInfo", criteria);
        // Left at -1 when no row matches, which performDataMigration treats as needing a new Start
        // row.
        int toDo = -1;
        if (!dobj.isEmpty())
           {
            Row row = dobj.getFirstRow("UEBADataMigrationInfo");
            // If several rows match, only the status of the first is read.
            toDo = (int) row.get("OPERATION_STATUS");
           }
        return toDo;

       }

    /**
     * Builds the lookup shared by checkIfToDoOperation and updateFinishOperation from oldVersion,
     * currVersion and the operation's long id, so an operation finished for one version pair still
     * counts as to do for another.
     */
    private Criteria getOperationCriteria(Long operationId){
        Criteria criteria = new Criteria(Column.getColumn("UEBADataMigrationInfo", "PREVIOUS_VERSION"), oldVersion, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("UEBADataMigrationInfo", "CURRENT_VERSION"), currVersion, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("UEBADataMigrationInfo", "OPERATION_TYPE"), operationId, 0));
        return criteria;
    }

    /**
     * insert row
     *
     * @param operationId
     * @throws Exception
     */
    protected void insertStartOperation(Long operationId) throws Exception
       {
        // The new row carries the same three keys that getOperationCriteria matches, so
        // checkIfToDoOperation and updateFinishOperation find it afterwards.
        Row row = new Row("UEBADataMigrationInfo");
        row.set("PREVIOUS_VERSION", oldVersion);
        row.set("CURRENT_VERSION", currVersion);
        row.set("OPERATION_TYPE", operationId);
        row.set("OPERATION_STATUS", MigrationConstants.Start.id);
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        dObj.addRow(row);
        CommonUtil.getPersistence().add(dObj);
       }

    /**
     * Update operation
     * @param operationId
     * @throws Exception
     */
    protected void updateFinishOperation(Long operationId) throws Exception
       {
        Criteria criteria = getOperationCriteria(operationId);
        DataObject dobj = CommonUtil.getPersistence().get("UEBADataMigrationInfo", criteria);
        // Expects the row to exist, which holds because performDataMigration either inserted it or
        // found it at Start before running the operation.
        Row row= dobj.getFirstRow("UEBADataMigrationInfo");
        row.set("OPERATION_STATUS", MigrationConstants.Finish.id);
        dobj.updateRow(row);
        CommonUtil.getPersistence().update(dobj);
       }

    /**
     * this method is used to update the product.conf file
     * The data migration flag is removed from product.conf if present
     */
    private static void updateProductConf()
       {
        try
           {
            String fileHome = System.getProperty("server.home") + File.separator + "conf";
            File installFile = new File(fileHome + File.separator + "product.conf");
            Properties installProp = new Properties();
            if (installFile.exists())
               {
                installProp.load(new FileInputStream(installFile));
                if (installProp.containsKey("product.has_data_migration"))
                   {
                    installProp.remove("product.has_data_migration");
                    installProp.store(new FileOutputStream(installFile), null);
                   }
               }

           }
         catch (Exception e)
           {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
           }
       }

    /**
     * Builds the ME tracker data for the migration
     * @param baseBuildNumber
     * @param inProgress
     */
    private void updateMeTracker(Long baseBuildNumber, boolean inProgress)
        {
        try
            {
            Properties meTrackerData = new Properties();
            meTrackerData.put("Base_Build_Version",baseBuildNumber.toString());
            meTrackerData.put("Previous_Build_Version",oldVersion.toString());
            meTrackerData.put("Current_Build_Version",currVersion.toString());
            meTrackerData.put("Migration_Status",inProgress?"Started":"Finished");
            }
        catch (Exception e)
            {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }

        }
    private static Long  getBaseBuildNumber()
       {
        Long baseBuildNumber = 0L;
        DataSet data = null;
        Connection connection = null;
    try
           {
        Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS","PARAM_NAME"), "BASE_BUILD_NUMBER",0,false);
            DataObject dobj = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
            if (dobj.isEmpty())
               {
                Row row = new Row("SYSTEMPARAMS");
                row.set("PARAM_NAME", "BASE_BUILD_NUMBER");
                SelectQuery query = new SelectQueryImpl(Table.getTable("UEBADataMigrationInfo"));
            Column col2 = Column.getColumn("UEBADataMigrationInfo","PREVIOUS_VERSION").minimum();
            col2.setColumnAlias("PREVIOUS_VERSION");
            query.addSelectColumn(col2);
            Criteria crit = new Criteria(Column.getColumn("UEBADataMigrationInfo", "OPERATION_TYPE"),
                    MigrationConstants.DataMigration.value, 0);
            query.setCriteria(crit);
            data = null;
            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            data = relApi.executeQuery(query, connection);
            data.next();
            baseBuildNumber = data.getLong(1);
            row.set("PARAM_VALUE", baseBuildNumber.toString());
                dobj.addRow(row);
                CommonUtil.getPersistence().add(dobj);
               }
            else
               {
                Row row = dobj.getFirstRow("SYSTEMPARAMS");
                baseBuildNumber = Long.parseLong((String) row.get("PARAM_VALUE"));
               }
           }
         catch (Exception e)
           {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
           }
        finally
           {
            DBUtil.closeDataSetAndConnection(data, connection);
           }
        return baseBuildNumber;
       }
    /**
     * checks for data migration
     */
    public void checkForDataMigration()
       {
        try
           {
            LogWriter.GENERAL.info("Inside checkForDataMigration()");
			// The check starts the migration thread at most once; the loop blocks the caller until
			// that thread clears the in-progress flag.
			getDataMigrationStatus();
			while (dataMigrationInProgress)
				{
				try
					{
					Thread.sleep(5000);
					}
				catch (InterruptedException e)
					{
					// The interruption is only logged and the loop continues, so an interrupt does
					// not end the wait.
					LogWriter.UEBA.log(Level.SEVERE, "Thread interruptedd: Waiting for data migration to complete,  exception{0}", e);
					}
				}
            // Checked only after the wait, so any model names in the static list at that point go
            // to DataMigration.removeModels in one call.
            if(corruptedModels.size() > 0)
              {
                DataMigration.removeModels(corruptedModels, innerModelBaseModelMap);
              }
           }
        catch (Exception e)
           {
            // Logged at info level and swallowed, so callers carry on as if the check had
            // completed.
            LogWriter.UEBA.info(String.format("PatchManager.checkForDataMigration %s",e));
           }
        finally
           {
            // Runs whether the migration ran, was skipped or failed, so Markov model handling is
            // marked completed each time this method returns.
            MLPreProcessor.getInstance().setMarkovModelHandlingCompleted();
           }
       }

    /**
     * Checks whether the data migration is in progress.
     *
     * @return boolean status
     */
    public boolean getDataMigrationStatus()
       {
        try
           {
            // Starts at most one background migration while the flag is set; the check and the set
            // are not atomic, so two threads calling at once can each pass this check before either
            // sets it.
            if (!dataMigrationInProgress && hasDataMigration())
               {
                // The thread is created before the flag is set but started only after it.
                Thread thread = new Thread()
                   {
                    @Override
                    public void run()
                       {
                        startMigration();
                       }
                   };
                // The flag stays true until startMigration ends, whether it succeeds or fails.
                dataMigrationInProgress = true;
                // Starting the thread after the flag is true means the wait loop in
                // checkForDataMigration cannot read false before startMigration has had a chance
                // to run.
                thread.start();
               }
           }
         catch (Exception e)
           {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
           }
        // Returns the flag after any start attempt, so a call that has just launched the migration
        // reports true, while a failure inside hasDataMigration leaves it false.
        return dataMigrationInProgress;
       }

    /**
     * checks whether has data migration
     *
     * @return true if the migration entry for the current build is in started state
     */
    public boolean hasDataMigration()
       {
        // Stays false when no entry exists for this build or when the lookup throws.
        boolean status = false;
        try
           {
            DataObject dobj = getDataMigrationInfo();
            if (!dobj.isEmpty())
               {
                Row row = dobj.getFirstRow("UEBADataMigrationInfo");
                // Assigned whatever the status is, so later operation lookups and version gates
                // use the versions of this entry.
                oldVersion = (Long)row.get("PREVIOUS_VERSION");
                currVersion = (Long) row.get("CURRENT_VERSION");
                // Only Start counts as pending; Finish or any other status gives false.
                status = (int) row.get("OPERATION_STATUS")==MigrationConstants.Start.id;
               }
            LogWriter.GENERAL.info("Inside hasDataMigration: " + status);
           }
         catch (Exception e)
           {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
           }
        return status;
       }

    /**
     * gets data  migration info
     * @return migration entry for the current build
     * @throws Exception
     */
    private DataObject getDataMigrationInfo() throws Exception{
        // Loaded once per instance; later calls return the cached object, so changes made to the
        // entry in the database after the first call are not seen here, while startMigration's own
        // update to it is.
        if(dataMigrationDobj == null)
           {
            // If the build property is missing or not numeric, parseLong throws, nothing is
            // cached, and hasDataMigration returns false.
            Long currentVersion = Long.parseLong(GeneralUtil.getBuildProperty("product.build_number"));
            Criteria criteria = new Criteria(
                    Column.getColumn("UEBADataMigrationInfo", "CURRENT_VERSION"), currentVersion, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBADataMigrationInfo", "OPERATION_TYPE"),
                    MigrationConstants.DataMigration.value, 0));
            // Matching on the DataMigration OPERATION_TYPE value keeps the entry apart from the
            // per-operation rows stored in the same table for the same build.
            dataMigrationDobj = CommonUtil.getPersistence().get("UEBADataMigrationInfo", criteria);
           }
        return dataMigrationDobj;
    }
   }

/*
 * Moves Elasticsearch indices past an age into zip archives, restores them on request, and deletes
 * indices and archives past a retention age. An archive run checks every candidate index in
 * parallel on snapshotRestoreExecutor, snapshots the accepted ones one at a time into a filesystem
 * repository named after the index, then zips each snapshot and drops the index on the pool.
 * Unarchiving registers the repository, unzips into the snapshot location, restores, and always
 * removes the repository afterwards. The bulk archive, unarchive and delete methods serialise on
 * ARCHIVE_LOCK, and ARCHIVE_INDICES_SET, followed by indexer refreshes, tracks names treated as
 * archived.
 */
package com.zoho.za.dae.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.FileUtil;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.ingest.IndexNameProvider;
import com.zoho.za.dae.migration.LogSearchIndex;
import com.zoho.za.dae.migration.LuceneToESManager;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.utils.ArchiveUtils;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryResponse;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryResponse;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.elasticsearch.snapshots.SnapshotState;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a task-engine Task: executeTask reads the configured archive age and archives every
 * index older than it, while stopTask does nothing, so a started run always goes to completion.
 */
public class ArchiveManager implements Task {

    /**
     * Every archive is stored as <archive folder>/<index name>.zip; the helpers below append or
     * strip this suffix to map between file names and index names.
     */
    public static final String INDEX_ARCHIVE_SUFFIX = ".zip";
    /**
     * Action keys understood by SnapshotRestoreActionHandler.call; each handler is built with
     * exactly one of them and runs only that step.
     */
    private static final String PRE_ARCHIVE_SERVER = "preArchiveProcess";
    private static final String CREATEZIP_CLEANUP = "createZipandCleanup";
    private static final String CLEANREPO = "cleanUpRepo";
    private static final String CREATEREPO_UNZIP = "createRepoAndUnzip";
    private static final String RESTORE_SNAPSHOT = "restoreSnapstho";
    /**
     * Supplies the max.snapshot.bytes and max.restore.bytes throughput limits put on every
     * repository this class creates.
     */
    private static Properties daeProperties = PropertiesHandler.getProperties(DAEUtils.daePropertiesFilePath);
    private static Logger logger = Logger.getLogger(ArchiveManager.class.getName());
    //Going for a re-entrant lock[instead of Monitor] so that we can use 'tryLock' method and avoid waiting for archiving to complete incase its called manually
    protected static final ReentrantLock ARCHIVE_LOCK = new ReentrantLock();

    /**
     * Archive files queued for unarchiving, keyed by file name; isIndexAvailable adds to it
     * without replacing an existing key, and the ranged unArchiveIndices reads it through
     * ArchiveUtils.getSortedFileList. Being static, it is shared by every call.
     */
    private static Map<String, File> listOfFilesForUnArchive = new ConcurrentHashMap<>();
    /**
     * Cached by getArchiveFolder on its first call and null until then.
     */
    private static File archiveFolder = null;
    private static Pattern sizeCheckPattern = Pattern.compile("\\d+");
    /**
     * Index settings applied to every restored index; the map is built once when the class loads,
     * so it holds the max-result-window value ESClusterUtil reported at that moment, not any later
     * change.
     */
    private static HashMap<String, Object> restoreIndexSettings = new HashMap<String, Object>() {

        {
            put(UpdateDynamicSettings.indexMaxWindowResult, ESClusterUtil.getSettingValue(UpdateDynamicSettings.indexMaxWindowResult));
        }
    };

    /**
     * Shared pool sized to the processor count; archiveIndices runs its per-index checks and its
     * zip or cleanup jobs here, while the snapshots themselves run on the calling thread.
     */
    public static ExecutorService snapshotRestoreExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * One step of archiving or unarchiving for one index, run on snapshotRestoreExecutor; the
     * action string picks the step in call, and the constructor used sets only the fields that
     * step reads. The result JSON carries INDEXNAME and, for most actions, a SUCCESS flag.
     */
    public static class SnapshotRestoreActionHandler implements Callable<JSONObject> {

        /**
         * fromSec and toSec are epoch seconds, null meaning unbounded; preArchiveProcess may move
         * toSec back for monthly indices.
         */
        Long fromSec, toSec;
        String index, repoPath, snapShotPath, action, zipdestination;
        File archiveFile;
        boolean isMigrationRunning;

        /**
         * Used by unArchiveIndex only to reach the createRepoAndUnzip and cleanUpRepo overloads
         * that take every value as an argument.
         */
        SnapshotRestoreActionHandler() {

        }

        /**
         * Supplies the fields that the CREATEREPO_UNZIP and RESTORE_SNAPSHOT actions read: the
         * repository folder, the zip to extract and the snapshot location.
         */
        SnapshotRestoreActionHandler(String indexName, String repoDir, File archive, String snapDir, String actionName) {
            this.index = indexName;
            this.repoPath = repoDir;
            this.archiveFile = archive;
            this.snapShotPath = snapDir;
            this.action = actionName;
        }

        /**
         * Used by archiveIndices for CREATEZIP_CLEANUP, where zipTarget is the full path of the
         * .zip to write, and for CLEANREPO, where it is null.
         */
        SnapshotRestoreActionHandler(String indexName, String repoDir, String zipTarget, String actionName) {
            this.index = indexName;
            this.repoPath = repoDir;
            this.zipdestination = zipTarget;
            this.action = actionName;
        }

        /**
         * Used for PRE_ARCHIVE_SERVER; either bound may be null for an open range, and migrating
         * decides which underscore token of the name holds the day stamp.
         */
        SnapshotRestoreActionHandler(String indexName, Long fromTime, Long toTime, boolean migrating, String actionName) {
            this.index = indexName;
            this.fromSec = fromTime;
            this.toSec = toTime;
            this.action = actionName;
            this.isMigrationRunning = migrating;

        }

        /**
         * Zips the snapshot folder repoPath/index into zipdestination, then removes the snapshot
         * folder, the repository registration, the folder again by path, and finally the live
         * index. Example: index logs_1600000000 with zipdestination
         * /data/archive/logs_1600000000.zip zips /snap/logs_1600000000 as logs_1600000000.zip into
         * /data/archive/.
         */
        private boolean createZipandCleanup() {
            String srcFolder = repoPath + File.separator + index;
            String destFile = FilenameUtils.getName(zipdestination);
            String destPath = FilenameUtils.getFullPath(zipdestination);
            logger.info("<<<<srcFolder: " + srcFolder);
            logger.info("<<<<destFile: " + destFile);
            logger.info("<<<<destPath: " + destPath);
            try {
                Long start = System.currentTimeMillis();
                ArrayList additionalCmd = new ArrayList();
                additionalCmd.add("-mx=1");
                SevenZipUtil.zip(new File(destPath), destFile, new File(srcFolder), false, true, null, null, null, null, additionalCmd);
                logger.info("zipping for index: " + index + " done in " + (System.currentTimeMillis() - start) + "ms");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while zipping repository", e);
                FileUtils.deleteDirectory(new File(zipdestination));
                return false;
            }

            // deleteIndex runs last, after the zip call returned without error, so the cluster
            // copy is removed only once the archive has been written.
            deleteSnapshotFolder(index);
            deleteRepository(Node.getClient(), index);
            logger.info("deleteDirectory " + srcFolder);
            // archiveIndices passes the snapshot location as repoPath, so srcFolder is the same
            // folder deleteSnapshotFolder targets just above.
            FileUtils.deleteDirectory(new File(srcFolder));
            deleteIndex(Node.getClient(), index);
            logger.info("Archive ended for index:'" + index + "'");
            return true;
        }

        /**
         * Delegates with this handler's fields; unArchiveIndex calls the five-argument form
         * directly.
         */
        private boolean createRepoAndUnzip() {
            return createRepoAndUnzip(Node.getClient(), index, repoPath, archiveFile, snapShotPath);
        }

        /**
         * Registers an fs repository named after the index, then extracts the archive into
         * snapShotPath/index. Returns false if the repository cannot be registered, in which case
         * nothing is extracted, or if extraction throws; success does not prove a snapshot is
         * readable, which is why callers follow it with isSnapshotExist.
         */
        private boolean createRepoAndUnzip(Client client, String index, String repoPath, File archiveFile, String snapShotPath) {
            if (!createRepository(client, index, repoPath, true, false)) {
                return Boolean.FALSE;
            }
            try {
                Long start = System.currentTimeMillis();
                ArrayList additionalCmd = new ArrayList();
                additionalCmd.add("-mx=1");
                if (!DAEUtils.getIsWindows()) {
                    SevenZipUtil.unZip(new File(archiveFile.getAbsolutePath()), new File(snapShotPath + File.separator + index), null, null, null, additionalCmd, true, "elasticsearch");
                } else {
                    SevenZipUtil.unZip(new File(archiveFile.getAbsolutePath()), new File(snapShotPath + File.separator + index), null, null, null, additionalCmd);
                }

                logger.info("unzipping for index: " + index + " done in " + (System.currentTimeMillis() - start) + "ms");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "IOException while un-zipping archive", e);
                return false;
            }
            return true;
        }

        /**
         * Decides whether one index should be archived, returning true only when its day stamp
         * lies within fromSec..toSec and the old zip path and snapshot folder have been cleared.
         * The stamp is the last underscore token of the name, or the second-to-last while
         * migration runs: logs_1600000000 gives 1600000000, and with migration running
         * logs_1600000000_x gives the same. A non-numeric token returns false.
         */
        private boolean preArchiveProcess() {
            String indexDayInSecStr = "";
            String[] splits = index.split("_");
            if (isMigrationRunning) {
                indexDayInSecStr = splits[splits.length - 2];
            } else {
                indexDayInSecStr = splits[splits.length - 1];
            }
            File archiveFolder = ArchiveManager.getArchiveFolder();

            String dstFilePath = archiveFolder.getAbsolutePath() + File.separator + index + ArchiveManager.INDEX_ARCHIVE_SUFFIX;
            File dstFile = new File(dstFilePath);
            //check if index time is within from and to
            long indexDayInSec = -1;
            try {
                indexDayInSec = Long.valueOf(indexDayInSecStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            // fromSec already had one day subtracted in archiveIndices, so an index stamped up to
            // a day before the requested start still qualifies.
            if (fromSec != null && indexDayInSec < fromSec) {
                return false;
            }
            // For monthly index types the upper bound is pulled back to one second before the
            // start of the month containing toSec, so a month qualifies only after the cutoff has
            // passed all of it. Example: a toSec in mid-March becomes the last second of February,
            // so an index stamped in March is left alone while February's qualifies. The type is
            // looked up from the first name token plus an underscore.
            if (toSec != null) {
                String indexPrefix = splits[0] + "_";
                DAEUtils.IndexType indexType = DAEUtils.getIndexType(indexPrefix);
                if (IndexNameProvider.MONTHLY_INDEX_TYPES.contains(indexType)) {
                    toSec = ElasticUtils.getMonthlyIndexStartDateInMillis(toSec * 1000) / 1000 - 1;
                }
            }
            if (toSec != null && indexDayInSec > toSec) {
                return false;
            }

            // An existing zip with no snapshot of that name is treated as already archived: the
            // leftover snapshot folder and the live index are removed and false keeps the index
            // out of this run. If a snapshot is present, control falls through, the old zip path
            // is cleared below and the index is archived again.
            if (dstFile.exists()) {
                if (!isSnapshotExist(Node.getClient(), repoPath + File.separator + index, index)) {
                    logger.info("index archive exists and snapshot doesnt exists. so, delete and continue to next:" + dstFile);
                    deleteSnapshotFolder(index);
                    deleteIndex(Node.getClient(), index);
                    return false;
                }
            }
            // Clearing the destination and the snapshot folder before returning true gives
            // archiveIndex and createZipandCleanup an empty starting point.
            FileUtils.deleteDirectory(new File(dstFilePath));
            logger.info("Clearing Residue snapshot. Exceptions will not be Severe");
            deleteSnapshotFolder(index);
            return true;
        }

        /**
         * Runs the step named by action and reports it as JSON; an exception from a step becomes
         * SUCCESS false, so archiveIndices sees failures as data instead of as an
         * ExecutionException. For CREATEREPO_UNZIP, success also needs isSnapshotExist to find the
         * snapshot after extraction; RESTORE_SNAPSHOT always cleans the repository but sets no
         * SUCCESS key, and neither does an unknown action.
         */
        @Override
        public JSONObject call() throws Exception {
            JSONObject response = new JSONObject();
            // org.json's put drops a key whose value is null, so fields the chosen constructor
            // left unset, such as snapShotPath for archiving steps, simply do not appear.
            response.put("INDEXNAME", index).put("REPOPATH", repoPath).put("SNAPSHOTPATH", snapShotPath).put("ARCHIVEFILE", archiveFile);
            try {
                switch (action) {

                    case PRE_ARCHIVE_SERVER:
                        if (preArchiveProcess()) {
                            response.put("SUCCESS", true);
                        } else {
                            response.put("SUCCESS", false);
                        }
                        break;

                    case CREATEZIP_CLEANUP:
                        if (createZipandCleanup()) {
                            response.put("SUCCESS", true);
                        } else {
                            response.put("SUCCESS", false);
                        }
                        break;

                    case CREATEREPO_UNZIP:
                        if (createRepoAndUnzip()) {
                            if (isSnapshotExist(Node.getClient(), repoPath + File.separator + index, index)) {
                                response.put("SUCCESS", true);
                            } else {
                                response.put("SUCCESS", false);

                            }
                        } else {
                            response.put("SUCCESS", false);
                        }
                        break;

                    case RESTORE_SNAPSHOT:
                        // restoring the snapshot into ES
                        RestoreSnapshotResponse restoreResponse = restoreArchive(Node.getClient(), repoPath, index);
                        if (restoreResponse != null) {
                            logger.log(Level.INFO, "snaprestore completed with status: " + restoreResponse.status().getStatus());
                        }
                        cleanUpRepo();
                        break;

                    case CLEANREPO:
                        cleanUpRepo();
                        response.put("SUCCESS", true);
                        break;

                    default:
                        logger.info("Action Not supported");
                        break;
                }
            } catch (Exception e) {
                response.put("SUCCESS", false);
            }
            return response;
        }

        /**
         * Removes the snapshot folder and the repository registration for this index; the live
         * index is untouched.
         */
        private void cleanUpRepo() {
            cleanUpRepo(index, snapShotPath);
        }

        private void cleanUpRepo(String index, String snapShotPath) {
            deleteSnapshotFolder(index);
            deleteRepository(Node.getClient(), index);
            logger.info("cleanUpRepo ended for index: '" + index + "'");
        }
    }

    /**
     * Deletes corr_ indices and their zip archives that LogSearchUtils.getIndicesInRange places
     * before the cutoff toSec. Example: indexDeleteDays 30 gives toSec = now − 2,592,000 seconds.
     * Zero or negative days do nothing, and a positive value blocks until ARCHIVE_LOCK is free.
     */
    public static void deleteCorrIndices(int indexDeleteDays) {
        logger.info("indexDeleteDays is [" + indexDeleteDays + "]");
        if (indexDeleteDays > 0) {
            // With waitIfLocked true, tryLock blocks until it holds the lock and always returns
            // true, so ignoring the result here still leaves the finally unlock matched.
            ArchiveManager.tryLock(true, "deleteOldIndices");
            try {
                long toSec = System.currentTimeMillis() / 1000 - TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);

                HashSet<String> allCorrIndices = ElasticUtils.getIndicesSet(Node.getClient(), "corr_");
                HashSet<String> toBeDeletedCorrIndices = LogSearchUtils.getIndicesInRange(allCorrIndices, null, toSec, false);

                // Indices about to be deleted are added to ARCHIVE_INDICES_SET and the corr set
                // refreshed before any deletion; each name is taken out again once its index is
                // deleted.
                ARCHIVE_INDICES_SET.addAll(toBeDeletedCorrIndices);
                LogIndexingAPI.getInstance().updateCorrIndicesSet();
                for (String index : toBeDeletedCorrIndices) {
                    logger.warning("deleting index:" + index);
                    deleteIndex(Node.getClient(), index);
                    ARCHIVE_INDICES_SET.remove(index);
                }
                // Archives are selected by name, from the zips in the archive folder plus names in
                // ARCHIVE_INDICES_SET, using the same cutoff as the live indices.
                File indexArchiveFolder = ArchiveManager.getArchiveFolder();
                Set<String> allCorrIndicesArchive = ArchiveManager.getArchivedIndicesSet("corr_");
                HashSet<String> toBeDeletedCorrIndicesArchive = LogSearchUtils.getIndicesInRange(allCorrIndicesArchive, null, toSec, false);
                for (String index : toBeDeletedCorrIndicesArchive) {
                    String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index + ArchiveManager.INDEX_ARCHIVE_SUFFIX;
                    logger.warning("deleting index archive:" + currIndexArchivePath);
                    FileUtils.deleteFile(currIndexArchivePath);
                }
            } finally {
                ARCHIVE_LOCK.unlock();
            }
        }
    }

    /**
     * Deletes every live index whose name starts with indexPrefix, regardless of age, and leaves
     * zip archives alone; it returns true whether or not any index matched.
     */
    public static boolean deleteByIndexPrefix(String indexPrefix) {
        ArchiveManager.tryLock(true, "deleteOldIndices");
        try {
            HashSet<String> toBeDeletedLogIndices = ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix);

            ARCHIVE_INDICES_SET.addAll(toBeDeletedLogIndices);
            LogIndexer.updateLogIndicesSetAndMap();
            for (String index : toBeDeletedLogIndices) {
                logger.warning("deleting index:" + index);
                deleteIndex(Node.getClient(), index);
                ARCHIVE_INDICES_SET.remove(index);
            }

        } finally {
            ARCHIVE_LOCK.unlock();
        }
        return true;
    }

    /**
     * Retention delete for log indices, using the logs_ prefix.
     */
    public static void deleteOldIndices(int indexDeleteDays) {
        deleteOldIndices(indexDeleteDays, "logs_");
    }


    /**
     * Works like deleteCorrIndices for any prefix, but refreshes the log index set and map, also
     * removes deleted archive names from ARCHIVE_INDICES_SET, and while migration is running
     * deletes old data still held in lucene.
     */
    public static void deleteOldIndices(int indexDeleteDays, String indexPrefix) {
        logger.info("indexDeleteDays is [" + indexDeleteDays + "]");
        if (indexDeleteDays > 0) {
            ArchiveManager.tryLock(true, "deleteOldIndices");
            try {
                long toSec = System.currentTimeMillis() / 1000 - TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);
                HashSet<String> allLogIndices = ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix);
                HashSet<String> toBeDeletedLogIndices = LogSearchUtils.getIndicesInRange(allLogIndices, null, toSec, false);
                ARCHIVE_INDICES_SET.addAll(toBeDeletedLogIndices);
                LogIndexer.updateLogIndicesSetAndMap();
                for (String index : toBeDeletedLogIndices) {
                    logger.warning("deleting index:" + index);
                    deleteIndex(Node.getClient(), index);
                    ARCHIVE_INDICES_SET.remove(index);
                }
                File indexArchiveFolder = ArchiveManager.getArchiveFolder();
                Set<String> allLogIndicesArchive = ArchiveManager.getArchivedIndicesSet(indexPrefix);
                HashSet<String> toBeDeletedLogIndicesArchive = LogSearchUtils.getIndicesInRange(allLogIndicesArchive, null, toSec, false);
                for (String index : toBeDeletedLogIndicesArchive) {
                    String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index + ArchiveManager.INDEX_ARCHIVE_SUFFIX;
                    logger.warning("deleting index archive:" + currIndexArchivePath);
                    FileUtils.deleteFile(currIndexArchivePath);
                    // Removing the name keeps getArchivedIndicesSet from listing an archive whose
                    // zip was just deleted.
                    ARCHIVE_INDICES_SET.remove(index);
                }
                boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
                logger.info("isMigrationRunning:" + isMigrationRunning);
                if (isMigrationRunning) {
                    logger.info("Deleting old data in lucene");
                    List<LogSearchIndex> logSearchIndices = LogSearchIndex.getSortedIndices();
                    for (LogSearchIndex logSearchIndex : logSearchIndices) {
                        logger.fine("Migration status : " + logSearchIndex.getIndexMigrationStatus() + " & indexstatus : " + logSearchIndex.getIndexStatus() + " for :" + logSearchIndex.getDAEIndexName());
                        // Only indices whose migration status is false and whose index status is
                        // true are considered here.
                        if (!logSearchIndex.getIndexMigrationStatus() && logSearchIndex.getIndexStatus()) {
                            try {

                                // The date is the token after the last underscore, compared in the
                                // same seconds as toSec; a non-numeric token throws, is logged,
                                // and the loop moves on. Example: a name ending _1600000000 is
                                // deleted once toSec reaches 1600000000.
                                String numStr = logSearchIndex.getDAEIndexName().substring(logSearchIndex.getDAEIndexName().lastIndexOf("_") + 1);
                                long curDate = Long.valueOf(numStr);

                                if (curDate > toSec) {
                                    continue;
                                }
                                logger.fine("Date over retension so deleting : " + logSearchIndex.getDAEIndexName());
                                logSearchIndex.delete();
                            } catch (Exception e) {
                                logger.info("##Severe in deleting migration index : " + e.toString());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } finally {
                ARCHIVE_LOCK.unlock();
            }
        }
    }

    /**
     * Reads the archive age in days from the IndexConfigurations row whose CONF_NAME is
     * archiveTime and archives every index older than that. A failed lookup keeps the default -1
     * and a non-numeric value is logged and left as -1; either way nothing is archived. Example: a
     * value of 7 gives toSec = now − 604,800 seconds, passed as the upper bound with no lower
     * bound.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        String indexArchiveDaysStr = "-1";
        try {
            String indexconfTableStr = "IndexConfigurations";
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(indexconfTableStr));
            sql.addSelectColumn(new Column(indexconfTableStr, "*"));
            Criteria c1 = new Criteria(new Column(indexconfTableStr, "CONF_NAME"), "archiveTime", 0);

            sql.setCriteria(c1);
            DataObject dataObject = DataAccess.get(sql);
            Row row = dataObject.getFirstRow(indexconfTableStr);

            indexArchiveDaysStr = (String) row.get("CONF_VALUE");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "exception while getting indexArchive/deleteDays", e);
        }
        long indexArchiveDays = -1;
        try {
            indexArchiveDays = Long.valueOf(indexArchiveDaysStr);
        } catch (NumberFormatException e) {
            logger.severe("Illegal indexArchiveDays value for arching DAE data:" + indexArchiveDaysStr);
        }
        logger.info("indexArchiveDays is [" + indexArchiveDays +  "]");
        if (indexArchiveDays > 0) {
            logger.info("Waiting for cluster to recover");
            long toSec = System.currentTimeMillis() / 1000 - TimeUnit.SECONDS.convert(indexArchiveDays, TimeUnit.DAYS);

            // Waits up to 30 seconds for green health; the outcome is only logged, and archiving
            // goes ahead even if the cluster is not green.
            ClusterHealthResponse healthResponse = Node.getClient().admin().cluster().prepareHealth().setWaitForGreenStatus().setTimeout(TimeValue.timeValueMillis(30000)).execute().actionGet();
            if (healthResponse.isTimedOut()) {
                logger.info("cluster not in green state!");
            } else {
                logger.info("cluster ready and in green state.");
            }
            // waitIfLocked true makes the scheduled run wait behind any archive, unarchive or
            // delete that holds the lock.
            archiveIndices(null, toSec, true);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        //dont do anything
    }

    /**
     * Lists every registered snapshot repository and matches by exact name; a failed listing is
     * logged and reported as absent.
     */
    private static boolean isRepositoryExist(Client client, String repositoryName) {
        boolean result = false;
        try {
            List<RepositoryMetaData> repositories = client.admin().cluster().prepareGetRepositories().get().repositories();
            if (repositories.size() > 0) {
                for (RepositoryMetaData repo : repositories) {
                    if (repositoryName.equals(repo.name())) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.warning("Exception in getRepository method: " + ex.toString());
        }
        return result;
    }

    /**
     * Registers an fs repository whose location is the repository name itself, a relative location
     * that Elasticsearch resolves against its configured repository path, with compression and the
     * throughput limits from daeProperties. Returns true when it already exists, the
     * acknowledgement flag when newly created, and false if anything throws.
     */
    private static boolean createRepository(Client client, String repositoryName, String path, boolean compress, boolean verify) {
        boolean response = Boolean.FALSE;
        try {
            if (!isRepositoryExist(client, repositoryName)) {
                Settings settings = Settings.builder()
                        .put("location", repositoryName)
                        .put("compress", compress)
                        .put("max_snapshot_bytes_per_sec", daeProperties.getProperty("max.snapshot.bytes"))
                        .put("max_restore_bytes_per_sec", daeProperties.getProperty("max.restore.bytes"))
                        .build();
                PutRepositoryResponse putRepositoryResponse
                        = client.admin()
                        .cluster()
                        .preparePutRepository(repositoryName)
                        .setType("fs")
                        .setSettings(settings)
                        .setVerify(verify)
                        .get();

                logger.info(repositoryName + " repository was created.");
                response = putRepositoryResponse.isAcknowledged();
            } else {
                logger.info(repositoryName + " repository already exists");
                response = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.warning("Exception in createRepository method: " + ex.toString());
        }
        return response;
    }

    /**
     * Unregisters the repository in the cluster, which leaves its files on disk for
     * deleteSnapshotFolder; returns null when the call throws.
     */
    private static DeleteRepositoryResponse deleteRepository(Client client, String repositoryName) {
        DeleteRepositoryResponse deleteRepositoryResponse = null;
        try {
            deleteRepositoryResponse = client.admin().cluster().deleteRepository(new DeleteRepositoryRequest(repositoryName)).get();
            logger.info(repositoryName + " repository deleted");

        } catch (Exception ex) {
            logger.warning("Exception in deleteRepository method: " + ex.toString());
        }
        return deleteRepositoryResponse;
    }

    /**
     * Deletes getSnapShotLocation()/repositoryName from disk; callers pass the index name, since
     * repository, snapshot and index share one name in this class.
     */
    private static boolean deleteSnapshotFolder(String repositoryName) {
        try {
            String location = getSnapShotLocation() + File.separator + repositoryName;
            FileUtils.deleteDirectory(new File(location));
            logger.info("Removed repo folder location " + location);
            return true;
        } catch (Exception e) {
            logger.severe("Failed to remove the repo folder " + getSnapShotLocation() + File.separator + repositoryName);
            return false;
        }
    }

    /**
     * prepareGetSnapshots takes a repository name, and callers pass the index name, which is also
     * the repository name, so the lookup reaches the right repository; true only if a snapshot
     * there has exactly snapshotName. Any error counts as not found.
     */
    private static boolean isSnapshotExist(Client client, String repositoryName, String snapshotName) {

        boolean result = false;
        try {
            List<SnapshotInfo> snapshotInfo = client.admin().cluster().prepareGetSnapshots(snapshotName).get().getSnapshots();

            if (snapshotInfo.size() > 0) {
                for (SnapshotInfo snapshot : snapshotInfo) {
                    if (snapshotName.equals(snapshot.snapshotId().getName())) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.warning("Exception in getSnapshot method: " + ex.toString());
        }
        return result;
    }

    /**
     * Snapshots one index and returns true only if createSnapshot succeeds and verifySnapshot
     * finds the expected files under repositoryPath/archiveName. Returns false for a failed or
     * unverified snapshot and null when the move step fails or an exception is thrown; every
     * non-true result removes the index from ARCHIVE_INDICES_SET again. Being static synchronized,
     * it shares the class monitor with restoreArchive and unArchiveIndex, so only one of them runs
     * at a time.
     */
    public static synchronized Boolean archiveIndex(Client client, String repositoryPath, String repositoryName, String archiveName, String indexName) {
        boolean snapshotCreated = false;
        try {
            // The index is registered as archived and the indexer sets refreshed before the
            // snapshot starts.
            updateArchivedIndicesSet(indexName);
            if (!isRepositoryExist(client, repositoryName)) {
                createRepository(client, repositoryName, repositoryPath, true, false);
            }
            // In bundled or integrated mode the index first goes through
            // ESClusterUtil.moveIndextoMaster, and moveIndexBack runs in the finally block on
            // every path, including this early return.
            if (DAEUtils.isBundled || CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
                if (!ESClusterUtil.moveIndextoMaster(indexName)) {
                    logger.info(indexName + " Failed to move the index to master ");
                    ARCHIVE_INDICES_SET.remove(indexName);
                    return null;
                }
            }

            long start = System.currentTimeMillis();

            logger.info("Going to create snapshot for " + indexName);
            snapshotCreated = createSnapshot(repositoryName, archiveName, indexName);
            if ((snapshotCreated) && (verifySnapshot(repositoryPath + File.separator + archiveName, archiveName))) {
                logger.info("snapshot completed in " + (System.currentTimeMillis() - start) + "ms");
                return true;
            } else {
                // Repository and snapshot share the name here, so the repository name serves for
                // both arguments.
                deleteSnapshot(repositoryName, repositoryName);
                ARCHIVE_INDICES_SET.remove(indexName);
                logger.info("snapshot failed in " + (System.currentTimeMillis() - start) + "ms");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in createSnapshot method: " + ex.toString(), ex);
            deleteSnapshot(repositoryName, repositoryName);
            ARCHIVE_INDICES_SET.remove(indexName);
            return null;
        } finally {
            if (DAEUtils.isBundled || CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
                ESClusterUtil.moveIndexBack(indexName);
            }
        }
        return false;
    }

    /**
     * Snapshots indexName alone, without global cluster state, and waits for completion; an OK
     * status counts as success. If the blocking call throws, the snapshot may still be running, so
     * its status is polled every 5 seconds until it leaves IN_PROGRESS or
     * DAEUtils.SNAPSHOT_TIMEOUT milliseconds pass, and only a final SUCCESS returns true.
     */
    private static boolean createSnapshot(String repositoryName, String archiveName, String indexName) {
        try {
            CreateSnapshotResponse createSnapshotResponse = Node.getClient().admin().cluster().prepareCreateSnapshot(repositoryName, archiveName)
                    .setIncludeGlobalState(false).setWaitForCompletion(true).setIndices(indexName).get();
            if (createSnapshotResponse != null && createSnapshotResponse.status() == RestStatus.OK) {
                return true;
            } else {
                logger.severe("CreateSnapshot response " + (createSnapshotResponse == null ? " Null " : createSnapshotResponse.status()));
                return false;
            }
        } catch (Exception e) {
            logger.severe("Exception in CreateSnapshot response " + e.getMessage());
            SnapshotState snapshotStatus = null;
            long startTime = System.currentTimeMillis();
            // The sleep comes first, so unless interrupted the status is read 5 seconds after the
            // failure; an interrupt ends polling with the last status read, null at first, which
            // returns false.
            do {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    break;
                }
                snapshotStatus = getSnapshotStatus(indexName);

            } while (snapshotStatus != null && snapshotStatus == SnapshotState.IN_PROGRESS && (System.currentTimeMillis() - startTime) < DAEUtils.SNAPSHOT_TIMEOUT);
            logger.info("snapshot status for " + indexName + " is " + snapshotStatus);
            if (snapshotStatus != null && snapshotStatus == SnapshotState.SUCCESS) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Looks up snapshots in the repository named indexName and returns the state of the first one;
     * an error or an empty list gives null, which ends the polling in createSnapshot as a failure.
     */
    private static SnapshotState getSnapshotStatus(String indexName) {
        try {
            GetSnapshotsResponse snapshots = Node.getClient().admin().cluster().getSnapshots(new GetSnapshotsRequest(indexName)).actionGet();
            return snapshots.getSnapshots().get(0).state();
        } catch (Exception e) {
            logger.info("Exception while getting snapshot details for " + indexName + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Lists snapshots across every repository via _all and deletes each, using the snapshot's
     * first index name as both repository and snapshot name, matching how archiveIndices names
     * them. Any error stops the sweep without being reported.
     */
    private static void deleteAllRunningSnapshot() {
        logger.info("Going to delete all the existing snapshots");
        try {
            GetSnapshotsResponse snapshots = Node.getClient().admin().cluster().getSnapshots(new GetSnapshotsRequest("_all")).actionGet();
            for (SnapshotInfo snaps : snapshots.getSnapshots()) {
                String indexName = snaps.indices().get(0);
                logger.info("Going to delete " + indexName + " snapshot");
                deleteSnapshot(indexName, indexName);
                logger.info(indexName + " snapshot has been deleted.");
            }
            logger.info("deleteAllRunningSnapshot Done");
        } catch (Exception e) {
        }
    }

    /**
     * Deletes one snapshot and waits for the call; a failure is logged as severe and yields null.
     */
    private static DeleteSnapshotResponse deleteSnapshot(String repositoryName, String snapshotName) {
        DeleteSnapshotResponse deleteSnapshotResponse = null;
        try {
            deleteSnapshotResponse = Node.getClient().admin().cluster().prepareDeleteSnapshot(repositoryName, snapshotName).execute().actionGet();
            logger.info(snapshotName + " snapshot has been deleted.");
        } catch (Exception ex) {
            logger.severe("Exception in deleteSnapshot method: " + ex.toString());
        }
        return deleteSnapshotResponse;
    }

    /**
     * Checks the repository folder on disk after a snapshot: index.latest must exist, and the
     * first entry under indices must hold exactly getNumberOfshards() + 1 entries when
     * ESClusterUtil.isNewIndex says so, or 2 otherwise. Example: with 3 shards a new index needs 4
     * entries. A missing indices folder makes listFiles return null; the resulting exception is
     * not an IOException, so it reaches archiveIndex's catch, which returns null.
     */
    private static boolean verifySnapshot(String location, String archiveName) {
        String INDEX_LOCATION = "indices";
        if (!new File(location + File.separator + "index.latest").exists()) {
            return false;
        }
        try {
            boolean isNewIndex = ESClusterUtil.isNewIndex(archiveName);
            File folder = new File(location + File.separator + INDEX_LOCATION).listFiles()[0];
            if (folder.listFiles().length != (isNewIndex ? ESConstants.getNumberOfshards() + 1 : 2)) {
                logger.severe("Number of files are not correct in " + folder.getCanonicalPath().toString());
                return false;
            } else {
                logger.info("Number of files are correct in" + folder.getCanonicalPath().toString());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Restores the snapshot named archiveName from the repository of the same name and waits for
     * completion. Any index of that name is deleted first, since a restore cannot replace an open
     * index. The allocation require and exclude settings stored in the snapshot are dropped, so
     * the restored index is not bound by the filters it had when archived, and
     * restoreIndexSettings is applied. On failure the partly restored index is deleted and null
     * returned.
     */
    public synchronized static RestoreSnapshotResponse restoreArchive(Client client, String repoPath, String archiveName) {
        RestoreSnapshotResponse restoreSnapshotResponse = null;
        try {
            logger.info("Adding Index settings " + restoreIndexSettings);
            LogIndexer.deleteIndex(archiveName);
            RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(archiveName, archiveName).includeGlobalState(false).waitForCompletion(true).ignoreIndexSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, UpdateDynamicSettings.indexRoutingAllocationExclude).indexSettings(restoreIndexSettings);
            long start = System.currentTimeMillis();
            restoreSnapshotResponse
                    = client.admin().cluster().restoreSnapshot(restoreSnapshotRequest).get();
            logger.info(archiveName + " snapshot was restored.");
            logger.info("snaprestore completed in " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception ex) {
            deleteIndex(client, archiveName);
            logger.log(Level.INFO, "Exception occurred during restore index: {0}, exception: {1}", new Object[]{archiveName, ex.toString()});
        }
        return restoreSnapshotResponse;
    }

    /**
     * All index deletion in this class routes through LogIndexer.deleteIndex.
     */
    private static void deleteIndex(Client client, String indexName) {
        LogIndexer.deleteIndex(indexName);
    }

    /**
     * Acquires ARCHIVE_LOCK: blocks and returns true when waitIfLocked, otherwise returns at once
     * with false if another thread holds it. A caller must unlock only after a true result; being
     * reentrant, a thread that already holds the lock always gets it again and must unlock once
     * per acquisition.
     */
    private static boolean tryLock(boolean waitIfLocked, String methodDesc) {
        logger.info("tryLock for method :" + methodDesc + ",waitIfLocked:" + waitIfLocked);
        boolean result = true;
        if (waitIfLocked) {
            ARCHIVE_LOCK.lock();
        } else {
            result = ARCHIVE_LOCK.tryLock();
        }
        logger.log(result ? Level.INFO : Level.WARNING, (result ? "accquired" : "cannot accquire") + " archiveLock through method:" + methodDesc);
        return result;
    }

    /**
     * Archives every index under DAEUtils.ARCHIVEINDEX_PREFIX_LIST whose day stamp falls between
     * fromSec and toSec (epoch seconds, null meaning unbounded). It waits for recovery, takes the
     * lock or returns at once if waitIfLocked is false and the lock is busy, clears all snapshots
     * and the snapshot folder, checks all indices in parallel, then snapshots accepted ones in
     * turn and hands each zip or cleanup to the pool. The lock is held until every zip job
     * finishes and the index views are refreshed.
     */
    public static void archiveIndices(Long fromSec, Long toSec, boolean waitIfLocked) {
        if (!ElasticUtils.isESRecoveryDone()) {
            logger.info("ARCHIVE CALLED: Recovery not done yet, waiting");
            try {
                ElasticUtils.waitForESRecovery();
            } catch (InterruptedException e) {
                logger.severe("Interrupted while waiting for recovery. returning.");
                return;
            }
        }
        if (!tryLock(waitIfLocked, "archiveIndices:" + fromSec + " to " + toSec)) {
            return;
        }
        // Snapshots and folders left by any earlier run are removed while this thread holds the
        // lock, so no other archive or unarchive job is using them.
        deleteAllRunningSnapshot();
        clearResidueRepoFolders();
        try {

            // Widening the lower bound by one day, e.g. fromSec 1,600,086,400 becomes
            // 1,600,000,000, lets the index for the day before the requested start be included.
            if (fromSec != null) {
                fromSec = fromSec - TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
            }

            String snapshotPath = getSnapShotLocation();
            File archiveFolder = ArchiveManager.getArchiveFolder();
            Set<String> allIndices = new HashSet<>();
            for (String index : DAEUtils.ARCHIVEINDEX_PREFIX_LIST) {
                allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(), index));
            }
            ArrayList<SnapshotRestoreActionHandler> callablelist = new ArrayList<>();
            boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
            logger.info("isMigrationRunning:" + isMigrationRunning);
            for (String index : allIndices) {
                callablelist.add(new SnapshotRestoreActionHandler(index, fromSec, toSec, isMigrationRunning, PRE_ARCHIVE_SERVER));
            }

            try {

                List<JSONObject> futureList = new ArrayList<>();
                List<Future<JSONObject>> zipFutures = new ArrayList<>();

                // invokeAll blocks until every pre-archive check has finished; results are then
                // handled in submission order, and only those with SUCCESS true go on to a
                // snapshot.
                for (Future<JSONObject> future : snapshotRestoreExecutor.invokeAll(callablelist)) {
                    JSONObject response = future.get();
                    // An index being reindexed, or one that ReIndexingUtil lists as unmapped, is
                    // skipped even if the check accepted it; the check has already cleared its zip
                    // path and snapshot folder.
                    if ((ReIndexingUtil.isReindexing() && ReIndexingUtil.getReindexingIndex().equalsIgnoreCase(response.getString("INDEXNAME"))) || ReIndexingUtil.getUnMappedIndices().contains(response.getString("INDEXNAME"))) {
                        logger.severe("Migration is running for current index. skipping current index : " + response.getString("INDEXNAME"));
                        continue;
                    }
                    if (response.getBoolean("SUCCESS")) {
                        // Repository, snapshot and index all take the index name; the snapshot
                        // runs on this thread, one at a time.
                        Boolean indexArchived = archiveIndex(Node.getClient(), snapshotPath, response.getString("INDEXNAME"), response.getString("INDEXNAME"), response.getString("INDEXNAME"));
                        if (indexArchived != null && indexArchived) {
                            String dstFilePath = archiveFolder.getAbsolutePath() + File.separator + response.getString("INDEXNAME") + ArchiveManager.INDEX_ARCHIVE_SUFFIX;
                            // Zipping and cleanup are handed to the pool and awaited before the
                            // lock is released.
                            zipFutures.add(snapshotRestoreExecutor.submit(new SnapshotRestoreActionHandler(response.getString("INDEXNAME"), snapshotPath, dstFilePath, CREATEZIP_CLEANUP)));
                        } else {
                            logger.severe("IndexArchived response false");
                            // A false or null result sends a CLEANREPO job, which removes the
                            // snapshot folder and repository but keeps the live index.
                            zipFutures.add(snapshotRestoreExecutor.submit(new SnapshotRestoreActionHandler(response.getString("INDEXNAME"), snapshotPath, null, CLEANREPO)));
                        }

                    }

                }
                // Waiting on every zip future keeps the lock until all archives are written and
                // their indices removed; a failure inside a job is reported in its JSON rather
                // than thrown here.
                for (Future<JSONObject> zipFuture : zipFutures) {
                    zipFuture.get();
                }
                // Passing null adds no names and only refreshes the corr and log index views and
                // flushes the indexer after the deletions.
                updateArchivedIndicesSet(null);
            } catch (ExecutionException | InterruptedException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } finally {
            ARCHIVE_LOCK.unlock();
        }
    }

    /**
     * Empties the snapshot location, deleting each file and subfolder but keeping the folder
     * itself; a missing folder (listFiles null) does nothing, and any exception is only logged.
     */
    private static void clearResidueRepoFolders() {
        try {
            logger.info("Going to clear the Residue folders in repo folder");


            File snapshotFolder = new File(getSnapShotLocation());
            File[] files = snapshotFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        FileUtil.deleteDir(f);
                    } else {
                        f.delete();
                    }
                }
            }
            logger.info("Clearing done");
        } catch (Exception e) {
            logger.info("Exception while clearing the Residue folders in repo folder " + e.getMessage());
        }
    }

    /**
     * Resolves DAEUtils.getSnapShotPath() to a canonical path. A path starting with two
     * backslashes has each double backslash replaced by a backslash followed by File.separator
     * first; if canonicalising fails, the unresolved string is returned.
     */
    private static String getSnapShotLocation() {
        String unresolvedPath = DAEUtils.getSnapShotPath();
        if (unresolvedPath.startsWith("\\\\")) {
            unresolvedPath = unresolvedPath.replace("\\\\", "\\" + File.separator);
        }
        try {
            return new File(unresolvedPath).getCanonicalPath().toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return unresolvedPath;
    }

    /**
     * Adds each archive file to listOfFilesForUnArchive under its file name, keeping any entry
     * already there, and returns true only when the given set is empty, that is when there is
     * nothing to unarchive.
     */
    private static boolean isIndexAvailable(Set<File> archivedFileSet) {

        for (File file : archivedFileSet) {
            String archiveFileName = file.getName();
            if (!listOfFilesForUnArchive.containsKey(archiveFileName)) {
                listOfFilesForUnArchive.put(archiveFileName, file);
            }
        }
        return archivedFileSet.isEmpty();
    }

    /**
     * Restores archived indices of indexPrefix in the range from..to and returns a DAEUtils status
     * code. Checks run in a fixed order: no archives gives INDEX_UNAVAILABLE, too little disk
     * gives NOSPACE_AVAILABLE_FOR_UNARCHIVE, a busy lock when not waiting gives
     * CANT_ACQUIRE_ARCHIVE_LOCK; only then is work done under the lock. The space check runs
     * before the lock, so it never waits behind another job. An exception during the work gives
     * UNARCHIVE_ERROR.
     */
    public static Long unArchiveIndices(Client client, Long from, Long to, boolean waitIfLocked, String indexPrefix) {

        Set<File> archivedFileSet = ArchiveUtils.getArchivesToBeUnzippedInRange(from, to, indexPrefix, null);
        // PreArchiveHandler learns about the candidate files before any of the checks below.
        PreArchiveHandler.fillUnarchiveIndexMap(archivedFileSet, indexPrefix);

        if (isIndexAvailable(archivedFileSet)) {
            return DAEUtils.INDEX_UNAVAILABLE;
        }
        if (!isFreeSpaceAvailable(archivedFileSet)) {
            logger.log(Level.INFO, "no space available for unarchiving");
            return DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE;
        }
        if (!tryLock(waitIfLocked, "unarchiveIndices:" + from + " to " + to + "," + indexPrefix)) {
            return DAEUtils.CANT_ACQUIRE_ARCHIVE_LOCK;
        }
        long status = DAEUtils.UNARCHIVE_SUCCESS;
        // Every return from here on is inside this try, so the finally block releases the lock on
        // each of them.
        try {
            logger.log(Level.INFO, "un-archiving indices between " + from + " and " + to + " with prefix:" + indexPrefix);
            String snapShotPath = getSnapShotLocation();
            File daeRepositoriesFolder = new File(snapShotPath);
            // Creates the snapshot location so extraction has a target folder.
            daeRepositoriesFolder.mkdirs();
            daeRepositoriesFolder.mkdir();

            Iterator iterator = listOfFilesForUnArchive.entrySet().iterator();

            List<Future<JSONObject>> futureList = new ArrayList<>();
            String repoPath = getSnapShotLocation();
            // Recovery is awaited only when the queue holds something; an interrupt returns
            // INDEX_UNAVAILABLE.
            if(iterator.hasNext()){
                logger.info("Files exist that needs to be unarchived.");
                try {
                    ElasticUtils.waitForESRecovery();
                } catch (InterruptedException e) {
                    logger.severe("Interrupted while waiting for recovery. returning.");
                    return DAEUtils.INDEX_UNAVAILABLE;
                }
                if(isIndexAvailable(archivedFileSet)){
                    logger.info("After recovery: Indices already exist! No need to unarchive. Skipping");
                    return DAEUtils.UNNECESSARY_UNARCHIVE;
                }
            }
            // Files come in the order ArchiveUtils.getSortedFileList gives; the map is static, so
            // it can also hold files queued by earlier calls, and any whose index is outside this
            // request's range or prefix is skipped.
            iterator = ArchiveUtils.getSortedFileList(listOfFilesForUnArchive);
            // A notification goes out once before restoring starts and again after each successful
            // restore in unArchiveIndex.
            PreArchiveHandler.getNotificationImpl().sendPushNotification();
            while (iterator.hasNext()) {
                Map.Entry<String, File> entry = (Map.Entry<String, File>) iterator.next();
                File archiveFile = entry.getValue();
                String archiveFileName = archiveFile.getName();
                // The index name is the file name up to its last dot, so logs_1600000000.zip
                // restores as logs_1600000000.
                String index = archiveFileName.substring(0, archiveFileName.lastIndexOf("."));
                if (!ArchiveUtils.canUnarchiveIndex(index, from, to, indexPrefix)) {
                    continue;
                }

                unArchiveIndex(client, index, repoPath, archiveFile, snapShotPath, from, to, indexPrefix);
                iterator.remove();
            }

            // Refreshing the index views and re-running ReIndexingUtil.findUnmappedIndices brings
            // them in line with the restored indices.
            updateArchivedIndicesSet(null);
            ReIndexingUtil.findUnmappedIndices();
        } catch (Exception e) {
            e.printStackTrace();
            status = DAEUtils.UNARCHIVE_ERROR;
        } finally {
            ARCHIVE_LOCK.unlock();
        }
        return status;
    }

    /**
     * Convenience form that waits for the lock and uses the node client.
     */
    public static void unArchiveIndices(String... indices) {
        unArchiveIndices(Node.getClient(), true, indices);
    }

    /**
     * Restores archives chosen by name pattern instead of by date; each entry of indices may
     * contain * and can match several zips. Returns without work if waitIfLocked is false and the
     * lock is busy, and an interrupt while waiting for recovery is only logged before restoring
     * continues. No range or prefix is passed, so unArchiveIndex skips its PreArchiveHandler map
     * rebuild.
     */
    public static void unArchiveIndices(Client client, boolean waitIfLocked, String... indices) {
        if (!tryLock(waitIfLocked, "archiveIndices:" + Arrays.asList(indices))) {
            return;
        }
        try {
            String snapShotPath = getSnapShotLocation();
            File archiveFolder = ArchiveManager.getArchiveFolder();
            if(indices.length > 0){
                logger.info("Files exist that needs to be unarchived.");
                try {
                    ElasticUtils.waitForESRecovery();
                } catch (InterruptedException e) {
                    logger.severe("Interrupted while waiting for recovery. returning.");
                }
            }
            for (String index : indices) {
                logger.info("un-archiving and restoring index: '" + index + "'");
                List<File> archiveFiles = getArchiveFilesForIndex(index, archiveFolder);
                if (archiveFiles == null || archiveFiles.size() == 0) {
                    logger.info("Archive file: " + index + " doesn't exist. Ignoring");
                } else {
                    logger.log(Level.INFO, "The files matching the index - {0} in folder - {1} are {2}", new Object[]{index, archiveFolder, archiveFiles});
                    for (File archiveFile : archiveFiles) {
                        unArchiveIndex(client, FilenameUtils.getBaseName(archiveFile.getName()), snapShotPath, archiveFile, snapShotPath, null, null, null);
                    }
                }
            }
            updateArchivedIndicesSet(null);
            ReIndexingUtil.findUnmappedIndices();
        } finally {
            ARCHIVE_LOCK.unlock();
        }
    }

    /**
     * Lists files in the archive folder whose name matches index as a regular expression, with *
     * turned into .+, either as given or followed by .zip. Example: logs_* becomes logs_.+ and
     * matches logs_1600000000.zip, while a plain logs_1600000000 matches through the .zip form.
     * Other characters keep their regex meaning, so a dot matches any character. A missing folder
     * makes list return null, requireNonNull throws, and null is returned, which the caller treats
     * as no match.
     */
    private static List<File> getArchiveFilesForIndex(String index, File archiveFolderName) {
        try {
            String regexIndex = index.replace("*", ".+");
            return Arrays.stream(Objects.requireNonNull(archiveFolderName.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches(regexIndex) || name.matches(regexIndex + Pattern.quote(INDEX_ARCHIVE_SUFFIX));
                }
            }))).map(fileName -> new File(archiveFolderName, fileName)).collect(Collectors.toList());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while finding archive names for index - {0} in folder - {1}", new Object[]{index, archiveFolderName});
            return null;
        }
    }

    /**
     * Extracts one archive into a fresh repository, confirms the snapshot is visible, restores it,
     * then updates PreArchiveHandler's status and sends a notification. The finally block always
     * removes the snapshot folder and repository, whether or not the restore worked, leaving only
     * the restored index. When a prefix is given and PreArchiveHandler is running for another
     * type, its unarchive map is rebuilt for this prefix first; notification errors are logged and
     * do not undo the restore.
     */
    private static synchronized void unArchiveIndex(Client client, String index, String repoPath, File archiveFile, String snapShotPath, Long from, Long to, String indexPrefix) {
        try {
            if (new SnapshotRestoreActionHandler().createRepoAndUnzip(client, index, repoPath, archiveFile, snapShotPath)) {
                if (isSnapshotExist(client, repoPath + File.separator + index, index)) {
                    RestoreSnapshotResponse restoreResponse = restoreArchive(client, repoPath, index);
                    if (restoreResponse != null) {
                        if (indexPrefix != null && !PreArchiveHandler.getUnarchiveRunningForType().equals(indexPrefix)) {
                            Set<File> archivedFileSet = ArchiveUtils.getArchivesToBeUnzippedInRange(from, to, indexPrefix, null);
                            PreArchiveHandler.fillUnarchiveIndexMap(archivedFileSet, indexPrefix, true);
                        }
                        try {
                            PreArchiveHandler.updateUnarchiveStatus(archiveFile.getName(), Boolean.TRUE);
                            PreArchiveHandler.getNotificationImpl().sendPushNotification();
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "error occurred while sending push notification", ex);
                        }
                        logger.log(Level.INFO, "snaprestore completed for index: " + index + " with status: " + restoreResponse.status().getStatus());
                    }
                }
            }
        } finally {
            try {
                new SnapshotRestoreActionHandler().cleanUpRepo(index, snapShotPath);
                logger.log(Level.INFO, "cleanupRepo completed for index: " + index);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "cleanupRepo failed for index: " + index, e);
            }
        }
    }

    /**
     * Names treated as archived: filled from zip names by getArchivedIndicesSet and with indices
     * being snapshotted or deleted, and trimmed when a snapshot fails or a delete finishes.
     */
    private static final Set<String> ARCHIVE_INDICES_SET = new HashSet<>();

    /**
     * Returns archived index names starting with indexPrefix: zips named with that prefix and the
     * .zip suffix in the archive folder are added to ARCHIVE_INDICES_SET, then the whole set is
     * copied and filtered by prefix. The result can include indices still being archived or
     * deleted, and this method only adds names, never removes them. Example: logs_1600000000.zip
     * adds logs_1600000000.
     */
    public static HashSet<String> getArchivedIndicesSet(String indexPrefix) {
        File archiveFolder = ArchiveManager.getArchiveFolder();
        FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix), FileFilterUtils.suffixFileFilter(ArchiveManager.INDEX_ARCHIVE_SUFFIX));
        File[] archivedIndexZips = archiveFolder.listFiles(archiveFileFilter);
        if (archivedIndexZips != null) {
            for (File archivedIndexZip : archivedIndexZips) {
                String archiveFileName = archivedIndexZip.getName();
                String index = archiveFileName.substring(0, archiveFileName.lastIndexOf(ArchiveManager.INDEX_ARCHIVE_SUFFIX));
                ARCHIVE_INDICES_SET.add(index);
            }
        }
        HashSet<String> archivedIndicesSet = new HashSet<>(ARCHIVE_INDICES_SET);
        HashSet<String> resultSet = new HashSet<>();
        for (String archivedIndex : archivedIndicesSet) {
            if (archivedIndex.startsWith(indexPrefix)) {
                resultSet.add(archivedIndex);
            }
        }
        return resultSet;
    }

    /**
     * Adds the given names to ARCHIVE_INDICES_SET, then refreshes the corr index set and the log
     * index set and map and flushes the indexer; with null it only refreshes.
     */
    private static void updateArchivedIndicesSet(String... indices) {
        if (indices != null) {
            for (String index : indices) {
                ArchiveManager.ARCHIVE_INDICES_SET.add(index);
            }
        }
        LogIndexingAPI.getInstance().updateCorrIndicesSet();
        LogIndexer.updateLogIndicesSetAndMap();
        LogIndexer.flush();
    }

    /**
     * Returns the archive folder, computing it on first use from the ES path.data setting, read
     * for the product's ES folder first and, if that throws, for DAEUtils.daEfolderPath. The File
     * is cached, so a later change to path.data is not seen.
     */
    public static File getArchiveFolder() {
        if (archiveFolder == null) {
            String repopath = null;
            try {
                repopath = DAEUtils.getProductSpecificEsPath(DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "ES", "path.data");
            } catch (Exception e) {
                try {
                    repopath = DAEUtils.getProductSpecificEsPath(DAEUtils.daEfolderPath, "path.data");
                } catch (Exception e1) {
                    e1.printStackTrace();

                }
            }
            // The folder sits beside the data folder: for path.data /es/data it is
            // /es/data/../archive.
            String archiveFolderPath = repopath + File.separator + ".." + File.separator + "archive";
            File archiveFoldertemp = new File(archiveFolderPath);
            archiveFoldertemp.mkdirs();
            archiveFoldertemp.mkdir();
            archiveFolder = archiveFoldertemp;
            return archiveFolder;
        } else {
            return archiveFolder;
        }
    }

    /**
     * Takes from and to in milliseconds and divides by 1000 before asking ArchiveUtils for the
     * matching archives, e.g. 1,600,000,000,000 becomes 1,600,000,000. If anything throws, it
     * answers true so the caller proceeds.
     */
    public static boolean isFreeSpaceAvailable(Long from, Long to, String prefix, String... indices) {
        from = from != null ? from/1000 : null;
        to = to != null ? to/1000 : null;
        try {
            Set<File> unarchiveFileSet = ArchiveUtils.getArchivesToBeUnzippedInRange(from, to, prefix, indices);
            return isFreeSpaceAvailable(unarchiveFileSet);
        } catch (Exception e) {
            logger.log(Level.INFO, "error occurred while checking for available space", e);

        }
        return true;
    }

    /**
     * Needs room for every archive uncompressed, plus the largest one again, plus the disk
     * watermark taken as gigabytes, and requires strictly more usable space than that; an empty
     * set always gives true.
     */
    public static boolean isFreeSpaceAvailable(Set<File> archivedFileSet) {
        boolean freeSpaceAvailable = true;
        if (!archivedFileSet.isEmpty()) {
            Long totalFileSize = 0L;
            Long maxFileSize = 0L;

            for (File unarchiveFile : archivedFileSet) {
                String zipPath = unarchiveFile.getAbsolutePath();
                Long fileSize = getUncompressedSize(zipPath);
                totalFileSize += fileSize;
                if (fileSize > maxFileSize) {
                    maxFileSize = fileSize;
                }
            }
            // Example: archives of 10 GB and 4 GB with a watermark of 5 need 14 + 10 + 5 = 29 GB,
            // so 29 GB or less free gives false.
            Long totalSpaceNeeded = totalFileSize + maxFileSize + (long) (ESDiskWatermarkMonitor.getEsDiskWatermark() * Math.pow(1024, 3));
            // Only the first configured data path is checked.
            File path = new File(DAEUtils.getESdataPaths().get(0));
            Long totalFreeSpace = path.getUsableSpace();

            logger.log(Level.INFO, "archivedIndicesSize: " + totalFileSize);
            logger.log(Level.INFO, "totalSpaceNeeded: " + totalSpaceNeeded);
            logger.log(Level.INFO, "freeSpace: " + totalFreeSpace);

            freeSpaceAvailable = totalSpaceNeeded < totalFreeSpace;
        }

        return freeSpaceAvailable;
    }

    /**
     * Passes a null indices array, so only range and prefix select archives.
     */
    public static boolean isFreeSpaceAvailable(Long from, Long to, String prefix) {
        return isFreeSpaceAvailable(from, to, prefix, null);
    }

    /**
     * No range or prefix; the names alone select archives.
     */
    public static boolean isFreeSpaceAvailable(String... indices) {
        return isFreeSpaceAvailable(null, null, null, indices);
    }

    /**
     * Sums the declared uncompressed size of every entry in the zip; ZipEntry.getSize reports -1
     * for an entry whose size is unknown. If the file cannot be opened or read, the sum so far is
     * returned, 0 if it never opened.
     */
    public static Long getUncompressedSize(String file) {
        Long uncompressedSize = 0L;
        try {
            ZipFile zipFile = new ZipFile(file);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                uncompressedSize += entry.getSize();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uncompressedSize;
    }

}

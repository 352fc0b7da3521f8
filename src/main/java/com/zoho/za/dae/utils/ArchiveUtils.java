/*
 * Reads the archive retention setting from the IndexConfigurations table, picks which zipped index
 * archives in the archive folder should be restored for a time range, formats byte counts for
 * display, orders index-to-file maps by index time, and prunes old index data. An index's time
 * always comes from DAEUtils.getIndexTimeInSeconds applied to its name, and the range checks
 * compare values in seconds. deleteOldIndexData ties the steps together in a fixed order. It first
 * restores archived indices up to the cutoff, then deletes matching documents, then drops whole
 * indices, and last removes zip archives in the pruned range.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryAction;

public class ArchiveUtils {

  private static Logger logger = Logger.getLogger(ArchiveUtils.class.getName());
  /**
   * Unit labels, indexed by how many times the size has been divided by 1024; index 0 means plain
   * bytes.
   */
  private static String[] fileSizePrefix = {"B", "KB", "MB", "GB", "TB"};
  public static final String UNARCHIVE_STATUS_IMPL_CLASS = "UNARCHIVE_STATUS_IMPL_CLASS";
  public static final String TOTAL_FILES_COUNT = "TOTAL_FILES_COUNT";
  public static final String COMPLETED_FILES_COUNT = "COMPLETED_FILES_COUNT";
  public static final String PENDING_FILES_COUNT = "PENDING_FILES_COUNT";
  public static final String EXPECTED_UNARCHIVE_SIZE = "EXPECTED_UNARCHIVE_SIZE";
  public static final String REQUIRED_SPACE_TO_UNARCHIVE = "REQUIRED_SPACE_TO_UNARCHIVE";
  public static final String UNARCHIVE_SIZE_IN_BYTES = "UNARCHIVE_SIZE_IN_BYTES";
  public static final String IS_ARCHIVE_LOCKED = "IS_ARCHIVE_LOCKED";
  public static final String AVAILABLE_SPACE = "AVAILABLE_SPACE";
  public static final String AVAILABLE_SPACE_IN_BYTES = "AVAILABLE_SPACE_IN_BYTES";
  public static final String RETENTION_DAYS = "RETENTION_DAYS";
  public static final String PREFIX = "INDEX_PREFIX";
  public static final String STATUS = "STATUS";
  public static final String MESSAGE = "MESSAGE";
  public static final String IS_UNARCHIVE_NEEDED = "IS_UNARCHIVE_NEEDED";
  public static final String IS_UNARCHIVE_RUNNING = "IS_UNARCHIVE_RUNNING";
  public static final String IS_UNARCHIVE_COMPLETED_IN_RANGE = "IS_UNARCHIVE_COMPLETED_IN_RANGE";
  public static final String UNARCHIVE_RUNNING_FORTYPE = "UNARCHIVE_RUNNING_FORTYPE";
  public static final String LAST_AVAILABLE_DATA = "LAST_AVAILABLE_DATA";
  public static final int SUCCESS = 0;
  public static final int FAILED = 1;

  /**
   * Returns -1 when the query finds no archiveTime row or throws DataAccessException; otherwise
   * CONF_VALUE is parsed as a whole number of days.
   */
  public static Long getIndexArchiveDays() {
    String ARCHIVE_CONFIG_TABLE = "IndexConfigurations";
    String CONF_NAME = "CONF_NAME";
    String CONF_VALUE = "CONF_VALUE";
    String ARCHIVE_TIME = "archiveTime";
    long indexArchiveDays = -1L;
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ARCHIVE_CONFIG_TABLE));
    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
    selectQuery
        .setCriteria(
            new Criteria(Column.getColumn(ARCHIVE_CONFIG_TABLE, CONF_NAME), ARCHIVE_TIME, 0));
    try {
      DataObject dataObject = DataAccess.get(selectQuery);
      if (dataObject.containsTable(ARCHIVE_CONFIG_TABLE)) {
        // Only the first matching row is read, so duplicate archiveTime rows are ignored.
        Row row = dataObject.getFirstRow(ARCHIVE_CONFIG_TABLE);
        indexArchiveDays = Long.parseLong((String) row.get(CONF_VALUE));
      }
    } catch (DataAccessException e) {
      logger.log(Level.INFO, "Error occurred while getting index archive days", e);
    }
    return indexArchiveDays;
  }

  /**
   * Returns the .zip archives to restore: those whose base name is not already a live index, that
   * are in the optional name list, and whose index time passes canUnarchiveIndex. With a null
   * prefix, every .zip is considered, and live indices are collected for each prefix in
   * ARCHIVEINDEX_PREFIX_LIST.
   */
  public static Set<File> getArchivesToBeUnzippedInRange(Long startTime, Long endTime,
      String indexPrefix, String... indices) {
    File archiveFolder = ArchiveManager.getArchiveFolder();
    Set<String> allIndices = new HashSet<String>();
    Set<File> unzipFileSet = new HashSet<File>();
    FileFilter fileFilter;
    if (indexPrefix != null) {
      fileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix),
          FileFilterUtils.suffixFileFilter(".zip"));
      allIndices = ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix);
    } else {
      fileFilter = FileFilterUtils.suffixFileFilter(".zip");
      for (String index : DAEUtils.ARCHIVEINDEX_PREFIX_LIST) {
        allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(), index));
      }
    }

    Set<String> unarchiveIndicesSet = null;
    // A null or empty indices array means no name filter is applied.
    if (indices != null && indices.length > 0) {
      unarchiveIndicesSet = new HashSet<String>(Arrays.asList(indices));
    }

    // File.listFiles returns null when the folder is missing or unreadable, so requireNonNull
    // turns that case into a NullPointerException rather than an empty result.
    for (File archiveFile : Objects.requireNonNull(archiveFolder.listFiles(fileFilter))) {
      String archiveFileName = archiveFile.getName();
      // Strips the extension after the last dot, e.g. "idx_a.zip" becomes the index name "idx_a".
      String index = archiveFileName.substring(0, archiveFileName.lastIndexOf("."));
      // Archives whose index already exists in Elasticsearch are skipped, so indices that are
      // already restored are not unzipped again.
      if (!allIndices.contains(index)
          && (unarchiveIndicesSet == null || unarchiveIndicesSet.contains(index))) {
        // The prefix is passed as null because the file filter has already applied it.
        if (canUnarchiveIndex(index, startTime, endTime, null)) {
          unzipFileSet.add(archiveFile);
        }
      }
    }
    return unzipFileSet;
  }

  /**
   * Both bounds are inclusive, and a null bound leaves that side open. For example, an index at
   * 1000 seconds passes with start 1000 and end 2000 but fails with start 1001. A non-null prefix
   * that the name does not start with also rejects the index.
   */
  public static boolean canUnarchiveIndex(String indexName, Long startTime, Long endTime,
      String indexPrefix) {
    boolean status = Boolean.TRUE;
    if (indexPrefix != null && !indexName.startsWith(indexPrefix)) {
      status = Boolean.FALSE;
    }
    Long indexDayInSec = DAEUtils.getIndexTimeInSeconds(indexName);
    if (startTime != null && indexDayInSec < startTime) {
      status = Boolean.FALSE;
    }
    if (endTime != null && indexDayInSec > endTime) {
      status = Boolean.FALSE;
    }
    return status;
  }

  /**
   * Divides by 1024 recursively while the value exceeds 1024, moving one unit up each time. For
   * example, 1536 gives 1.5 at index 1, shown as "1.50 KB", while exactly 1024 stays "1024.00 B".
   */
  private static String formatFileSize(double sizeInBytes, int i) {
    String size = String.format("%.2f", sizeInBytes) + " " + fileSizePrefix[i];
    if (sizeInBytes > 1024) {
      sizeInBytes = (sizeInBytes / 1024);
      i++;
      return formatFileSize(sizeInBytes, i);
    } else {
      return size;
    }
  }

  public static String formatFileSize(double sizeInBytes) {
    return formatFileSize(sizeInBytes, 0);
  }

  /**
   * The comparator compares index2's time against index1's, so entries come out newest index
   * first; the sort works on a copied entry list and leaves the map's order alone.
   */
  public static Iterator getSortedFileList(Map<String, File> fileList) {
    List<Map.Entry<String, File>> indexList = new ArrayList<Map.Entry<String, File>>(
        fileList.entrySet());
    Collections.sort(indexList, (index1, index2) -> {
      String index1Str = index1.getKey();
      Long index1Time = DAEUtils.getIndexTimeInSeconds(index1Str);
      String index2Str = index2.getKey();
      Long index2Time = DAEUtils.getIndexTimeInSeconds(index2Str);
      return Long.compare(index2Time, index1Time);
    });
    return indexList.iterator();
  }

  /**
   * Does nothing unless indexDeleteDays is positive. The cutoff toTime is in epoch seconds: now
   * minus the given number of days, so 30 days moves it back 2,592,000 seconds.
   */
  public static void deleteOldIndexData(int indexDeleteDays, String indexPrefix) {
    if (indexDeleteDays > 0) {
      logger.log(Level.INFO, "Going to delete Index data older than {0} days for prefix: {1}",
          new Object[]{indexDeleteDays, indexPrefix});
      long toTime = (System.currentTimeMillis()
          - TimeUnit.MILLISECONDS.convert(indexDeleteDays, TimeUnit.DAYS)) / 1000;

      // Archived indices up to the cutoff are restored before the document delete below, so their
      // old documents are inside Elasticsearch when that delete runs.
      ArchiveManager.unArchiveIndices(Node.getClient(), 0L, toTime, Boolean.TRUE, indexPrefix);

      HashSet<String> indicesInRange = LogSearchUtils
          .getIndicesInRange(ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix), 0L, toTime);
      if (!indicesInRange.isEmpty()) {
        try {
          // The TIME field is compared in milliseconds, hence toTime * 1000. The request targets
          // only indices whose index time is in range, and get() blocks until it finishes.
          DeleteByQueryAction.INSTANCE.newRequestBuilder(Node.getClient())
              .filter(QueryBuilders.boolQuery()
                  .must(QueryBuilders.rangeQuery("TIME").from(0L).to(toTime * 1000)))
              .source(indicesInRange.toArray(new String[indicesInRange.size()])).execute().get();
          logger.log(Level.INFO, "Data deleted successfully");
        } catch (InterruptedException | ExecutionException e) {
          logger.log(Level.SEVERE, "Error occurred while deleting old indices data", e);
        }
      }

      // The cutoff is moved back to the start of its monthly index and turned into whole days
      // before now, plus 2. For example, a start 40 days ago gives 42, and deleteOldIndices then
      // drops whole indices older than that.
      long updatedToTimeForDelete = ElasticUtils
          .getMonthlyIndexStartDateInMillis(toTime * 1000) / 1000;
      long updatedDeleteDays =
          ((System.currentTimeMillis() / 1000 - updatedToTimeForDelete) / 86400) + 2;
      logger.log(Level.INFO, "Going to delete Indices older than {0} days for prefix: {1}",
          new Object[]{updatedDeleteDays, indexPrefix});
      ArchiveManager.deleteOldIndices((int) updatedDeleteDays, indexPrefix);

      // Archived indices in range up to the cutoff have their zip files deleted once their older
      // data has been removed above.
      HashSet<String> partialDataRemovedIndex = LogSearchUtils
          .getIndicesInRange(ArchiveManager.getArchivedIndicesSet(indexPrefix), null, toTime,
              false);
      for (String index : partialDataRemovedIndex) {
        String currIndexArchivePath =
            ArchiveManager.getArchiveFolder().getPath() + File.separator + index + ".zip";
        logger.warning("deleting index archive:" + currIndexArchivePath);
        FileUtils.deleteFile(currIndexArchivePath);
      }
    }
  }

}

/*
 * Collects Elasticsearch cluster figures and writes them as text or JSON to one logger. As a
 * scheduled task, executeTask waits for recovery, then logs a fixed-width table of every index,
 * sorted by data age, and a summary of the archive folder. The static logESStats is a second entry
 * point that logs store sizes, indexing rates, per-node JVM, OS and segment memory, and hot
 * threads. Rendering the table runs through generateResponseFromTable, which uses
 * buildDisplayHeaders, buildWidths, getRowOrder (with TableIndexComparator) and pad/renderValue.
 * The indexing-rate figures depend on static fields that each fetchIndexStats call reads and then
 * overwrites, whether it is reached from logESStats or from getESStats.
 */
package com.zoho.za.dae.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ArchiveUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.node.hotthreads.NodeHotThreads;
import org.elasticsearch.action.admin.cluster.node.hotthreads.NodesHotThreadsResponse;
import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.action.admin.indices.stats.CommonStats;
import org.elasticsearch.action.admin.indices.stats.IndexStats;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.Booleans;
import org.elasticsearch.common.Table;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.engine.SegmentsStats;
import org.elasticsearch.monitor.fs.FsInfo;
import org.elasticsearch.monitor.jvm.JvmStats;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESClusterStats implements Task {

    private static final Logger ES_STATS_LOGGER = Logger.getLogger("ESSTATSLOGGER");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
    	try {
    		ElasticUtils.waitForESRecovery();
    		ES_STATS_LOGGER.info(generateIndicesList());
    		ES_STATS_LOGGER.info("ES Archive data details " + fetchArchiveInfo());
    	} catch (Exception e) {
    		ES_STATS_LOGGER.log(Level.SEVERE, "Exception while waiting for ES recovery. returning.", e);
		}
    }
    
    /**
     * Groups archive file names by the text before their first underscore; for example,
     * "abc_1_2.zip" and "abc_3_4.zip" give the key "abc" with the value "abc_1_2.zip,abc_3_4.zip".
     * A name with no underscore becomes its own key. On any failure the JSON filled so far is
     * returned, which may be empty.
     */
    public static JSONObject fetchArchiveInfo() {
    	JSONObject json = new JSONObject();
		try {
			File archiveFolder = ArchiveManager.getArchiveFolder();
			File[] archivedIndexZips = archiveFolder.listFiles();
			Map<String, StringBuffer> archiveIndices = new HashMap<>();
			// listFiles returns null when the path is not a readable directory; the grouping map
			// then stays empty.
			if(archivedIndexZips != null) {
				for(File archivedIndexZip : archivedIndexZips) {
					String archiveFileName = archivedIndexZip.getName();
					String prefix = archiveFileName.split("_")[0];
					
					StringBuffer prefixIndices = archiveIndices.get(prefix);
					// An existing buffer is extended in place, so the put below only matters for a
					// prefix seen for the first time.
					prefixIndices = prefixIndices == null ? new StringBuffer(archiveFileName) : prefixIndices.append(","+archiveFileName);
					
					archiveIndices.put(prefix, prefixIndices);
				}
			}
			// sizeOfDirectory sums file sizes recursively in bytes; ByteSizeValue gives that total
			// a readable string form in the JSON.
			ByteSizeValue archiveFolderSize = new ByteSizeValue(FileUtils.sizeOfDirectory(archiveFolder));
			json.put("ES Archive Retention", ArchiveUtils.getIndexArchiveDays());
			json.put("ES Archive Data Size", archiveFolderSize);
			json.put("ES Archive Indices Count", archiveFolder.list().length);
			json.put("ES Archive Indices", archiveIndices);
		} catch (Exception e) {
			ES_STATS_LOGGER.log(Level.SEVERE, "Exception while logging ES Archive Stats ", e);
		}
		return json;
    }
    
    
    /**
     * Each fetch helper catches its own exceptions, so one failing section still lets the later
     * lines log. Calling this also moves the shared indexing-rate baseline forward, so the next
     * rate covers only the time since this call.
     */
    public static void logESStats() {
		try {
     		ES_STATS_LOGGER.info("ES Cluster Stats for the past hour " + fetchDataSize());
    		ES_STATS_LOGGER.info("ES Index stats for the past hour " + fetchIndexStats());
       		ES_STATS_LOGGER.info("ES Node stats for the past hour " + fetchNodesStats());
       		ES_STATS_LOGGER.info("Node hot threads:: " + flushHotThreads());
		} catch (Exception e) {
			ES_STATS_LOGGER.log(Level.SEVERE, "Exception while getting ES Hourly Stats " + e.getMessage(), e);
		}
	}
    
    /**
     * Reports the cluster-wide store size and each node's store size and filesystem paths, plus an
     * "ES" label. More than one node gives "Common & Local ES". A single node whose name contains
     * "int_" gives "Common ES". Anything else, including zero nodes (the name stays ""), gives
     * "Local ES". Returns null on failure.
     */
    private static String fetchDataSize() {
    	try {
    		ClusterStatsResponse clusterStats = Node.getClient().admin().cluster().prepareClusterStats().get();
    		// clear() drops the default sections, so only indices and fs stats are requested,
    		// which are exactly the ones read below.
    		NodesStatsResponse nodeStats = Node.getClient().admin().cluster().prepareNodesStats().clear().setIndices(true).setFs(true).get();
    		int nodesCount = nodeStats.getNodes().size();
    		
    		ByteSizeValue clusterSize = clusterStats.getIndicesStats().getStore().getSize();
    		JSONObject json = new JSONObject();
    		json.put("Cluster_Data_Size", clusterSize);
    		json.put("Node_Count", nodesCount);
    		
    		String tempNodeName ="";
    		JSONObject nodesjson = new JSONObject();
    		
    		for(NodeStats node : nodeStats.getNodes()) {
    			String nodeName = node.getNode().getName();
    			ByteSizeValue dataSize = node.getIndices().getStore().getSize();
    			ArrayList<String> dataPath = new ArrayList<>();
    			for(FsInfo.Path path:node.getFs()) {
    				dataPath.add(path.getPath());
    			}
    			JSONObject nodeJson = new JSONObject();
    			nodeJson.put("Data Size", dataSize);
    			nodeJson.put("Path", dataPath);
    			// Holds the last node visited; the label below reads it only when there is exactly
    			// one node.
    			tempNodeName = nodeName;					
    			nodesjson.put(nodeName, nodeJson);
    		}
    		json.put("Nodes", nodesjson);
    		
    		
    		String val = nodesCount > 1 ? "Common & Local ES" :( tempNodeName.contains("int_") ? "Common ES" : "Local ES");
    		json.put("ES", val);
    		return json.toString();
    	} catch (Exception e) {
			ES_STATS_LOGGER.log(Level.SEVERE, "Exception in Fetching Cluster/Node Data Size", e);
		}
    	return null;
    }
    
    /**
     * Produces one "hostname: path" string per data path per node, with the hostname taken from
     * the node's "hostname" attribute (the text "null" if that attribute is absent). Returns null
     * if the request fails.
     */
    public static JSONArray fetchDataPath() {
    	try {
    		NodesStatsResponse nodeStats = Node.getClient().admin().cluster().prepareNodesStats().clear().setFs(true).get();
    		JSONArray dataPath = new JSONArray();
    		for(NodeStats node : nodeStats.getNodes()) {
    			String hostname = node.getNode().getAttributes().get("hostname");
    			for(FsInfo.Path path:node.getFs()) {
    				dataPath.put(hostname+": "+path.getPath());
    			}
    		}
    		return dataPath;
    	} catch (Exception e) {
			ES_STATS_LOGGER.log(Level.SEVERE, "Exception in Fetching datapath", e);
		}
    	return null;
    }

    /**
     * Gathers index stats, cluster metadata and health, fills a Table with one row per index, and
     * renders it. Any exception, including an unknown sort key in getRowOrder, is logged and turns
     * the whole result into null.
     */
    private static String generateIndicesList() {
		try {
	        Map<String, IndexStats> indicesStats = Node.getClient().admin().indices().prepareStats().get().getIndices();
	        MetaData clusterMetaData = Node.getClient().admin().cluster().prepareState().all().get().getState().getMetaData();
	        ClusterHealthResponse clusterHealthResponse = Node.getClient().admin().cluster().prepareHealth().get();
	
	        Table table = new Table();
	        table.startHeaders();
			table.addCell("health");
			table.addCell("index");
			table.addCell("uuid");
			table.addCell("size");
			table.addCell("indexCreatedOn");
			table.addCell("containsDateOf");
			table.addCell("data_age");
			table.endHeaders();
	        
	        int indicesCount = indicesStats.size();
	        int unassignedShards = clusterHealthResponse.getUnassignedShards();

	        // Rows follow the indices named in the health response, not in the stats map. An index
	        // with no stats gets an empty CommonStats and so a null size cell.
	        String[] indices = clusterHealthResponse.getIndices().keySet().toArray(new String[0]);

	        for (String index : indices) {
	        	
	            IndexStats indexStats = indicesStats.get(index);
	            // The metadata must contain every index listed by health; if one is missing, the
	            // exception abandons the whole table.
	            String uuid = clusterMetaData.getIndices().get(index).getIndexUUID();
	            CommonStats totalStats = indexStats == null ? new CommonStats() : indexStats.getTotal();
	            
	            ByteSizeValue size = totalStats.getStore() == null ? null : totalStats.getStore().size();
	            IndexMetaData.State state = clusterMetaData.getIndices().get(index).getState();
	            ClusterIndexHealth indexResp = clusterHealthResponse.getIndices().get(index);

	            String health;
	            // Closed indices get a null health cell. An open index with no health entry is
	            // shown as "red*".
	            if (state == IndexMetaData.State.OPEN) {
	                health = indexResp == null ? "red*" : indexResp.getStatus().toString().toLowerCase(Locale.ROOT);
	            } else {
	                health = null;
	            }
	
	            table.startRow();
	            table.addCell(health);
	            table.addCell(index);
	            table.addCell(uuid);
	            table.addCell(size);
	            // Index names with at least three "_"-separated parts and two numeric last parts
	            // are read as ..._<createdSeconds>_<dataSeconds>; other names get empty date
	            // cells.
	            String[] splits = index.split("_");
	            if(splits.length > 2 && splits[splits.length - 2].matches("\\d+") && splits[splits.length - 1].matches("\\d+")) {
	            	// Seconds are turned into milliseconds. For example, "idx_100_40" gives a
	            	// created time of 100000 ms and data of 40000 ms, so data_age is now minus
	            	// 40000 ms.
	            	Long createdOnMillis = Long.valueOf(splits[splits.length - 2]) * 1000L;
	            	Long containsDateOfMillis = Long.valueOf(splits[splits.length - 1]) * 1000L;
	            	DateTime indexCreatedOn = new DateTime(createdOnMillis, DateTimeZone.getDefault());
	            	DateTime containsDateOf = new DateTime(containsDateOfMillis, DateTimeZone.getDefault());
	            	TimeValue age = TimeValue.timeValueMillis(org.joda.time.Instant.now().getMillis() - containsDateOfMillis);
	                table.addCell(indexCreatedOn);
	                table.addCell(containsDateOf);
	                table.addCell(age);
	            } else {
	            	table.addCell(null);
	                table.addCell(null);
	                table.addCell(null);
	            }
	            table.endRow();
	        }
	
	        // The count is the size of the stats map, so it can differ from the number of rows
	        // printed.
	        return generateResponseFromTable(table, indicesCount, unassignedShards);
		} catch (Exception e) {
			ES_STATS_LOGGER.log(Level.SEVERE, "Exception in Fetching Cluster/Node Data Size", e);
		}
		return null;
    }

    /**
     * Writes a one-line summary, then a header line, then one line per row in data_age order.
     * Columns are padded to a shared width and joined by single spaces, and the last column is
     * never right-padded. verbose is fixed to true, so the header line is always written.
     */
    private static String generateResponseFromTable(Table table, int indicesCount, int unassignedShards) throws IOException {
        boolean verbose = true;

        List<DisplayHeader> headers = buildDisplayHeaders(table);
        int[] width = buildWidths(table, verbose, headers);
        	
        StringBuilder out = new StringBuilder();
        // For example, 5 indices and 2 unassigned shards give "Total indices count : 5 ,
        // Unassigned Shards Count : 2".
        out.append(new StringBuilder().append("Total indices count : ").append(indicesCount).append(" , ").append("Unassigned Shards Count : ").append(unassignedShards).toString());

        int lastHeader = headers.size() - 1;

        if (verbose) {
            out.append("\n");
            for (int col = 0; col < headers.size(); col++) {
                DisplayHeader header = headers.get(col);
                boolean isLastColumn = col == lastHeader;
                // The header cell gets the column header's attributes, so a text-align set on the
                // header also aligns its title.
                pad(new org.elasticsearch.common.Table.Cell(header.display, table.findHeaderByName(header.name)), width[col], out, isLastColumn);
                if (!isLastColumn) {
                    out.append(" ");
                }
            }
        }

        List<Integer> rowOrder = getRowOrder(table);
        for (Integer row : rowOrder) {
            out.append("\n");
            for (int col = 0; col < headers.size(); col++) {
                DisplayHeader header = headers.get(col);
                boolean isLastColumn = col == lastHeader;
                // rowOrder holds original row numbers, so each cell is looked up by its table
                // position, not by its printed position.
                pad(table.getAsMap().get(header.name).get(row), width[col], out, isLastColumn);
                if (!isLastColumn) {
                    out.append(" ");
                }
            }
        }
        
        out.append("\n\n");
        
        return out.toString();
    }

    /**
     * Returns row numbers sorted ascending by the data_age cell, with null ages first because of
     * compareCell. The key must be found in the table's alias map; otherwise an
     * UnsupportedOperationException goes up to generateIndicesList.
     */
    private static List<Integer> getRowOrder(Table table) {
        String columnHeader = "data_age";
        
        List<Integer> rowOrder = new ArrayList<>();
        for (int i = 0; i < table.getRows().size(); i++) {
            rowOrder.add(i);
        }

        Map<String, String> headerAliasMap = table.getAliasMap();

        ColumnOrderElement ordering = null;
        boolean reverse = false;
        if (headerAliasMap.containsKey(columnHeader)) {
            ordering = new ColumnOrderElement(headerAliasMap.get(columnHeader), reverse);
            // List.sort is stable, so rows with equal ages keep their table order.
            rowOrder.sort(new TableIndexComparator(table, ordering));
        } else {
            throw new UnsupportedOperationException(String.format(Locale.ROOT, "Unable to sort by unknown sort key `%s`", columnHeader));
        }

        return rowOrder;
    }

    /**
     * Pairs a column key with a direction; getRowOrder always passes false, giving ascending
     * order.
     */
    static class ColumnOrderElement {

        private final String column;
        private final boolean reverse;

        ColumnOrderElement(String column, boolean reverse) {
            this.column = column;
            this.reverse = reverse;
        }

        public String getColumn() {
            return column;
        }

        public boolean isReversed() {
            return reverse;
        }
    }

    /**
     * Orders row numbers by the values their rows hold in one column, so a table can be sorted
     * without moving its rows.
     */
    static class TableIndexComparator implements Comparator<Integer> {

        private final Table table;
        /**
         * The row count is captured at construction; rows added afterwards fail the range check in
         * compare.
         */
        private final int maxIndex;
        private final ColumnOrderElement ordering;

        TableIndexComparator(Table table, ColumnOrderElement ordering) {
            this.table = table;
            this.maxIndex = table.getRows().size();
            this.ordering = ordering;
        }

        /**
         * Nulls sort before all values. Two values of the same Comparable class use their natural
         * order. Anything else is compared as text, where "10" sorts before "9".
         */
        private int compareCell(Object o1, Object o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                // short circuit for comparable values of the same type
                if (o1 instanceof Comparable && o1.getClass().equals(o2.getClass())) {
                	@SuppressWarnings({ "unchecked", "rawtypes" })
                    int cmp = ((Comparable) o1).compareTo(o2);
                    return cmp;
                }

                // otherwise fall back to comparing the text forms
                return o1.toString().compareTo(o2.toString());
            }
        }

        @Override
        public int compare(Integer rowIndex1, Integer rowIndex2) {
            // Both indices must lie in [0, maxIndex); anything else is treated as a programming
            // error, not as input to sort.
            if (!(rowIndex1 < maxIndex
                && rowIndex1 >= 0
                && rowIndex2 < maxIndex
                && rowIndex2 >= 0)) {
                throw new AssertionError(String.format(
                    Locale.ENGLISH,
                    "Invalid comparison of indices (%s, %s): Table has %s rows.",
                    rowIndex1,
                    rowIndex2,
                    table.getRows().size()
                ));
            }

            Map<String, List<org.elasticsearch.common.Table.Cell>> tableMap = table.getAsMap();
            String column = ordering.getColumn();
            if (tableMap.containsKey(column)) {
                int comparison = compareCell(
                    tableMap.get(column).get(rowIndex1).value,
                    tableMap.get(column).get(rowIndex2).value
                );
                if (comparison != 0) {
                    // Reversal only negates the sign, so ties stay at 0 and keep their stable
                    // order.
                    return ordering.isReversed() ? -1 * comparison : comparison;
                }
            }
            // ensure stable sort
            return 0;
        }
    }

    /**
     * A header is shown unless its "default" attribute parses as false; a missing attribute counts
     * as true. A value that is not strictly "true" or "false" is logged but still parsed. The
     * headers built in generateIndicesList carry no such attribute, so all seven columns are
     * shown.
     */
    private static List<DisplayHeader> buildDisplayHeaders(Table table) {
        List<DisplayHeader> display = new ArrayList<>();
        for (Table.Cell cell : table.getHeaders()) {
            String d = cell.attr.get("default");
            boolean defaultValue = Booleans.parseBoolean(d, true);
            if (d != null && !Booleans.isStrictlyBoolean(d)) {
            	ES_STATS_LOGGER.log(Level.SEVERE, "Expected a boolean [true/false] for attribute [default] of table header " + cell.value.toString() + " but got " + d);
            }
            if (defaultValue && checkOutputTimestamp(cell.value.toString(), "true")) {
                display.add(new DisplayHeader(cell.value.toString(),  cell.value.toString()));
            }
        }
        return display;
    }

    /**
     * Only headers named "timestamp" or "epoch" depend on tsParam, and they show when it is null
     * or parses as true. Every other header always passes.
     */
    private static boolean checkOutputTimestamp(String disp, String tsParam) {
        if ("timestamp".equals(disp) || "epoch".equals(disp)) {
            return tsParam == null || Boolean.parseBoolean(tsParam);
        }

        return true;
    }

    /**
     * Each column's width is the longest of its header text (when verbose) and its rendered cells,
     * with null counting as 0. For example, header "health" (6), "green" (5) and "yellow" (6) give
     * 6; header "index" (5) with "idx_100_40" (10) gives 10.
     */
    private static int[] buildWidths(Table table, boolean verbose, List<DisplayHeader> headers) {

        int[] width = new int[headers.size()];

        if (verbose) {
            // setup width for all headers
            int i = 0;
            for (DisplayHeader hdr : headers) {
                int vWidth = hdr.display.length();
                if (width[i] < vWidth) {
                    width[i] = vWidth;
                }
                i++;
            }
        }

        int i = 0;

        for (DisplayHeader hdr : headers) {

            // The display header's name must be a key of the column map, which holds here because
            // the names come from the table's own headers.
            for (org.elasticsearch.common.Table.Cell cell : table.getAsMap().get(hdr.name)) {

                String v = renderValue(cell.value);
                int vWidth = v == null ? 0 : v.length();
                if (width[i] < vWidth) {
                    width[i] = vWidth;
                }
            }
            i++;
        }
        return width;
    }


    /**
     * Returns null for null so that width and padding treat the cell as empty. DateTime values are
     * printed with the day/month/year time pattern, and every other value uses toString.
     */
    private static String renderValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DateTime) {
            return DateTimeFormat.forPattern("dd/MMM/yy HH:mm:ss").print((DateTime) value);
        }
        return value.toString();
    }

    /**
     * leftOver is width minus text length, narrowed to byte. Right-aligned cells get the spaces
     * before the text. Otherwise the text comes first and trailing spaces are added unless the
     * column is last. For example, "green" in width 6 gets one trailing space, and a null cell in
     * width 6 becomes six spaces.
     */
    private static void pad(org.elasticsearch.common.Table.Cell cell, int width, StringBuilder out, boolean isLast) throws IOException {

        String sValue = renderValue(cell.value);
        int length = sValue == null ? 0 : sValue.length();
        byte leftOver = (byte) (width - length);
        String textAlign = (String) cell.attr.get("text-align");
        if (textAlign == null) {
            textAlign = "left";
        }
        // When leftOver is 0 or less, even a right-aligned cell takes the else branch, whose
        // padding loop then adds nothing.
        if (leftOver > 0 && textAlign.equals("right")) {
            for (byte i = 0; i < leftOver; i++) {
                out.append(" ");
            }
            if (sValue != null) {
                out.append(sValue);
            }
        } else {
            if (sValue != null) {
                out.append(sValue);
            }
            if (isLast == false) {
                for (byte i = 0; i < leftOver; i++) {
                    out.append(" ");
                }
            }
        }

    }

    /**
     * name is the key used to read the column from the table map, and display is the printed
     * title; buildDisplayHeaders sets both to the header value.
     */
    static class DisplayHeader {

        public final String name;
        public final String display;

        DisplayHeader(String name, String display) {
            this.name = name;
            this.display = display;
        }
    }

    /**
     * executeTask does all its work within the call and keeps nothing between runs, so there is
     * nothing to release.
     */
    public void stopTask() throws TaskExecutionException {
    	// Do Nothing
    }
    
    
    /**
     * The cumulative indexing count read by the previous fetchIndexStats call; the next rate is
     * the change from this value.
     */
    private static long lastIndexTotal = 0;
    /**
     * Starts at class-load time, so the first rate is measured against a zero document total. That
     * first reading would cover every document since the node started, so it only sets the
     * baseline and reports a rate of 0.
     */
    private static long lastTimeStamp = Instant.now().getEpochSecond();
    /**
     * The highest per-second rate seen since class load; it is never reset.
     */
    private static long peakIndexingRate = 0;
    /**
     * Set by the first fetchIndexStats call that gets a response, which forces that first rate to
     * 0.
     */
    private static boolean indexBaselineSet = false;
    /**
     * Read as the number of bytes since the previous fetchIndexStats call, which resets it to 0
     * each time. This class only reads and resets it.
     */
    public static long lastIndexedSizeTotal = 0;
    
    /**
     * Merges the node objects (keyed by node name) and the rate figures into one flat JSON; a node
     * named like a rate key would be overwritten. Calling this moves the rate baseline that
     * logESStats also uses.
     */
    public static JSONObject getESStats() {
    	JSONObject json = new JSONObject();
    	
    	JSONObject nodesStats = fetchNodesStats();
    	Iterator keys = nodesStats.keys();
    	while(keys.hasNext()) {
    		String key = (String) keys.next();
    		json.put(key, nodesStats.get(key));
    	}
    	
    	JSONObject indexStats = fetchIndexStats();
    	keys = indexStats.keys();
    	while(keys.hasNext()) {
    		String key = (String) keys.next();
    		json.put(key, indexStats.get(key));
    	}
    	return json;
    }

    
    /**
     * Computes rates since the previous call from the static baseline, then moves the baseline to
     * now. If the request fails, nothing is updated and an empty JSON is returned.
     */
    private static JSONObject fetchIndexStats() {
    	JSONObject json = new JSONObject();
    	try {
    		IndicesStatsResponse res = Node.getClient().admin().indices().prepareStats().clear().setIndexing(true).get();
    		
    		long timeStamp = Instant.now().getEpochSecond();
        	long indexTotal = res.getTotal().indexing.getTotal().getIndexCount();
        	
        	// Integer division by seconds and then by 1024; for example, 2048000 bytes over 1000 s
        	// is 2048 B/s, or 2 KB. The ternary avoids dividing by zero when both calls fall in
        	// the same second.
        	long indexingRateKB = timeStamp == lastTimeStamp ? 0 : lastIndexedSizeTotal/(timeStamp-lastTimeStamp)/1024;
        	// no time may have passed since the last call, so the division can fail
        	long indexingRate = 0;
        	try {
        		// For example, a count of 5000 now against 2000 before, 60 s apart, gives 50 per
        		// second. A failed division leaves the rate at 0, but the baseline below still
        		// moves.
        		indexingRate = (indexTotal - lastIndexTotal) / (timeStamp-lastTimeStamp);
			} catch (ArithmeticException e) {
				ES_STATS_LOGGER.log(Level.SEVERE, "Exception while calculating indexingRate:: ", e);
			}
        	if (!indexBaselineSet) {
        		indexingRate = 0;
        		indexBaselineSet = true;
        	}
        	
        	if(indexingRate > peakIndexingRate) {
        		peakIndexingRate = indexingRate;
        	}
        	// The baseline is overwritten only after both rates have used the old values; doing
        	// this earlier would make every rate 0.
        	lastIndexTotal = indexTotal;
        	lastTimeStamp = timeStamp;
        	lastIndexedSizeTotal = 0;
        	
        	json.put("INDEXING_RATE_PER_SECOND", indexingRate);
        	json.put("PEAK_INDEXING_RATE_PER_SECOND", peakIndexingRate);
        	json.put("INDEXING_RATE_KB", indexingRateKB);
    		
    	} catch (Exception e) {
    		ES_STATS_LOGGER.log(Level.SEVERE, "Failed to get IndexStats ::",e);
    	}
    	return json;
    }

    
    /**
     * Builds one JSON object per node, keyed by node name. A node whose stats throw, for example
     * because a requested section is missing, is logged and left out while the other nodes are
     * still reported.
     */
    private static JSONObject fetchNodesStats() {
    	JSONObject json = new JSONObject();
    	try {
    		// Only the jvm, os, process and indices sections are requested, and these are the only
    		// ones the loop reads.
    		NodesStatsResponse res = Node.getClient().admin().cluster().prepareNodesStats().clear().setJvm(true).setOs(true).setProcess(true).setIndices(true).get();
    		
    		for(NodeStats node:res.getNodes()) {
    			try {
    				
    				JvmStats.Mem mem = node.getJvm().getMem();
            		ByteSizeValue heapCommitted = mem.getHeapCommitted();
            		ByteSizeValue heapUsed = mem.getHeapUsed();
            		short heapUsedPercent = mem.getHeapUsedPercent();
            		ByteSizeValue nonHeapCommitted = mem.getNonHeapCommitted();
            		ByteSizeValue nonHeapUsed = mem.getNonHeapUsed();
            		ByteSizeValue maxHeap = mem.getHeapMax();
            		
            		org.elasticsearch.monitor.os.OsStats.Swap swap = node.getOs().getSwap();
            		ByteSizeValue swapTotal = swap.getTotal();
            		ByteSizeValue swapUsed = swap.getUsed();
            		
            		short esCpuUsed = node.getProcess().getCpu().getPercent();
            		short totalCpuUsed = node.getOs().getCpu().getPercent();
            		
            		org.elasticsearch.monitor.os.OsStats.Mem OSMem = node.getOs().getMem();
            		ByteSizeValue totalOSMem = OSMem.getTotal();
            		ByteSizeValue freeOSMem = OSMem.getFree();
            		ByteSizeValue usedOSMem = OSMem.getUsed();
            		
            		
            		JSONObject nodeJson = new JSONObject();
            		nodeJson.put("HEAP_COMMITTED",heapCommitted);
            		nodeJson.put("HEAP_USED", heapUsed);
            		nodeJson.put("HEAP_USED_PERCENT", heapUsedPercent);
            		nodeJson.put("NON_HEAP_COMMITTED", nonHeapCommitted);
            		nodeJson.put("NON_HEAP_USED", nonHeapUsed);
            		nodeJson.put("MAX_HEAP", maxHeap);
            		nodeJson.put("SWAP_TOTAL", swapTotal);
            		nodeJson.put("SWAP_USED", swapUsed);
            		nodeJson.put("ES_CPU_USED_PERCENT", esCpuUsed);
            		nodeJson.put("TOTAL_CPU_USED_PERCENT", totalCpuUsed);
            		nodeJson.put("TOTAL_OS_MEMORY", totalOSMem);
            		nodeJson.put("OS_MEMORY_FREE", freeOSMem);
            		nodeJson.put("OS_MACHINE_USED", usedOSMem);
            		nodeJson.put("SEGMENT_STATS", segmentStats(node));
            		nodeJson.put("ACTIVE_SCROLL_CONTEXTS", node.getIndices().getSearch().getOpenContexts());
            		json.put(node.getNode().getName(), nodeJson);
            		
    			} catch (Exception e) {
    				ES_STATS_LOGGER.log(Level.SEVERE, "Failed to get NodesStats for a node ::",e);
    			}
    		}
    		
    	} catch (Exception e) {
    		ES_STATS_LOGGER.log(Level.SEVERE, "Failed to get NodesStats ::",e);
    	}
    	return json;
    }
    
    /**
     * TOTAL_SEGMENT_MEMORY is the sum, in bytes, of all nine segment figures listed below,
     * including the general memory figure itself. For example, 100 + 20 + 10 + 5 + 5 + 10 + 0 + 0
     * + 50 gives 200 bytes.
     */
    private static JSONObject segmentStats(NodeStats node) {
    	ByteSizeValue storeSize = node.getIndices().getStore().getSize();
    	SegmentsStats segments = node.getIndices().getSegments();
    	ByteSizeValue segMem = segments.getMemory();
    	ByteSizeValue termMem = segments.getTermsMemory();
    	ByteSizeValue fieldMem = segments.getStoredFieldsMemory();
    	ByteSizeValue normMem = segments.getNormsMemory();
    	ByteSizeValue pointsMem = segments.getPointsMemory();
    	ByteSizeValue docMem = segments.getDocValuesMemory();
    	ByteSizeValue mapMem = segments.getVersionMapMemory();
    	ByteSizeValue bitsetMem = segments.getBitsetMemory();
    	ByteSizeValue indexMem = segments.getIndexWriterMemory();
    	
    	ByteSizeValue requiredMem = new ByteSizeValue(segMem.getBytes() + termMem.getBytes() + fieldMem.getBytes() + normMem.getBytes() + pointsMem.getBytes() + docMem.getBytes() + mapMem.getBytes() + bitsetMem.getBytes() + indexMem.getBytes());
    	
    	JSONObject json = new JSONObject();
    	json.put("TOTAL_STORE_SIZE", storeSize);
    	json.put("TOTAL_SEGMENT_MEMORY", requiredMem);
    	json.put("MEMORY_IN_BYTES", segMem);
    	json.put("TERMS_MEMORY_IN_BYTES", termMem);
    	json.put("STORED_FIELD_MEMORY_IN_BYTES", fieldMem);
    	json.put("NORM_MEMORY_IN_BYTES", normMem);
    	json.put("POINTS_MEMORY_IN_BYTES", pointsMem);
    	json.put("DOC_VALUE_MEMORY_IN_BYTES", docMem);
    	json.put("VERSION_MAP_MEMORY_IN_BYTES", mapMem);
    	json.put("BITSET_MEMORY_IN_BYTES", bitsetMem);
    	json.put("INDEX_WRITER_MEMORY_IN_BYTES", indexMem);
    	return json;
    }
    
    /**
     * For each node, appends "::: ", the node's description, and then its hot-threads text
     * followed by a newline. If the request fails, the error is logged and whatever text was
     * gathered so far (possibly empty) is returned.
     */
    private static String flushHotThreads() {
    	StringBuilder out = new StringBuilder();
    	try {
    		NodesHotThreadsResponse res = Node.getClient().admin().cluster().prepareNodesHotThreads().setThreads(101000).get();
    		List<NodeHotThreads> nodes = res.getNodes();
    		for(NodeHotThreads n:nodes) {
    			out.append("::: " + n.getNode().toString());
    			out.append(n.getHotThreads() + "\n");
    		}
    	} catch (Exception e) {
    		ES_STATS_LOGGER.log(Level.SEVERE, "Failed to flush hot threads:: ",e);
    	}
    	return out.toString();
    		
    }
}

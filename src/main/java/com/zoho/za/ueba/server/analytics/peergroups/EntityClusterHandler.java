/*
 * Keeps, for one peer-group model, an in-memory copy of which entities belong to which cluster
 * indices, loaded from a join of the model-entity mapping table and the entity-cluster-index
 * mapping table. An entity gets a map id when it is first added, and its cluster indices are
 * linked through that map id in both directions. Each new link is either sent to the real-time
 * file importers or held in the shared static newClusterIndices map until a later batch write.
 * Deleting cluster indices drops them from both directions and records as outdated any link that
 * was not still waiting in newClusterIndices; updateDeletedClustersMap then publishes that set by
 * model id. In real-time mode, setRealTimeProcess(true) must run before entities or indices are
 * added, because the importers it creates are used directly.
 */
package com.zoho.za.ueba.server.analytics.peergroups;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.FiletoDBImporter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.server.analytics.ml.ClusterModelObject;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EntityClusterHandler {

    /**
     * Shared by every handler and keyed by map id: cluster indices waiting for a batch insert,
     * filled only when not in real-time mode.
     */
    public static Map<Long,Set<Long>> newClusterIndices = new ConcurrentHashMap<>();
    /**
     * Keyed by pgModelId; filled only by updateDeletedClustersMap.
     */
    public static Map<Long,Set<Long>> outdatedClusters = new ConcurrentHashMap<>();
    private final long pgModelId;
    private Set<Long> entityList = new HashSet<>();
    /**
     * Map id per entity; map ids come from the loaded rows or from generateUVH in addEntity.
     */
    private Map<Long,Long> entityIdVsMapId = new ConcurrentHashMap<>();
    /**
     * The forward and reverse maps below are kept in step by addMapId, so every map id in the
     * reverse map also has a forward entry.
     */
    private Map<Long,Set<Long>> mapIdVsClusterIndices = new ConcurrentHashMap<>();
    private Map<Long,Set<Long>> clusterIndexVsMapIds = new ConcurrentHashMap<>();
    /**
     * Cluster indices removed from this model whose links were not waiting in newClusterIndices.
     */
    private Set<Long> outdatedClusterIndices = new HashSet<>();

    public boolean isRealTimeProcess = false;
    private FiletoDBImporter realTimeModelEntityDBImporter;
    private FiletoDBImporter realTimeEntityClusterDBImporter;

    public EntityClusterHandler(long pgModelId) {
        this.pgModelId = pgModelId;
        loadMapper(this.pgModelId);
    }

    private void loadMapper(long pgModelId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAClusterModelEntityMapping"));
            Join join = new Join("UEBAClusterModelEntityMapping","UEBAEntityClusterIndexMapping", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, 2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("UEBAClusterModelEntityMapping","MAP_ID"));
            query.addSelectColumn(Column.getColumn("UEBAClusterModelEntityMapping","PG_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("UEBAClusterModelEntityMapping","ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAEntityClusterIndexMapping","CLUSTER_INDEX"));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAClusterModelEntityMapping","MAP_ID"), false));
            query.setCriteria(new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "PG_MODEL_ID"), pgModelId, 0));

            Connection connection = null;
            DataSet dataset = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataset.next()) {
                    // Column positions follow the select order: 1 is MAP_ID, 3 is ENTITY_ID and 4
                    // is CLUSTER_INDEX.
                    Long mapId = dataset.getAsLong(1);
                    Long entityId = dataset.getAsLong(3);
                    // A cluster index that cannot be parsed throws here and ends the loop, leaving
                    // only the rows read before it.
                    Long clusterIndex = Long.parseLong(dataset.getAsString(4));

                    entityList.add(entityId);
                    entityIdVsMapId.put(entityId, mapId);

                    // An entity in clusters 3 and 7 comes back as two rows with the same MAP_ID,
                    // which merge here into the set {3, 7}.
                    Set<Long> clusterIndices = new HashSet<>();
                    if (mapIdVsClusterIndices.containsKey(mapId)) {
                        clusterIndices = mapIdVsClusterIndices.get(mapId);
                    }
                    clusterIndices.add(clusterIndex);
                    mapIdVsClusterIndices.put(mapId,clusterIndices);
                    addMapId(clusterIndex, mapId);
                }
            } catch (Exception ex) {
                // Failures are only logged, so the handler can be left with partial or empty maps.
                LogWriter.ML.severe("Exception in EntityClusterHandler.loadMapper(): "+ LogWriter.getStackTrace(ex));
            } finally {
                DBUtil.closeDataSetAndConnection(dataset, connection);
            }
        } catch (Exception ex) {
            LogWriter.ML.severe("Exception in EntityClusterHandler.loadMapper1(): "+ LogWriter.getStackTrace(ex));
        }

    }

    /**
     * Importers are created only when the flag is true; passing false later leaves any importers
     * that already exist in place.
     */
    public void setRealTimeProcess(boolean isRealTimeProcess) {
        this.isRealTimeProcess = isRealTimeProcess;
        if (isRealTimeProcess) {
            realTimeModelEntityDBImporter = new FiletoDBImporter();
            realTimeModelEntityDBImporter.modelEntityDumperInit();
            realTimeEntityClusterDBImporter = new FiletoDBImporter();
            realTimeEntityClusterDBImporter.entityClusterDumperInit();
        }
    }

    public void addEntities(List<Long> entityIds) {
        for (Long entityId : entityIds) {
            addEntity(entityId);
        }
    }

    /**
     * Known entities are skipped, so each entity gets exactly one map id. A new one is queued to
     * the file importer in real-time mode or inserted at once otherwise.
     */
    public void addEntity(Long entityId) {
        if (!entityList.contains(entityId)) {
            Long mapId = EntityClusterDumper.getInstance().generateUVH("UEBAClusterModelEntityMapping", "MAP_ID");
            entityIdVsMapId.put(entityId, mapId);
            entityList.add(entityId);
            if (isRealTimeProcess) {
                JSONObject data = new JSONObject();
                data.put("MAP_ID", mapId);
                data.put("PG_MODEL_ID", pgModelId);
                data.put("ENTITY_ID", entityId);
                realTimeModelEntityDBImporter.modelEntityWriteInfo(data);
            } else {
                EntityClusterDumper.getInstance().insertModelEntityData(mapId, pgModelId, entityId);
            }
        }
    }

    public void addClusterIndices(Map<Long, Set<Long>> entityIdVsClusterIndices) {
        for (Map.Entry<Long, Set<Long>> clusterIndicesMap : entityIdVsClusterIndices.entrySet()) {
            addClusterIndices(clusterIndicesMap.getKey(), clusterIndicesMap.getValue());
        }
    }

    /**
     * The entity must have been added first. Otherwise getMapId returns null, and a
     * ConcurrentHashMap throws NullPointerException on a null key.
     */
    public void addClusterIndices(Long entityId, Set<Long> clusterIndices) {
        Long mapId = getMapId(entityId);
        if (!mapIdVsClusterIndices.containsKey(mapId)) {
            // The caller's set is stored as is, not copied; in batch mode the same set object also
            // goes into newClusterIndices.
            mapIdVsClusterIndices.put(mapId, clusterIndices);
            addMapId(clusterIndices, mapId);
            if (isRealTimeProcess){
                JSONObject data = new JSONObject();
                // One JSONObject is reused and overwritten for each index, and each write gets a
                // fresh UNIQUE_ID.
                clusterIndices.forEach((clusterIndex) -> {
                    data.put("UNIQUE_ID", EntityClusterDumper.getInstance().generateUVH("UEBAEntityClusterIndexMapping", "UNIQUE_ID"));
                    data.put("MAP_ID", mapId);
                    data.put("CLUSTER_INDEX", clusterIndex);
                    realTimeEntityClusterDBImporter.entityClusterWriteInfo(data);
                });
            } else {
                newClusterIndices.put(mapId, clusterIndices);
            }
        } else {
            Set<Long> existingClusterIndices = mapIdVsClusterIndices.get(mapId);
            // Example: the entity already has {3} and {3, 5} arrives; only 5 is added and written
            // or queued, and 3 is skipped.
            Set<Long> existingNewClusterIndices = newClusterIndices.containsKey(mapId) ? newClusterIndices.get(mapId) : new HashSet<>();
            clusterIndices.forEach((clusterIndex) -> {
                if(!mapIdVsClusterIndices.get(mapId).contains(clusterIndex)) {
                    existingClusterIndices.add(clusterIndex);
                    if (isRealTimeProcess){
                        JSONObject newData = new JSONObject();
                        newData.put("UNIQUE_ID", EntityClusterDumper.getInstance().generateUVH("UEBAEntityClusterIndexMapping", "UNIQUE_ID"));
                        newData.put("MAP_ID", mapId);
                        newData.put("CLUSTER_INDEX", clusterIndex);
                        realTimeEntityClusterDBImporter.entityClusterWriteInfo(newData);
                    } else {
                        existingNewClusterIndices.add(clusterIndex);
                    }
                }
                // Runs for known indices too; the reverse set ignores the duplicate map id.
                addMapId(clusterIndex, mapId);
            });
            mapIdVsClusterIndices.put(mapId, existingClusterIndices);
            // In real-time mode newClusterIndices is never touched, because links go straight to
            // the importer.
            if (!isRealTimeProcess) newClusterIndices.put(mapId,existingNewClusterIndices);
        }
    }

    public void deleteClusterIndices(List<Long> clusterIndices) {
        if (clusterIndices.size() > 0) {
            // Duplicates are removed so each index is processed once; the reverse-map removal also
            // returns the map ids to unlink.
            clusterIndices = clusterIndices.stream().distinct().collect(Collectors.toList());
            clusterIndices.forEach((clusterIndex) -> {
                Set<Long> mapIds = clusterIndexVsMapIds.remove(clusterIndex);
                if (mapIds != null) {
                    mapIds.forEach((mapId) -> {
                        mapIdVsClusterIndices.get(mapId).remove(clusterIndex);
                        // If the index was still waiting for this map id, removing it cancels the
                        // insert. Otherwise it counts as an outdated cluster.
                        if (!newClusterIndices.containsKey(mapId) || !newClusterIndices.get(mapId).remove(clusterIndex)) {
                            outdatedClusterIndices.add(clusterIndex);
                        }
                    });
                }
            });
        }
    }

    /**
     * Appends one line per call in the form "pgModelId-idx,idx". For example, model 12 with [4, 9]
     * writes "12-4,9". An empty list writes nothing.
     */
    public void dumpOutdatedClustersToFile(List<Long> deletedClusterIndices) {
        if (!deletedClusterIndices.isEmpty()) {
            String dbDataDirectory = System.getProperty("server.home") + File.separator + "dbdata";
            String fileName = dbDataDirectory + File.separator + "OutdatedClustersFile.txt";
            BufferedWriter bufferedWriter = null;
            try {
                synchronized (fileName) {
                    File dir = new File(dbDataDirectory);
                    // Only the last directory level is created, since mkdir does not create parent
                    // directories.
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File outdatedClustersFile = new File(fileName);
                    if (!outdatedClustersFile.exists()) {
                        outdatedClustersFile.createNewFile();
                    }
                    bufferedWriter = new BufferedWriter(new FileWriter(outdatedClustersFile, true));
                    bufferedWriter.write(pgModelId + "-" + StringUtils.join(deletedClusterIndices, ",") + "\n");
                    bufferedWriter.flush();
                }
                LogWriter.GENERAL.info("Outdated clusters written successfully to file");
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe("Unable to dump outdated clusters to file : " + LogWriter.getStackTrace(e));
            } finally {
                FileUtils.closeBufferReaderWriter(null, bufferedWriter);
            }
        }
    }

    /**
     * Links each index in the set to the same map id.
     */
    private void addMapId(Set<Long> clusterIndices, Long mapId) {
        clusterIndices.forEach((clusterIndex) -> addMapId(clusterIndex,mapId));
    }

    /**
     * Creates the reverse set on first use, then adds the map id.
     */
    private void addMapId(Long clusterIndex, Long mapId) {
        Set<Long> mapIds = new HashSet<>();
        if (clusterIndexVsMapIds.containsKey(clusterIndex)) {
            mapIds = clusterIndexVsMapIds.get(clusterIndex);
        }
        mapIds.add(mapId);
        clusterIndexVsMapIds.put(clusterIndex,mapIds);
    }

    public int getEntitiesCount() {
        return entityList.size();
    }

    /**
     * Counts the map ids, one per entity, linked to the index; returns 0 for an unknown index.
     */
    public long getEntitiesCount(Long clusterIndex) {
        if (clusterIndexVsMapIds.containsKey(clusterIndex)) {
            return clusterIndexVsMapIds.get(clusterIndex).size();
        }
        return 0;
    }

    /**
     * Publishes this handler's own set by reference, so later deletions on the handler also show
     * through the shared map.
     */
    public void updateDeletedClustersMap() {
        outdatedClusters.put(pgModelId, outdatedClusterIndices);
    }

    private Long getMapId(Long entityId) {
        return entityIdVsMapId.get(entityId);
    }

    /**
     * Swaps in new maps rather than clearing them, so references taken earlier keep their old
     * contents.
     */
    public static void clearCache() {
        newClusterIndices = new ConcurrentHashMap<>();
        outdatedClusters = new ConcurrentHashMap<>();
    }

    /**
     * Builds a new handler for each cluster model of the subcategory, keyed by pg model id. Each
     * constructor runs its own database load.
     */
    public static Map<Long, EntityClusterHandler> getEntityClusterMappings(int subCategoryId) {
        Map<Long, ClusterModelObject> clusterModelMap = CollectionManager.getInstance().getSubcategory(subCategoryId).getClusterModelMap();
        Map<Long, EntityClusterHandler> entityClusterHandlerMap = new HashMap<>();
        for (Map.Entry<Long, ClusterModelObject> clusterModel: clusterModelMap.entrySet()){
            ClusterModelObject clusterModelObject = clusterModel.getValue();
            entityClusterHandlerMap.put(
                    clusterModelObject.getPGModelId(),
                    new EntityClusterHandler(clusterModelObject.getPGModelId())
            );
        }
        return entityClusterHandlerMap;
    }

    /**
     * Does nothing unless setRealTimeProcess(true) created the importers and deleteRealTimeDumpers
     * has not cleared them since.
     */
    public void dumpRealTimeClusterData() {
        if (realTimeModelEntityDBImporter != null && realTimeEntityClusterDBImporter != null) {
            EntityClusterDumper.getInstance().dumpRealTimeClusterDataToDB(
                    realTimeModelEntityDBImporter,
                    realTimeEntityClusterDBImporter
            );
        }
    }

    /**
     * After this, adding entities or indices while the real-time flag is still set would reach
     * null importers.
     */
    public void deleteRealTimeDumpers() {
        realTimeModelEntityDBImporter = null;
        realTimeEntityClusterDBImporter = null;
    }
}

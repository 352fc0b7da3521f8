/*
 * Tallies, per static peer-group model and cluster index, how many anomalies fell into each
 * cluster, and writes the totals to the UEBAPGModelStaticClusterPowerMapping table. The
 * constructor loads the stored counts for the sub-category's non-dynamic models into an in-memory
 * snapshot. Each shootUpClusterPower call checks that snapshot and bumps a pending count in either
 * the update map (a row already existed) or the add map (no row yet). Nothing reaches the database
 * until dumpClusterImpactedAnomaliesCountToDB runs the pending updates and then the pending
 * inserts.
 */
package com.zoho.za.ueba.server.analytics.peergroups;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.analytics.ml.ClusterModelObject;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterPower
{
    /**
     * Snapshot of stored counts as model id -> (cluster index -> ANOMALY_COUNT), written only by
     * loadMapper. Every loaded non-dynamic model gets an entry, even one with no rows.
     */
    private Map<Long, HashMap<Long, Long>> pgModelClusterPowerMapping = new HashMap<Long, HashMap<Long, Long>>();
    /**
     * Counts for pairs that had no stored row. Values hold only the increments made since
     * construction, so three calls on a new pair give 3.
     */
    private Map<Long, HashMap<Long, Long>> addPGModelClusterPowerMapping = new HashMap<Long, HashMap<Long, Long>>();
    /**
     * New absolute totals for pairs that had a stored row. With a stored count of 5, two calls
     * give 7.
     */
    private Map<Long, HashMap<Long, Long>> updatePGModelClusterPowerMapping = new HashMap<Long, HashMap<Long, Long>>();

    public ClusterPower(int subCategoryId)
    {
        loadMapper(subCategoryId);
    }

    /**
     * Routing looks only at the load-time snapshot, not at pending adds, so a new pair keeps going
     * to the add map on every repeated call.
     */
    public void shootUpClusterPower(long pgModelId, long clusterIndex)
    {
        if(isExistingClusterPower(pgModelId, clusterIndex))
        {
            updateClusterPower(pgModelId, clusterIndex);
        }
        else
        {
            addClusterPower(pgModelId, clusterIndex);
        }
    }

    private void loadMapper(int subCategoryId)
    {
        SubCategory subCatObject = CollectionManager.getInstance().getSubcategory(subCategoryId);
        Map<Long, ClusterModelObject> clusterModelObjectsMap = subCatObject.getClusterModelMap();
        List<Long> pgModelIds = new ArrayList<Long>();
        // Only non-dynamic models are loaded, so any increment for a dynamic model's id is routed
        // to the add map.
        for(Map.Entry<Long, ClusterModelObject> clusterModelEntry : clusterModelObjectsMap.entrySet())
        {
            if(!clusterModelEntry.getValue().isDynamicPGModel())
            {
                pgModelIds.add(clusterModelEntry.getKey());
            }
        }
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAPGModelStaticClusterPowerMapping"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelStaticClusterPowerMapping", "PG_MODEL_ID"), pgModelIds.toArray(), QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("UEBAPGModelStaticClusterPowerMapping", "ANOMALY_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAPGModelStaticClusterPowerMapping", "PG_MODEL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAPGModelStaticClusterPowerMapping", "CLUSTER_INDEX"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAPGModelStaticClusterPowerMapping", "MAP_ID"));
            Connection connection = null;
            DataSet dataSet = null;
            try
            {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                for (Long pgModelId : pgModelIds) 
                {
                    pgModelClusterPowerMapping.put(pgModelId, new HashMap<Long, Long>());
                }
                while(dataSet.next())
                {
                    // Each column is read as a string and parsed into a Long.
                    Long pgModelId = new Long(dataSet.getAsString("PG_MODEL_ID"));
                    Long clusterIndex = new Long(dataSet.getAsString("CLUSTER_INDEX"));
                    Long anomalyCount = new Long(dataSet.getAsString("ANOMALY_COUNT"));
                    pgModelClusterPowerMapping.get(pgModelId).put(clusterIndex, anomalyCount);
                }
            }
            catch(Exception e)
            {
                // Query failures are logged and swallowed, which leaves the snapshot partly or
                // fully empty, so later increments for those pairs are routed as new rows.
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            finally
            {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Creates a row for the given table and lets DataAccess.generateValues fill its generated
     * columns. On failure it logs the error and returns null.
     */
    private Row generateUVH(String tableName)
    {
        try
        {
            Row row = new Row(tableName);
            DataAccess.generateValues(row);
            return row;
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }

    private void addClusterPowerToTable()
    {
        try
        {
            // All pending inserts go into one DataObject and are written by a single
            // DataAccess.add call. If any step throws, the error is logged and none of the batch
            // is added.
            DataObject dobj = new WritableDataObject();
            for (Map.Entry<Long, HashMap<Long, Long>> pgModel : addPGModelClusterPowerMapping.entrySet()) 
            {
                long pgModelId = pgModel.getKey();
                for(Map.Entry<Long, Long> clusterAnomalyImpact : pgModel.getValue().entrySet())
                {
                    Row currentRow = generateUVH("UEBAPGModelStaticClusterPowerMapping");
                    currentRow.set("CLUSTER_INDEX", clusterAnomalyImpact.getKey());
                    currentRow.set("ANOMALY_COUNT", clusterAnomalyImpact.getValue());
                    currentRow.set("PG_MODEL_ID", pgModelId);
                    dobj.addRow(currentRow);
                }
            }
            DataAccess.add(dobj);
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private void updateClusterPowerInTable()
    {
        // Builds one UpdateQuery per pending pair, setting ANOMALY_COUNT to the absolute total and
        // matching on both PG_MODEL_ID and CLUSTER_INDEX. All of them run in one DataAccess.update
        // call, and a failure is only logged.
        List<UpdateQuery> updateQueries = new ArrayList<UpdateQuery>();
        for(Map.Entry<Long, HashMap<Long, Long>> pgModel : updatePGModelClusterPowerMapping.entrySet())
        {
            long pgModelId = pgModel.getKey();
            for(Map.Entry<Long, Long>clusterAnomalyImpact : pgModel.getValue().entrySet())
            {
                UpdateQuery query = new UpdateQueryImpl("UEBAPGModelStaticClusterPowerMapping");
                query.setUpdateColumn("ANOMALY_COUNT", clusterAnomalyImpact.getValue());
                Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelStaticClusterPowerMapping", "PG_MODEL_ID"), pgModelId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAPGModelStaticClusterPowerMapping", "CLUSTER_INDEX"), clusterAnomalyImpact.getKey(), QueryConstants.EQUAL));
                query.setCriteria(criteria);
                updateQueries.add(query);
            }
        }
        try
        {
            DataAccess.update(updateQueries);
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private boolean isExistingClusterPower(long pgModelId, long clusterIndex)
    {
        // True only when the pair was present in the snapshot loaded at construction.
        return ((pgModelClusterPowerMapping.containsKey(pgModelId)) && (pgModelClusterPowerMapping.get(pgModelId).containsKey(clusterIndex)));
    }

    private void updateClusterPower(long pgModelId, long clusterIndex)
    {
        if(!updatePGModelClusterPowerMapping.containsKey(pgModelId))
        {
            updatePGModelClusterPowerMapping.put(pgModelId, new HashMap<Long, Long>());
        }
        // On the first increment the total starts from the stored snapshot value. Later increments
        // build on the pending total, so the stored count is added only once.
        if(!updatePGModelClusterPowerMapping.get(pgModelId).containsKey(clusterIndex))
        {
            updatePGModelClusterPowerMapping.get(pgModelId).put(clusterIndex, pgModelClusterPowerMapping.get(pgModelId).get(clusterIndex) + 1);
        }
        else
        {
            updatePGModelClusterPowerMapping.get(pgModelId).put(clusterIndex, updatePGModelClusterPowerMapping.get(pgModelId).get(clusterIndex) + 1);
        }
    }

    public void addClusterPower(long pgModelId, long clusterIndex)
    {
        if(!addPGModelClusterPowerMapping.containsKey(pgModelId))
        {
            addPGModelClusterPowerMapping.put(pgModelId, new HashMap<Long, Long>());
        }
        // A missing pair starts at 0 and then increments, so the first call stores 1.
        addPGModelClusterPowerMapping.get(pgModelId).put(clusterIndex, addPGModelClusterPowerMapping.get(pgModelId).getOrDefault(clusterIndex, (long)0) + 1);
    }

    /**
     * This is the only method that writes to the table. Updates touch pairs that were in the
     * snapshot and inserts touch pairs that were not, so the two steps never touch the same pair.
     */
    public void dumpClusterImpactedAnomaliesCountToDB()
    {
        updateClusterPowerInTable();
        addClusterPowerToTable();
    }
}

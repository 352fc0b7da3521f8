/*
 * Holds one peer-group clustering model's configuration for a subcategory and delegates training,
 * incremental update and peer-group lookup to AnomalyAnalyser. Its setters are package-private, so
 * only code in this package fills it in. Each delegating method branches on isDynamicPGModel.
 * Dynamic models pass the stored fields with no excluded indexes and no user-cluster map. Static
 * models append the placeholder field "STATIC_PG_EXCLUDE_FIELD", mark its index as excluded and
 * pass the caller's user-to-cluster map. Priorities are unboxed into a fresh int[] on every call.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterModelObject {

    private long baseModelID;
    private int subCategoryID;
    private long clusterModelId;
    private long pgModelId;
    /**
     * Fields and priorities are appended in load order and always passed to the analyser together.
     * getFieldList returns this live list, so a caller that changes it changes this model's
     * configuration.
     */
    private final List<String> fieldList = new ArrayList<>();
    private final List<Integer> priorityList = new ArrayList<>();
    private boolean isAggregationModel;
    private boolean isDynamicPGModel;
    private String pivotField;
    private String modelFileName;

    void setBaseModelID(long baseModelID) {
        this.baseModelID = baseModelID;
    }

    public long getBaseModelID() {
        return baseModelID;
    }

    void setSubCategoryID(int subCategoryID) {
        this.subCategoryID = subCategoryID;
    }

    public int getSubCategoryID() {
        return subCategoryID;
    }

    void setClusterModelId(long clusterModelId) {
        this.clusterModelId = clusterModelId;
    }

    public long getClusterModelId() {
        return clusterModelId;
    }

    void addField(String field) {
        this.fieldList.add(field);
    }

    public List<String> getFieldList() {
        return this.fieldList;
    }

    void addPriority(Integer priority) {
        this.priorityList.add(priority);
    }

    /**
     * Builds a new int[] on each call; a null element would throw NullPointerException during
     * unboxing.
     */
    private int[] getPriorityList() {
        return this.priorityList.stream().mapToInt(i -> i).toArray();
    }

    void setPivotField(String pivotField) {
        this.pivotField = pivotField;
    }

    public String getPivotField() {
        return this.pivotField;
    }

    void setModelFileName(String modelFileName) {
        this.modelFileName = modelFileName;
    }

    public String getModelFileName() {
        return modelFileName;
    }

    void setAggregationModel(boolean aggregationModel) {
        this.isAggregationModel = aggregationModel;
    }

    void setPGModelId(long pgModelId) {
        this.pgModelId = pgModelId;
    }

    public long getPGModelId() {
        return this.pgModelId;
    }

    public boolean isAggregationModel() {
        return this.isAggregationModel;
    }

    void setIsDynamicPGModel(boolean isDynamicPGModel) {
        this.isDynamicPGModel = isDynamicPGModel;
    }

    public boolean isDynamicPGModel() {
        return this.isDynamicPGModel;
    }

    /**
     * Passes null as the model id, whereas update passes the existing id; both return the
     * analyser's map of key to lists of Long lists.
     */
    public Map<String, List<List<Long>>> train(List<Event> events, Map<String, List<Long>> userClusterMap) throws Exception {
        if (this.isDynamicPGModel()) {
            // Dynamic models get no exclusion and no user-cluster map; null is passed for both.
            return AnomalyAnalyser.createCluster(null, events, this.getFieldList(), this.getPriorityList(), null, null);
        } else {
            // Works on a copy so the placeholder never enters the stored fieldList. With fields
            // [A, B] the call sees [A, B, STATIC_PG_EXCLUDE_FIELD] with excluded index 2.
            List<String> fields = new ArrayList<>(this.getFieldList());
            fields.add("STATIC_PG_EXCLUDE_FIELD");
            List<Integer> excludeFields = new ArrayList<>();
            excludeFields.add(fields.size() - 1);
            return AnomalyAnalyser.createCluster(null, events, fields, this.getPriorityList(), excludeFields, userClusterMap);
        }
    }

    /**
     * Same dynamic/static split as train, but it targets the existing model given by modelID.
     */
    public Map<String, List<List<Long>>> update(List<Event> events, String modelID, Map<String, List<Long>> userClusterMap) throws Exception {
        if (this.isDynamicPGModel()) {
            return AnomalyAnalyser.createCluster(modelID, events, this.getFieldList(), this.getPriorityList(), null, null);
        } else {
            List<String> fields = new ArrayList<>(this.getFieldList());
            fields.add("STATIC_PG_EXCLUDE_FIELD");
            List<Integer> excludeFields = new ArrayList<>();
            excludeFields.add(fields.size() - 1);
            return AnomalyAnalyser.createCluster(modelID, events, fields, this.getPriorityList(), excludeFields, userClusterMap);
        }
    }

    /**
     * Wraps a single event in a one-element list and reuses the list overload, so both overloads
     * follow the same dynamic/static rules.
     */
    public Map.Entry<Set<Long>, List<List<ClusterDetails>>> findPeerGroups(Event event, String modelID, Map<String, List<Long>> userClusterMap) throws Exception {
        List<Event> events = new ArrayList<>();
        events.add(event);
        return findPeerGroups(events, modelID, userClusterMap);
    }

    public Map.Entry<Set<Long>, List<List<ClusterDetails>>> findPeerGroups(List<Event> events, String modelID, Map<String, List<Long>> userClusterMap) throws Exception {
        if (this.isDynamicPGModel()) {
            return AnomalyAnalyser.findPeerGroups(modelID, events, this.getFieldList(), this.getPriorityList(), null, null);
        } else {
            // Same placeholder-and-exclusion layout as train and update, so lookups see the field
            // order the model was built with.
            List<String> fields = new ArrayList<>(this.getFieldList());
            fields.add("STATIC_PG_EXCLUDE_FIELD");
            List<Integer> excludeFields = new ArrayList<>();
            excludeFields.add(fields.size() - 1);
            return AnomalyAnalyser.findPeerGroups(modelID, events, fields, this.getPriorityList(), excludeFields, userClusterMap);
        }
    }

}

package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * It holds the mapping of a sub-category to their corresponding base models.
 */
public class SubCategory {
	private Integer subCategoryID;
	private String subCategoryName;
	private SubcategoryGroup subcategoryGroup;
	private Integer clusterTrainingCount;
	private final ReentrantLock lock = new ReentrantLock();

	//base model id --> UEBAModelObject
	private final Map<Long, UEBAModelObject> baseModelMap = new HashMap<>();
	private final Map<Long, ClusterModelObject> clusterModelMap = new HashMap<>();

	/**
	 * Constructs sub-category and sets sub-category ID and name
	 *
	 * @param subCategoryID
	 * 		  Sub-category ID
	 * @param subCategoryName
	 * 		  Sub-category name
	 */
	public SubCategory(Integer subCategoryID, String subCategoryName) {
		LogWriter.ML.fine("SubCategory created for id : " + subCategoryID);
		this.subCategoryID = subCategoryID;
		this.subCategoryName = subCategoryName;
	}

	/**
	 * Adds a base model object to this sub-category.
	 *
	 * @param baseModelObject
	 * 		  Base model object
	 */
	void addBaseModel(UEBAModelObject baseModelObject) {
		// The first model added under an ID wins; a later one with the same ID is ignored, not
		// replaced.
		if (!baseModelMap.containsKey(baseModelObject.getBaseModelID())) {
			baseModelMap.put(baseModelObject.getBaseModelID(), baseModelObject);
		}
		else {
			LogWriter.ML.fine("Base model already present");
		}
	}

	/**
	 * Adds a base model to this sub-category.
	 *
	 * @param baseModelID
	 * 		  ID of the requested base model
	 */
	public void addBaseModel(int baseModelID) {
		// Only the first model that buildBaseModels returns is added, and the cast assumes it is a
		// UEBAModelObject.
		addBaseModel((UEBAModelObject) DBServerUtil.buildBaseModels(subCategoryID, baseModelID).get(0));
	}

	public void addBaseModel(JSONObject baseModelObject) {
		addBaseModel(DBServerUtil.buildBaseModel(subCategoryID, baseModelObject));
	}

	/**
	 * Removes a base model from this sub-category.
	 *
	 * @param baseModelId
	 * 		  ID of the base model object
	 */
	public void removeBaseModel(long baseModelId) {
		if (baseModelMap.containsKey(baseModelId)) {
			baseModelMap.remove(baseModelId);
		}
		else {
			LogWriter.ML.fine("Inside SubCategory.removeBaseModel() : Base model not present");
		}
	}

	/**
	 * Returns the map of base models of this sub-category.
	 *
	 * @return Map<Long, UEBAModelObject>
	 * 		   Map containing all base models of this sub-category
	 */
	public Map<Long, UEBAModelObject> getBaseModelMap() {
		return baseModelMap;
	}

	/**
	 * Adds a cluster model object to this sub-category.
	 *
	 * @param clusterModelObject
	 * 		  Cluster model object
	 */
	void addClusterModel(ClusterModelObject clusterModelObject) {
		// As with base models, the first cluster model for a PG model ID is kept and duplicates
		// are ignored.
		if (!clusterModelMap.containsKey(clusterModelObject.getPGModelId())) {
			clusterModelMap.put(clusterModelObject.getPGModelId(), clusterModelObject);
		}
		else {
			LogWriter.ML.fine("Cluster model already present");
		}
	}

	/**
	 * Returns the map of cluster models of this sub-category
	 *
	 * @return Map<Long, ClusterModelObject>
	 * 		   Map containing all cluster models of this sub-category
	 */
	public Map<Long, ClusterModelObject> getClusterModelMap() {
		return clusterModelMap;
	}

	/**
	 * Set training count for clustering UEBA module's data
	 */
	void setClusterTrainingCount(Integer trainingCount) {
		this.clusterTrainingCount = trainingCount;
	}

	/**
	 * Returns the sub-category ID of this sub-category
	 *
	 * @return Integer
	 * 		   Sub-category ID
	 */
	public Integer getSubCategoryID() {
		return subCategoryID;
	}

	public String getSubCategoryName() {
		return subCategoryName;
	}

	public SubcategoryGroup getSubcategoryGroup() {
		return subcategoryGroup;
	}

	public void setSubcategoryGroup(SubcategoryGroup subcategoryGroup) {
		this.subcategoryGroup = subcategoryGroup;
	}

	/**
	 * This blocks until the lock is free and always returns true; every call must be paired with
	 * lockRelease in the same thread, since ReentrantLock counts holds per thread.
	 */
	public boolean lockCheck() {
		LogWriter.ML.info("inside lock");
		lock.lock();
		LogWriter.ML.info("outside lock");
		return true;
	}

	/**
	 * Calling this from a thread that does not hold the lock throws IllegalMonitorStateException.
	 */
	public void lockRelease() {
		lock.unlock();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SubCategory that = (SubCategory) o;
		// Equality uses only the sub-category ID, which must not be null here.
		return subCategoryID.equals(that.subCategoryID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subCategoryID);
	}
}

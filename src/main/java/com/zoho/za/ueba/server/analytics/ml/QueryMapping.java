package com.zoho.za.ueba.server.analytics.ml;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.server.datafetcher.MLRunStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maps query of UEBA module to their model parameters in the database.
 */
public class QueryMapping {
	private final long queryId;
	private final String description;
	private final int productId;
	private final int subCategoryId;
	private String params;
	private final boolean isML;
	private final boolean isRealTime;
	private List<String> paramsList = new ArrayList<>();
	private long lastTrainTime;
	private long lastAnalyzeTime;
	private String dateTimeFormat;
	private MLRunStatus mlRunStatus;

	private AtomicInteger trainedEvents = new AtomicInteger(0);

	private AtomicInteger analyzedEvents = new AtomicInteger(0);

	/**
	 * Constructs the query's mapping
	 *
	 * @param row
	 * 		  A  row of a table
	 */
	public QueryMapping(Row row) {
		queryId = (long) row.get("QUERY_ID");
		description = (String) row.get("DESCRIPTION");
		// PRODUCT_ID and SUB_CATEGORY_ID arrive as Long and are narrowed to int, so values above
		// the int range wrap around.
		productId = ((Long) row.get("PRODUCT_ID")).intValue();
		subCategoryId = ((Long) row.get("SUB_CATEGORY_ID")).intValue();

		this.params = (String) row.get("PARAMS");
		// The list starts with the PARAMS value from the row, even when it is null; later calls to
		// setParams do not change this list.
		this.paramsList.add(params);
		// These casts unbox, so a null LAST_TRAIN_TIME, LAST_ANALYZE_TIME, IS_ML or
		// IS_REAL_TIME_ML_CONFIGURED column throws NullPointerException.
		this.lastTrainTime = (long) row.get("LAST_TRAIN_TIME");
		this.lastAnalyzeTime = (long) row.get("LAST_ANALYZE_TIME");
		this.isML = (boolean) row.get("IS_ML");
		this.isRealTime = (boolean) row.get("IS_REAL_TIME_ML_CONFIGURED");
		this.dateTimeFormat = (String) row.get("DATE_TIME_FORMAT");
		mlRunStatus = MLRunStatus.getMLRunStatus((Integer) row.get("LAST_RUN_STATUS"));
	}

	/**
	 * Returns ID of the query
	 *
	 * @return long
	 */
	public long getQueryId() {
		return queryId;
	}

	/**
	 * Returns the product ID of the query
	 *
	 * @return int
	 */
	public int getProductId() {
		return productId;
	}

	/**
	 * Returns the sub-category ID of the query
	 *
	 * @return int
	 */
	public int getSubCategoryId() {
		return subCategoryId;
	}

	/**
	 * Sets the parameters for this query
	 *
	 * @param params
	 * 		  Parameters of the query
	 */
	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * Returns the parameters of the query
	 *
	 * @return String
	 */
	public String getParams() {
		return params;
	}

	/**
	 * Returns the time at which it was last trained
	 *
	 * @return long
	 */
	public long getLastTrainTime() {
		return lastTrainTime;
	}

	/**
	 * Sets the time at which it was last trained
	 *
	 * @param lastTrainTime
	 * 		  Time at which the query was last trained
	 */
	public void setLastTrainTime(long lastTrainTime) {
		this.lastTrainTime = lastTrainTime;
	}

	/**
	 * Returns the time at which it was last analyzed
	 *
	 * @return long
	 */
	public long getLastAnalyzeTime() {
		return lastAnalyzeTime;
	}

	/**
	 * Sets the time at which it was last analyzed
	 *
	 * @param lastAnalyzeTime
	 * 		  Time at which the query was last analyzed
	 */
	public void setLastAnalyzeTime(long lastAnalyzeTime) {
		this.lastAnalyzeTime = lastAnalyzeTime;
	}

	/**
	 * Returns whether the query is for ML
	 *
	 * @return boolean
	 */
	public boolean isML() {
		return isML;
	}

	public boolean isRealTime() {
		return isRealTime;
	}

	/**
	 * Gets date and time format of the query
	 *
	 * @return String
	 */
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	/**
	 * Sets date and time format for the query
	 *
	 * @param dateTimeFormat
	 * 		  Date and time format of the query
	 */
	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public MLRunStatus getMlRunStatus() {
		return mlRunStatus;
	}

	public void setMlRunStatus(MLRunStatus mlRunStatus) {
		this.mlRunStatus = mlRunStatus;
	}

	/**
	 * This returns the live list; changes made by callers are seen by this mapping.
	 */
	public List<String> getParamsList() {
		return paramsList;
	}

	public void setParamsList(List<String> paramsList) {
		this.paramsList = paramsList;
	}

	/**
	 * The counters are shared AtomicIntegers, so callers may increment them from several threads
	 * without extra locking.
	 */
	public AtomicInteger getTrainedEvents() {
		return trainedEvents;
	}

	public AtomicInteger getAnalyzedEvents() {
		return analyzedEvents;
	}

	/**
	 * Equality and hash use only queryId, so two mappings with the same query but different params
	 * or times are treated as the same key.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		QueryMapping that = (QueryMapping) o;
		return queryId == that.queryId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(queryId);
	}

	@Override
	public String toString() {
		return "QueryMapping{" +
				"queryId=" + queryId +
				", description=" + description +
				", productId=" + productId +
				", subCategoryId=" + subCategoryId +
				", params=" + params +
				", lastTrainTime=" + lastTrainTime +
				", lastAnalyzeTime=" + lastAnalyzeTime +
				", isML=" + isML +
				", isRealTime=" + isRealTime +
				", dateTimeFormat='" + dateTimeFormat + '\'' +
				'}';
	}
}

package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides methods to set and get the parameters of an object and also allows to train, update and analyze
 * an object as per the algorithm.
 */
public abstract class UEBAModelObject {
	private int analyticsID;
	private long baseModelID;
	private Model.MLAlgorithm algorithm;
	private  Model.EncodingScheme scheme;
	private Model.Priority priority;
	/**
	 * Fields are kept in the order added and sent in that order to train, update and analyze.
	 */
	private final List<String> fieldList = new ArrayList<>(); //Fields that are passed to train method
	private String entityField = "";
	/**
	 * TIME is the default time field name until setTimeField overrides it.
	 */
	private String timeField = "TIME";
	private boolean isPredefinedModel;

	/**
	 * Sets an analytics ID to this object.
	 */
	void setAnalyticsID(int subCategoryID) {
		// The parameter is a sub-category ID; it is stored as the analytics ID sent with each
		// Model.
		this.analyticsID = subCategoryID;
	}

	/**
	 * Returns the analytics ID of this object.
	 *
	 * @return int
	 * 		   Analytics ID
	 */
	int getAnalyticsID() {
		return analyticsID;
	}

	/**
	 * Sets ID for the base model
	 *
	 * @param baseModelID
	 * 		  Base model ID
	 */
	void setBaseModelID(long baseModelID) {
		this.baseModelID = baseModelID;
	}

	/**
	 * Returns the ID of the base model
	 *
	 * @return long
	 * 		   Base model ID
	 */
	public long getBaseModelID() {
		return this.baseModelID;
	}

	/**
	 * Sets whether the model is predefined or not
	 */
	void setIsPredefinedModel(boolean isPredefinedModel) {
		this.isPredefinedModel = isPredefinedModel;
	}

	/**
	 * Checks whether the model is predefined or not
	 */
	public boolean isPredefinedModel() {
		return this.isPredefinedModel;
	}

	/**
	 * Sets a machine learning algorithm to this object.
	 *
	 * @param algorithm
	 * 		  Algorithm
	 */
	void setMLAlgorithm(Model.MLAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Returns the machine learning algorithm of this object.
	 *
	 * @return MLAlgorithm
	 * 		   Machine learning algorithm
	 */
	public Model.MLAlgorithm getMLAlgorithm() {
		return this.algorithm;
	}

	/**
	 * Sets an encoding scheme to this object.
	 *
	 * @param scheme
	 * 		  Encoding scheme
	 */
	void setEncodingScheme(Model.EncodingScheme scheme) {
		this.scheme = scheme;
	}

	/**
	 * Returns the encoding scheme of this object.
	 *
	 * @return EncodingScheme
	 * 		   Encoding scheme
	 */
	public Model.EncodingScheme getEncodingScheme() {
		return this.scheme;
	}

	/**
	 * Sets a priority to this object.
	 *
	 * @param priority
	 * 		  Priority
	 */
	public void setPriority(Model.Priority priority) {
		this.priority = priority;
	}

	/**
	 * Returns the priority of this object.
	 *
	 * @return Priority
	 * 		   Priority
	 */
	public Model.Priority getPriority() {
		return this.priority;
	}

	/**
	 * Adds a field to this object.
	 *
	 * @param field
	 * 		  Field
	 */
	void addField(String field) {
		fieldList.add(field);
	}

	/**
	 * Returns the list of fields in this object.
	 *
	 * @return List<String>
	 * 		   List of fields
	 */
	public List<String> getFieldList() {
		// The live list is returned, so callers that change it change the fields used by every
		// later train and analyze.
		return fieldList;
	}

	/**
	 * This method is used to train the model.
	 *
	 * @param objects
	 * 		  Objects used to train
	 * @return A string representation of training result
	 * @throws Exception
	 * 		    If there is an exception
	 */
	public abstract String train(List<Event> objects) throws Exception;

	/**
	 * This method is used to update the model.
	 *
	 * @param objects
	 * 		  Objects used to update
	 * @param modelID
	 * 		  ID of the model that needed to be updated
	 * @throws Exception
	 * 		   If there is an exception
	 */
	public abstract void update(List<Event> objects, String modelID) throws Exception;

	/**
	 * This method is used to analyze the model and return its score.
	 *
	 * @param object
	 * 		  Object used to analyze
	 * @param modelID
	 * 		  ID of the model that needed to be analyze
	 * @return Score
	 * 		   Score of the analysis
	 * @throws Exception
	 * 		   If there is an exception
	 */
	public abstract Score analyze(Event object, String modelID) throws Exception;

	/**
	 * Subclasses that do not override bulk scoring get null, not an empty list, so callers must
	 * check for it.
	 */
	public List<Score> bulkAnalyze(List<Event> events, String modelID, Integer subCategoryID, Integer splitInterval) throws Exception {
		return null;
	}

	/**
	 * An index outside the list range throws IndexOutOfBoundsException.
	 */
	public Score getScore(List<Score> scores, int i) {
		return scores.get(i);
	}

	/**
	 * This method is used to analyze the model and return its score.
	 *
	 * @param object
	 * 		  Object used to analyze
	 * @param modelID
	 * 		  ID of the model that needed to be analyze
	 * @return float
	 * 		   Score of this model
	 */
	public abstract float nonMLAnalyze(Event object, String modelID);

	/**
	 * This method returns the name of the entity field.
	 *
	 * @return String
	 * 		   Name of the entity field
	 */
	public String getEntityField() {
		return entityField;
	}

	/**
	 * Sets the name of the entity field.
	 *
	 * @param entityField
	 * 		  Entity field's name
	 */
	public void setEntityField(String entityField) {
		// The name is trimmed, so " user " is stored as "user"; a null argument throws
		// NullPointerException.
		this.entityField = entityField.trim();
	}

	/**
	 * Returns the name of the time field.
	 *
	 * @return String
	 * 		  Name of the time field
	 */
	public String getTimeField() {
		return timeField;
	}

	/**
	 * Sets the name of the time field.
	 *
	 * @param timeField
	 * 		  Time field's name
	 */
	public void setTimeField(String timeField) {
		this.timeField = timeField;
	}
}

package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.util.List;

/**
 * This class is for supplying inputs to ML API as per RPCA.
 */
public class RPCAObject extends UEBAModelObject {
	/**
	 * Sets ML algorithm to RPCA
	 */
	public RPCAObject() {
		setMLAlgorithm(Model.MLAlgorithm.RPCA);
	}

	/**
	 * Trains RPCA model
	 *
	 * @param objects
	 * 		  A list containing the objects
	 * @return ID of the model that has been trained
	 * @throws Exception
	 * 		   If there is any exception
	 */
	@Override
	public String train(List<Event> objects) throws Exception {
		// RPCA takes no threshold type, so null is passed for training and update alike.
		return AnomalyAnalyser.train(objects, getFieldList(), getTimeField(), getMLAlgorithm(), getEncodingScheme(), getPriority(),
				null);
	}

	/**
	 * Updates RPCA model
	 *
	 * @param objects
	 * 		  A list containing the objects
	 * @param modelID
	 * 		  ID of the model
	 * @throws Exception
	 * 		   If there is any exception
	 */
	@Override
	public void update(List<Event> objects, String modelID) throws Exception {
		AnomalyAnalyser.update(modelID, objects, getFieldList(), getTimeField(), getMLAlgorithm(), getEncodingScheme(), getPriority(),
				null);
	}

	/**
	 * Analyzes RPCA model using an object and returns the score
	 *
	 * @param object
	 * 		  Object used to analyze
	 * @param modelID
	 * 		  ID of the model
	 * @return Score
	 * 		   Result of the analysis
	 * @throws Exception
	 * 		   If there is any exception
	 */
	@Override
	public Score analyze(Event object, String modelID) throws Exception {
		Model model = new Model();
		model.setAlgorithm(getMLAlgorithm());
		model.setAnalyticsID(getAnalyticsID());
		model.setEvent(object);
		model.setModelId(modelID);
		model.setPriority(getPriority());
		model.setScheme(getEncodingScheme());

		List<String> fieldList = getFieldList();
		fieldList.forEach(model::addField);

		return AnomalyAnalyser.analyze(model, getTimeField());
	}

	@Override
	public List<Score> bulkAnalyze(List<Event> events, String modelId, Integer subCategoryID, Integer splitInterval) throws Exception {
		List<String> fieldList = getFieldList();
		return AnomalyAnalyser.bulkAnalyze(events, modelId, fieldList, getTimeField(), getMLAlgorithm(), getEncodingScheme(), getPriority());
	}

	@Override
	public float nonMLAnalyze(Event object, String modelID) {
		// RPCA has no non-ML scoring path, so this always returns zero.
		return 0;
	}
}

package com.zoho.za.ueba.server.analytics.ml;

import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.List;

/**
 * This class is for supplying inputs to ML API as per Markov-Chain.
 */
public class MarkovObject extends UEBAModelObject {
	/**
	 * Sets ML algorithm to Markov-Chain
	 */
	public MarkovObject() {
		setMLAlgorithm(Model.MLAlgorithm.MARKOV_CHAIN);
	}

	/**
	 * Trains Markov-Chain model
	 *
	 * @param objects
	 * 		  A list containing the objects
	 * @return ID of the model that has been trained
	 * @throws Exception
	 * 		   If there is an exception
	 */
	@Override
	public String train(List<Event> objects) throws Exception {
		// Markov training always uses the AUTO_LOW threshold type; update passes the same one so a
		// retrained model keeps the threshold it was built with.
		return AnomalyAnalyser.train(objects, getFieldList(), getTimeField(), getMLAlgorithm(), getEncodingScheme(), getPriority(),
				MarkovParameters.ThresholdType.AUTO_LOW);
	}

	/**
	 * Updates Markov-Chain model
	 *
	 * @param objects
	 * 		  A list containing the objects
	 * @param modelID
	 * 		  ID of the model
	 * @throws Exception
	 * 		    If there is an exception
	 */
	@Override
	public void update(List<Event> objects, String modelID) throws Exception {
		AnomalyAnalyser.update(modelID, objects, getFieldList(), getTimeField(), getMLAlgorithm(), getEncodingScheme(), getPriority(),
				MarkovParameters.ThresholdType.AUTO_LOW);
	}

	/**
	 * Analyzes Markov-Chain model using an object and returns the score
	 *
	 * @param object
	 * 		  Object used to analyze
	 * @param modelID
	 * 		  ID of the model
	 * @return Score
	 * 		   Result of the analysis
	 * @throws Exception
	 * 		   If there is an exception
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
		// Fields are copied into the Model in list order, the same order passed to train and
		// update.
		fieldList.forEach(model::addField);

		return AnomalyAnalyser.analyze(model, getTimeField());
	}

	@Override
	public List<Score> bulkAnalyze(List<Event> events, String modelId, Integer subCategoryID, Integer splitInterval) throws Exception {

		List<String> fieldList = getFieldList();

		long sta = System.currentTimeMillis();
		List<Score> scores = AnomalyAnalyser.bulkAnalyze(events, modelId, fieldList, getTimeField(), getMLAlgorithm(), getEncodingScheme(), getPriority());
		LogWriter.ML.info("Time taken for markov bulkAnalyze: "+(System.currentTimeMillis()-sta)+", split interval is: "+splitInterval);
		// The elapsed time is read again here, so it includes the logging above; splitInterval is
		// compared in milliseconds and a null value would fail on unboxing.
		if ((System.currentTimeMillis() - sta) > splitInterval) {   //split the base models when scoring takes longer than the split interval
			DBServerUtil.splitBasemodels(fieldList, modelId, getBaseModelID(), subCategoryID);
		}
		return scores;
	}

	@Override
	public float nonMLAnalyze(Event object, String modelID) {
		// The Markov model has no non-ML scoring path, so this always returns zero.
		return 0;
	}
}

package com.zoho.za.ueba.server.analytics.nonml;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;

import java.util.List;

/**
 * Base model of a non-ML (plain) report, algorithm id 0. Nothing is learnt: the report's query
 * already selects the events to flag, so every event it returns is an anomaly at full score.
 */
public class NonMLObject extends UEBAModelObject {

	/**
	 * The ENCODING_SCHEME_ID of the base model row as stored; DBServerUtil also maps it onto the
	 * encoding scheme.
	 */
	private final int encodingSchemeID;

	public NonMLObject(int encodingSchemeID) {
		this.encodingSchemeID = encodingSchemeID;
	}

	/**
	 * There is no model to train, so no model id is returned.
	 */
	@Override
	public String train(List<Event> events) throws Exception {
		// Callers must accept a null model id from this model.
		return null;
	}

	@Override
	public void update(List<Event> events, String modelID) throws Exception {
		// nothing is learnt, so there is nothing to update
	}

	/**
	 * Non-ML models are scored through nonMLAnalyze, not through the anomaly library.
	 */
	@Override
	public Score analyze(Event event, String modelID) throws Exception {
		// Callers must not score through this method; null is all it gives.
		return null;
	}

	/**
	 * Scores 1 (full score) for any event, 0 for a missing one.
	 */
	@Override
	public float nonMLAnalyze(Event event, String modelID) {
		// The modelID is ignored. The 0 for a null event is what NonML's positive-score check
		// skips.
		return event == null ? 0f : 1f;
	}

	@Override
	public String toString() {
		return "NonMLObject{baseModelID=" + getBaseModelID() + ", encodingSchemeID=" + encodingSchemeID + "}";
	}
}

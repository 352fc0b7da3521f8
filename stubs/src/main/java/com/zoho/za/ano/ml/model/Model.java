// Stand-in for the anomaly-model library's model descriptor: what AnomalyAnalyser.analyze is given
// (algorithm, encoding scheme, priority, model id, the fields in order and the event to score).
package com.zoho.za.ano.ml.model;

import java.util.ArrayList;
import java.util.List;

public class Model
{
	/**
	 * EMA: seasonal count baseline; MARKOV_CHAIN: field-sequence transitions; RPCA: time and
	 * combination profile.
	 */
	public enum MLAlgorithm
	{
		EMA, MARKOV_CHAIN, RPCA
	}

	/**
	 * NULL: fields as they are; TIME: time of activity; TIME_PROCESS: time of activity per value
	 * of the other fields; TIME_EVENT: event count per hour.
	 */
	public enum EncodingScheme
	{
		NULL, TIME, TIME_PROCESS, TIME_EVENT
	}

	/**
	 * For EMA the interval size: VERY_LOW one day, LOW 12 hours, MEDIUM 6 hours, HIGH 1 hour.
	 */
	public enum Priority
	{
		VERY_LOW, LOW, MEDIUM, HIGH
	}

	private MLAlgorithm algorithm;
	private EncodingScheme scheme = EncodingScheme.NULL;
	private Priority priority = Priority.LOW;
	private int analyticsID;
	private String modelId;
	private Event event;
	private final List<String> fields = new ArrayList<>();

	public void setAlgorithm(MLAlgorithm algorithm)
	{
		this.algorithm = algorithm;
	}

	public MLAlgorithm getAlgorithm()
	{
		return algorithm;
	}

	public void setScheme(EncodingScheme scheme)
	{
		this.scheme = scheme;
	}

	public EncodingScheme getScheme()
	{
		return scheme;
	}

	public void setPriority(Priority priority)
	{
		this.priority = priority;
	}

	public Priority getPriority()
	{
		return priority;
	}

	public void setAnalyticsID(int analyticsID)
	{
		this.analyticsID = analyticsID;
	}

	public int getAnalyticsID()
	{
		return analyticsID;
	}

	public void setModelId(String modelId)
	{
		this.modelId = modelId;
	}

	public String getModelId()
	{
		return modelId;
	}

	public void setEvent(Event event)
	{
		this.event = event;
	}

	public Event getEvent()
	{
		return event;
	}

	public void addField(String field)
	{
		fields.add(field);
	}

	public List<String> getFields()
	{
		return fields;
	}
}

// Stand-in for the anomaly-model library's score: the result of AnomalyAnalyser.analyze and
// bulkAnalyze for one event.
//
// Contract (all algorithms): getScore() is in [0, 1]; 0 means usual, and the score crosses 0.2
// exactly at the model's threshold, so "score > 0.2" means anomalous (the callers' rule).
// - EMA: the returned Score holds getEmaAnomaly(): one Score per period, in the order INTERVAL,
//   DAILY, MONTHLY, each with getPeriod(), getActualValue() = events counted in the event's
//   bucket so far, getExpectedValue() = the bucket's moving mean, getThreshold() = mean + 3 sd.
// - MARKOV_CHAIN: getBreakPoint() = index in the field list of the first rare transition (-1 when
//   none), getActualValue() = probability of that transition, getExpectedValue() = the rare
//   threshold, getExpectedValues() = the most frequent values at that position after the same
//   previous value (empty when the previous value itself was never seen: a rare pattern),
//   getPattern() = the event's values in field order (time encoded).
// - RPCA with TIME / TIME_PROCESS: getActualValue() = hour of the event (-1 on a weekend day),
//   getExpectedValues() = usual hour ranges "from-to" (and "weekend" if usual then);
//   with TIME_EVENT: getActualValue() = events in the event's hour so far, getExpectedValue() =
//   the hour's robust baseline (median); with NULL: getActualValue() = share of the value
//   combination, getExpectedValues() = the most frequent combinations.
package com.zoho.za.ano.ml.model;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;

import java.util.ArrayList;
import java.util.List;

public class Score
{
	private double score;
	private double actualValue;
	private double expectedValue;
	private double threshold;
	private EMAParameters.Period period;
	private List<Score> emaAnomaly;
	private int breakPoint = -1;
	private List<String> expectedValues = new ArrayList<>();
	private List<String> pattern = new ArrayList<>();
	private String modelId;

	public double getScore()
	{
		return score;
	}

	public void setScore(double score)
	{
		this.score = score;
	}

	public double getActualValue()
	{
		return actualValue;
	}

	public void setActualValue(double actualValue)
	{
		this.actualValue = actualValue;
	}

	public double getExpectedValue()
	{
		return expectedValue;
	}

	public void setExpectedValue(double expectedValue)
	{
		this.expectedValue = expectedValue;
	}

	public double getThreshold()
	{
		return threshold;
	}

	public void setThreshold(double threshold)
	{
		this.threshold = threshold;
	}

	public EMAParameters.Period getPeriod()
	{
		return period;
	}

	public void setPeriod(EMAParameters.Period period)
	{
		this.period = period;
	}

	public List<Score> getEmaAnomaly()
	{
		return emaAnomaly;
	}

	public void setEmaAnomaly(List<Score> emaAnomaly)
	{
		this.emaAnomaly = emaAnomaly;
	}

	public int getBreakPoint()
	{
		return breakPoint;
	}

	public void setBreakPoint(int breakPoint)
	{
		this.breakPoint = breakPoint;
	}

	public List<String> getExpectedValues()
	{
		return expectedValues;
	}

	public void setExpectedValues(List<String> expectedValues)
	{
		this.expectedValues = expectedValues;
	}

	public List<String> getPattern()
	{
		return pattern;
	}

	public void setPattern(List<String> pattern)
	{
		this.pattern = pattern;
	}

	public String getModelId()
	{
		return modelId;
	}

	public void setModelId(String modelId)
	{
		this.modelId = modelId;
	}

	@Override
	public String toString()
	{
		return "Score[score=" + score + ", actual=" + actualValue + ", expected=" + expectedValue + ", period=" + period + ", breakPoint=" + breakPoint + ", expectedValues=" + expectedValues + "]";
	}
}

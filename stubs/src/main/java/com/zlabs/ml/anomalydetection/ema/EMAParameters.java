// Stand-in for the ML library's exponential-moving-average parameters: the seasonal periods an EMA
// model keeps a baseline for, and the smoothing and threshold constants it uses.
package com.zlabs.ml.anomalydetection.ema;

public class EMAParameters
{
	/**
	 * INTERVAL: part of the day (size from the model priority); DAILY: day of the month as
	 * week 1-5 x weekday 1-7 (35 buckets); MONTHLY: month of the year (12 buckets).
	 */
	public enum Period
	{
		INTERVAL, DAILY, MONTHLY
	}

	/** Smoothing factor of the moving mean and variance. */
	public static final double ALPHA = 0.2;

	/** The threshold is mean + THRESHOLD_SIGMAS standard deviations. */
	public static final double THRESHOLD_SIGMAS = 3.0;

	/** A bucket is scored only after this many observed occurrences. */
	public static final int MIN_OBSERVATIONS = 2;

	private EMAParameters()
	{
	}
}

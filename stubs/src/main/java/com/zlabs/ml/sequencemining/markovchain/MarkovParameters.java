// Stand-in for the ML library's Markov-chain parameters: how the rare-transition threshold is set.
package com.zlabs.ml.sequencemining.markovchain;

public class MarkovParameters
{
	/**
	 * The threshold is derived from each state's successors: a transition is rare when its
	 * probability is below factor / (number of distinct successors), at most MAX_THRESHOLD.
	 * AUTO_LOW flags the fewest transitions, AUTO_HIGH the most.
	 */
	public enum ThresholdType
	{
		AUTO_LOW(0.1), AUTO_MEDIUM(0.2), AUTO_HIGH(0.3);

		private final double factor;

		ThresholdType(double factor)
		{
			this.factor = factor;
		}

		public double getFactor()
		{
			return factor;
		}
	}

	/** Upper bound of the rare-transition probability threshold. */
	public static final double MAX_THRESHOLD = 0.1;

	/** A state is judged only after it was left this many times in training. */
	public static final int MIN_SUPPORT = 5;

	private MarkovParameters()
	{
	}
}

// Stand-in part of the anomaly-model library: the settings every model reads (zone, weekend days,
// ML properties) and the common score curves.
package com.zoho.za.ano.ml.executor;

import com.zoho.za.ano.ml.encoder.TimeEncoder;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class MLContext
{
	static volatile ZoneId zone = ZoneId.systemDefault();
	static volatile List<DayOfWeek> weekends = new ArrayList<>();
	static final Properties PROPERTIES = new Properties();

	private MLContext()
	{
	}

	static void setWeekends(String value)
	{
		List<DayOfWeek> days = new ArrayList<>();
		if (value != null)
		{
			for (String day : value.split(","))
			{
				try
				{
					days.add(DayOfWeek.valueOf(day.trim().toUpperCase()));
				}
				catch (IllegalArgumentException e)
				{
					// not a day name; skipped
				}
			}
		}
		weekends = days;
	}

	/**
	 * Event time as a local date-time in the configured zone, or null when the value is not epoch
	 * milliseconds.
	 */
	static LocalDateTime localTime(String epochMillis)
	{
		if (epochMillis == null)
		{
			return null;
		}
		try
		{
			return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(epochMillis.trim())), zone);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Hourly time slot of an epoch-millisecond value (see TimeEncoder), or null when it is not a
	 * time.
	 */
	static Double encodeTime(String epochMillis)
	{
		if (localTime(epochMillis) == null)
		{
			return null;
		}
		return TimeEncoder.encodeTimestamp(epochMillis, null, zone, 60, weekends, null);
	}

	/**
	 * 0 at or below the baseline, 0.2 at the threshold, towards 1 beyond; ratio is the distance
	 * from the baseline over the threshold's distance from it.
	 */
	static double curve(double ratio)
	{
		if (ratio <= 0)
		{
			return 0;
		}
		return Math.min(1.0, 1 - Math.pow(0.8, ratio * ratio));
	}

	/**
	 * 0.2 when the probability equals the threshold, 1 when it is 0, near 0 for common values.
	 */
	static double rarity(double probability, double threshold)
	{
		if (probability <= 0)
		{
			return 1.0;
		}
		return Math.min(1.0, 1 - Math.pow(0.8, threshold / probability));
	}

	static double round(double value)
	{
		return Math.round(value * 10000) / 10000.0;
	}
}

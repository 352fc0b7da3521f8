package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.ArrayUtils;
import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.ds.internal.filters.Ands;
import com.zoho.mickey.ds.internal.filters.EqualIndex;
import com.zoho.mickey.ds.internal.filters.EqualName;
import com.zoho.mickey.ds.internal.filters.NullIndex;
import com.zoho.mickey.ds.internal.filters.NullName;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Interface for {@link Index} implementations that can only be used to Lookup values by {@link EqualName}, {@link EqualIndex},
 * {@link NullName} and {@link NullIndex} filters individually combined via and's
 *
 **/
public interface CompositeIndex extends Index
{

	int[] columnIndexes();

	String[] columnNames();

	@Override
	default boolean canFilter(Filter filter)
	{
		if (filter instanceof Ands)
		{
			var ands = (Ands) filter;
			var topFilters = ands.filters();
			// Requires exactly one child filter per indexed column, with each child aimed at an
			// indexed column. Any other shape is rejected, so a lookup always maps to a full key.
			return topFilters.length == columnIndexes().length && ArrayUtils.allMatch(topFilters, this::allMatch);
		}
		return false;
	}

	default boolean allMatch(Filter filter)
	{
		String[] columnNames = this.columnNames();
		int[] columnIndexes = this.columnIndexes();
		if (filter instanceof EqualName)
		{
			// Column names match case-insensitively, the same way getValuesFromAnd resolves them.
			return Utils.indexOfIgnoreCase(columnNames, ((EqualName<?>) filter).columnName()) != -1;
		}
		else if (filter instanceof EqualIndex)
		{
			return org.apache.commons.lang3.ArrayUtils.contains(columnIndexes, ((EqualIndex<?>) filter).columnIndex());
		}
		else if (filter instanceof NullName)
		{
			return Utils.indexOfIgnoreCase(columnNames, ((NullName) filter).columnName()) != -1;
		}
		else if (filter instanceof NullIndex)
		{
			return org.apache.commons.lang3.ArrayUtils.contains(columnIndexes, ((NullIndex) filter).columnIndex());
		}
		return false;
	}

	default Object[] getValuesFromAnd(Ands filter)
	{
		String[] columnNames = this.columnNames();
		int[] columnIndexes = this.columnIndexes();
		// Each value is placed at its column's position in columnIndexes(), so the array lines up
		// with keys built from records. Example: with columns [2,5], EqualIndex(5,"x") and
		// NullIndex(2) give [null,"x"].
		Object[] values = new Object[columnIndexes.length];
		for (Filter f : filter.filters())
		{
			if (f instanceof EqualIndex)
			{
				EqualIndex<?> currentIndex = (EqualIndex<?>) f;
				int indexOf = org.apache.commons.lang3.ArrayUtils.indexOf(columnIndexes, currentIndex.columnIndex());
				values[indexOf] = currentIndex.value();
			}
			else if (f instanceof EqualName)
			{
				EqualName<?> currentIndex = (EqualName<?>) f;
				int indexOf = Utils.indexOfIgnoreCase(columnNames, currentIndex.columnName());
				values[indexOf] = currentIndex.value();
			}
			else if (f instanceof NullIndex)
			{
				NullIndex currentIndex = (NullIndex) f;
				int indexOf = org.apache.commons.lang3.ArrayUtils.indexOf(columnIndexes, currentIndex.columnIndex());
				// A null filter matches records whose column is null, so the slot holds null.
				values[indexOf] = null;
			}
			else if (f instanceof NullName)
			{
				NullName currentIndex = (NullName) f;
				int indexOf = Utils.indexOfIgnoreCase(columnNames, currentIndex.columnName());
				values[indexOf] = null;
			}
			else
			{
				// Should not be possible
				throw Utils.unsupportedIndex(getClass(), filter);
			}

		}
		return values;
	}

	/**
	 * Gets the first records.
	 *
	 * @return the first records or empty if index is empty
	 */
	@Override
	default Optional<Record> findFirst(Filter filter)
	{
		if (filter instanceof Ands)
		{
			Object[] values = getValuesFromAnd((Ands) filter);
			return findFirstEquals(values);
		}
		else
		{
			// Only Ands filters are accepted, in line with canFilter.
			throw Utils.unsupportedIndex(getClass(), filter);
		}
	}

	/**
	 * Gets the last record.
	 *
	 * @return the last record or empty if index is empty
	 */
	@Override
	default Optional<Record> findLast(Filter filter)
	{
		if (filter instanceof Ands)
		{
			Object[] values = getValuesFromAnd((Ands) filter);
			return findLastEquals(values);
		}
		else
		{
			throw Utils.unsupportedIndex(getClass(), filter);
		}
	}

	/**
	 * Scans the index range and returns all records
	 *
	 * @return the records stream or an empty stream if no record matched the input criteria
	 */
	@Override
	default Stream<Record> findAll(Filter filter)
	{
		if (filter instanceof Ands)
		{
			Object[] values = getValuesFromAnd((Ands) filter);
			return findAllEquals(values);
		}
		else
		{
			throw Utils.unsupportedIndex(getClass(), filter);
		}
	}

	Optional<Record> findFirstEquals(Object... values);

	Optional<Record> findLastEquals(Object... values);

	Stream<Record> findAllEquals(Object... values);
}

/*
 * Builds hashable keys over a list of column values, used as HashMap keys by the composite
 * indexes. Keys either hold the values themselves (array, list or single value) or hold a record
 * and read its columns by position or name each time they are asked. Every variant computes its
 * hash once when it is built and compares element by element through Utils.valueEquals. Because of
 * this, a key built from a stored record can match a key built from plain lookup values.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public abstract class IndexKey
{
	/**
	 * For LITE records the column values are copied into an array now; other record types get a
	 * key that keeps the record and reads from it later.
	 */
	public static IndexKey detectFromRecord(Record record, String[] columnNames)
	{
		if(record.getType() == Record.Type.LITE)
		{
			Object[] values = new Object[columnNames.length];
			for (int i = 0; i < columnNames.length; i++)
			{
				values[i] = record.getObject(columnNames[i]);
			}
			return new ArrayValues<>(values);
		}
		else
		{
			return new RecordColumnName(record, columnNames);
		}
	}

	public static IndexKey detectFromRecord(Record record, int[] columnIndexes)
	{
		if(record.getType() == Record.Type.LITE)
		{
			Object[] values = new Object[columnIndexes.length];
			for (int i = 0; i < columnIndexes.length; i++)
			{
				values[i] = record.getObject(columnIndexes[i]);
			}
			return new ArrayValues<>(values);
		}
		else
		{
			return new RecordColumnIndex(record, columnIndexes);
		}
	}

	public static IndexKey from(Record record, String[] columnNames)
	{
		return new RecordColumnName(record, columnNames);
	}

	public static IndexKey from(Record record, int[] columnIndexes)
	{
		return new RecordColumnIndex(record, columnIndexes);
	}

	@SafeVarargs
	public static <T> IndexKey from(T... values)
	{
		return new ArrayValues<>(values);
	}

	public static <T> IndexKey from(List<T> values)
	{
		return new CollectionValues<>(values);
	}

	public static <T> IndexKey from(T value)
	{
		return new SingleValue(value);
	}

	/**
	 * This hash is fixed at construction. A record-backed key still reads live values in equals,
	 * so changing an indexed column after insertion leaves the key in its old bucket.
	 */
	private final int hashCode;

	@Override
	public int hashCode()
	{
		return hashCode;
	}

	protected abstract int size();

	protected abstract Object elementValue(int index);

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o instanceof IndexKey)
		{
			IndexKey indexKey = (IndexKey) o;
			// A hash difference ends the comparison with false, before any element is read.
			if(hashCode != indexKey.hashCode)
			{
				return false;
			}
			// Keys of different lengths whose hashes are equal cause an IllegalArgumentException
			// here instead of a false result, for example a two-column key against a one-value
			// lookup.
			if(size() != indexKey.size())
			{
				throw new IllegalArgumentException ("Mismatch between current key size [" + size() + "] and provide key size [" + indexKey.size() + "]");
			}
			for (int i = 0; i < size(); i++)
			{
				if(Utils.valueEquals(elementValue(i), indexKey.elementValue(i)))
				{
					continue;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Uses the same formula as Arrays.hashCode and List.hashCode: start at 1, then h = 31 * h +
	 * element hash. A record-backed key therefore hashes the same as a values key that holds the
	 * same objects.
	 */
	private static int hashcode(Record record, int[] columnIndexes)
	{
		int hashcode = 1;
		for(int index : columnIndexes)
		{
			hashcode = 31 * hashcode + Objects.hashCode(record.getObject(index));
		}
		return hashcode;
	}

	private static int hashcode(Record record, String[] columnNames)
	{
		int hashcode = 1;
		for(String columnName : columnNames)
		{
			hashcode = 31 * hashcode + Objects.hashCode(record.getObject(columnName));
		}
		return hashcode;
	}

	protected IndexKey(int hashCode)
	{
		this.hashCode = hashCode;
	}

	private static class ArrayValues<T> extends IndexKey
	{
		private final T[] values;

		ArrayValues(T[] values)
		{
			super(Arrays.hashCode(values));
			this.values = values;
		}

		@Override
		protected int size()
		{
			return values.length;
		}

		@Override
		protected Object elementValue(int index)
		{
			return values[index];
		}
		
		
	}

	private static class CollectionValues<T> extends IndexKey
	{
		private final List<T> values;

		CollectionValues(List<T> values)
		{
			super(values.hashCode());
			this.values = values;
		}

		@Override
		protected int size()
		{
			return values.size();
		}

		@Override
		protected Object elementValue(int index)
		{
			return values.get(index);
		}
	}

	private static class RecordColumnIndex extends IndexKey
	{
		/**
		 * The record is kept, not its values, so each equals call reads the columns again.
		 */
		private final Record record;
		private final int[] columnIndexes;

		RecordColumnIndex(Record record, int[] columnIndexes)
		{
			super(hashcode(record, columnIndexes));
			this.record = record;
			this.columnIndexes = columnIndexes;
		}

		@Override
		protected int size()
		{
			return columnIndexes.length;
		}

		@Override
		protected Object elementValue(int index)
		{
			return record.getObject(columnIndexes[index]);
		}
	}

	private static class RecordColumnName extends IndexKey
	{
		private final Record record;
		private final String[] columnNames;

		RecordColumnName(Record record, String[] columnNames)
		{
			super(hashcode(record, columnNames));
			this.record = record;
			this.columnNames = columnNames;
		}

		@Override
		protected int size()
		{
			return columnNames.length;
		}

		@Override
		protected Object elementValue(int index)
		{
			return record.getObject(columnNames[index]);
		}
	}

	private static class SingleValue extends IndexKey
	{
		private final Object value;

		SingleValue(Object value)
		{
			// 31 + hash equals 31 * 1 + hash, which is what Arrays.hashCode gives for a
			// one-element array. So from(x) and from(new Object[]{x}) share a hash.
			super(31 + Objects.hashCode(value));
			this.value = value;
		}

		@Override
		protected int size()
		{
			return 1;
		}

		@Override
		protected Object elementValue(int index)
		{
			return value;
		}

	}
}

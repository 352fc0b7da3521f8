package com.zoho.za.ueba.client.api.common;

import java.util.Objects;
import java.util.TimeZone;

/**
 * One field (column) of a table view or an export: its key (the column name in the index or
 * query result) and the id of its column configuration. Two FieldInfo objects are equal when
 * their keys are equal, so a fresh FieldInfo with the same key finds a row's value in a map keyed
 * by FieldInfo.
 */
public class FieldInfo<T>
{
	/**
	 * Only fieldKey takes part in equals and hashCode. Two fields with one key but different IDs
	 * are equal and share one map slot.
	 */
	protected T fieldKey = null;
	protected Long fieldID = null;

	public T getFieldKey()
	{
		return fieldKey;
	}

	/**
	 * Returns this object, so creation and setting can be chained.
	 */
	public FieldInfo<T> setFieldKey(T fieldKey)
	{
		this.fieldKey = fieldKey;
		return this;
	}

	public Long getFieldID()
	{
		return fieldID;
	}

	public FieldInfo<T> setFieldID(Long fieldID)
	{
		this.fieldID = fieldID;
		return this;
	}

	/**
	 * The name shown for the field; a plain field has no separate display name, so this is its key
	 * whatever the flag.
	 */
	public String getDisplayName(Boolean name)
	{
		// A null key gives a null name.
		return fieldKey == null ? null : fieldKey.toString();
	}

	/**
	 * The value as it is shown for this field. A plain field shows the value unchanged;
	 * subclasses format it.
	 */
	public Object covertData(Object data, boolean isWindows, TimeZone timeZone)
	{
		return data;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// instanceof rather than a class check, so a subclass with the same key equals a plain
		// FieldInfo, in both directions.
		if (!(obj instanceof FieldInfo))
		{
			return false;
		}
		return Objects.equals(fieldKey, ((FieldInfo<?>) obj).fieldKey);
	}

	@Override
	public int hashCode()
	{
		// A null key hashes to 0, matching equals, which counts two null keys as equal.
		return Objects.hashCode(fieldKey);
	}

	@Override
	public String toString()
	{
		return "<FieldInfo NAME=" + fieldKey + " FIELD_ID=" + fieldID + " >";
	}
}

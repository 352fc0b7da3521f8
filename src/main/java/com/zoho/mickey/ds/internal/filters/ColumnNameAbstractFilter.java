/*
 * Gives ComparableFilter a record's value looked up by column name, either raw for the numeric
 * check or as tClass, converted by the record.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Record;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * callSuper is false, so equality here covers columnName only, not tClass or the first-record
 * state kept in ComparableFilter.
 */
@EqualsAndHashCode(callSuper = false)
@Accessors(fluent = true)
@Getter
public abstract class ColumnNameAbstractFilter<T> extends ComparableFilter<T> {
  private final String columnName;

  protected ColumnNameAbstractFilter(final Class<T> tClass, final String columnName) {
    super(tClass);
    this.columnName = columnName;
  }

  @Override
  protected Object getObject(final Record record) {
    return record.getObject(columnName);
  }

  @Override
  protected T getObjectAs(final Record record) {
    return record.getObject(columnName, tClass);
  }
}

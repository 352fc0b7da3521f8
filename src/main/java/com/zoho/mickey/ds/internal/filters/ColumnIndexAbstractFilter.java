/*
 * Gives ComparableFilter a record's value looked up by column position, either raw for the numeric
 * check or as tClass, converted by the record.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Record;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * callSuper is false, so equality here covers columnIndex only, not tClass or the first-record
 * state kept in ComparableFilter.
 */
@EqualsAndHashCode(callSuper = false)
@Accessors(fluent = true)
@Getter
public abstract class ColumnIndexAbstractFilter<T> extends ComparableFilter<T> {
  private final int columnIndex;

  protected ColumnIndexAbstractFilter(final Class<T> tClass, final int columnIndex) {
    super(tClass);
    this.columnIndex = columnIndex;
  }

  @Override
  protected Object getObject(final Record record) {
    return record.getObject(columnIndex);
  }

  @Override
  protected T getObjectAs(final Record record) {
    return record.getObject(columnIndex, tClass);
  }
}

/*
 * Filter that keeps a record only when the object stored at the given column index is null.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode
@Getter
@Accessors(fluent = true)
public final class NullIndex implements Filter {

  private final int columnIndex;

  public NullIndex (final int columnIndex) {
    this.columnIndex = columnIndex;

  }

  @Override
  public boolean test (final Record record) {
    // Reads the raw object rather than a typed value, so a column of any type can be tested.
    return record.getObject(this.columnIndex) == null;
  }
}

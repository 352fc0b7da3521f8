/*
 * Filter that keeps a record when the string in the column at a given index begins with a fixed
 * prefix, matching case exactly.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(exclude = "startsWith")
@Getter
@Accessors(fluent = true)
public final class StartsWithIndex implements Filter {

  private final int columnIndex;

  private final String startsWith;

  public StartsWithIndex (final int columnIndex, final String startsWith) {
    this.columnIndex = columnIndex;
    this.startsWith = startsWith;

  }

  @Override
  public boolean test (final Record record) {
    // Case matters here, so "Apple" with prefix "ap" fails; StringUtils.startsWith treats two
    // nulls as a match and a single null as a mismatch.
    return StringUtils.startsWith(record.getString(this.columnIndex), this.startsWith);
  }
}

/*
 * Filter that keeps a record when the string in the named column begins with a fixed prefix,
 * ignoring case.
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
public final class StartsWithIgnoreCaseName implements Filter {

  private final String columnName;

  private final String startsWith;

  public StartsWithIgnoreCaseName (final String columnName, final String startsWith) {
    this.columnName = columnName;
    this.startsWith = startsWith;

  }

  @Override
  public boolean test (final Record record) {
    // StringUtils.startsWithIgnoreCase treats two nulls as a match and a single null as a
    // mismatch; for example "Apple" with prefix "ap" passes.
    return StringUtils.startsWithIgnoreCase(record.getString(this.columnName), this.startsWith);
  }
}

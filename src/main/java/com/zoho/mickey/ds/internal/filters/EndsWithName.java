/*
 * Passes a record when the string in a named column ends with the given suffix, with case
 * counting.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@EqualsAndHashCode
@Accessors(fluent = true)
@Getter
public final class EndsWithName implements Filter {
  private final String columnName;
  @EqualsAndHashCode.Exclude
  private final String endsWith;

  @Override
  public boolean test(final Record record) {
    // StringUtils.endsWith is true when both are null and false when only one is. For example,
    // "Report.CSV" fails for "csv".
    return StringUtils.endsWith(record.getString(columnName), endsWith);
  }
}

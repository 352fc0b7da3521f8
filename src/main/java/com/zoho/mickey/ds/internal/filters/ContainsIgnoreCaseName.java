/*
 * Passes a record when the string in a named column contains the given text, ignoring case.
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
public final class ContainsIgnoreCaseName implements Filter {
  private final String columnName;
  @EqualsAndHashCode.Exclude
  private final String contains;

  @Override
  public boolean test(final Record record) {
    // StringUtils.containsIgnoreCase gives false when either string is null. For example, "Hello"
    // with "LL" passes.
    return StringUtils.containsIgnoreCase(record.getString(columnName), contains);
  }
}

/*
 * Filter that keeps a record when the string in the column at a given index equals one of a
 * collection of strings, ignoring case.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Iterables;
import com.zoho.mickey.ds.internal.Strings;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(exclude = "values")
@Getter
@Accessors(fluent = true)
public final class InIgnoreCaseIndex implements Filter {

  private final int columnIndex;

  private final Collection<String> values;

  public InIgnoreCaseIndex (final int columnIndex, final Collection<String> values) {
    this.columnIndex = columnIndex;
    this.values = values;
  }

  @Override
  public boolean test (final Record record) {
    // The column is read once as a string and captured by the lambda, which Iterables.anyMatch
    // then checks against each entry with Strings.equalsIgnoreCase.
    String currentValue = record.getString(this.columnIndex);
    return Iterables.anyMatch(this.values, (String value) -> Strings.equalsIgnoreCase(value, currentValue));
  }
}

/*
 * Combines several filters into one that a record passes only when every inner filter passes it,
 * each tested against the same record.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.ArrayUtils;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@AllArgsConstructor
@EqualsAndHashCode
@Accessors(fluent = true)
@Getter
public final class Ands implements Filter {
  private final Filter[] filters;

  @Override
  public boolean test(final Record record) {
    return ArrayUtils.allMatch(filters, filter -> filter.test(record));
  }

  @Override
  public Filter and(@NonNull final Filter filter) {
    // The commons-lang3 add copies the array with the new filter appended, so this Ands stays
    // unchanged and a longer Ands is returned.
    final Filter[] newFilter = org.apache.commons.lang3.ArrayUtils.add(filters, filter);
    return new Ands(newFilter);
  }
}

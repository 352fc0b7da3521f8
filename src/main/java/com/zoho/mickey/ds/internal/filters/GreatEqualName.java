/*
 * Keeps records whose value in a named column is compared against a lower bound, min, using the
 * numeric or object path that ComparableFilter picks on the first record.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.internal.Comparables;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Utils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true)
@Getter
public final class GreatEqualName<T extends Comparable<T>> extends ColumnNameAbstractFilter<T> {
  @EqualsAndHashCode.Exclude
  private final T min;

  public GreatEqualName(final String columnName, final T min) {
    // The class of min becomes tClass, so a numeric min allows the numeric path.
    super(Utils.getBaseClass(min), columnName);
    this.min = min;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber(final R result) {
    // The record value goes first and min second. For example, with min 10 and a record value of
    // 12, this calls greaterThanEqual(12, 10).
    return Numbers.greaterThanEqual(result, (Number) min);
  }

  @Override
  protected boolean compareObject(final T result) {
    return Comparables.greaterThanEqual(result, min);
  }
}

/*
 * Filter that keeps a record when the value in the named column is at most a fixed upper bound
 * max, using Numbers.lessThanEqual for numeric values and Comparables.lessThanEqual otherwise.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.internal.Comparables;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Utils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true, exclude = "max")
@Getter
@Accessors(fluent = true)
public final class LessEqualName<T extends Comparable<T>> extends ColumnNameAbstractFilter<T> {

  private final T max;

  public LessEqualName (final String columnName, final T max) {
    super(Utils.getBaseClass(max), columnName);
    this.max = max;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber (final R result) {
    // Casts max to Number, so this path needs the bound itself to be numeric.
    return Numbers.lessThanEqual(result, (Number) this.max);
  }

  @Override
  protected boolean compareObject (T result) {
    return Comparables.lessThanEqual(result, this.max);
  }
}

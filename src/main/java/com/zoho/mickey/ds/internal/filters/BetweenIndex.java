/*
 * Keeps records whose value at a fixed column position lies between min and max. ComparableFilter
 * decides on the first record whether the bounds are compared as numbers or as Comparable objects.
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
public final class BetweenIndex<T extends Comparable<T>> extends ColumnIndexAbstractFilter<T> {
  /**
   * Both bounds are left out of equals and hashCode, so two instances on the same column index
   * compare equal whatever their bounds.
   */
  @EqualsAndHashCode.Exclude
  private final T min;
  @EqualsAndHashCode.Exclude
  private final T max;

  public BetweenIndex(final int columnIndex, final T min, final T max) {
    super(Utils.validateBetween(min, max), columnIndex);
    this.min = min;
    this.max = max;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber(final R result) {
    // The casts of min and max to Number run only on the numeric path, which ComparableFilter
    // takes only after Numbers.isComparable accepted tClass.
    return Numbers.between(result, (Number) min, (Number) max);
  }

  @Override
  protected boolean compareObject(final T result) {
    return Comparables.between(result, min, max);
  }
}

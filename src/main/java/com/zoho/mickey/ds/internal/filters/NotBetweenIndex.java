/*
 * Filter that keeps a record when the value in the column at a given index lies outside the range
 * from min to max, using Numbers.notBetween for numeric values and Comparables.notBetween
 * otherwise.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.internal.Comparables;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Utils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true, exclude = {"min", "max"})
@Getter
@Accessors(fluent = true)
public final class NotBetweenIndex<T extends Comparable<T>> extends ColumnIndexAbstractFilter<T> {

  private final T min;

  private final T max;

  public NotBetweenIndex (final int columnIndex, final T min, final T max) {
    // Utils.validateBetween checks min and max and supplies the value class before either field is
    // set, because the super call must come first.
    super(Utils.validateBetween(min, max), columnIndex);
    this.min = min;
    this.max = max;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber (final R result) {
    // Both bounds are cast to Number, so this path needs numeric bounds.
    return Numbers.notBetween(result, (Number) this.min, (Number) this.max);
  }

  @Override
  protected boolean compareObject (T result) {
    return Comparables.notBetween(result, this.min, this.max);
  }
}

/*
 * Filter that keeps a record when the value in the column at a given index is below a fixed upper
 * bound max, using Numbers.lessThan for numeric values and Comparables.lessThan otherwise.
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
public final class LessIndex<T extends Comparable<T>> extends ColumnIndexAbstractFilter<T> {

  private final T max;

  public LessIndex (final int columnIndex, final T max) {
    super(Utils.getBaseClass(max), columnIndex);
    this.max = max;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber (final R result) {
    // Casts max to Number, so this path needs the bound itself to be numeric.
    return Numbers.lessThan(result, (Number) this.max);
  }

  @Override
  protected boolean compareObject (T result) {
    return Comparables.lessThan(result, this.max);
  }
}

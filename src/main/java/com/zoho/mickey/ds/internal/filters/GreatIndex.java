/*
 * Filter that keeps a record when the value in the column at a given index is greater than a fixed
 * lower bound min, with one comparison path for numeric values and another for other comparable
 * values.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.internal.Comparables;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Utils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true, exclude = "min")
@Getter
@Accessors(fluent = true)
public final class GreatIndex<T extends Comparable<T>> extends ColumnIndexAbstractFilter<T> {

  private final T min;

  public GreatIndex (final int columnIndex, final T min) {
    super(Utils.getBaseClass(min), columnIndex);
    this.min = min;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber (final R result) {
    // Casts min to Number, so this path needs the bound itself to be numeric.
    return Numbers.greaterThan(result, (Number) this.min);
  }

  @Override
  protected boolean compareObject (T result) {
    // Non-numeric values are ordered through Comparables.greaterThan against the same bound.
    return Comparables.greaterThan(result, this.min);
  }
}

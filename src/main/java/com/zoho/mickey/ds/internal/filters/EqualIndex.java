/*
 * Keeps records whose value at a column position equals a given value. Numeric values go through
 * Numbers.equal, and other values go through Utils.valueEquals.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Utils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true)
@Getter
public final class EqualIndex<T> extends ColumnIndexAbstractFilter<T> {
  @EqualsAndHashCode.Exclude
  private final T value;

  public EqualIndex(final int columnIndex, final T value) {
    // The class derived from value becomes tClass, which decides whether the numeric path can be
    // taken at all.
    super(Utils.getBaseClass(value), columnIndex);
    this.value = value;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber(final R result) {
    return Numbers.equal(result, (Number) value);
  }

  @Override
  protected boolean compareObject(final T result) {
    // On this path the record value is first read as tClass, so the comparison is made after the
    // record's conversion.
    return Utils.valueEquals(result, value);
  }
}

/*
 * Filter that keeps a record when the value in the named column matches a member of a collection,
 * using Numbers.equal for numeric values and Utils.valueEquals otherwise.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.internal.Iterables;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true, exclude = "values")
@Getter
@Accessors(fluent = true)
public final class InName<T> extends ColumnNameAbstractFilter<T> {

  private final Collection<T> values;

  public InName (final String columnName, final Collection<T> values) {
    // The value class given to the superclass is computed by Utils.getBaseClass from the
    // collection itself rather than from a single element.
    super(Utils.getBaseClass(values), columnName);
    this.values = values;
  }

  @Override
  protected <R extends Number & Comparable<R>> boolean compareNumber (final R result) {
    // Each member is cast to Number as it is checked, so this path needs numeric members.
    return Iterables.anyMatch(this.values, v -> Numbers.equal((Number) v, result));
  }

  @Override
  protected boolean compareObject (T result) {
    return Iterables.anyMatch(this.values, v -> Utils.valueEquals(v, result));
  }
}

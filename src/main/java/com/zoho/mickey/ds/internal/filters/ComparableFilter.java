/*
 * Base for column filters that choose, on the first record tested, between a numeric comparison
 * and a typed object comparison, and then keep that choice for later calls on the same instance.
 * Subclasses supply how a value is read and both comparisons.
 */
package com.zoho.mickey.ds.internal.filters;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Numbers;

public abstract class ComparableFilter<T> implements Filter {
  final Class<T> tClass;

  ComparableFilter(Class<T> tClass) {
    this.tClass = tClass;
  }

  /**
   * This is per-instance state set by the first test call, so an instance reused on other records
   * keeps its first decision.
   */
  private boolean isFirst = true;
  private boolean isNumber;

  // The first record decides whether all later values are compared as numbers.
  @Override
  public boolean test(Record record) {
    if (isFirst) {
      isFirst = false;
      isNumber = Numbers.isComparable(tClass);
      if (isNumber) {
        Object result = getObject(record);
        // Both the target class and the first actual value must pass Numbers.isComparable. If
        // either fails, this record and every later one go through compareObject.
        isNumber = Numbers.isComparable(result);
        if (isNumber) {
          return compareNumber((Number & Comparable) result);
        }
      }

      return compareObject(getObjectAs(record));
    } else if (isNumber) {
      Object result = getObject(record);
      // Later values are cast without a per-record check, relying on the first record's type.
      return compareNumber((Number & Comparable) result);
    } else {
      return compareObject(getObjectAs(record));
    }
  }

  protected abstract Object getObject(Record record);

  protected abstract T getObjectAs(Record record);

  protected abstract <R extends Number & Comparable<R>> boolean compareNumber(R result);

  protected abstract boolean compareObject(T result);
}

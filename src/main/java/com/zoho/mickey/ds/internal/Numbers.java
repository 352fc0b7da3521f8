/*
 * Compares, range-checks and converts boxed numbers of mixed types through one shared comparator.
 * NumberComparator picks how two values meet: same-class compareTo, then exact long comparison,
 * then double comparison, and BigDecimal for anything else, built by toBigDecimal. The range
 * predicates and equal/notEqual all go through that comparator, and the toSafe conversions use
 * those predicates to check bounds before narrowing. No mutable state is kept, so both comparators
 * are shared instances.
 */
package com.zoho.mickey.ds.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public final class Numbers {

    private static final Comparator<Number> COMPARATOR = new NumberComparator();

    /**
     * A null sorts before any number and two nulls compare equal without reaching
     * NumberComparator.
     */
    private static final Comparator<Number> NULLS_FIRST = Comparator.nullsFirst(COMPARATOR);

    private static final List<Class<?>> CLASSES = Arrays.asList(Integer.class, Long.class, Double.class, BigDecimal.class,
            Float.class, BigInteger.class, Short.class, Byte.class, AtomicInteger.class, AtomicLong.class);

    public static <T extends Number> Comparator<T> naturalOrdering() {
        return (Comparator<T>) COMPARATOR;
    }

    public static <T extends Number> Comparator<T> nullsFirstNumberOrdering() {
        return (Comparator<T>) NULLS_FIRST;
    }

    /**
     * Picks a conversion per type: BigDecimal is returned as is, BigInteger and Integer are
     * wrapped, the other whole types go through longValue, Float and Double through doubleValue,
     * and any other Number is parsed from its toString.
     */
    public static BigDecimal toBigDecimal(final Number number) {
        // Floating point types go through BigDecimal.valueOf, which keeps the printed value.
        // ex: new BigDecimal(0.1) - 0.10000000000000000555111512312578270211815834045410156
        //     BigDecimal.valueOf(0.1) - 0.1

        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        } else if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        } else if (number instanceof Integer) {
            return new BigDecimal(number.intValue());
        } else if (isLong(number)) {
            return BigDecimal.valueOf(number.longValue());
        } else if (isDouble(number)) {
            return BigDecimal.valueOf(number.doubleValue());
        }

        return new BigDecimal(number.toString());
    }

    /**
     * These six types hold whole values that fit a long, so the comparator can compare them
     * exactly through longValue.
     */
    public static boolean isLong(final Number n) {
        return    n instanceof Byte
               || n instanceof Short
               || n instanceof Integer
               || n instanceof Long
               || n instanceof AtomicInteger
               || n instanceof AtomicLong;
    }

    public static boolean isDouble(final Number n) {
        return n instanceof Float || n instanceof Double;
    }

    /**
     * Matches exact classes with List.contains, so a subclass of BigDecimal or BigInteger is
     * rejected here though isComparable(Object) accepts it by instanceof.
     */
    public static <T> boolean isComparable(final Class<T> clazz) {
        return CLASSES.contains(clazz);
    }

    /**
     * Accepts the same ten types as CLASSES; any non-Number, null included, gives false.
     */
    public static <T> boolean isComparable(final T value) {
        if (value instanceof Number) {
            final Number number = ((Number) value);
            return isLong(number) || isDouble(number) || number instanceof BigDecimal || number instanceof BigInteger;
        }
        return false;
    }

    /**
     * A null value makes this and the three predicates below false. Example: lessThan(2, 2) is
     * false while lessThanEqual(2, 2) is true.
     */
    public static <T extends Number & Comparable<T>> boolean lessThan(final T value, final T max) {
        return value != null && COMPARATOR.compare(value, max) < 0;
    }

    public static <T extends Number & Comparable<T>> boolean lessThanEqual(final T value, final T max) {
        return value != null && COMPARATOR.compare(value, max) <= 0;
    }

    public static <T extends Number & Comparable<T>> boolean greaterThan(final T value, final T min) {
        return value != null && COMPARATOR.compare(value, min) > 0;
    }

    public static <T extends Number & Comparable<T>> boolean greaterThanEqual(final T value, final T min) {
        return value != null && COMPARATOR.compare(value, min) >= 0;
    }

    /**
     * Both ends inclusive; a null value is neither between nor notBetween, since each predicate
     * involved returns false for null.
     */
    public static <T extends Number & Comparable<T>> boolean between(final T value, final T min, final T max) {
        return greaterThanEqual(value, min) && lessThanEqual(value, max);
    }

    public static <T extends Number & Comparable<T>> boolean notBetween(final T value, final T min, final T max) {
        return lessThan(value, min) || greaterThan(value, max);
    }

    /**
     * The flags choose strict or inclusive comparison at each end. Example: between(5, 1, false,
     * 5, true) checks 5 > 1 and 5 <= 5 and gives true; with maxInclusive false it gives false.
     */
    public static <T extends Number & Comparable<T>> boolean between(
            final T value, final T min, final boolean minInclusive, final T max, final boolean maxInclusive) {
        boolean check = minInclusive ? greaterThanEqual(value, min) : greaterThan(value, min);
        check = check && (maxInclusive ? lessThanEqual(value, max) : lessThan(value, max));
        return check;
    }

    /**
     * Here a true flag counts the bound itself as outside, the reverse sense of the flags in
     * between. Example: notBetween(1, 1, true, 5, false) tests 1 <= 1 and returns true without
     * checking the upper bound.
     */
    public static <T extends Number & Comparable<T>> boolean notBetween(
            final T value, final T min, final boolean minInclusive, final T max, final boolean maxInclusive) {
        boolean check = minInclusive ? lessThanEqual(value, min) : lessThan(value, min);
        check = check || (maxInclusive ? greaterThanEqual(value, max) : greaterThan(value, max));
        return check;
    }

    /**
     * Two nulls are equal; otherwise equality is by the comparator, so BigDecimal 1.0 and 1.00 are
     * equal though BigDecimal.equals says they differ.
     */
    public static <T extends Number & Comparable<T>> boolean equal(final T value1, final T value2) {
        return value1 == null ? value2 == null : COMPARATOR.compare(value1, value2) == 0;
    }

    public static <T extends Number & Comparable<T>> boolean notEqual(final T value1, final T value2) {
        return value1 == null ? value2 != null : COMPARATOR.compare(value1, value2) != 0;
    }

    /**
     * Only Integer, Long, Float, Double, Short and BigDecimal are targets; any other class, Byte
     * or BigInteger included, throws IllegalStateException.
     */
    public static <T extends Number & Comparable<T>> T convertValue(final Number number, final Class<T> tClass) {
        final Object value;
        if (tClass.equals(Integer.class)) {
            value = toSafeInt(number);
        } else if (tClass.equals(Long.class)) {
            value = toSafeLong(number);
        } else if (tClass.equals(Float.class)) {
            value = toSafeFloat(number);
        } else if (tClass.equals(Double.class)) {
            value = toSafeDouble(number);
        } else if (tClass.equals(Short.class)) {
            value = toSafeShort(number);
        } else if (tClass.equals(BigDecimal.class)) {
            value = toBigDecimal(number);
        } else {
            throw new IllegalStateException(
                    "Cannot convert value which is of type " + number.getClass().getName() + " to " + tClass + "."
            );
        }

        return tClass.cast(value);
    }

    public static Integer toSafeInt(final Number value) {
        return toSafe(value, Integer.class, Integer.MIN_VALUE, Integer.MAX_VALUE, Number::intValue);
    }

    public static Long toSafeLong(final Number value) {
        return toSafe(value, Long.class, Long.MIN_VALUE, Long.MAX_VALUE, Number::longValue);
    }

    public static Double toSafeDouble(final Number value) {
        // The lower bound is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
        // double, not the most negative.
        return toSafe(value, Double.class, -Double.MAX_VALUE, Double.MAX_VALUE, Number::doubleValue);
    }

    public static Float toSafeFloat(final Number value) {
        return toSafe(value, Float.class, -Float.MAX_VALUE, Float.MAX_VALUE, Number::floatValue);
    }

    public static Short toSafeShort(final Number value) {
        return toSafe(value, Short.class, Short.MIN_VALUE, Short.MAX_VALUE, Number::shortValue);
    }

    /**
     * A value already of the target class comes back unchanged; otherwise it must lie within min
     * and max by the mixed-type comparator and is then narrowed by the transformer, which drops
     * any fraction. Example: toSafeInt(3.7) compares as doubles, passes and yields 3, while
     * toSafeInt(3_000_000_000L) fails the upper bound and throws.
     */
    private static <T extends Number & Comparable<T>> T toSafe(
            final Number value, final Class<T> clazz, final T min, final T max, final Function<Number, T> transformer) {

        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        } else if (greaterThanEqual((T) value, min) && lessThanEqual((T) value, max)) {
            return transformer.apply(value);
        }

        throw new IllegalStateException(
                "Cannot convert value which is of type " + value.getClass().getName() + " to " + clazz + "."
        );
    }

    private Numbers() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    private static class NumberComparator implements Comparator<Number> {
        @Override
        public int compare(final Number n1, final Number n2) {
            if (n1 == n2) {
                return 0;
            }

            // Atomic types are not Comparable, so they skip this step and reach the long
            // comparison.
            if (n1 instanceof Comparable && n1.getClass().equals(n2.getClass())) {
                return ((Comparable) n1).compareTo(n2);
            }

            final boolean isN1Long = isLong(n1);
            final boolean isN2Long = isLong(n2);
            if (isN1Long && isN2Long) {
                return Long.compare(n1.longValue(), n2.longValue());
            }

            final boolean isN1Double = isDouble(n1);
            final boolean isN2Double = isDouble(n2);
            if (isN1Double && isN2Double) {
                return Double.compare(n1.doubleValue(), n2.doubleValue());
            } else if (isN1Long && isN2Double || isN1Double && isN2Long) {
                return Double.compare(n1.doubleValue(), n2.doubleValue());
            }

            // Pairs with a BigDecimal, BigInteger or other Number end here; compareTo ignores
            // scale, so Integer 1 and BigDecimal 1.00 compare equal.
            return toBigDecimal(n1).compareTo(toBigDecimal(n2));
        }
    }

}

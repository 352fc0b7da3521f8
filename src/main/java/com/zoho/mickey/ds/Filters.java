package com.zoho.mickey.ds;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.zoho.mickey.ds.internal.ArrayUtils;
import com.zoho.mickey.ds.internal.Iterables;
import com.zoho.mickey.ds.internal.MUtils;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Strings;
import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.ds.internal.filters.Ands;
import com.zoho.mickey.ds.internal.filters.BetweenIncIndex;
import com.zoho.mickey.ds.internal.filters.BetweenIncName;
import com.zoho.mickey.ds.internal.filters.BetweenIndex;
import com.zoho.mickey.ds.internal.filters.BetweenName;
import com.zoho.mickey.ds.internal.filters.ColumnIndexAbstractFilter;
import com.zoho.mickey.ds.internal.filters.ColumnNameAbstractFilter;
import com.zoho.mickey.ds.internal.filters.ContainsIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.ContainsIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.ContainsIndex;
import com.zoho.mickey.ds.internal.filters.ContainsName;
import com.zoho.mickey.ds.internal.filters.EndsWithIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.EndsWithIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.EndsWithIndex;
import com.zoho.mickey.ds.internal.filters.EndsWithName;
import com.zoho.mickey.ds.internal.filters.EqualIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.EqualIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.EqualIndex;
import com.zoho.mickey.ds.internal.filters.EqualName;
import com.zoho.mickey.ds.internal.filters.GreatEqualIndex;
import com.zoho.mickey.ds.internal.filters.GreatEqualName;
import com.zoho.mickey.ds.internal.filters.GreatIndex;
import com.zoho.mickey.ds.internal.filters.GreatName;
import com.zoho.mickey.ds.internal.filters.InIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.InIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.InIndex;
import com.zoho.mickey.ds.internal.filters.InName;
import com.zoho.mickey.ds.internal.filters.LessEqualIndex;
import com.zoho.mickey.ds.internal.filters.LessEqualName;
import com.zoho.mickey.ds.internal.filters.LessIndex;
import com.zoho.mickey.ds.internal.filters.LessName;
import com.zoho.mickey.ds.internal.filters.NotBetweenIncIndex;
import com.zoho.mickey.ds.internal.filters.NotBetweenIncName;
import com.zoho.mickey.ds.internal.filters.NotBetweenIndex;
import com.zoho.mickey.ds.internal.filters.NotBetweenName;
import com.zoho.mickey.ds.internal.filters.NullIndex;
import com.zoho.mickey.ds.internal.filters.NullName;
import com.zoho.mickey.ds.internal.filters.StartsWithIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.StartsWithIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.StartsWithIndex;
import com.zoho.mickey.ds.internal.filters.StartsWithName;
import com.zoho.mickey.ds.internal.index.IndexKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class with factory methods that create {@link Filter}s <br>
 * The static import of this class <strong>highly recommended</strong>
 *
 * <br><br>
 *
 * <p>
 * <b>NOTE: A separate set of methods for columnIndex(int) and columnName(String) are provided</b>
 * <pre>
 * Eg.,
 * {@link Filters#equal(int,Object) equal(0, 100)} vs {@link Filters#equal(String, Object) equal("col1", "MIS")}
 * </pre>
 *
 * @see Filter
 * @see #distinctBy(Function[])
 */
public final class Filters {

	/**
	 * Creates a filter that checks whether a record is equal to the given record or not
	 *
	 * @param record the record to compare with
	 *
	 * @return New filter
	 */
	public static Filter equal(Record record) {				return ref -> Records.equals(ref, record);
	}

	/**
	 * Creates a filter that checks whether a record is not equal to the given record or not
	 *
	 * @param record the record to compare with
	 *
	 * @return New filter
	 */
	public static Filter notEqual(Record record) {			return ref -> !Records.equals(ref, record);
	}

	/**
	 * Creates a filter that checks whether a particular column value is null or not
	 *
	 * @param column the column in the record
	 *
	 * @return New filter
	 */
	public static Filter isNull(int column) {				return new NullIndex(column);
	}

	/**
	 * Creates a filter that checks whether a particular column value is null or not
	 *
	 * @param column the column in the record
	 *
	 * @return New filter
	 */
	public static Filter isNull(String column) {			return new NullName(column);
	}

	/**
	 * Creates a filter that checks whether a particular column value is not null or not
	 *
	 * @param column the column in the record
	 *
	 * @return New filter
	 */
	public static Filter notNull(int column) {				return ref -> ref.getObject(column) != null;
	}

	/**
	 * Creates a filter that checks whether a particular column value is not null or not
	 *
	 * @param column the column in the record
	 *
	 * @return New filter
	 */
	public static Filter notNull(String column) {			return ref -> ref.getObject(column) != null;
	}

	/**
	 * Creates a filter that checks whether a particular column value is equal to the given value or not
	 *
	 * @param column the column in the record
	 * @param value the value to compare with
	 *
	 * @return New filter
	 */
	public static <T> Filter equal(int column, T value) {	return value == null ? isNull(column) : new EqualIndex<>(column, value);
	}

	/**
	 * Creates a filter that checks whether a particular column value is equal to the given value or not
	 *
	 * @param column the column in the record
	 * @param value the value to compare with
	 *
	 * @return New filter
	 */
	public static <T> Filter equal(String column, T value) {return value == null ? isNull(column) : new EqualName<>(column, value);
	}

	/**
	 * A null value matches records whose column is null, mirroring equal.
	 */
	public static Filter equalIgnoreCase(int column, String value) {return value == null ? new NullIndex(column) : new EqualIgnoreCaseIndex(column, value);
	}

	/**
	 * A null value matches records whose column is null, mirroring equal.
	 */
	public static Filter equalIgnoreCase(String column, String value) {return value == null ? new NullName(column) : new EqualIgnoreCaseName(column, value);
	}

	/**
	 * A null value inverts to notNull, so only records with a value in the column pass.
	 */
	public static <T> Filter notEqual(int column, T value) {
		if(value == null) {
			return notNull(column);
		}
		// The base class of the given value decides whether the abstract filter compares
		// numerically or by object equality.
		final Class<T> clz = Utils.getBaseClass(value);
		return new ColumnIndexAbstractFilter<T>(clz, column) {
			@Override
			protected <R extends Number & Comparable<R>> boolean compareNumber(R result) {
				// Numbers are compared through Numbers rather than equals, so numbers of different
				// boxed types can be compared by value.
				return Numbers.notEqual(result, (Number) value);
			}
			@Override
			protected boolean compareObject(T result) {
				return !Utils.valueEquals(result, value);
			}
		};
	}

	public static <T> Filter notEqual(String column, T value) {
		if(value == null) {
			return notNull(column);
		}
		final Class<T> clz = Utils.getBaseClass(value);
		return new ColumnNameAbstractFilter<T>(clz, column) {
			@Override
			protected <R extends Number & Comparable<R>> boolean compareNumber(R result) {
				return Numbers.notEqual(result, (Number) value);
			}
			@Override
			protected boolean compareObject(T result) {
				return !Utils.valueEquals(result, value);
			}
		};
	}

	/**
	 * A null value returns the not-null filter, the same as
	 * notEqual(int, Object).
	 */
	public static Filter notEqualIgnoreCase(int column, String value) {
		if(value == null) {
			return notNull(column);
		}
		// A record whose column is null passes, because equalsIgnoreCase on a non-null string
		// returns false for a null argument.
		return ref ->  !value.equalsIgnoreCase(ref.getString(column));
	}

	/**
	 * A null value returns the not-null filter, the same as the int overload.
	 */
	public static Filter notEqualIgnoreCase(String column, String value) {
		if(value == null) {
			return notNull(column);
		}
		return ref ->  !value.equalsIgnoreCase(ref.getString(column));
	}

	@SafeVarargs
	public static <T> Filter in(int column,@NonNull T... values) { return in(column, Arrays.asList(values));
	}

	@SafeVarargs
	public static <T> Filter in(String column,@NonNull T... values) { return in(column, Arrays.asList(values));
	}

	@SuppressWarnings("unchecked")
	public static <T> Filter in(int column, @NonNull Collection<T> values) {
		// A null base class returned by Utils.getBaseClass for the collection turns the filter
		// into an is-null check.
		final Class<T> clz = Utils.getBaseClass(values);
		return clz == null ? isNull(column) : new InIndex<T>(column, values);
	}

	@SuppressWarnings("unchecked")
	public static <T> Filter in(String column, @NonNull Collection<T> values) {
		final Class<T> clz = Utils.getBaseClass(values);
		return clz == null ? isNull(column) : new InName<>(column, values);
	}

	public static Filter inIgnoreCase(int column,@NonNull String... values) {
		return inIgnoreCase(column, Arrays.asList(values));
	}

	public static Filter inIgnoreCase(String column,@NonNull String... values) {
		return inIgnoreCase(column, Arrays.asList(values));
	}

	public static Filter inIgnoreCase(int column,@NonNull Collection<String> values){
		return new InIgnoreCaseIndex(column, values);
	}

	public static Filter inIgnoreCase(String column, @NonNull Collection<String> values) {
		return new InIgnoreCaseName(column, values);
	}

	@SafeVarargs
	public static <T> Filter notIn(int column, @NonNull T... values) {
		// When no base class can be found the filter becomes notNull, so any non-null value
		// passes.
		final Class<T> clz = Utils.getBaseClass(values);
		if(clz == null) {
			return notNull(column);
		}
		return new ColumnIndexAbstractFilter<T>(clz, column) {
			@Override
			protected <R extends Number & Comparable<R>> boolean compareNumber(R result) {
				// A record passes only when no listed value is numerically equal to its column
				// value.
				return ArrayUtils.noneMatch(values, v -> Numbers.equal((Number) v, result));
			}
			@Override
			protected boolean compareObject(T result) {
				return ArrayUtils.noneMatch(values, v -> Utils.valueEquals(v, result));
			}
		};
	}

	@SafeVarargs
	public static <T> Filter notIn(String column,@NonNull T... values) {
		final Class<T> clz = Utils.getBaseClass(values);
		if(clz == null) {
			return notNull(column);
		}
		return new ColumnNameAbstractFilter<T>(clz, column) {
			@Override
			protected <R extends Number & Comparable<R>> boolean compareNumber(R result) {
				return ArrayUtils.noneMatch(values, v -> Numbers.equal((Number) v, result));
			}
			@Override
			protected boolean compareObject(T result) {
				return ArrayUtils.noneMatch(values, v -> Utils.valueEquals(v, result));
			}
		};
	}

	public static <T> Filter notIn(int column, @NonNull Collection<T> values) {
		final Class<T> clz = Utils.getBaseClass(values);
		if(clz == null) {
			return notNull(column);
		}
		return new ColumnIndexAbstractFilter<T>(clz, column) {
			@Override
			@SuppressWarnings("unchecked")
			protected <R extends Number & Comparable<R>> boolean compareNumber(R result) {
				// Same rule as the array form: pass only when no element matches.
				return Iterables.noneMatch(values, v -> Numbers.equal((Number) v, result));
			}
			@Override
			protected boolean compareObject(T result) {
				return Iterables.noneMatch(values, v -> Utils.valueEquals(v, result));
			}
		};
	}

	public static <T> Filter notIn(String column, @NonNull Collection<T> values) {
		final Class<T> clz = Utils.getBaseClass(values);
		if(clz == null) {
			return notNull(column);
		}
		return new ColumnNameAbstractFilter<T>(clz, column) {
			@Override
			@SuppressWarnings("unchecked")
			protected <R extends Number & Comparable<R>> boolean compareNumber(R result) {
				return Iterables.noneMatch(values, v -> Numbers.equal((Number) v, result));
			}
			@Override
			protected boolean compareObject(T result) {
				return Iterables.noneMatch(values, v -> Utils.valueEquals(v, result));
			}
		};
	}

	public static Filter notInIgnoreCase(int column,@NonNull String... values) {
		return ref -> {
			// The column is read once per record and compared against every listed value; a null
			// column value is passed straight to the comparison.
			final String s1 = ref.getString(column);
			return ArrayUtils.noneMatch(values,  s -> Strings.equalsIgnoreCase(s, s1));
		};
	}

	public static Filter notInIgnoreCase(String column,@NonNull String... values) {
		return ref -> {
			final String s1 = ref.getString(column);
			// Uses the commons-lang equalsIgnoreCase, which treats two nulls as equal, so a null
			// entry in the values excludes records whose column is null.
			return ArrayUtils.noneMatch(values,  s -> StringUtils.equalsIgnoreCase(s, s1));
		};
	}

	public static Filter notInIgnoreCase(int column,@NonNull Collection<String> values) {
		return ref -> {
			final String s1 = ref.getString(column);
			return Iterables.noneMatch(values,  s -> Strings.equalsIgnoreCase(s, s1));
		};
	}

	public static Filter notInIgnoreCase(String column,@NonNull Collection<String> values) {
		return ref -> {
			final String s1 = ref.getString(column);
			return Iterables.noneMatch(values,  s -> StringUtils.equalsIgnoreCase(s, s1));
		};
	}

	/**
	 * Null bounds are rejected by the NonNull check when the filter is built, not when a record is
	 * tested.
	 */
	public static <T extends Comparable<T>> Filter greaterThan(int column, @NonNull T min) { return new GreatIndex<>(column, min);
	}

	public static <T extends Comparable<T>> Filter greaterThan(String column, @NonNull T min) { return new GreatName<>(column, min);
	}

	public static <T extends Comparable<T>> Filter greaterThanEqual(int column, @NonNull T min) { return new GreatEqualIndex<>(column, min);
	}

	public static <T extends Comparable<T>> Filter greaterThanEqual(String column, @NonNull T min) { return new GreatEqualName<>(column, min);
	}

	public static <T extends Comparable<T>> Filter lessThan(int column, @NonNull T max) { return new LessIndex<>(column, max);
	}
	public static <T extends Comparable<T>> Filter lessThan(String column, @NonNull T max) { return new LessName<>(column, max);
	}

	public static <T extends Comparable<T>> Filter lessThanEqual(int column, @NonNull T max) { return new LessEqualIndex<>(column, max);
	}

	public static <T extends Comparable<T>> Filter lessThanEqual(String column, @NonNull T max) { return new LessEqualName<>(column, max);
	}

	/**
	 * The no-flag between delegates to its own class; how that class treats the ends is not set by
	 * the flags in the overloads below.
	 */
	public static <T extends Comparable<T>> Filter between(int column, @NonNull T min, @NonNull T max) {
		return new BetweenIndex<>(column, min, max);
	}

	public static <T extends Comparable<T>> Filter between(String column,@NonNull T min,@NonNull T max) {
		return new BetweenName<>(column, min, max);
	}

	public static <T extends Comparable<T>> Filter between(int column, @NonNull T min,boolean minInclusive,@NonNull T max,boolean maxInc) {
		return new BetweenIncIndex<>(column, min, minInclusive, max, maxInc);
	}

	public static <T extends Comparable<T>> Filter between(String column, @NonNull T min,boolean minInclusive, @NonNull T max,boolean maxInc) {
		return new BetweenIncName<>(column, min, minInclusive, max, maxInc);
	}

	public static <T extends Comparable<T>> Filter notBetween(int column, @NonNull T min, @NonNull T max) { return new NotBetweenIndex<>(column, min, max);
	}

	public static <T extends Comparable<T>> Filter notBetween(String column,@NonNull T min,@NonNull T max) { return new NotBetweenName<>(column, min, max);
	}

	public static <T extends Comparable<T>> Filter notBetween(int column, @NonNull T min,boolean minInclusive,@NonNull T max,boolean maxInc) {
		return new NotBetweenIncIndex<>(column, min, minInclusive, max, maxInc);
	}

	public static <T extends Comparable<T>> Filter notBetween(String column, @NonNull T min,boolean minInclusive, @NonNull T max,boolean maxInc) {
		return new NotBetweenIncName<>(column, min, minInclusive, max, maxInc);
	}

	/**
	 * A null column value never matches, and matches() requires the whole string to fit the
	 * pattern, not just a part of it.
	 */
	public static Filter like(int column, @NonNull Pattern pattern) { return ref -> { final String s = ref.getString(column); return s != null && pattern.matcher(s).matches(); };
	}

	public static Filter like(String column, @NonNull Pattern pattern) {
		return ref -> { final String s = ref.getString(column); return s != null && pattern.matcher(s).matches(); };
	}

	public static Filter notLike(int column, @NonNull Pattern pattern) {
		// A null column value fails both like and notLike, so the two filters are not complements
		// of each other.
		return ref -> { final String s = ref.getString(column); return s != null && !pattern.matcher(s).matches(); };
	}

	public static Filter notLike(String column, @NonNull Pattern pattern) {
		return ref -> { final String s = ref.getString(column); return s != null && !pattern.matcher(s).matches(); };
	}


	/**
	 * How a null column value is treated is left to Utils.likeAll.
	 */
	public static Filter likeAll(int column, @NonNull Pattern... patterns) { return ref -> Utils.likeAll(ref.getString(column), patterns);
	}
	public static Filter likeAll(String column, @NonNull Pattern... patterns) { return ref -> Utils.likeAll(ref.getString(column), patterns);
	}
	public static Filter likeAny(int column, @NonNull Pattern... patterns) { return ref -> Utils.likeAny(ref.getString(column), patterns);
	}
	public static Filter likeAny(String column, @NonNull Pattern... patterns) { return ref -> Utils.likeAny(ref.getString(column), patterns);
	}

	public static Filter notLikeAll(int column, @NonNull Pattern... patterns) { return ref -> Utils.notLikeAll(ref.getString(column), patterns);
	}

	public static Filter notLikeAll(String column, @NonNull Pattern... patterns) { return ref -> Utils.notLikeAll(ref.getString(column), patterns);
	}

	public static Filter notLikeAny(int column, @NonNull Pattern... patterns) { return ref -> Utils.notLikeAny(ref.getString(column), patterns);
	}

	public static Filter notLikeAny(String column, @NonNull Pattern... patterns) { return ref -> Utils.notLikeAny(ref.getString(column), patterns);
	}

	public static Filter contains(int column,@NonNull String contains) { return new ContainsIndex(column, contains);
	}

	public static Filter contains(String column,@NonNull String contains) { return new ContainsName(column, contains);
	}

	public static Filter containsIgnoreCase(int column,@NonNull String contains) { return new ContainsIgnoreCaseIndex(column, contains);
	}

	public static Filter containsIgnoreCase(String column,@NonNull String contains) { return new ContainsIgnoreCaseName(column, contains);
	}

	/**
	 * A null column value fails here as well as in contains.
	 */
	public static Filter notContains(int column,@NonNull String notContains) { return ref -> { final String s = ref.getString(column); return s != null && !s.contains(notContains); };
	}

	public static Filter notContains(String column,@NonNull String notContains) { return ref -> {final String s = ref.getString(column); return s != null && !s.contains(notContains); };
	}

	/**
	 * A null column value passes, because containsIgnoreCase returns false for null and the result
	 * is negated; this differs from notContains.
	 */
	public static Filter notContainsIgnoreCase(int column,@NonNull String notContains) { return ref -> !StringUtils.containsIgnoreCase(ref.getString(column), notContains);
	}

	public static Filter notContainsIgnoreCase(String column, @NonNull String notContains) { return ref -> !StringUtils.containsIgnoreCase(ref.getString(column), notContains);
	}

	/**
	 * Reversed containment: the record's value must be a substring of the given text. For example,
	 * the value "ab" passes for the text "xabc".
	 */
	public static Filter containedIn(int column, @NonNull String contained) { return ref -> { final String s = ref.getString(column); return s != null && contained.contains(s); };
	}

	public static Filter containedIn(String column,@NonNull String contained) { return ref -> { final String s = ref.getString(column); return s != null && contained.contains(s); };
	}

	/**
	 * A null column value fails both containedIn and notContainedIn.
	 */
	public static Filter notContainedIn(int column,@NonNull String notContained) { return ref -> { final String s = ref.getString(column); return s != null && !notContained.contains(s); };
	}

	public static Filter notContainedIn(String column,@NonNull String notContained) { return ref ->  { final String s = ref.getString(column); return s != null && !notContained.contains(s); };
	}

	public static Filter startsWith(int column,@NonNull String startsWith) { return new StartsWithIndex(column, startsWith);
	}

	public static Filter startsWith(String column,@NonNull String startsWith) { return new StartsWithName(column, startsWith);
	}

	public static Filter startsWithIgnoreCase(int column,@NonNull String startsWith) { return new StartsWithIgnoreCaseIndex(column, startsWith);
	}

	public static Filter startsWithIgnoreCase(String column,@NonNull String startsWith) { return new StartsWithIgnoreCaseName(column, startsWith);
	}

	public static Filter endsWith(int column,@NonNull String endsWith) { return new EndsWithIndex(column, endsWith);
	}

	public static Filter endsWith(String column,@NonNull String endsWith) { return new EndsWithName(column, endsWith);
	}

	public static Filter endsWithIgnoreCase(int column,@NonNull String endsWith) { return new EndsWithIgnoreCaseIndex(column, endsWith);
	}

	public static Filter endsWithIgnoreCase(String column,@NonNull String endsWith) { return new EndsWithIgnoreCaseName(column, endsWith);
	}

	private static class DistinctBy implements Filter {
		/**
		 * Seen keys are kept for the life of the filter and never cleared, so one instance filters
		 * a single pass; reusing it on a second pass rejects every key already seen. Memory grows
		 * with the number of distinct keys.
		 */
		final Set<IndexKey> indexKeys = ConcurrentHashMap.newKeySet();
		final Function<Record, IndexKey> function;

		private DistinctBy(Function<Record, IndexKey> function) {
			super();
			this.function = function;
		}

		@Override
		public boolean test(Record ref) {
			// The key comes only from the extractor, so two records count as duplicates exactly
			// when their IndexKeys are equal.
			final IndexKey indexKey = function.apply(ref);
			// The contains-then-add pair is not atomic: two threads testing records with the same
			// key at once can both see it absent and both pass. Set.add returning true would be
			// the single-step form of this check.
			if(indexKeys.contains(indexKey)) {
				return false;
			}
			indexKeys.add(indexKey);
			return true;
		}
	}

	/**
	 * Creates a stateful Filter where it checks for unique combination of values for the given columnIndexes.<br>
	 * Only the first record of each combination passes through; the filter remembers the combinations it has seen.
	 *
	 * <p>
	 * <pre>
	 * {@code
	 * 	filter = Filters.distinctBy(0,1,2)
	 * }
	 * </pre>
	 *
	 * Here Records with unique combinations of values of columns 0,1 and 2 will pass through this
	 *
	 * @param columnIndexes the collection of column indexes in the record
	 *
	 * @return New filter
	 */
	public static Filter distinctBy(@NonNull int...columnIndexes) {
		// The key is built from the column values at the given indexes, in that order.
		return new DistinctBy(ref -> IndexKey.detectFromRecord(ref, columnIndexes));
	}

	/**
	 * Creates a stateful Filter where it checks for unique combination of values for the given columnNames.<br>
	 * Only the first record of each combination passes through; the filter remembers the combinations it has seen.
	 *
	 * <p>
	 * <pre>
	 * {@code
	 * 	filter = Filters.distinctBy("col1","col2","col3")
	 * }
	 * </pre>
	 *
	 * Here Records with unique combinations of values of columns "col1", "col2" and "col3" will pass through this
	 *
	 * @param columnNames the collection of column names in the record
	 *
	 * @return New filter
	 */
	public static Filter distinctBy(@NonNull String... columnNames) {
		return new DistinctBy(ref -> IndexKey.detectFromRecord(ref, columnNames));
	}

	/**
	 * Creates a stateful Filter where it checks for unique combination of keys extracted by the given set of Functions.<br>
	 * <p>
	 * <pre>
	 * {@code
	 * 	filter = Filters.distinctBy(key1Function, key2Function)
	 * }
	 * </pre>
	 *
	 * Here records with unique combinations of keys will pass through this.
	 *
	 * @param keyExtractors the collection of functions that helps to extract the keys from the records
	 *
	 * @return New filter
	 */
	@SafeVarargs
	public static Filter distinctBy(@NonNull Function<Record, ?>... keyExtractors) {
		return new DistinctBy(ref -> {
			// One slot per extractor, in the given order; swapping extractors changes the key
			// layout but not which records count as duplicates.
			final Object[] keys = new Object[keyExtractors.length];
			for(int i=0; i<keyExtractors.length;i++) {
				keys[i] = keyExtractors[i].apply(ref);
			}
			return IndexKey.from(keys);
		});
	}

	/**
	 * Creates a filter that checks whether columns in the primary key of the record is equal to the given values (order of Columns in PK is considered)
	 *
	 * @param tableName the table in which the records reside
	 * @param values the values to compare with
	 * @return New filter
	 */
	public static Filter equalByColumnsInPK(@NonNull String tableName, @NonNull List<?> values) {

		// The primary key column order from the table definition decides which value is matched to
		// which column, so values must be given in that order.
		final TableDefinition td = MUtils.getTableDefinitionByName(tableName);
		final List<String> columnNames = td.getPrimaryKey().getColumnList();
		final int size = values.size();

		// A size mismatch is rejected up front; without it the loop would index past the end of
		// one of the lists.
		if(columnNames.size() != size) {
			throw new IllegalArgumentException("Number of PrimaryKey Columns ("+columnNames.size()+") in table ["+tableName+"] doesn't match with the number ("+size+") of values given");
		}
		// A single-column key returns the plain equality filter, avoiding an Ands wrapper around
		// one element.
		if(size == 1) {
			final Object value = values.get(0);
			final String columnName = columnNames.get(0);
			// Each value goes through MUtils.validateValue for its column before the filter is
			// built, so the comparison uses the value it returns rather than the raw input.
			final Object newValue = MUtils.validateValue(value, columnName, td);
			return Filters.equal(columnName, newValue);
		}
		else {
			final Filter[] filters = new Filter[size];
			for(int i=0; i<size; i++) {
				final Object value = values.get(i);
				final String columnName = columnNames.get(i);
				final Object newValue = MUtils.validateValue(value, columnName, td);
				filters[i] = Filters.equal(columnName, newValue);
			}
			return new Ands(filters);
		}
	}

	/**
	 * Creates a filter that checks whether columns of the record is equal to the given values (order of Columns is considered)
	 *
	 * @param columnNames the columns in which the records reside
	 * @param values the values to compare with
	 * @return New filter
	 */
	public static Filter equalByColumns(@NonNull List<String> columnNames, @NonNull List<?> values) {
		final int size = values.size();

		// Columns and values are paired by position, so both lists must have the same length.
		if(columnNames.size() != size) {
			throw new IllegalArgumentException("Number of Columns ("+columnNames.size()+") doesn't match with the number ("+size+") of values given");
		}
		// Same single-column shortcut as equalByColumnsInPK, but the values are used as given,
		// without validation against a table definition.
		if(size == 1) {
			final Object value = values.get(0);
			final String columnName = columnNames.get(0);
			return Filters.equal(columnName, value);
		}
		else {
			final Filter[] filters = new Filter[size];
			for(int i=0; i<size; i++) {
				final Object value = values.get(i);
				final String columnName = columnNames.get(i);
				// A null value here becomes an is-null check, because equal(String, Object) maps
				// null to isNull.
				filters[i] = Filters.equal(columnName, value);
			}
			return new Ands(filters);
		}
	}

	/**
	 * Throws even on reflective access, so the class is never instantiated.
	 */
	private Filters() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}

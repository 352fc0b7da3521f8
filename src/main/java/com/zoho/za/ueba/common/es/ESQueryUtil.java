/*
 * Static factory helpers that turn plain arguments into Elasticsearch query, aggregation and sort
 * builders. Shorter terms and top-hits overloads delegate to fuller ones, passing null for options
 * they don't use. A null size, sort or partition argument leaves that setting at the library
 * default. Wildcard helpers escape the user text before adding their own * wildcards, the nested
 * terms helper recurses to chain one terms aggregation per field, and the date histogram helper
 * shifts its bounds and offset by the JVM's raw time-zone offset.
 */
package com.zoho.za.ueba.common.es;

import java.util.Calendar;
import java.util.List;

import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ExtendedBounds;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESQueryUtil
{
    /**
     * Private so the class is used only through its static methods.
     */
    private ESQueryUtil()
    {

    }

    public static IdsQueryBuilder getIdsQueryBuilder(String... ids)
    {
        return new IdsQueryBuilder().addIds(ids);
    }

    public static TermQueryBuilder getTermQueryBuilder(String field, Object value)
    {
        return new TermQueryBuilder(field, value);
    }

    public static TermsQueryBuilder getTermsQueryBuilder(String field, List value)
    {
        return new TermsQueryBuilder(field, value);
    }

    /**
     * Backslashes are escaped first; otherwise the backslashes added before * and ? would be
     * doubled again. Example: a*b\c becomes a\*b\\c, so * and ? in the input match literally.
     */
    private static String escapeStringForWildcardQuery(String value)
    {
        return value.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
    }

    public static WildcardQueryBuilder getContainsWildcardQueryBuilder(String field, String value)
    {
        // Example: the value log? gives *log\?*, which matches any text containing the literal
        // log?.
        String val = "*" + escapeStringForWildcardQuery(value) + "*";
        return new WildcardQueryBuilder(field, val);
    }

    public static WildcardQueryBuilder getStartsWithWildcardQueryBuilder(String field, String value)
    {
        return new WildcardQueryBuilder(field, escapeStringForWildcardQuery(value) + "*");
    }

    public static WildcardQueryBuilder getEndsWithWildcardQueryBuilder(String field, String value)
    {
        return new WildcardQueryBuilder(field, "*" + escapeStringForWildcardQuery(value));
    }

    /**
     * Both bounds are inclusive; the lt, gt, lte and gte helpers below each set a single bound.
     */
    public static RangeQueryBuilder getRangeQueryBuilder(String field, Object gte, Object lte)
    {
        return new RangeQueryBuilder(field).gte(gte).lte(lte);
    }

    public static RangeQueryBuilder getLessThanRangeQueryBuilder(String field, Object lessThan)
    {
        return new RangeQueryBuilder(field).lt(lessThan);
    }

    public static RangeQueryBuilder getGreaterThanRangeQueryBuilder(String field, Object greaterThan)
    {
        return new RangeQueryBuilder(field).gt(greaterThan);
    }

    public static RangeQueryBuilder getLessThanOrEqualToRangeQueryBuilder(String field, Object lessThan)
    {
        return new RangeQueryBuilder(field).lte(lessThan);
    }

    public static RangeQueryBuilder getGreaterThanOrEqualToRangeQueryBuilder(String field, Object greaterThan)
    {
        return new RangeQueryBuilder(field).gte(greaterThan);
    }

    /**
     * A null operator keeps the library default; AND in any case selects Operator.AND, and every
     * other string selects Operator.OR.
     */
    public static MatchQueryBuilder getMatchQueryBuilder(String field, Object value, String operator)
    {
        MatchQueryBuilder queryBuilder = new MatchQueryBuilder(field, value);
        if (operator != null)
        {
            queryBuilder.operator((operator.equalsIgnoreCase("AND") ? Operator.AND : Operator.OR));
        }
        return queryBuilder;
    }

    public static SumAggregationBuilder getSumAggregationBuilder(String name, String field)
    {
        SumAggregationBuilder aggregation = new SumAggregationBuilder(name).field(field);
        return aggregation;
    }

    public static CardinalityAggregationBuilder getCardinalityAggregationBuilder(String name, String field)
    {
        CardinalityAggregationBuilder aggregation = AggregationBuilders.cardinality(name).field(field);
        return aggregation;
    }

    /**
     * The Long size is converted to an Integer through its string form, so a size beyond the int
     * range throws NumberFormatException. When numberOfPartitions is given, terms are split by
     * hash into that many partitions and only partitionIndex is returned. partitionIndex must then
     * be non-null so it can be unboxed.
     */
    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Long size, Integer partitionIndex, Integer numberOfPartitions)
    {
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).field(field);
        if (size != null)
        {
            aggregation.size(Integer.valueOf(size.toString()));
        }
        if (numberOfPartitions != null)
        {
            aggregation.includeExclude(new IncludeExclude(partitionIndex, numberOfPartitions));
        }
        return aggregation;
    }

    /**
     * Same as the field overload, but buckets are keyed by the script's result instead of a field
     * value.
     */
    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, Script script, Integer size, Integer partitionIndex, Integer numberOfPartitions)
    {
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).script(script);
        if (size != null)
        {
            aggregation.size(Integer.valueOf(size.toString()));
        }
        if (numberOfPartitions != null)
        {
            aggregation.includeExclude(new IncludeExclude(partitionIndex, numberOfPartitions));
        }
        return aggregation;
    }

    /**
     * sortField key orders buckets by term, and any other value orders them by document count.
     * sortOrder ASC in any case sorts ascending and any other value descending; sortOrder must be
     * non-null when sortField is set.
     */
    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String sortField, String sortOrder, Integer partitionIndex, Integer numberOfPartitions)
    {
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).field(field);
        if (size != null)
        {
            aggregation.size(size);
        }
        if (numberOfPartitions != null)
        {
            aggregation.includeExclude(new IncludeExclude(partitionIndex, numberOfPartitions));
        }

        if (sortField != null)
        {
            if (sortField.equalsIgnoreCase("key"))
            {
                aggregation.order(BucketOrder.key(sortOrder.equalsIgnoreCase("ASC")));

            }
            else
            {
                aggregation.order(BucketOrder.count(sortOrder.equalsIgnoreCase("ASC")));
            }
        }
        return aggregation;
    }

    /**
     * Documents lacking the field are counted in a bucket keyed by missingText instead of being
     * left out.
     */
    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String sortField, String sortOrder, String missingText)
    {
        TermsAggregationBuilder termsAggregationBuilder = getTermsAggregationBuilder(name, field, size, sortField, sortOrder, null, null);
        termsAggregationBuilder.missing(missingText);
        return termsAggregationBuilder;
    }

    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String sortField, String sortOrder)
    {
        return getTermsAggregationBuilder(name, field, size, sortField, sortOrder, null, null);
    }

    /**
     * Uses library defaults for size and order, with no partitioning.
     */
    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field)
    {
        return getTermsAggregationBuilder(name, field, null, null, null, null, null);
    }

    /**
     * Starts the recursion at the first field, with Integer.MAX_VALUE as the bucket size at every
     * level.
     */
    public static AggregationBuilder getNestedTermsAggregationBuilder(String[] fields, String[] missingFieldDataTypes, boolean needSource)
    {
        return getNestedTermsAggregationBuilder(fields, missingFieldDataTypes, 0, Integer.MAX_VALUE, needSource);
    }

    /**
     * Builds one terms aggregation per field from index onward, each named after its field and
     * holding the next as its sub-aggregation. Example: fields {user, host} give terms user
     * containing terms host. fields must be non-empty and missingFieldDataTypes at least as long.
     * A String type puts documents lacking the field under "-", and any other type puts them under
     * 0.
     */
    public static AggregationBuilder getNestedTermsAggregationBuilder(String[] fields, String[] missingFieldDataTypes, int index, int size, boolean needSource)
    {
        if (fields.length == index + 1)
        {
            TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms(fields[index]).field(fields[index]).missing((missingFieldDataTypes[index].equals("String") ? "-" : 0)).size(size);
            if (needSource)
            {
                // With needSource, each leaf bucket gets its single top document with _source,
                // sorted on the leaf field descending.
                TopHitsAggregationBuilder topHitsAggregationBuilder = getTopHitsAggregationBuilder("TOP_HITS", 1, fields[index], "DESC", true);
                termsAggregationBuilder.subAggregation(topHitsAggregationBuilder);
            }
            return termsAggregationBuilder;
        }
        return AggregationBuilders.terms(fields[index]).field(fields[index]).missing((missingFieldDataTypes[index].equals("String") ? "-" : 0)).subAggregation(getNestedTermsAggregationBuilder(fields, missingFieldDataTypes, index + 1, size, needSource)).size(size);
    }

    public static MaxAggregationBuilder getMaxAggregationBuilder(String name, String field)
    {
        MaxAggregationBuilder aggregation = AggregationBuilders.max(name).field(field);
        return aggregation;
    }

    /**
     * sortOrder asc in any case gives ascending order and any other value descending; sortOrder
     * must be non-null when sortField is set.
     */
    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, String sortField, String sortOrder)
    {
        TopHitsAggregationBuilder aggregation = AggregationBuilders.topHits(name);
        if (size != null)
        {
            aggregation.size(size);
        }
        if (sortField != null)
        {
            aggregation.sort(sortField, sortOrder.equalsIgnoreCase("asc") ? SortOrder.ASC : SortOrder.DESC);
        }
        return aggregation;
    }

    public static DateHistogramAggregationBuilder getDateHistogramAggregationBuilder(String name, String field, String interval, Integer intervalperiod, boolean keyed, Long extendedBoundsMin, Long extendedBoundsMax, String customOffset)
    {
        DateHistogramAggregationBuilder aggregation = AggregationBuilders.dateHistogram(name).field(field);
        aggregation.dateHistogramInterval(getDateHistogramInterval(interval, intervalperiod));
        aggregation.keyed(keyed);
        // getRawOffset ignores daylight saving. Example: in a UTC+05:30 zone it is 19800000 ms, so
        // both bounds move forward by 19800000. The default offset then becomes -19800000ms, which
        // puts daily bucket edges at local midnight rather than UTC midnight.
        long timeZOneoffset = Calendar.getInstance().getTimeZone().getRawOffset();
        if (extendedBoundsMin != null && extendedBoundsMax != null)
        {
            // Extended bounds are set only when both ends are given; they let the histogram return
            // empty buckets across the whole range.
            aggregation.extendedBounds(new ExtendedBounds(extendedBoundsMin + timeZOneoffset, extendedBoundsMax + timeZOneoffset));
        }
        // A caller's offset string replaces the time-zone shift entirely.
        if (customOffset != null)
        {
            aggregation.offset(customOffset);
        }
        else
        {
            aggregation.offset("-" + timeZOneoffset + "ms");
        }

        return aggregation;
    }

    /**
     * Matches the interval case-insensitively. year and month ignore intervalperiod; the other
     * units use it as a multiplier when it is non-null. Example: hour with 6 gives six-hour
     * buckets. An unknown unit returns null, and a null interval throws NullPointerException.
     */
    private static DateHistogramInterval getDateHistogramInterval(String interval, Integer intervalperiod)
    {
        DateHistogramInterval dateHistogramInterval = null;
        if (interval.equalsIgnoreCase("year"))
        {
            dateHistogramInterval = DateHistogramInterval.YEAR;
        }
        else if (interval.equalsIgnoreCase("month"))
        {
            dateHistogramInterval = DateHistogramInterval.MONTH;
        }
        else if (interval.equalsIgnoreCase("day"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.DAY : DateHistogramInterval.days(intervalperiod);
        }
        else if (interval.equalsIgnoreCase("hour"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.HOUR : DateHistogramInterval.hours(intervalperiod);
        }
        else if (interval.equalsIgnoreCase("minute"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.MINUTE : DateHistogramInterval.minutes(intervalperiod);
        }
        else if (interval.equalsIgnoreCase("second"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.SECOND : DateHistogramInterval.seconds(intervalperiod);
        }

        return dateHistogramInterval;
    }

    /**
     * When needSource is false, hits are returned without their _source documents.
     */
    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, String sortField, String sortOrder, boolean needSource)
    {
        return getTopHitsAggregationBuilder(name, size, sortField, sortOrder).fetchSource(needSource);
    }

    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, String sortField, String sortOrder, String[] includes, String[] excludes)
    {
        return getTopHitsAggregationBuilder(name, size, sortField, sortOrder).fetchSource(includes, excludes);
    }

    /**
     * Builds the same sort as getFieldSortBuilders; only the declared return type differs.
     */
    public static SortBuilder<?> getFieldSortBuilder(String fieldName, SortOrder sortOrder)
    {
        return new FieldSortBuilder(fieldName).order(sortOrder);
    }

    public static FieldSortBuilder getFieldSortBuilders(String fieldName, SortOrder sortOrder)
    {
        return new FieldSortBuilder(fieldName).order(sortOrder);
    }

    /**
     * Passing null skips the single-field sort, and the given sort list is applied instead.
     */
    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, List<SortBuilder<?>> sorts, String[] includes, String[] excludes)
    {
        return getTopHitsAggregationBuilder(name, size, null, null).sorts(sorts).fetchSource(includes, excludes);
    }
}

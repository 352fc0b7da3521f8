/*
 * Static helpers for log search that pick index names by the numeric suffix in their name and wrap
 * an Elasticsearch query with a TIME range and optional HOSTID/APPID/INSTANCEID constraints. They
 * also flatten raw records into ordered string rows of per-log-type view fields and parse user
 * query text into Lucene queries through a QueryParser subclass that rewrites every term.
 * getLogTypeFromRecord feeds both normalizeRecords and getFieldValue, and getFieldValue turns
 * numeric severities into names via convertToSeverityString. Parsing reads static state: the
 * quoting and hyphen flags set through the setters, the severity inverse maps built in the static
 * block, and wildcardCharacters, loaded lazily on the first term.
 */
package com.adventnet.logsearch.index.util;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.ingest.IndexNameProvider;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class LogSearchUtils
{
	private static Logger logger = Logger.getLogger(LogSearchUtils.class.getName());

	public static final String  TIME_FIELD_STRING      = "TIME";
	public static final String  SEVERITY_FIELD_STRING  = "SEVERITY";
	public static final String  LOGTYPE_FIELD_STRING   = "LOGTYPE";
	public static final String  FORMATID_FIELD_STRING  = "FORMATID";
	public static final String  CUSTOM_LOGTYPE         = "customLogtype";
	public static final int     DEFAULT_FACET_RESULTS_COUNT = 10;
	
	/**
	 * Markup wrapped around highlighted matches; getLogTypeFromRecord and convertToSeverityString
	 * strip it off before reading a value.
	 */
	public static final String HIGHLIGHT_PREFIX = "<em class='searchNewHighLight'>";	
	public static final String HIGHLIGHT_SUFFIX = "</em>";

	
	/**
	 * Millisecond-precision pattern that can be passed as the Format argument of
	 * longTimeToDateTimeString.
	 */
	public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Stays null until the first term rewrite loads it from the "wildcard.charcaters" property,
	 * split on commas, and stays null if that load throws.
	 */
	public static String[] wildcardCharacters= null;
	/**
	 * Set true after the first load attempt, whether or not it worked, so a missing property is
	 * looked up only once.
	 */
	public static boolean isWildcharCharactersCheck = false;
	/**
	 * When true, every term value without '*' or '?' is quoted during parsing, and the
	 * message-field quoting rule is skipped.
	 */
	public static boolean useQuotesInSearch = false;
	
	/**
	 * When false, a query term that is only "-" is replaced by a term query on field "*" with
	 * value "*".
	 */
	public static boolean useOnlyHyphenInSearch = false;
	
	public static void setUseQuotesInSearch(boolean useQuotes)
	{
		useQuotesInSearch = useQuotes;
	}
	
	public static void setUseOnlyHyphenInSearch(boolean useHyphenOnlyInSearch)
	{
		useOnlyHyphenInSearch = useHyphenOnlyInSearch;
	}

	/**
	 * Keeps an index when the number in its name is at least the lower bound and, if endTimeSec is
	 * non-null, at most endTimeSec. The number is the last "_" segment, or the second-to-last when
	 * basedOnCreatedTime is true. The lower bound depends on the index type and is 0 when
	 * startTimeSec is null. For example, with startTimeSec=1000000 a daily-type index ending in
	 * 913700 is kept, because its bound is 1000000-86400=913600. Names that fail to split or parse
	 * are printed and skipped.
	 */
	public static HashSet<String> getIndicesInRange(Set<String> allLogIndicesSet, Long startTimeSec, Long endTimeSec, boolean basedOnCreatedTime) {

		logger.fine("filtering indices[basedOnCreatedTime=" + basedOnCreatedTime + "] between " + startTimeSec + " and " + endTimeSec + " in " + allLogIndicesSet);

		//Discard unmapped indices from index range analysis
		if(ReIndexingUtil.getUnMappedIndices().size() > 0)
		{
			// This removes entries from the caller's own set, not from a copy.
			allLogIndicesSet.removeAll(ReIndexingUtil.getUnMappedIndices());
			logger.info("Unmapped indices found. Will be migrated on next schedule. Indices excluded in filter : " + ReIndexingUtil.getUnMappedIndices());
		}

		long dayIndexStartTime = 0;
		long monthIndexStartTime = 0;
		if(startTimeSec != null) {
			// Daily-type indices get a lower bound one day (86400 s) before the requested start.
			dayIndexStartTime = startTimeSec - TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);

			// ElasticUtils works in milliseconds, so the start is scaled up by 1000 and the result
			// scaled back down to seconds.
			monthIndexStartTime = ElasticUtils.getMonthlyIndexStartDateInMillis(startTimeSec*1000l)/1000l;
		}

		HashSet<String> selIndicesList = new HashSet<>();
		for(String logIndex: allLogIndicesSet){
			try {
				String[] splits = logIndex.split("_");
				DAEUtils.IndexType indexType = DAEUtils.IndexType.getIndexType(splits[0] + "_");
				// The parameter is reused to hold this index's lower bound, chosen per index
				// according to whether its type is monthly.
				startTimeSec = IndexNameProvider.MONTHLY_INDEX_TYPES.contains(indexType) ? monthIndexStartTime : dayIndexStartTime;
				
				// A name with no "_" has only one segment, so index length-2 is -1; the exception
				// is caught below and the name is skipped.
				String numStr = basedOnCreatedTime ? splits[splits.length-2] : splits[splits.length-1];
				long curDate = Long.parseLong(numStr);
				
				if(curDate < startTimeSec){
					continue;
				}
				if(endTimeSec != null && curDate > endTimeSec){
					continue;
				}
				selIndicesList.add(logIndex);
			}catch(Exception e) {e.printStackTrace();}
		}
		return selIndicesList;
	}
	/**
	 * Filters on the last name segment, with both bounds always present.
	 */
	public static HashSet<String> getIndicesInRange(Set<String> allLogIndicesSet, long startInSec, long endInSec) {
		return getIndicesInRange(allLogIndicesSet, startInSec, endInSec, false);
	}
	/**
	 * Integer division truncates the bounds, for example 1699999 ms becomes 1699 s.
	 */
	public static HashSet<String> getAllLogIndicesInRange(long startInMillis, long endInMillis) {
		return getIndicesInRange(LogIndexer.getLogIndicesSet(), startInMillis/1000, endInMillis/1000);
	}
	
	public static String longTimeToDateTimeString(long timeStamp, Format format)
	{
		Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(timeStamp);
	    // DateFormat accepts a Number and treats it as epoch milliseconds.
	    return format.format(timeStamp);
	}
	
	/**
	 * All clauses are must, so a hit needs the query and a TIME value in [start, end], inclusive
	 * at both ends. The access part is a bool of only should clauses, so at least one of them must
	 * match: a record passes when its HOSTID, APPID or INSTANCEID is in the corresponding listed
	 * values.
	 */
	public static BoolQueryBuilder applyTimeRangeAndSelectHosts(QueryBuilder queryBuilder, long startTimeInMills, long endTimeInMills,  Map<String, Collection<?>> accessMap) {
		
		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery(TIME_FIELD_STRING) .from(startTimeInMills).to(endTimeInMills);
		BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(queryBuilder)
						.must(timeRangeQueryBuilder);
		
		if(accessMap != null && (accessMap.containsKey("HOSTID") || accessMap.containsKey("APPID") || accessMap.containsKey("INSTANCEID"))) {
			BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();

            if (accessMap.containsKey("HOSTID")){
                QueryBuilder selHostsBuilder = QueryBuilders.termsQuery("HOSTID", accessMap.get("HOSTID"));
                accessConstrainQuery.should(selHostsBuilder);
            }
            if (accessMap.containsKey("APPID")) {
                QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("APPID", accessMap.get("APPID"));
                accessConstrainQuery.should(selAppsBuilder);
            }
            if (accessMap.containsKey("INSTANCEID")) {
                QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("INSTANCEID", accessMap.get("INSTANCEID"));
                accessConstrainQuery.should(selAppsBuilder);
            }
		
			resultQueryBuilder.must(accessConstrainQuery);
		}
		return resultQueryBuilder;
	}

	/**
	 * Builds the same query as the four-argument overload and then adds additionalQuery as one
	 * more must clause.
	 */
	public static BoolQueryBuilder applyTimeRangeAndSelectHosts(QueryBuilder queryBuilder, long startTimeInMills, long endTimeInMills,  Map<String, Collection<?>> accessMap, QueryBuilder additionalQuery) {

		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery(TIME_FIELD_STRING) .from(startTimeInMills).to(endTimeInMills);
		BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(queryBuilder)
				.must(timeRangeQueryBuilder);

		if(accessMap != null && (accessMap.containsKey("HOSTID") || accessMap.containsKey("APPID") || accessMap.containsKey("INSTANCEID"))) {
			BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();

			if (accessMap.containsKey("HOSTID")){
				QueryBuilder selHostsBuilder = QueryBuilders.termsQuery("HOSTID", accessMap.get("HOSTID"));
				accessConstrainQuery.should(selHostsBuilder);
			}
			if (accessMap.containsKey("APPID")) {
				QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("APPID", accessMap.get("APPID"));
				accessConstrainQuery.should(selAppsBuilder);
			}
			if (accessMap.containsKey("INSTANCEID")) {
				QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("INSTANCEID", accessMap.get("INSTANCEID"));
				accessConstrainQuery.should(selAppsBuilder);
			}

			resultQueryBuilder.must(accessConstrainQuery);
		}
		// additionalQuery is applied whether or not the access constraint applies.
		if (additionalQuery != null) {
			resultQueryBuilder.must(additionalQuery);
		}
		return resultQueryBuilder;
	}
	
	public static String getLogTypeFromRecord(Map<String, Object> singleRecordMapStringVsObject) {
		return getLogTypeFromRecord(singleRecordMapStringVsObject, null);
	}
	/**
	 * Builds a candidate key list in which each configured log-type field name is preceded by its
	 * aliases. The value of the first key present in the record is returned lowercased, or null
	 * when no key is present. For example, with a field "LOGTYPE" aliased to ["type"], "type" is
	 * checked before "LOGTYPE".
	 */
	public static String getLogTypeFromRecord(Map<String, Object> singleRecordMapStringVsObject, String[] logTypesKeyArrayParams) {
		String[] logTypesKeyArray;
		if(logTypesKeyArrayParams != null) {
			logTypesKeyArray = logTypesKeyArrayParams;
		}else{
			logTypesKeyArray = LogIndexingAPI.getInstance().getLogTypeFieldNames();
		}
		
		List<String> logTypesKeyList = new ArrayList<>();
		HashMap<String, List<String>> aliasFieldNames = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
		for(String logTypeKey : logTypesKeyArray) {
			List<String> currAliasFields = aliasFieldNames.get(logTypeKey);
			if(currAliasFields!=null){
				logTypesKeyList.addAll(currAliasFields);
			}
			logTypesKeyList.add(logTypeKey);
		}
		
		String result = null;
		for(String logTypeKey: logTypesKeyList)
		{
			if(singleRecordMapStringVsObject.containsKey(logTypeKey))
			{
				result = singleRecordMapStringVsObject.get(logTypeKey).toString();
				break;
			}
		}
		if(result == null)
		{
			logger.fine("Cannot find logType from list:" + logTypesKeyList + " in the record" + singleRecordMapStringVsObject);
		}
		else
		{
			result = result.toLowerCase();
			if(result.contains(HIGHLIGHT_PREFIX.toLowerCase()))
			{
				//if result has highlight, then highliter also adds value to the field, so that remove that part here.
				//Sample: result=<em>app_log_template</em>, result=<em class='searchNewHighLight'>172.22.66.16</em>
				
				int prefixIndex = result.indexOf(HIGHLIGHT_PREFIX) + HIGHLIGHT_PREFIX.length() + 1;
				//next index of HIGHLIGHT_PREFIX is always going to be HIGHLIGHT_SUFFIX at end of the string
				int suffixIndex = result.indexOf(HIGHLIGHT_SUFFIX);
				// Since result is lowercased, indexOf with the mixed-case prefix returns -1, so
				// prefixIndex is -1+31+1=31, which is where the value starts when the prefix opens
				// the string. For example, "<em class='searchnewhighlight'>app</em>" has its
				// suffix at 34, giving substring(31,34)="app".
				result = result.substring(prefixIndex, suffixIndex);
			}
		}
		return result;
	}

	
	/**
	 * Uses the configured alias map and log-type field names and adds no extra fields.
	 */
	public static List<LinkedHashMap<String, String>> normalizeRecords(List<Map<String, Object>> records, Map<String, List<String>> customTypeVsFieldsMap, HashSet<String> excludeFields,boolean includeRowIdAndUnixTime)
	{
		return normalizeRecords(records,customTypeVsFieldsMap,excludeFields,includeRowIdAndUnixTime,null,null);
	}
	
	/**
	 * View fields for records whose log type cannot be found.
	 */
	private static String[] unknownLogTypeViewFields = new String[] {"MESSAGE", TIME_FIELD_STRING, LOGTYPE_FIELD_STRING, "HOSTNAME"};
	/**
	 * View fields for records whose log type has no entry in the type-to-fields map.
	 */
	private static String[] deletedLogTypeViewFields = new String[] {"MESSAGE", TIME_FIELD_STRING, "HOSTNAME"};
	
	/**
	 * Turns each record into an insertion-ordered row of the view fields for its log type,
	 * followed by the optional ROWID, UUID and UNIX_TIME, then the includeFields, then a constant
	 * "Search Type" marker. Each value is resolved through aliases, has severity numbers turned
	 * into names, has line breaks flattened, and is "-" when absent.
	 */
	public static List<LinkedHashMap<String, String>> normalizeRecords(List<Map<String, Object>> records, Map<String, List<String>> customTypeVsFieldsMap, HashSet<String> excludeFields,boolean includeRowIdAndUnixTime,HashMap<String, List<String>> fieldNamesAliasesParam,String[] logTypeFieldNamesParam, String... includeFields)
	{
		HashMap<String, List<String>> fieldNamesAliases;
		if(fieldNamesAliasesParam != null)
		{
			fieldNamesAliases = fieldNamesAliasesParam;
		}
		else
		{
			fieldNamesAliases = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
		}
		HashMap<String, String> fieldNamesInverseMap = new HashMap<>();
		for(Map.Entry<String, List<String>> fieldNamesAlias: fieldNamesAliases.entrySet())
		{
			for(String fieldName: fieldNamesAlias.getValue())
			{
				fieldNamesInverseMap.put(fieldName, fieldNamesAlias.getKey());
			}
		}
		Map<String, List<String>> defaultTypeVsFieldsMap = LogIndexingAPI.getInstance().getTypeVsViewFieldsMap();
		Map<String, List<String>> typeVsFieldsMap = new LinkedHashMap<>();
		// Custom entries replace default entries for the same log type, and LinkedHashMap keeps
		// the default key order.
		typeVsFieldsMap.putAll(defaultTypeVsFieldsMap);
		if(customTypeVsFieldsMap != null)
		{
			typeVsFieldsMap.putAll(customTypeVsFieldsMap);
		}
		List<LinkedHashMap<String, String>> normalizedRecords = new ArrayList<>();
		for(Map<String, Object> record: records)
		{
			LinkedHashMap<String, String> normalizedRecord = new LinkedHashMap<>();
			String logType = getLogTypeFromRecord(record,logTypeFieldNamesParam);
			List<String> viewFieldsList = null;
			// A customLogtype entry takes precedence over per-type lists, so every record then
			// uses that one list whatever its own log type.
			if(typeVsFieldsMap.containsKey(CUSTOM_LOGTYPE))
			{
				viewFieldsList = typeVsFieldsMap.get(CUSTOM_LOGTYPE);
			}
			else if(logType == null)
			{
				viewFieldsList = Arrays.asList(unknownLogTypeViewFields);
			}
			else if(typeVsFieldsMap.containsKey(logType))
			{
				viewFieldsList = typeVsFieldsMap.get(logType);
			}
			else // log type deleted, only essential fields to be shown.
			{
				viewFieldsList = Arrays.asList(deletedLogTypeViewFields);
			}
			for(String viewField: viewFieldsList)
			{
                Object fieldValue = getFieldValue(record, fieldNamesAliases, viewField);
                if(fieldValue == null)
                {
                	normalizedRecord.put(viewField,"-");
                    continue;
                }
                String fieldValueStr = fieldValue.toString();
				// The two-character breaks come first in the alternation, so "a\r\nb" becomes "a
				// b" rather than "a  b".
				fieldValueStr = fieldValueStr.replaceAll("\n\r|\r\n|\r|\n", " ");
                normalizedRecord.put(viewField, fieldValueStr);
			}
			
			
            if(includeRowIdAndUnixTime)
            {
            	// When the flag is set, all three keys must be present in every record because
            	// their values are dereferenced directly.
            	normalizedRecord.put("ROWID",record.get("ROWID").toString());
            	normalizedRecord.put("UUID",record.get("UUID").toString());
            	normalizedRecord.put("UNIX_TIME",record.get("UNIX_TIME").toString());
            }
            
            for(String field: includeFields)
            {
            	// A missing include field becomes "-", as a missing view field does.
            	normalizedRecord.put(field,record.getOrDefault(field,"-").toString());
            }
            
            normalizedRecord.put("Search Type", "Basic");
			normalizedRecords.add(normalizedRecord);
		}
		return normalizedRecords;
	}
	
	public static List<LinkedHashMap<String, String>> normalizeRecords(List<Map<String, Object>> records, Map<String, List<String>> customTypeVsFieldsMap, HashSet<String> excludeFields)
	{
		return normalizeRecords(records,customTypeVsFieldsMap,excludeFields,false);
	}
	
	/**
	 * Checks each requested name followed by its aliases and returns the value of the first key
	 * present in the record. If SEVERITY is among the candidates, the value is passed through
	 * convertToSeverityString, using the Windows table when the record's log type contains
	 * "windows".
	 */
	public static Object getFieldValue(Map<String, Object> record, Map<String, List<String>> fieldNameVsAliasFieldNames, String... fieldNames)
	{
		List<String> fieldNamesList = new ArrayList<>();
		for(String fieldName: fieldNames)
		{
			fieldNamesList.add(fieldName);
			if(fieldNameVsAliasFieldNames.containsKey(fieldName))
			{
				fieldNamesList.addAll(fieldNameVsAliasFieldNames.get(fieldName));
			}
		}
		Object fieldValue = null;
        for(String fieldName: fieldNamesList)
        {
	        	if(record.containsKey(fieldName))
	        	{
	        		fieldValue = record.get(fieldName);
	        		break;
	        	}
        }
        //convert severity number to its name, keeping the highlight if present
        if(fieldNamesList.contains(SEVERITY_FIELD_STRING) && fieldValue != null)
        {
        		// The one-argument overload uses the configured log-type field names and not any
        		// names a caller passed to normalizeRecords.
        		String logType = getLogTypeFromRecord(record);
        		boolean isWinType = logType != null && logType.toLowerCase().contains("windows");
        		fieldValue = convertToSeverityString(fieldValue, isWinType);
        }
        return fieldValue;
	}
	
	
	/**
	 * The array position is the numeric severity: 3 means "error" in the first table but "success"
	 * in the Windows table.
	 */
	private static String[] linSeverityValues = {"emergency","alert","critical","error","warning","notice","information","debug"};
	private static String[] winSeverityValues = {"error","warning","information","success","failure"};
	
	/**
	 * Name-to-number maps used by the query parser to match severity names typed by users against
	 * stored numbers.
	 */
	private static Map<String, Integer> linSeverityInverseMap = new HashMap<>();
	private static Map<String, Integer> winSeverityInverseMap = new HashMap<>();
	/**
	 * Runs after both arrays are initialised, because static initialisers run in textual order.
	 */
	static
	{
		for(int i=0; i< linSeverityValues.length; i++)
		{
			linSeverityInverseMap.put(linSeverityValues[i] , i);
		}
		for(int i=0; i< winSeverityValues.length; i++)
		{
			winSeverityInverseMap.put(winSeverityValues[i] , i);
		}
	}
	
	/**
	 * Strips any highlight markup, parses the rest as an int and maps it through the chosen table,
	 * restoring the highlight around the name. For example, a highlighted "4" on a non-Windows log
	 * becomes the highlighted "warning". Non-numeric input and numbers outside the table (e.g. 9)
	 * come back as the original object, unchanged.
	 */
	public static Object convertToSeverityString(Object severityValueObj, boolean isWinLog)
	{
		int severityValue = -1;
		boolean highLightFlag = false;
		try
		{
			String severityValueStr = severityValueObj.toString();
			if(severityValueStr.contains(HIGHLIGHT_PREFIX))
			{
				highLightFlag = true;
				severityValueStr = severityValueStr.replace(HIGHLIGHT_PREFIX, "");
				severityValueStr = severityValueStr.replace(HIGHLIGHT_SUFFIX, "");
				severityValueStr = severityValueStr.trim();
			}
			severityValue = Integer.parseInt(severityValueStr);
		}catch(Exception e)
		{
			logger.log(Level.FINE, "severity number parsing failed", e);
			return severityValueObj;
		}
		String[] selSeverityValues = isWinLog ? winSeverityValues : linSeverityValues;
		if(severityValue >= 0 && severityValue < selSeverityValues.length)
		{
			if(!highLightFlag)
			{
				return selSeverityValues[severityValue];
			}
			else
			{
				return HIGHLIGHT_PREFIX + selSeverityValues[severityValue] + HIGHLIGHT_SUFFIX;
			}
		}
		return severityValueObj;
	}

	private static final String DQ = "\"";

	/**
	 * Only a lowercase " and " with surrounding spaces is upgraded to the AND operator, and one
	 * trailing "_|_" is dropped. A new parser is built for each call, so the term state it carries
	 * never spans two queries. A ParseException is rethrown as an unchecked RuntimeException.
	 */
	public static Query formatLogSearchQuery(String queryStr) {

		queryStr = queryStr.replaceAll(" and ", " AND ");

		String emptyEnd = "_|_";
		if (queryStr.endsWith(emptyEnd)) {
			queryStr = queryStr.substring(0, queryStr.length() - emptyEnd.length());
		}
		
		// With a null default field, bare terms reach newTermQuery with a null field, which is
		// what triggers the prevVal prefixing.
		QueryParser parser = new CustomQueryParser(null, new KeywordAnalyzer(), LogIndexingAPI.getInstance().getAliasFieldNamesMap());
		
		parser.setAllowLeadingWildcard(true);
		
		try {
			return parser.parse(queryStr);
		} catch (ParseException e) {
			throw new RuntimeException("Parsing failed", e);
		}
	}
	/**
	 * Rewrites every term query produced during parsing: it escapes and optionally quotes the
	 * value, expands field aliases, and matches severity names against their numeric forms.
	 */
	private static class CustomQueryParser extends QueryParser
	{
		private  Map<String, List<String>> fieldAliasMap;
		//collects field-less terms so they are prefixed to the next field name
		private String prevVal;
		public CustomQueryParser(String f, Analyzer a, Map<String, List<String>> fieldAliasMap) {
			super(f, a);
			this.fieldAliasMap = fieldAliasMap;
			// Adjacent clauses without an operator are combined with AND.
			super.setDefaultOperator(Operator.AND);

		}
		@Override
		protected Query newTermQuery(Term term)
		{
			String termField  = term.field();
			// Parentheses in a field name are backslash-escaped before the name is used in a Term.
			if (termField != null && (termField.contains("(") || termField.contains(")"))) {
				termField = termField.replace("(", "\\(").replace( ")", "\\)");
			}
			// The term's bytes are decoded back to text, giving the value without any surrounding
			// quotes.
			String withoutQuotes  = Term.toString(term.bytes());

			if(termField == null)
			{
				if(prevVal == null)
				{
					prevVal=withoutQuotes;
				}
				else
				{
					prevVal = prevVal + " " +withoutQuotes;
				}
				return null;
			}

			if(prevVal != null)
			{
				termField=prevVal + " "+termField;
				prevVal = null;
			}

			boolean isWildCardSearch = false;
			if(wildcardCharacters==null && !isWildcharCharactersCheck){
				try
				{
					wildcardCharacters = Node.getDaeProperties().getProperty("wildcard.charcaters").split(",");
					
				}
				catch(Exception e)
				{
					logger.fine("Exception while getting wildcardCharacters from dae properties : "+e.toString());
				}
				isWildcharCharactersCheck = true;
				
			}
			
			// The wildcard check below runs on this escaped form of the value.
			String modifiedValue = QueryParser.escape(withoutQuotes);
			
			if(wildcardCharacters!=null)
			{
				for(String wildcardCharacter : wildcardCharacters)
				{
				    logger.fine("wildcardCharacter during search is : "+wildcardCharacter);
					if(modifiedValue.contains(wildcardCharacter))
					{
						isWildCardSearch = true;
						break;
					}
				}
			}
			//QueryParser.escape() escapes '*' and '?'. Revert them
			modifiedValue = modifiedValue.replace("\\*","*");
			modifiedValue = modifiedValue.replace("\\?","?");

			//escape white space
			modifiedValue = modifiedValue.replace(" ","\\ ");
			// The raw value is checked for '*' and '?', so a wildcard term stays unquoted even
			// when quoting is switched on.
			if(useQuotesInSearch){
				if(!withoutQuotes.contains("*") && !withoutQuotes.contains("?"))
					modifiedValue = DQ + modifiedValue + DQ;  //do not include in quotes if wildcarding is added
			}
			else if(super.token != null && super.token.toString().startsWith(DQ) && super.token.toString().endsWith(DQ)) {
				// Quotes are kept only when the user quoted the current token, the field is one of
				// the default message fields, and no configured wildcard character appears in the
				// value.
				if(Arrays.asList(ElasticUtils.DEFAULT_MESSAGE_FIELDS).contains(termField) && !isWildCardSearch)  //keep quotes for non-wildcard message field searches
					modifiedValue = DQ + modifiedValue + DQ;
			}
			// For example, MESSAGE:"disk full" becomes the value "disk\ full" wrapped in double
			// quotes.
			Term modifiedTerm = new Term(termField, modifiedValue);

			Query result = super.newTermQuery(modifiedTerm);
			// The lookup uses the field name after any prevVal prefix. A match ORs the original
			// query with the same value on each alias field, and an aliased field skips the
			// severity expansion below.
			if(fieldAliasMap != null && fieldAliasMap.containsKey(termField)) {
				BooleanQuery.Builder boolQueryBuild = super.newBooleanQuery();
				boolQueryBuild.add(result, BooleanClause.Occur.SHOULD);
				List<String> aliasFields = fieldAliasMap.get(modifiedTerm.field());

				for(String field: aliasFields) {
					Term aliasTerm = new Term(field, modifiedTerm.bytes());
					Query aliasQuery = super.newTermQuery(aliasTerm);
					boolQueryBuild.add(aliasQuery, BooleanClause.Occur.SHOULD);
				}
				result = boolQueryBuild.build();
			}
			else if(SEVERITY_FIELD_STRING.equals(termField))
			{
				BooleanQuery.Builder boolQueryBuild = super.newBooleanQuery();
				boolQueryBuild.add(result, BooleanClause.Occur.SHOULD);
				
				// Lookup is case-insensitive. For example, "warning" yields SEVERITY:warning OR
				// (SEVERITY:1 AND HOSTTYPE:windows) OR (SEVERITY:4 AND NOT HOSTTYPE:windows).
				if(winSeverityInverseMap.containsKey(withoutQuotes.toLowerCase()))
				{
					Term aliasNumTerm = new Term(termField, "" + winSeverityInverseMap.get(withoutQuotes.toLowerCase()));
					Term aliasWinTerm = new Term("HOSTTYPE","windows");
					Query aliasNumQuery = super.newTermQuery(aliasNumTerm);
					Query aliasWinQuery = super.newTermQuery(aliasWinTerm);
					BooleanQuery.Builder winBoolQueryBuilder = super.newBooleanQuery();
					winBoolQueryBuilder.add(aliasNumQuery, BooleanClause.Occur.MUST);
					winBoolQueryBuilder.add(aliasWinQuery, BooleanClause.Occur.MUST);
					Query winBoolQuery = winBoolQueryBuilder.build();
					boolQueryBuild.add(winBoolQuery, BooleanClause.Occur.SHOULD);
				}
				if(linSeverityInverseMap.containsKey(withoutQuotes.toLowerCase()))
				{
					Term aliasNumTerm = new Term(termField, "" + linSeverityInverseMap.get(withoutQuotes.toLowerCase()));
					Term aliasLinTerm = new Term("HOSTTYPE","windows");
					Query aliasNumQuery = super.newTermQuery(aliasNumTerm);
					Query aliasLinQuery = super.newTermQuery(aliasLinTerm);
					BooleanQuery.Builder linBoolQueryBuilder = super.newBooleanQuery();
					linBoolQueryBuilder.add(aliasNumQuery, BooleanClause.Occur.MUST);
					// MUST_NOT limits the non-Windows number to hosts whose HOSTTYPE is not
					// windows.
					linBoolQueryBuilder.add(aliasLinQuery, BooleanClause.Occur.MUST_NOT);
					Query linBoolQuery = linBoolQueryBuilder.build();
		
					boolQueryBuild.add(linBoolQuery, BooleanClause.Occur.SHOULD);
				}
				result = boolQueryBuild.build();
			}
			// The recursive call takes the field "*" path, and since "*" is not "-" it does not
			// recurse again. Any alias or severity expansion built above is discarded, and " - "
			// also matches because of trim.
			if(!useOnlyHyphenInSearch && withoutQuotes.trim().equals("-"))
			{	
				//a lone hyphen matches everything
				result = newTermQuery(new Term("*", "*"));
			}
			return result;
		}
	}
}

/*
 * Turns stored report filter rows into nested filter maps and evaluates those maps against JSON
 * records. getfilterMap reads filter, column and pivot rows from one query result and builds a
 * priority-keyed map, expanding pivot columns into groups of conditions. isFilterMatched walks
 * that map, recursing into groups, and computes one boolean per priority. It combines them either
 * left to right by each entry's logical operator or by a textual pattern. Any exception during
 * evaluation is logged and reported as no match.
 */
package com.zoho.za.ueba.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class ReportFilter {
	
	private ReportFilter(){}
	
	/**
	 * Builds the report filters from the UEBAFilterDetails rows, keyed by priority.
	 * Single filter key value pair
	 * "COLUMN_NAME", "COLUMN_DATA_TYPE", "RELATIONAL_OPERATOR", "VALUE", "LOGICAL_OPERATOR"
	 * 
	 * Grouped filter key value pair
	 * "filterArray" - nested filters keyed by level
	 * "LOGICAL_OPERATOR" - value of logical operator
	 * 
	 * **/	
	public static LinkedHashMap<Integer,HashMap<String,Object>> getfilterMap(SelectQuery query,String languageSuffix)
	{
		LinkedHashMap<Integer,HashMap<String,Object>> linkedHashMap = new LinkedHashMap<>();
		try
		{
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty())
			{
				Iterator<?> itr = dObj.getRows("UEBAFilterDetails");
				while(itr.hasNext())
				{
					Row filterRow = (Row) itr.next();
					// The column and pivot rows are looked up inside the same DataObject, so the
					// query passed in must also fetch UEBAColumns and UEBAPivotColumns.
					Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), filterRow.get("COLUMN_ID"), 0);
					Row columnRow = dObj.getRow("UEBAColumns", criteria);
					criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), filterRow.get("COLUMN_ID"), 0);
					Iterator<?> pivotRowsItr = dObj.getRows("UEBAPivotColumns", criteria);
					String value = (String) filterRow.get("VALUE");
					int relationalOp = (Integer) filterRow.get("RELATIONAL_OPERATOR");
					int dataType = (Integer) columnRow.get("COLUMN_DATA_TYPE");
					Integer logicalOp = (Integer) filterRow.get("LOGICAL_OPERATOR");
					
					HashMap<String,Object> filterMap;
					// A column with pivot rows becomes one group per pivot row. In each group the
					// pivot column must satisfy the filter and UEBA_SUB_CATEGORY_ID must equal
					// that row's subcategory, joined by 101 (AND). Groups carry 102, which the
					// sequential evaluator treats as OR because it is not 101.
					if(pivotRowsItr.hasNext()) 
					{
						LinkedHashMap<Integer,HashMap<String,Object>> pivotColumnsLinkedHashMap = new LinkedHashMap<>(); 
						int i = 1;
						while (pivotRowsItr.hasNext())
						{
							LinkedHashMap<Integer,HashMap<String,Object>> filterArray = new LinkedHashMap<>();
							Row pivotColumnRow = (Row) pivotRowsItr.next();
							filterArray.put(1, constructFilterMap((String)pivotColumnRow.get("COLUMN_NAME"), dataType, relationalOp, value, 101));
							filterArray.put(2, constructFilterMap("UEBA_SUB_CATEGORY_ID", 2, 0, pivotColumnRow.get("SUB_CATEGORY_ID"), 101));	
							pivotColumnsLinkedHashMap.put(i, constructFilterMap(filterArray,  102));
							i++;
						}
						filterMap = constructFilterMap(pivotColumnsLinkedHashMap, logicalOp);
					}
					else
					{
						String columnName = (String) columnRow.get("COLUMN_NAME");
						// Subcategory names are converted to their ids with ReportUtil, and the
						// filter is rewritten as a numeric equality on UEBA_SUB_CATEGORY_ID.
						if(columnName.equals("UEBA_SUB_CATEGORY_NAME"))
						{
							value = ReportUtil.getSubcategoryIds(value, relationalOp, languageSuffix);
							// When no id is found, -1 is used so the value is never empty.
							if(value.isEmpty()) 
							{
								value = "-1";
							}
							columnName = "UEBA_SUB_CATEGORY_ID";
							relationalOp = 0;
							dataType = 2;
						}
						filterMap = constructFilterMap(columnName, dataType, relationalOp, value, logicalOp);
					}
					// Keyed by PRIORITY, so a repeated priority overwrites the earlier filter; on
					// an exception the map built so far is returned.
					linkedHashMap.put((Integer)filterRow.get("PRIORITY"), filterMap);
				}
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return linkedHashMap;
	}
	
	private static HashMap<String, Object> constructFilterMap(String columnName,int dataType,int relationalOp,Object value,Integer logicalOp)
	{
		HashMap<String, Object> filterMap = new HashMap<>();
		
		filterMap.put("COLUMN_NAME", columnName);
		filterMap.put("COLUMN_DATA_TYPE", dataType);	
		filterMap.put("RELATIONAL_OPERATOR", relationalOp);
		filterMap.put("VALUE", value);	
		filterMap.put("LOGICAL_OPERATOR", logicalOp);
		
		return filterMap;
	}
	
	private static HashMap<String, Object> constructFilterMap(LinkedHashMap<Integer,HashMap<String,Object>> filterDetails,Integer logicalOp)
	{
		HashMap<String, Object> filterMap = new HashMap<>();
		
		filterMap.put("filterArray", filterDetails);
		filterMap.put("LOGICAL_OPERATOR", logicalOp);
		
		return filterMap;
	}
	
	
	
	/**
	 * filterDetails  
	 * key - level = Int , value - object 
	 * 
	 * checks the filtervalue for json object
	 * */
	public static boolean isFilterMatched(JSONObject object, LinkedHashMap<Integer,HashMap<String,Object>> filterDetails, String filterPattern)
	{
		boolean matched = false;
		try 
		{
			// Arrays are indexed by priority minus one, so priorities must run 1 to n without
			// gaps. A gap leaves a null slot or an out-of-range index, either of which throws and
			// yields false.
			Boolean[] statusMap = new Boolean[filterDetails.size()];
			Object[] logicalOpMap = new Object[filterDetails.size()];
			
			for (Map.Entry<Integer,HashMap<String,Object>> filters : filterDetails.entrySet())
			{
				boolean status;
				Integer priority = filters.getKey();
				HashMap<String,Object> filterMap = filters.getValue();
				LinkedHashMap<Integer,HashMap<String,Object>> filterArray = (LinkedHashMap<Integer, HashMap<String, Object>>) filterMap.get("filterArray");
				if(filterArray != null)
				{
					// Nested groups are evaluated with a null pattern, so they always combine by
					// their entries' logical operators.
					status = isFilterMatched(object,filterArray, null);
				}
				else
				{
					String columnName = filterMap.get("COLUMN_NAME").toString();
					Object value = object.opt(columnName);
					// A record without the column fails this filter but still records its logical
					// operator for the combination step.
					if(value == null )
					{
						statusMap[priority-1] = false;
						logicalOpMap[priority-1] = filterMap.get("LOGICAL_OPERATOR");
						continue;
					}
					int dataType = (int) filterMap.get("COLUMN_DATA_TYPE");
					int relationalOp = (int) filterMap.get("RELATIONAL_OPERATOR");
					Object filterValue = filterMap.get("VALUE");
					if(columnName.equals("SEVERITY")) 
					{
						// For SEVERITY the record's value is first converted with AlertUtil using
						// the record's UEBA_CATEGORY_ID before comparing.
						value =  AlertUtil.getSeverityValue(object.getInt("UEBA_CATEGORY_ID"), value);
					}
					status = checkColumnMatch(value,filterValue,dataType,relationalOp);
				}
				logicalOpMap[priority-1] = filterMap.get("LOGICAL_OPERATOR");
				statusMap[priority-1] = status;
			}
			matched = checkOverAllFilterMatch(filterPattern,statusMap,logicalOpMap);
			LogWriter.ALERT.log(Level.FINE, "ReportFilter filter Match status : {0}", matched);
		}catch (Exception e) {
			
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return matched;
	}

	private static boolean checkColumnMatch(Object value, Object filterValue, int dataType, int relationOp) {

		boolean matched = false;
		// Data type 1 compares as case-insensitive text and 2 as long integers; any other type
		// never matches. The stored VALUE is split into a list by AlertUtil.formList.
		if(dataType == 1)
		{
			matched = compareStringValue(value, AlertUtil.formList(filterValue.toString()), relationOp);
		}
		else if(dataType == 2)
		{
			matched = compareNumericValue(value, AlertUtil.formList(filterValue.toString()), relationOp);
		}
		return matched;
	}

	private static boolean compareStringValue(Object value, List<Object> filterValues, int relationOp) 
	{
		boolean flag = false;
		String valueStr = value.toString().toLowerCase();
		// Positive operators stop at the first hit, giving any-of semantics; negative ones stop at
		// the first miss, giving all-of. For value "abc" and list ["x","abc"], operator 0 ends
		// true at "abc" and operator 2 ends false at "abc". An empty list gives false.
		for (Object filterValue : filterValues) 
		{
			String filterValueStr = filterValue.toString().toLowerCase();
			boolean status = compareStringValue(valueStr, filterValueStr, relationOp);
			if(status)
			{
				flag = true;
				// equal, starts with, ends with, contains
				if(relationOp == 0 || relationOp == 10 || relationOp == 11 || relationOp == 12)
				{	
					break;
				}
			}
			else
			{
				flag = false;
				// not equal, not contains
				if(relationOp == 2 || relationOp == 13)
				{	
					break;
				}	
			}
		}
		return flag;
	}

	private static boolean compareStringValue(String valueStr, String filterValueStr, int relationOp) 
	{

		boolean matched = false;
		if(relationOp == 0)
		{
			matched = valueStr.equals(filterValueStr);
		}
		else if(relationOp == 2)
		{
			matched = !valueStr.equals(filterValueStr);
		}
		else if(relationOp == 10)
		{
			matched = valueStr.startsWith(filterValueStr);
			
		}
		else if(relationOp == 11)
		{
			matched = valueStr.endsWith(filterValueStr);
		}
		else if(relationOp == 12)
		{
			matched = valueStr.contains(filterValueStr);
		}
		else if(relationOp == 13)
		{
			matched = !valueStr.contains(filterValueStr);
		}
		return matched;
	}
	
	private static boolean compareNumericValue(Object value, List<Object> filterValues, int relationOp)
	{
		boolean flag = false;
		// A non-numeric record or filter value throws NumberFormatException, which isFilterMatched
		// catches and reports as no match.
		long valueL =  Long.parseLong(value.toString());
		for (Object filterValue : filterValues)
		{
			long filterValueL =  Long.parseLong(filterValue.toString());
			boolean status = compareNumericValue(valueL, filterValueL, relationOp);
			if(status)
			{
				flag = true;
				// Only operators 0 and 2 are handled; the loop uses the same early exits as the
				// text comparison.
				if(relationOp == 0)
				{	
					break;
				}
			}
			else
			{
				flag = false;
				if(relationOp == 2)
				{	
					break;
				}	
			}
		}
		return flag;
	}
	
	private static boolean compareNumericValue(long valueL, long filterValueL, int relationOp)
	{	
		boolean matched = false;
		if(relationOp == 0)
		{
			matched =  valueL == filterValueL;
		}
		else if(relationOp == 2)
		{
			matched = valueL != filterValueL;
		}
		return matched;
	}
	
	private static boolean checkOverAllFilterMatch(String filterPattern, Boolean[] statusMap, Object[] logicalOpMap)
	{
		boolean matched = false;
		// A blank pattern falls back to the per-filter logical operators. A single filter's status
		// is returned directly, and an empty filter map fails on index 0.
		if (statusMap.length > 1)
		{
			if(filterPattern == null || filterPattern.isEmpty()) 
			{
				matched = checkOverAllFilterMatch(statusMap, logicalOpMap);
			}
			else 
			{
				matched = checkOverAllFilterMatch(filterPattern.trim(), statusMap);
			}
			
		}
		else
		{
			matched = statusMap[0];
		}
		return matched;
		
	}
	
	private static boolean checkOverAllFilterMatch(Boolean[] statusMap, Object[] logicalOpMap)
	{
		boolean matched = statusMap[0];
		// The first entry's operator is ignored, and the rest fold left to right with no
		// precedence. Statuses T, F, T with operators AND, OR give (T and F) or T = true.
		for (int i = 1; i < statusMap.length; i++)
		{
			// 101 is AND, anything else is treated as OR
			if((int)logicalOpMap[i] == 101)
			{
				matched &= statusMap[i];
			}
			else
			{
				matched |= statusMap[i];
			}
		}
		return matched;
	}
	
	private static boolean checkOverAllFilterMatch(String filterPattern,Boolean[] statusMap)
	{
		// The pattern alternates index and operator separated by single spaces, for example "0 and
		// 1 or 2". Indexes address the status array directly, so 0 means priority 1, and
		// evaluation runs left to right like the operator-based fold.
		String[] patternSplit = filterPattern.split(" ");
		boolean matched = statusMap[Integer.parseInt(patternSplit[0])];
		for (int i = 1; i < patternSplit.length; i= i+2) 
		{
			int priority = Integer.parseInt(patternSplit[i+1]);
			if(patternSplit[i].toLowerCase().equals("and"))
			{
				matched &= statusMap[priority];
			}
			else
			{
				matched |= statusMap[priority];
			}
			
		}
		return matched;
	}
	
	
}

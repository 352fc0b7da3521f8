/*
 * Turns saved report filters into Elasticsearch bool queries and turns event records into paged
 * JSON table data for display. A filter list runs through generateFilterQuery. That method calls
 * getFilterElementQuery for each condition, getVerifiedUserQuery for pivot user columns, and
 * getSubcategoryIds plus getQueryConstantsType for database-backed comparisons. Both table
 * builders read startValue and rangeValue from tableInputParams after
 * UEBACustomViewAPI.getReportTableRangeList has run on it. They write one cell per configured
 * column, move the TIME cell to the front, and convert severity codes to display text. Each public
 * method logs its failures and returns an empty or partial result instead of throwing.
 */
package com.zoho.za.ueba.client.api.reports.reportsdisplay;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsDisplayUtil {
	
	private ReportsDisplayUtil(){	
	}
	
	/**
	 * Builds the query for one condition from its searchColumn, searchType and searchValue keys. A
	 * searchType outside the six handled ones leaves the query empty, and so does any exception,
	 * such as a missing searchColumn. The wildcard cases cast the value to String, so a non-string
	 * value ends in the catch.
	 */
	public static BoolQueryBuilder getFilterElementQuery(JSONObject filterElement,Boolean isWindows, String langSuffix){
		try{
			BoolQueryBuilder query = new BoolQueryBuilder();
			String selectedField = filterElement.optString("searchColumn", null);
			String selectionType = filterElement.optString("searchType", null);
			Object fieldValue = filterElement.get("searchValue");
			// A subcategory-name filter is answered from the database, not the index. The
			// comparison, negative ones included, is applied in SQL, so the matching ids always go
			// into a positive must terms query on the id field.
			if(selectedField.equalsIgnoreCase("UEBA_SUB_CATEGORY_NAME")){
				List idList = getSubcategoryIds("SUB_CATEGORY", fieldValue.toString(), selectionType,langSuffix);
				query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", idList));
				return query;
			}
			// Severity is stored as a numeric code, so the text typed by the user is mapped back
			// with the Windows or syslog scale chosen by the caller.
			if(selectedField.equals("SEVERITY")) {
				fieldValue = isWindows ? WindowsSeverityConverter.convertForSearch(fieldValue) : SysLogSeverityConverter.convertForSearch(fieldValue);
			}
			switch(selectionType){
				case "equals":
					query.must(ESQueryUtil.getTermQueryBuilder(selectedField, fieldValue));
					break;
				case "notEquals":
					query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, fieldValue));
					break;
				case "contains":
					query.must(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String)fieldValue));
					break;
				case "notContains":
					query.mustNot(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String)fieldValue));
					break;
				case "startsWith":
					query.must(ESQueryUtil.getStartsWithWildcardQueryBuilder(selectedField, (String)fieldValue));
					break;
				case "endsWith":
					query.must(ESQueryUtil.getEndsWithWildcardQueryBuilder(selectedField, (String)fieldValue));
					break;
			}
			return query;
		}catch(Exception e){
			LogWriter.GENERAL.severe("Exception in SearchObject.getFilterElementQuery: "+LogWriter.getStackTrace(e));
		}
		return new BoolQueryBuilder();
	}

	/**
	 * Returns the ids of SubCategory rows whose localized name column matches the value. The
	 * column name is the given name plus languageSuffix. The list is empty when nothing matches or
	 * the lookup fails.
	 */
	public static List<Long> getSubcategoryIds(String columnName, String value, String queryType, String languageSuffix){
		List<Long> idList = new ArrayList<>();
	    try{
				// query comparator constants: 12 contains, 13 not contains, 10 starts with, 11 ends with, 1 not equal, 0 equal
				int queryConstant = 0;
				// Any type not listed, "equals" included, keeps the default comparator 0.
				switch(queryType){
					case "contains":
						queryConstant = 12;
						break;
					case "notContains":
						queryConstant = 13;
						break;
					case "startsWith":
						queryConstant = 10;
						break;
					case "endsWith":
						queryConstant = 11;
						break;
					case "notEquals":
						queryConstant = 1;
						break;
				}
			columnName = columnName + languageSuffix;
			SelectQuery selectQuery  = new SelectQueryImpl(Table.getTable("SubCategory"));    
			    selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));    
			    selectQuery.addSelectColumn(Column.getColumn("SubCategory", columnName));    
			    Criteria criteria = new Criteria(Column.getColumn("SubCategory", columnName), value, queryConstant, false);
			    selectQuery.setCriteria(criteria);
			    DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			    if( ! dobj.isEmpty()) {    
			     Iterator iter= dobj.getRows("SubCategory");    
			     while(iter.hasNext()) {    
			      Row row = (Row) iter.next(); 
				  // The id is parsed from its string form, so whatever numeric type the row holds
				  // ends up as a Long.
				  idList.add(Long.parseLong(row.get("SUB_CATEGORY_ID").toString()));
				 }    
				}
			}catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return idList;
	}
	
	/**
	 * Builds one page of table rows from events given as JSON strings. The full list is sliced
	 * here using the 1-based startValue. Example: startValue 11 and rangeValue 10 read list
	 * indexes 10 to 19 and give rowIds 11 to 20.
	 */
	public static JSONObject getEventTableData(List<String> eventDetails, JSONArray allColumnList, JSONObject tableInputParams, Long reportId, ADSResourceBundle rb,Locale locale, List<String> excludeColumnNames) {
		JSONObject returnData = new JSONObject();
		// Removes nulls from the caller's list itself, so totalCount and the slice bounds count
		// only real events.
		eventDetails.removeAll(Collections.singleton(null)); 
		try {
			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
			String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
			boolean isWindows=false;
			if(categoryName.equalsIgnoreCase("Windows")){
				isWindows=true;
			}
			// This call must come first, because the loop below reads startValue and rangeValue
			// with getInt. A missing key throws and leaves returnData empty.
			UEBACustomViewAPI.getReportTableRangeList(tableInputParams);
			int eventLength = eventDetails.size();
			if(eventLength == 0) {
				tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.no_data_available"));
			}
			// totalCount is the full event count, not the page size, so the client can page
			// through the results.
			tableInputParams.put("totalCount",eventLength);
			JSONArray eventDataList = new JSONArray();
			int startValue = tableInputParams.getInt("startValue");
			for(int j=startValue-1; j<eventDetails.size() && j< (startValue-1+tableInputParams.getInt("rangeValue")); j++) {
				JSONArray rowArray = new JSONArray();
				for(int i=0; i<allColumnList.length(); i++) {
					String columnValue = allColumnList.getJSONObject(i).optString("columnAlias", null);
					int columnType = allColumnList.getJSONObject(i).optInt("columnType");
					Boolean keyFound = false;
					if(eventDetails.get(j) != null){
						String event = eventDetails.get(j);
						JSONObject eventObject = new JSONObject(event);
						// Keys are compared without regard to case, and only the first match per
						// column is used.
						Iterator iterator = eventObject.keys(); 
						while(iterator.hasNext()) {
							String key =  iterator.next().toString();
							if(key.equalsIgnoreCase(columnValue)){
								keyFound = true;
								String value = eventObject.get(key).toString();
								try{
									if(columnType == UEBAColumnType.TIME.getType()) {
									  value = DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(value)), locale);
									}
								}catch(Exception e){
									LogWriter.EXCEPTION.severe("Exception in converting Date "+e.getMessage());
								}
								if(key.equals("SEVERITY")) {
									// Severity must be an integer string at this point, otherwise
									// parseInt throws and the whole table build ends in the outer
									// catch.
									Integer severity = Integer.parseInt(value);
									value = isWindows ? WindowsSeverityConverter.convertForDisplay(severity).toString() : SysLogSeverityConverter.convertForDisplay(severity).toString();
									}
								JSONObject rowData = new JSONObject();
								rowData.put("bgColumn", false);
								rowData.put("visible", true);
								rowData.put("isData", true);
								rowData.put("columnAlias", key);
								// For an auditor with masking active, an excluded column's cell is
								// left out of the row. Because keyFound is already true, no "-"
								// placeholder is added either.
								if(!DataMaskUtil.maskedFields.isEmpty() &&  ReportUtil.excludedColumns.contains(key.toUpperCase()) && UEBATechnicianHandler.isAuditor()){
									continue;
								}else 
									rowData.put("columnValue", value);
								// TIME always goes first, even when it is in excludeColumnNames.
								// Example: with rowArray [A, B], the TIME cell replaces A at index
								// 0 and A is appended, giving [TIME, B, A].
								if(key.equalsIgnoreCase("TIME")){
									if(rowArray.length()>0)
									{
										JSONObject firstRowData = rowArray.getJSONObject(0);
										rowArray.put(0, rowData);
										rowArray.put(firstRowData);
									}
									else
										rowArray.put(rowData);
								}else if(!excludeColumnNames.contains(key))
									rowArray.put(rowData);
								break;
							}
						}
						// A column the event lacks still gets a "-" cell, so rows stay aligned
						// with the column list. Excluded columns are the exception.
						if(!keyFound) {
							JSONObject rowData = new JSONObject();
							rowData.put("bgColumn", false);
							rowData.put("visible", true);
							rowData.put("isData", true);
							rowData.put("columnAlias", columnValue);
							rowData.put("columnValue", "-");
							if(columnValue.equalsIgnoreCase("TIME")){
								if(rowArray.length()>0)
								{
									JSONObject firstRowData = rowArray.getJSONObject(0);
									rowArray.put(0, rowData);
									rowArray.put(firstRowData);
								}
								else
									rowArray.put(rowData);
							}else if(!excludeColumnNames.contains(columnValue))
							rowArray.put(rowData);
						}
					}
				}
				JSONObject eventObject = new JSONObject();
				eventObject.put("columnValues", rowArray);
				eventObject.put("rowClass", "cur-pointer");
				eventObject.put("rowId", j+1);
				eventDataList.put(eventObject);
			}	
			JSONObject tableData = new JSONObject();
			tableData.put("tableDataList", eventDataList);
			tableData.put("tableColumnList", allColumnList);
			returnData.put("tableInputParams", tableInputParams);
			returnData.put("tableData", tableData);
			
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}
	
	/**
	 * Builds table rows from event objects that are already one page, so the loop starts at index
	 * 0 and stops after rangeValue rows. Unlike getEventTableData, it sets no totalCount, and each
	 * value passes through DataMaskUtil.getHashValue for the given role.
	 */
	public static JSONObject convertEventDetailsToTableData(JSONArray eventDetails, JSONArray allColumnList, JSONObject tableInputParams,Long reportId, ADSResourceBundle rb,Locale locale, List<String> excludeColumnNames,String roleName){
		JSONObject returnData = new JSONObject();
		try{
			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
			boolean isWindows=false;
			// A category id of -1 puts the pivot-field message in place. The row loop below then
			// produces no rows.
			if(categoryId!=-1) {
				String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
				if(categoryName.equalsIgnoreCase("Windows")){
					isWindows=true;
				}
			}
			else {
			    tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.pivot_field_modified"));
			}
			UEBACustomViewAPI.getReportTableRangeList(tableInputParams);
			JSONArray eventDataList = new JSONArray();
			
			// Rows are skipped whenever emptyTableMessage is present, including when the caller
			// already set it before this call.
			if(!tableInputParams.has("emptyTableMessage")) {
			if(eventDetails!=null) {
			for(int j=0; j < eventDetails.length() && j < tableInputParams.getInt("rangeValue") ; j++) {
				JSONArray rowArray = new JSONArray();
				for(int i=0; i < allColumnList.length(); i++) {
					String columnValue = allColumnList.getJSONObject(i).optString("columnAlias", null);
					int columnType = allColumnList.getJSONObject(i).optInt("columnType");
					Boolean keyFound = false;
					// If the category is not Windows, each severity cell falls back to the event's
					// HOSTTYPE, which is checked separately for each event.
					if(eventDetails.get(j) != null) {
						JSONObject eventObject = eventDetails.getJSONObject(j);
						Iterator iterator = eventObject.keys();
						while(iterator.hasNext()){
							String key =  iterator.next().toString();
							if(key.equalsIgnoreCase(columnValue)){
								keyFound = true;
								// Values are lowercased before the date and severity steps.
								// Numeric values are not affected, but every displayed text value
								// ends up in lower case.
								String value = eventObject.get(key).toString().toLowerCase();
								// Unlike getEventTableData, spaces are stripped from the key
								// before it is checked against the excluded columns. The masking
								// check also runs before any formatting.
								if(!DataMaskUtil.maskedFields.isEmpty() && ReportUtil.excludedColumns.contains(key.toUpperCase().replaceAll(" ", ""))&& UEBATechnicianHandler.isAuditor()){
									continue;
								}
								try{
									if(columnType == UEBAColumnType.TIME.getType()) {
									  value = DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(value)), locale);
									}
								}catch(Exception e){
									LogWriter.EXCEPTION.severe("Exception in converting Date "+e.getMessage());
								}
								if(key.equals("SEVERITY")){
									boolean windowsScale = isWindows;
									if(!isWindows){
										String hostType = eventObject.optString("HOSTTYPE", null);
										windowsScale = hostType != null && hostType.equalsIgnoreCase("windows");
									}
								// Example: an event with no Windows category but HOSTTYPE
								// "Windows" is read on the Windows scale.
								Integer severity = Integer.parseInt(value);
								value = windowsScale ? WindowsSeverityConverter.convertForDisplay(severity).toString() : SysLogSeverityConverter.convertForDisplay(severity).toString();
								}
								JSONObject rowData = new JSONObject();
								rowData.put("bgColumn", false);
								rowData.put("visible", true);
								rowData.put("isData", true);
								// escapeHTML asks the display layer to escape the value, since
								// event text comes from logged data.
								rowData.put("escapeHTML", true);
								rowData.put("columnAlias", key);
								rowData.put("columnValue", DataMaskUtil.getHashValue(value,key,roleName));
								if(key.equalsIgnoreCase("TIME")) {
									if(rowArray.length() > 0) {
										JSONObject firstRowData = rowArray.getJSONObject(0);
										rowArray.put(0, rowData);
										rowArray.put(firstRowData);
									}else {
										rowArray.put(rowData);
									}
								}else if(!excludeColumnNames.contains(key)) {
									rowArray.put(rowData);
								}
								break;
							}
						}
						if(!keyFound){
							JSONObject rowData = new JSONObject();
							rowData.put("bgColumn", false);
							rowData.put("visible", true);
							rowData.put("isData", true);
							rowData.put("columnAlias", columnValue);
							rowData.put("escapeHTML", true);
							// The "-" placeholder also goes through getHashValue, so masked and
							// unmasked columns are treated the same way.
							rowData.put("columnValue", DataMaskUtil.getHashValue("-", columnValue,roleName));
							if(columnValue.equalsIgnoreCase("TIME")){
								if(rowArray.length()>0){
									JSONObject firstRowData = rowArray.getJSONObject(0);
									rowArray.put(0, rowData);
									rowArray.put(firstRowData);
								}
								else{
									rowArray.put(rowData);
								}
							}else if(!excludeColumnNames.contains(columnValue)){
								rowArray.put(rowData);
							}
						}
					}
				}
				JSONObject eventObject = new JSONObject();
				eventObject.put("columnValues", rowArray);
				eventObject.put("rowClass", "cur-pointer");
				eventObject.put("rowId", j+1);
				eventDataList.put(eventObject);
			}	
		}
        		}
        		JSONObject tableData = new JSONObject();
                tableData.put("tableDataList", eventDataList);
                tableData.put("tableColumnList", allColumnList);
                returnData.put("tableInputParams", tableInputParams);
                returnData.put("tableData", tableData);
                // Logs the final paging parameters, including any empty-table message, at info
                // level.
                LogWriter.GENERAL.info(tableInputParams.toString());
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}

	/**
	 * Combines a list of conditions into one query. Each condition can be a nested group, a pivot
	 * column list, or a plain field. Joining is driven by the operator of the following entry, and
	 * the first entry's operator is never read. Runs linked by "and" become one must group, and
	 * the groups are joined with should. Example: A, B(and), C(or) gives (A and B) or C. One group
	 * is returned as is; an empty array gives an empty query.
	 */
	public static BoolQueryBuilder generateFilterQuery(JSONArray filterArray,Boolean isWindows, String langSuffix){
		BoolQueryBuilder filterQuery = new BoolQueryBuilder();
		BoolQueryBuilder subQuery = null;
		int length = filterArray.length();
		ArrayList<BoolQueryBuilder> queryList = new ArrayList<>(length);
		try{
			for(int loop = 0; loop < length; loop++) {
				JSONObject filter = filterArray.getJSONObject(loop);
				JSONObject nextFilter = filterArray.optJSONObject(loop + 1);
				BoolQueryBuilder loopQuery;
				if (filter.has("filterArray"))
				{
					// Nested groups recurse, which allows parenthesised conditions to any depth.
					loopQuery = generateFilterQuery(filter.getJSONArray("filterArray"), isWindows, langSuffix);
				}
				else
				{
					String searchColumn = filter.getString("searchColumn");
					// A searchColumn holding a JSON array lists pivot columns. Each one can come
					// from a different subcategory, and a match on any of them is enough.
					if (searchColumn.startsWith("[{"))
					{
						loopQuery = new BoolQueryBuilder();
						JSONArray searchColumnArray = new JSONArray(searchColumn);
						for (int pivotColumn = 0; pivotColumn < searchColumnArray.length(); pivotColumn++)
						{
							JSONObject pivotColumnObject = searchColumnArray.getJSONObject(pivotColumn);
							long subCategoryId = pivotColumnObject.optLong("SUB_CATEGORY_ID", -1);
							pivotColumnObject.put("searchColumn", pivotColumnObject.getString("COLUMN_NAME"));
							pivotColumnObject.put("searchType", filter.getString("searchType"));
							pivotColumnObject.put("searchValue", filter.get("searchValue"));
							// For a user column, entities approved in the database are matched as
							// well as the raw field value, so either one satisfies the condition.
							BoolQueryBuilder query = getVerifiedUserQuery(subCategoryId, pivotColumnObject);
							query = query != null ? query.should(getFilterElementQuery(pivotColumnObject, isWindows, langSuffix)) : getFilterElementQuery(pivotColumnObject, isWindows, langSuffix);
							// When the pivot column belongs to a subcategory, the match is limited
							// to events of that subcategory. The same object is rewritten and
							// reused for this, which works because the field query above has
							// already been built.
							if (subCategoryId != -1L)
							{
								pivotColumnObject.put("searchColumn", "UEBA_SUB_CATEGORY_ID");
								pivotColumnObject.put("searchType", "equals");
								pivotColumnObject.put("searchValue", subCategoryId);
								query = new BoolQueryBuilder().must(query).must(getFilterElementQuery(pivotColumnObject, isWindows, langSuffix));
							}
							loopQuery.should(query);
						}
					}
					else
					{
						loopQuery = getFilterElementQuery(filter, isWindows, langSuffix);
					}
				}
				// A missing next entry gives an empty operator, so the last condition always
				// closes the current group.
				String nextOperator = nextFilter != null ? nextFilter.optString("operator") : "";
				if(nextOperator.equalsIgnoreCase("and")) {
					if(subQuery == null)
						subQuery = new BoolQueryBuilder();
					subQuery.must(loopQuery);
				}
				else if(subQuery != null) {
					subQuery.must(loopQuery);
					queryList.add(subQuery);
					subQuery = null;
				}
				else
					queryList.add(loopQuery);
			}
			if(queryList.size()==1) {
				filterQuery = queryList.get(0);
			}else {
				for(BoolQueryBuilder tempQuery : queryList) {
					filterQuery.should(tempQuery);
				}
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return filterQuery;
	}
	
	/**
	 * Sets the given calendar in place to 00:00:00 on January 1 (month 0) in the calendar's own
	 * time zone.
	 */
	public static Date getFirstDayOfYear(Calendar cal, int year) {
    	cal.set(year, 0, 1, 0, 0, 0);		
		return cal.getTime();
	}
	/**
	 * Sets the given calendar in place to 23:59:59 on December 31 (month 11) in the calendar's own
	 * time zone.
	 */
	public static Date getLastDayOfYear(Calendar cal, int year) {
    	cal.set(year, 11, 31, 23, 59, 59);	
		return cal.getTime();
	}

	/**
	 * Returns a query on UEBA_ENTITY_ID for approved entities whose name matches the filter value
	 * within the given subcategory. It returns null when the filter column is not that
	 * subcategory's user column, when nothing matches, or on error, and callers rely on null
	 * meaning "no extra clause".
	 */
	public static BoolQueryBuilder getVerifiedUserQuery(long subCategoryId, JSONObject filterElement)
  {
    BoolQueryBuilder verifiedQuery = null;
    try
    {
      String columnName = filterElement.getString("searchColumn");
      String searchType = filterElement.getString("searchType");
      Object columnValue = filterElement.get("searchValue");
      if (columnName.equalsIgnoreCase(EventUserMapping.getColumnNameFromPivotColumns(subCategoryId, UEBAColumnType.USER.getType())))
      {
        DataSet dataSet = null;
        Connection connection = null;
        try
        {
          SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
          query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
          query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
          // Only approved entity mappings count. The name condition uses the positive comparator,
          // and negation is applied later in the Elasticsearch query.
          Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), Boolean.valueOf(true), 0);
          criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), columnValue, getQueryConstantsType(searchType), false));
          query.setCriteria(criteria.and(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), Long.valueOf(subCategoryId), 0, false)));
          // The join chain links each entity through its mapping, the UIM configuration and the
          // category down to the subcategory, so the subcategory criterion can be applied.
          query.addJoin(new Join("UEBAUniqueEntitiesTable", "UEBAUniqueEntityADEntityMapping", new String[] { "ENTITY_ID" }, new String[] { "AD_ENTITY_ID" }, 2));
          query.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUIMConfiguration", new String[] { "IDENTIFIER_ID" }, new String[] { "MAPPING_ID" }, 2));
          query.addJoin(new Join("UEBAUIMConfiguration", "CategoryTable", new String[] { "TARGET_ACCOUNT_ID" }, new String[] { "CATEGORY_ID" }, 2));
          query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2));
          query.addJoin(new Join("SubCategoryGroup", "SubCategory", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
          connection = RelationalAPI.getInstance().getConnection();
          dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
          List<Long> entityIds = new ArrayList<>();
          while (dataSet.next()) {
            entityIds.add(dataSet.getAsLong("ENTITY_ID"));
          }
          if (!entityIds.isEmpty())
          {
            verifiedQuery = new BoolQueryBuilder();
            // For negative types, names are matched positively and the found ids are then
            // excluded. Example: notContains "adm" finds the ids whose names contain "adm" and
            // forbids them.
            if ((searchType.equalsIgnoreCase("notEquals")) || (searchType.equalsIgnoreCase("notContains"))) {
              verifiedQuery.mustNot(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", entityIds));
            } else {
              verifiedQuery.should(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", entityIds));
            }
          }
        }
        catch (Exception e)
        {
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
          // Runs whether or not the query succeeded, so the connection is never held past this
          // call.
          DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
      }
    }
    catch (Exception e)
    {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return verifiedQuery;
  }
	
	/**
	 * Maps a search type to the comparator for an entity-name match. The negative types map to
	 * their positive forms because the caller negates them. An unknown type gives -1, and so does
	 * null, since a switch on null throws and the exception is caught.
	 */
	private static int getQueryConstantsType(String searchType)
	 {
		  try
		  {
			  switch (searchType)
			  {
			  case "equals": 
			  case "notEquals": 
				  return 0;
			  case "contains": 
			  case "notContains": 
				  return 12;
			  case "startsWith": 
				  return 10;
			  case "endsWith": 
				  return 11;
			  }
		  }
		  catch (Exception e)
		  {
			  LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		  }
		  return -1;
	 }
	
}

/*
 * Builds one page of table rows as JSON for a table view. getTableModel first builds column
 * descriptors for the named table, then uses them to query the table, count the matching rows,
 * fetch one page and format each cell. Descriptor aliases pick the selected columns and the keys
 * read from each row, and each descriptor's parseType picks how its values are rendered. The
 * constructor takes the resource bundle and locale from the servlet request; they supply headers,
 * translations and date formats. Only TechnicianAudit has columns defined, so any other table name
 * yields an empty column list.
 */
package com.zoho.za.ueba.client.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableComponentHelper
{
	private String tableName;
	private ADSResourceBundle rb;
	private Locale locale;
	/**
	 * If building the ClientRequest throws, the error is logged and rb and locale stay null for
	 * the later calls.
	 */
	public TableComponentHelper(HttpServletRequest request, String tableName) 
	{
		try
		{
			this.tableName = tableName;
			ClientRequest cReq = new ClientRequest(request, null);
			rb = cReq.getRb();
			locale=cReq.getLocale();
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * sortOrder must be non-null, and only an exact "ASC" sorts ascending; "asc" or any other
	 * value sorts descending. On failure the result holds only the keys put before the error. cReq
	 * supplies the language suffix for translated searches.
	 */
	public JSONObject getTableModel(JSONObject tabInputParams, JSONObject searchData , String sortColumn, String sortOrder, ClientRequest cReq)
	{
		JSONObject returnData = new JSONObject();
		try
		{
			boolean isAscending = sortOrder.equals("ASC");
			
			JSONArray tableColumnListArray = getTableColumnList(this.tableName, searchData,sortColumn,isAscending);
			returnData.put("tableColumnList", tableColumnListArray);
			
			JSONObject tableResponseParams= getTableDataList(tableColumnListArray, tableName, sortColumn, isAscending, searchData, tabInputParams,cReq);
			
			// If getTableDataList failed before storing its results, getJSONArray throws here,
			// leaving returnData with only tableColumnList.
			JSONArray tableDataListArray = tableResponseParams.getJSONArray("tableDataListArray");
			returnData.put("tableDataList",tableDataListArray);
			
			long totalCount = tableResponseParams.getLong("totalCount");
			returnData.put("totalCount",totalCount);
			
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}

	// parse types: 0 text, 1 date, 2 i18n key, 3 JSON i18n message
	private JSONArray getTableColumnList(String tableName,JSONObject searchData,String sortColumn,Boolean isAscending)
	{
		// Each descriptor carries order, alias, header text, sortable, searchable, parseType, mask
		// type, visible and isData. The two AUDIT_ columns are searchable but not sortable.
		JSONArray columnList = new JSONArray();
		if(tableName.equals("TechnicianAudit"))
		{
			columnList.put(getColumnObject(1, "USERNAME",rb.getString("ueba.columns.technicianaudit.username"),true,true,sortColumn,isAscending,searchData,0,"NONE",true,true));
			columnList.put(getColumnObject(2, "DOMAIN_NAME",rb.getString("ueba.technician.column.domain_name"),true,false,sortColumn,isAscending,searchData,2,"NONE",true,true));
			columnList.put(getColumnObject(3, "ROLE",rb.getString("ueba.columns.technicianaudit.role"),true,false,sortColumn,isAscending,searchData,2,"NONE",true,true));
			columnList.put(getColumnObject(4, "CLIENT_IP",rb.getString("ueba.columns.technicianaudit.client_ip"),true,true,sortColumn,isAscending,searchData,0,"NONE",true,true));
			columnList.put(getColumnObject(5, "AUDIT_TIME",rb.getString("ueba.columns.technicianaudit.audit_time"),true,false,sortColumn,isAscending,searchData,1,"NONE",true,true));
			columnList.put(getColumnObject(6, "AUDIT_CATEGORY",rb.getString("ueba.columns.technicianaudit.audit_category"),false,true,sortColumn,isAscending,searchData,2,"NONE",true,true));
			columnList.put(getColumnObject(7, "AUDIT_EVENT",rb.getString("ueba.columns.technicianaudit.audit_event"),false,true,sortColumn,isAscending,searchData,2,"NONE",true,true));
			columnList.put(getColumnObject(8, "STATUS",rb.getString("ueba.columns.technicianaudit.status"),true,false,sortColumn,isAscending,searchData,2,"NONE",true,true));
			columnList.put(getColumnObject(9, "DETAILS",rb.getString("ueba.columns.technicianaudit.details"),false,false,sortColumn,isAscending,searchData,3,"NONE",true,true));
			// visible is false, so this value is fetched and sent with each row but marked not to
			// display.
			columnList.put(getColumnObject(10, "ID",rb.getString("ueba.columns.technicianaudit.details"),false,false,sortColumn,isAscending,searchData,3,"NONE",false,true));
		}
			
		return columnList;
	}
	
	private JSONObject getTableDataList(JSONArray tableColumnListArray,String tableName,String sortColumn,Boolean isAscending,JSONObject searchData,JSONObject tabInputParams,ClientRequest cReq)
	{
		JSONObject tableData = new JSONObject();
		JSONArray tableDataListArray = new JSONArray();
		try
		{
			Criteria searchCriteria = null;
			// The alias baseTable qualifies every column reference, including the join criteria
			// and the sort.
			Table baseTable = new Table(tableName,"baseTable");
			SelectQuery selectQuery = new SelectQueryImpl(baseTable);
			
			int size = tableColumnListArray.length();
			for(int j=0;j<size;j++)
			{
				// Selects exactly the descriptor aliases; these aliases are also the keys read
				// back from each result row further down.
				selectQuery.addSelectColumn(Column.getColumn(baseTable.getTableAlias(),tableColumnListArray.getJSONObject(j).optString("columnAlias",null)));
			}
			
			if (searchData != null)
			{
				// Each search entry whose value is not empty adds one criterion, and all criteria
				// are ANDed. Keys are used as base-table column names just as they arrive.
				Iterator iter = searchData.keys();
				int i=0;
				while(iter.hasNext())
				{
					String searchKey = iter.next().toString();
					Object searchValue = searchData.get(searchKey);
					if (!searchValue.equals(""))
					{
						Criteria criteria = null;
						// These columns store i18n keys, so the search joins a derived copy of
						// I18NTranslation on KEY and matches the translation column for the
						// request's language, named KEY plus the suffix from cReq.
						if(searchKey.equals("AUDIT_CATEGORY") || searchKey.equals("AUDIT_EVENT")) 
						{
							// these columns hold i18n keys, so search on the translated text
							i++;
							boolean keyQuery = true;
							SelectQuery subQuery = new SelectQueryImpl(new Table("I18NTranslation"));
							subQuery.addSelectColumn(Column.getColumn("I18NTranslation", "KEY"));
							subQuery.addSelectColumn(Column.getColumn("I18NTranslation", "KEY"+cReq.languageSuffix()));
							// The alias includes the counter, so searching both columns in one
							// query gives i18nTable1 and i18nTable2 instead of two derived tables
							// with the same alias.
							DerivedTable i18DerTable = new DerivedTable("i18nTable"+i, subQuery);
							Criteria subTableJoinCriteria =  new Criteria(Column.getColumn(baseTable.getTableAlias(), searchKey), Column.getColumn(i18DerTable.getTableAlias(), "KEY"), 0);
							Join join  = new Join(baseTable, i18DerTable, subTableJoinCriteria, 2);
							selectQuery.addJoin(join);
							if(!keyQuery)
							{
								selectQuery.addSelectColumn(Column.getColumn(i18DerTable.getTableAlias(), "KEY"));
								selectQuery.addSelectColumn(Column.getColumn(i18DerTable.getTableAlias(), "KEY"+cReq.languageSuffix()));
							}
							if(!searchValue.toString().equalsIgnoreCase(""))
							{
								criteria=new Criteria(Column.getColumn(i18DerTable.getTableAlias(), "KEY"+cReq.languageSuffix()),searchValue, 12, false);
							}
						}
						else
						{
							if(!searchValue.toString().equalsIgnoreCase(""))
							{
								criteria=new Criteria(Column.getColumn(baseTable.getTableAlias(),searchKey),searchValue, 12, false);
							}
						}
						
						if (criteria != null)
						{
							// The first criterion starts the chain and later ones are ANDed on, so
							// key order doesn't change which rows match.
							if (searchCriteria == null)
							{
								searchCriteria = criteria;
							}
							else
							{
								searchCriteria = searchCriteria.and(criteria);
							}
						}
					}
				}
			}
			
			// sortColumn goes in as a base-table column name as given; getColumnObject compares it
			// ignoring case only to mark the sorted header.
			selectQuery.addSortColumn(new SortColumn(baseTable.getTableAlias(),sortColumn,isAscending));
			
			if (searchCriteria != null)
			{
				selectQuery.setCriteria(searchCriteria);
			}
			// Counted before the range is set, so totalCount covers every matching row, not just
			// one page; a count of -1 is reported as 0.
			long tableDataTotalCount = DBUtil.countofQuery(selectQuery);
			// startValue and rangeValue are required ints; if either is missing, getInt throws and
			// the method returns an object without its results.
			selectQuery.setRange(new Range(tabInputParams.getInt("startValue"),tabInputParams.getInt("rangeValue")));
			
			if(tableDataTotalCount == -1) 
			{
				tableDataTotalCount = 0;
			}
			CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
			CustomViewManager cvManager=(CustomViewManager)BeanUtil.lookup("TableViewManager");
			ViewData viewData=cvManager.getData(cvRequest);
			CVTableModel model=(CVTableModel) viewData.getModel();
			int rowcount=model.getRowCount();
			Column[] columns=model.getColumns();
			for(long i=0;i<rowcount;i++)
			{
				HashMap row=(HashMap)model.getRow(i);
				JSONObject scheduleInfo = new JSONObject();
				for(Column column:columns)
				{
					// Uses the result column's alias, or the underlying column's alias when that
					// is null; absent values become JSONObject.NULL so the key still exists for
					// the lookup below.
					String colName=(column.getColumnAlias()!=null)?column.getColumnAlias():column.getColumn().getColumnAlias();
					scheduleInfo.put(colName,(row.get(column)!=null)?row.get(column):JSONObject.NULL);
				}
				
				JSONObject columnValues = new JSONObject();
				JSONArray columnDataArray = new JSONArray();
				// Cells follow descriptor order, not result-column order, so each cell lines up
				// with the matching tableColumnList entry.
				int size1 = tableColumnListArray.length();
				for(int j=0;j<size1;j++)
				{
					JSONObject obj = tableColumnListArray.getJSONObject(j);
					// A column missing from the row becomes JSONObject.NULL, which parseValue
					// treats like Java null, so it falls to the "-" default.
					String columnValue= parseValue(obj.getInt("parseType"),scheduleInfo.get(obj.optString("columnAlias",null)),rb);
					JSONObject columnDataObject = new JSONObject();
					columnDataObject.put("bgColumn",false);
					columnDataObject.put("visible",obj.getBoolean("visible"));
					columnDataObject.put("columnValue",columnValue);
					columnDataObject.put("isData",true);
					// Only parseType 2 cells, whose text comes from the resource bundle, are
					// flagged to skip HTML escaping.
					columnDataObject.put("escapeHTML", (obj.getInt("parseType") != 2) ? true : false);
					columnDataObject.put("colTitle",columnValue);
					columnDataObject.put("columnAlias",obj.optString("columnAlias",null));
					columnDataArray.put(columnDataObject);
				}
				columnValues.put("columnValues", columnDataArray);
				tableDataListArray.put(columnValues);
			}
			tableData.put("tableDataListArray",tableDataListArray);
			tableData.put("totalCount",tableDataTotalCount);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	private static JSONObject getTableObject(String tableName, String dateColumn,String sortColumn, String sortOrder) 
	{
		JSONObject column = new JSONObject();
		try 
		{
			column.put("tableName", tableName);
			column.put("dateColumn", dateColumn);
			column.put("sortColumn", sortColumn);
			column.put("sortOrder", sortOrder);
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return column;
	}

	/**
	 * Marks the column as sorted when its alias equals sortColumn ignoring case, and adds
	 * isSortASC only then. Example: sortColumn "audit_time" with ascending true gives AUDIT_TIME
	 * isSortedColumn true and isSortASC true, while every other column gets false and no
	 * isSortASC. A null sortColumn or searchData throws inside the try and leaves the descriptor
	 * incomplete.
	 */
	private static JSONObject getColumnObject(int order, String columnAlias, String displayname, boolean isSortable, boolean isSearchable,String sortColumn,Boolean isAscending,JSONObject searchData,int parseType, String maskType, boolean visible, boolean isData) 
	{
		JSONObject column = new JSONObject();
		try 
		{
			String searchValue = null;
			boolean isSortedColumn = false;
			if (sortColumn.equalsIgnoreCase(columnAlias)) 
			{
				isSortedColumn = true;
				column.put("isSortASC", isAscending);
			}
			if (searchData.has(columnAlias)) 
			{
				searchValue = searchData.optString(columnAlias, null);
			}
			column.put("order", order);
			column.put("columnAlias", columnAlias);
			column.put("displayname", displayname);
			column.put("sortenabled", isSortable);
			column.put("searchenabled", isSearchable);
			column.put("isSortedColumn", isSortedColumn);
			// Sends the current search text back to the client, or an empty string when this
			// column has no search entry.
			column.put("searchValue", (searchValue == null) ? "" : searchValue);
			column.put("parseType", parseType);
			column.put("maskType",maskType);
			column.put("visible", visible);
			column.put("isData", isData);
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return column;
	}

	/**
	 * A null or JSONObject.NULL value forces the default branch, so missing cells show "-". Type 0
	 * uses the value's string form, 1 formats a date, 2 looks the stored key up in the bundle, and
	 * 3 resolves a JSON message.
	 */
	private String parseValue(int parseType, Object columnValue,ADSResourceBundle rb)
	{
		if(columnValue==null || columnValue==JSONObject.NULL)
		{
			parseType=-1;
		}
		String processedValue;
		switch(parseType)
		{
		case 0: processedValue = String.valueOf(columnValue);
		break;
		// The value's text must parse as a long; anything else throws NumberFormatException out of
		// this method, and getTableDataList then loses the whole page.
		case 1 : processedValue = DateTimeUtil.formatDate(Long.parseLong(String.valueOf(columnValue)),locale);
		break;
		case 2 : processedValue = rb.getString(columnValue.toString());
		break;
		case 3:try
										{
											// Expects text such as {"key":"k","args":["a"]};
											// JSONUtil converts the args with the bundle before
											// the message is resolved. Malformed JSON or a missing
											// args array falls back to showing the raw text.
											JSONObject obj = new JSONObject(columnValue.toString());
											String key = obj.optString("key", null);
											JSONArray args = obj.getJSONArray("args");
											processedValue = rb.handleGetObject(key, JSONUtil.toStringArray(args, rb));
										}
										catch(Exception e)
										{
											processedValue = columnValue.toString(); 
										}
		break;
		default : processedValue= "-";
		break;
		}
		return processedValue;
	}
	
}

package com.zoho.za.ueba.client.api.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {
	
	/**
	 * Reports whether the user is linked to the report in UserUEBAReports. Returns false when no
	 * link row exists and also when the query throws, since the exception is only logged.
	 */
	public static Boolean customReportViewable(Long reportId, Long userId){
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserUEBAReports"));
		query.addSelectColumn(Column.getColumn("UserUEBAReports", "*"));
		Criteria crit = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"),reportId, 0);
		crit = crit.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"),userId, 0));
		query.setCriteria(crit);
		DataSet dataSet = null;
		Connection connection = null;
		Boolean customReport = false;
    	try {
        	connection = RelationalAPI.getInstance().getConnection();
        	dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
        	// Any single matching row is enough, so the loop only records that a row was seen.
        	while(dataSet != null && dataSet.next()){
        		customReport = true;
        	}
    	} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			// Runs on both the success and failure paths so the data set and connection are always
			// released.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
    	return customReport;
	}
	
	/**
	 * Builds the category list for the given module, ordered by category PRIORITY, ascending. Only
	 * categories that have an enabled group with an enabled report are returned. On any exception
	 * the list built so far is returned.
	 */
	public static JSONArray getCategoriesEmber(HttpServletRequest request, Long moduleID){
		JSONArray reportCategoryList = new JSONArray();
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "REPORT_VISIBLE"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true));
			Join join = new Join("CategoryTable","SubCategoryGroup",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},2);
			query.addJoin(join);
			join = new Join("SubCategoryGroup","UEBAReports",new String[]{"GROUP_ID"},new String[]{"REPORT_CATEGORY_ID"},2);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"),moduleID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"),true, 0));
			query.setCriteria(criteria);
			DataObject dObj=CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				// Each CategoryTable row appears once in the DataObject, even though the joins
				// match many group and report rows.
				Iterator iterator=dObj.getRows("CategoryTable");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					Integer categoryId = (Integer) row.get("CATEGORY_ID");
					String category = rb.getString((String) row.get("CATEGORY"));
					// The stored flag is inverted before the call, because getCategoryList treats
					// true as hidden. A stored true therefore yields a visible, checked entry.
					boolean reportVisible = !(Boolean)row.get("REPORT_VISIBLE");
					getCategoryList(reportCategoryList,categoryId,category,reportVisible);
				}
			}else{
				// When no enabled category exists and the module is the custom report module, a
				// single custom reports category is returned. It is shown unchecked but visible.
				if(moduleID.equals(UVHConstants.get("MODULE_CUSTOM_REPORT"))){
					getCategoryList(reportCategoryList,UVHConstants.get("CATEGORY_CUSTOM_REPORT").intValue(),rb.getString("ueba.category.custom_reports"),false);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportCategoryList;
	}
	
	/**
	 * Appends one category entry to the given array. A true reportVisible makes the entry hidden
	 * with an empty "checked" value. The checkbox id is "check" plus the id, so category 7 gives
	 * "check7". Only category 1 is given the "active" class.
	 */
	private static void getCategoryList(JSONArray reportCategoryList, Integer categoryId,String category,boolean reportVisible){
		try{
			JSONObject categoryMap = new JSONObject();
			categoryMap.put("value", category);
			boolean visible=true;
			String checked="checked";
			if(reportVisible){
				visible=false;
				checked="";
			}
			categoryMap.put("visible", visible);
			categoryMap.put("checked", checked);
			categoryMap.put("id", categoryId.toString());
			categoryMap.put("checkBoxId", "check"+categoryId.toString());
			categoryMap.put("class", categoryId.equals(1) ? "active" : "");
			reportCategoryList.put(categoryMap);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Builds the report tree for the current user, keyed by category id as a string. Each key
	 * holds an array of groups, and each group holds its reports. Categories sort by id, then
	 * groups by PRIORITY, then reports by PRIORITY.
	 */
	public static JSONObject getLeftTreeData(ADSResourceBundle rb){
		JSONObject leftTreeData = new JSONObject();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
			query.addSelectColumn(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UserUEBAReports", "USER_ID"));
			Join join = new Join("CategoryTable","SubCategoryGroup",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},2);
			query.addJoin(join);
			join = new Join("SubCategoryGroup","UEBAReports",new String[]{"GROUP_ID"},new String[]{"REPORT_CATEGORY_ID"},2);
			query.addJoin(join);
			join = new Join("UEBAReports","UserUEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},2);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"),true, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "IS_ENABLED"),true, 0));
			// Only reports linked to the logged-in user in UserUEBAReports are included.
			Long userId = AuthUtil.getUserCredential().getUserId();
			criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"),userId, 0));
			query.setCriteria(criteria);
			List<SortColumn> sortColumns = new ArrayList<>();
			SortColumn categoryIdSort = new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"), true);
			sortColumns.add(categoryIdSort);
			SortColumn prioritySort = new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"), true);
			sortColumns.add(prioritySort);
			SortColumn reportsPrioritySort = new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"), true);
			sortColumns.add(reportsPrioritySort);
			query.addSortColumns(sortColumns);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator iterator=dataObject.getRows("CategoryTable");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					Integer categoryId = (Integer) row.get("CATEGORY_ID");
					JSONArray subCategoryArray = new JSONArray();
					// The DataObject holds flat rows from every joined table. Groups are picked
					// out per category here, and reports per group below, rather than walking the
					// join result.
					Criteria categoryIdCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"),categoryId, 0);
					Iterator subCategoryGroupIterator = dataObject.getRows("SubCategoryGroup",categoryIdCriteria);
					while (subCategoryGroupIterator.hasNext()) {
						Row groupRow = (Row) subCategoryGroupIterator.next();
						Long groupId = (Long) groupRow.get("GROUP_ID");
						String groupName = groupRow.get("GROUP_NAME").toString();
						// Names with this prefix are resource keys. They are resolved by adding
						// ".group_name", so "ueba.subcategory_group.x" looks up
						// "ueba.subcategory_group.x.group_name". Any other name is shown as
						// stored.
						if(groupName.startsWith("ueba.subcategory_group")){
							groupName = rb.getString(groupRow.get("GROUP_NAME")+".group_name");
						}
						JSONArray getReportsArray = new JSONArray();
						Criteria groupIdCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"),groupId, 0);
						Iterator reportsIterator = dataObject.getRows("UEBAReports",groupIdCriteria);
						while (reportsIterator.hasNext()) {
							Row reportRow = (Row) reportsIterator.next();
							Long subCategoryId = (Long) reportRow.get("UEBA_REPORT_ID");
							String subCategoryName = rb.getString(reportRow.get("UEBA_REPORT_NAME").toString());
							JSONObject reportDetails = new JSONObject();
							reportDetails.put("modelId", subCategoryId);
							reportDetails.put("name", subCategoryName);
			                reportDetails.put("routeName","reports.all-reports");

							getReportsArray.put(reportDetails);
						}
						// A group with no report for this user is left out of the tree.
						if(getReportsArray.length()>0){
							JSONObject groupDetails = new JSONObject();
							groupDetails.put("subCategoryId", groupId);
							groupDetails.put("name", groupName);
							groupDetails.put("hasDropdown", true);
							groupDetails.put("list", getReportsArray);
							subCategoryArray.put(groupDetails);
						}
					}
					// A category is still added with an empty array when none of its groups kept a
					// report.
					leftTreeData.put(Integer.toString(categoryId), subCategoryArray);
				}
				// When the user has no report in the custom report category, a "My Reports" entry
				// is added. Its modelId is -1 and the key is the constant's decimal string, so the
				// tree always offers that category. This only happens when the query returned at
				// least one row.
				if(!leftTreeData.has(Long.toString(UVHConstants.get("CATEGORY_CUSTOM_REPORT").longValue()))) {
					JSONArray subCategoryArray = new JSONArray();
					JSONArray reportArray = new JSONArray();
					JSONObject reportDetails = new JSONObject();
					reportDetails.put("modelId", -1);
					reportDetails.put("name",rb.getString("ueba.subcategory_group.my_reports.group_name"));
	                reportDetails.put("routeName","reports.all-reports");

					reportArray.put(reportDetails);
					
					JSONObject groupDetails = new JSONObject();
					groupDetails.put("subCategoryId", getgroupIDFromName(rb.getString("ueba.subcategory_group.my_reports.group_name")));
					groupDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
					groupDetails.put("hasDropdown", true);
					groupDetails.put("list", reportArray);
					subCategoryArray.put(groupDetails);
					leftTreeData.put(Long.toString(UVHConstants.get("CATEGORY_CUSTOM_REPORT").longValue()), subCategoryArray);
				}
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return leftTreeData;
	}
	
	/**
	 * This method prepares the column list for tables in sub-category tab
	 * @return
	 *  array containing column data object
	 */
	public static JSONArray getSubCategColumnList(String sortColumn, JSONObject searchData, ADSResourceBundle rb, boolean isAscending) {		
		JSONArray columnList = new JSONArray();
		columnList.put(getColumnObject(1, "", rb.getString("" ), false, false, "", 0, true, true, true, sortColumn, searchData, "", false));
		columnList.put(getColumnObject(2, "UEBA_REPORT_NAME", rb.getString("ueba.common.report_name" ), true, true, "", 0, true, true, false, sortColumn, searchData, "", isAscending));
		columnList.put(getColumnObject(3, "GROUP_NAME", rb.getString("ueba.column_disply_name.group_name"), true, true,"" ,0, true, true, false, sortColumn, searchData, "", isAscending));
		return columnList;
	}
	
	/**
	 * This method returns the column Object
	 * @return
	 *  column object
	 */
	private static JSONObject getColumnObject(int order, String columnAlias, String displayname, boolean sortEnabled, boolean searchenabled, String tablealias, int parseType,  boolean visible, boolean isData, boolean isCheckBox, String sortColumn, JSONObject searchData, String tooltipText, boolean isAscending) {
		JSONObject column = new JSONObject();
		try {
			// optString yields an empty string when the alias is not in searchData. A column with
			// no search therefore gets "" rather than no key.
			String searchValue = searchData.optString(columnAlias);
			column.put("order", order);
			column.put("columnAlias", columnAlias);
			column.put("displayname", displayname);
			column.put("sortenabled", sortEnabled);
			column.put("searchenabled", searchenabled);
			column.put("tablealias", tablealias);
			column.put("parseType", parseType);
			column.put("visible", visible);
			column.put("isData", isData);
			column.put("isCheckBox", isCheckBox);
			column.put("searchValue", searchValue);
			// Checkbox columns never carry a sort direction.
			if(!isCheckBox) {
				column.put("isSortASC", isAscending);
			}
			if(tooltipText!="") {
				column.put("tooltipText", tooltipText);
			}
			// The match ignores case, so a sort column of "group_name" still marks GROUP_NAME.
			if(sortColumn.equalsIgnoreCase(columnAlias)){
				column.put("isSortedColumn", true);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return column;
	}
	
	/**
	 * This method prepares the table data object for tables in sub-category tab
	 */
	public static JSONObject getSubCategDataList(JSONArray tableColumnListArray, String sortColumn, Boolean isAscending, JSONObject searchData, JSONObject tabInputParams, Set<Long> reportSet, String selectedCategoryId, ADSResourceBundle rb, String languageSuffix) {
		JSONObject tableData = new JSONObject();
		JSONArray tableDataListArray = new JSONArray();
		try {
			Criteria searchCriteria = null;
			if(searchData != null){
				Iterator iter = searchData.keys();
				while(iter.hasNext()){
					String searchKey = iter.next().toString();
					Object searchValue = searchData.get(searchKey);
					Criteria criteria = null;
					// Blank search values add no criterion. Non-blank ones are ANDed together. The
					// column name gets languageSuffix appended, so the search runs against the
					// language-specific column.
					if(!searchValue.toString().equalsIgnoreCase("")){
						if(searchKey.equalsIgnoreCase("UEBA_REPORT_NAME")) {
							criteria = new Criteria(Column.getColumn("UEBAReports", searchKey+languageSuffix), searchValue, 12, false);
						} else {
							criteria = new Criteria(Column.getColumn("SubCategoryGroup", searchKey+languageSuffix), searchValue, 12, false);
						}
					}
					if(criteria != null){
						if(searchCriteria == null){
							searchCriteria = criteria;
						}else{
							searchCriteria = searchCriteria.and(criteria);
						}
					}
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
			Criteria crit = null;
			if(selectedCategoryId!=null) {
				 crit = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), (long)Long.parseLong(selectedCategoryId) , 0);
			}
			crit = crit.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, 0));
			crit = crit.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, 0));
			crit = crit.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), AuthUtil.getUserCredential().getUserId(), 0));
			// The search criterion is ANDed in last and may be null when nothing was searched.
			query.setCriteria(crit.and(searchCriteria));
			Join subJoin = new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" },new String[] { "GROUP_ID" }, 2);
			query.addJoin(subJoin);
			query.addJoin(new Join("UEBAReports","UserUEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},2));
			// The total is counted before sorting and paging, so it covers every matching row and
			// not just the page returned.
			long tableDataTotalCount = CommonUtil.getPersistenceLite().get(query).size("UEBAReports");
			// Only these two aliases are sortable. Any other value leaves the page in the store's
			// default order.
			if(sortColumn.equalsIgnoreCase("UEBA_REPORT_NAME")) {
				query.addSortColumn(new SortColumn("UEBAReports", sortColumn, isAscending));
			} else if(sortColumn.equalsIgnoreCase("GROUP_NAME")) {
				query.addSortColumn(new SortColumn("SubCategoryGroup", sortColumn, isAscending));
			}
			
			// startValue and rangeValue come from tabInputParams. A missing key throws and is
			// caught, which leaves an empty result.
			query.setRange(new Range(tabInputParams.getInt("startValue"), tabInputParams.getInt("rangeValue")));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for(int i = 0; i < rowcount; i++) {
				// Model columns follow the select order: 0 is the report id, 1 the report name
				// key, 2 the group name.
				Long subCategID = Long.parseLong(model.getValueAt(i, 0).toString());
				
				String widthStyle = "max-width:150px;";
				JSONObject columnValues = new JSONObject();
				columnValues.put("rowClass","cur-pointer");
				columnValues.put("rowId",subCategID);
				JSONArray columnDataArray = new JSONArray();
				JSONObject columnDataObject = new JSONObject();
				columnDataObject.put("bgColumn",false);
				columnDataObject.put("visible",true);
				columnDataObject.put("isCheckBox",true);
				if(tabInputParams.has("selRadioRowID"))
				{
					// The row is marked as checked only when its id equals the radio selection
					// sent by the client.
					if(tabInputParams.getJSONObject("selRadioRowID").getInt("rowId") == subCategID)
					{
						columnDataObject.put("isChecked",subCategID);
					}
				}
				columnDataObject.put("widthstyle","max-width:20px;");
				columnDataObject.put("columnValue",subCategID);
				columnDataArray.put(columnDataObject);
				
					String subCategName = model.getValueAt(i, 1).toString();
					columnDataObject = new JSONObject();
					columnDataObject.put("bgColumn",false);
					columnDataObject.put("visible",true);
					// The stored report name is a resource key and is resolved for both the cell
					// text and its title.
					columnDataObject.put("columnValue",rb.getString(subCategName));
					columnDataObject.put("isData",true);
					columnDataObject.put("widthstyle",widthStyle);
					columnDataObject.put("colClass","text-wrap");
					columnDataObject.put("colTitle",rb.getString(subCategName));
					columnDataArray.put(columnDataObject);

					String subCategGroupName = model.getValueAt(i, 2).toString();
					columnDataObject = new JSONObject();
					columnDataObject.put("bgColumn",false);
					columnDataObject.put("visible",true);
					String groupName = subCategGroupName;
					// Group names are resolved the same way as in the report tree: only names with
					// the prefix are treated as keys.
					if(groupName.startsWith("ueba.subcategory_group")){
						groupName = rb.getString(subCategGroupName+".group_name");
					}
					columnDataObject.put("columnValue",groupName);
					columnDataObject.put("isData",true);
					columnDataObject.put("widthstyle",widthStyle);
					columnDataObject.put("colClass","text-wrap");
					columnDataObject.put("colTitle",groupName);
					columnDataArray.put(columnDataObject);
				columnValues.put("columnValues",columnDataArray);
				tableDataListArray.put(columnValues);
			}
			tableData.put("tableDataListArray",tableDataListArray);
			tableData.put("totalCount",tableDataTotalCount);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
}

package com.zoho.za.ueba.client.api.reports;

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
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Static helpers that query and update UEBA report, subcategory, module and
 * entity data, and build row and display values for report tables.
 */
public class ReportUtil {

	/**
	 * Returns an empty list when nothing matches or the query fails. Failures are only logged, so
	 * callers cannot tell the two apart.
	 */
	public static List<Long> getUEBAReportSubcategories(Long uebaReportId){
		List<Long> subCategoryIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportSubCategoryMapping"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"));
		query.setCriteria(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), uebaReportId, 0));
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				subCategoryIds.add(dataset.getAsLong(1));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			// Closes the dataset and connection on every path, including after an exception.
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return subCategoryIds;
	}

	/**
	 * Lists every subcategory whose QueryMapping row is not ML. Returns empty on failure.
	 */
	public static List<Long> getNonMlSubcategoryIds(){
		List<Long> subCategoryIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "IS_ML"), false, 0));
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				subCategoryIds.add(dataset.getAsLong(1));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return subCategoryIds;
	}

	public static List<Long> getNonMlUEBAReportIds(boolean isPredefinedNonML){
		List<Long> uebaReportIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		// The joins return one row per matching subcategory mapping, so a report id can appear
		// more than once in the result.
		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"}, 2));
		query.addJoin(new Join("UEBAReportSubCategoryMapping", "QueryMapping", new String[] {"SUB_CATEGORY_ID"}, new String[] {"SUB_CATEGORY_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_ML"), false, 0);
		// When set, only non-ML subcategories that are also predefined count.
		if(isPredefinedNonML) {
			criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "IS_PREDEFINED"), true, 0));
		}
		query.setCriteria(criteria);
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				uebaReportIds.add(dataset.getAsLong(1));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return uebaReportIds;
	}

	public static JSONObject getModuleCategoryDetailsFromReportId(HttpServletRequest request, Long reportId){

		JSONObject moduleCategoryID = new JSONObject();
		try{
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			// A reportId of -1 selects the custom-report branch, which needs no query. A null
			// reportId throws while unboxing here; the catch logs it and an empty object is
			// returned.
			if (reportId != -1) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
				query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
				query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
				query.addSelectColumn(Column.getColumn("CategoryTable","CATEGORY"));
				query.addSelectColumn(Column.getColumn("CategoryTable","MODULE_ID"));
				query.addSelectColumn(Column.getColumn("CategoryTable","CATEGORY_ID"));
				query.addSelectColumn(Column.getColumn("ModuleTable","MODULE_ID"));
				query.addSelectColumn(Column.getColumn("ModuleTable","NAME"));
				query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, 2));
				query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
				query.addJoin(new Join("CategoryTable", "ModuleTable", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
				Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
				query.setCriteria(reportCriteria);
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				// Only the first joined row is used. When no report matches, the object comes back
				// empty rather than holding defaults.
				if (!dataObject.isEmpty()) {
					// Ids are read with toString and parseLong, so whatever numeric type the
					// persistence layer returns ends up stored as a Long.
					moduleCategoryID.put("CATEGORY_ID", Long.parseLong(dataObject.getFirstValue("CategoryTable", "CATEGORY_ID").toString()));
					// The stored CATEGORY and NAME values are resource-bundle keys, resolved here
					// into the request's language.
					moduleCategoryID.put("CATEGORY", rb.getString(dataObject.getFirstValue("CategoryTable", "CATEGORY").toString()));
					moduleCategoryID.put("MODULE_NAME", rb.getString(dataObject.getFirstValue("ModuleTable", "NAME").toString()));
					moduleCategoryID.put("MODULE_ID", Long.parseLong(dataObject.getFirstValue("CategoryTable", "MODULE_ID").toString()));
				}
			} else {
				moduleCategoryID.put("CATEGORY_ID", UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
				moduleCategoryID.put("CATEGORY", rb.getString("ueba.category.custom_reports"));
				moduleCategoryID.put("MODULE_NAME", rb.getString("ueba.module.custom"));
				moduleCategoryID.put("MODULE_ID", UVHConstants.get("MODULE_CUSTOM_REPORT"));
			}
		} catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return moduleCategoryID;
	}

	public static List<Long> getCVs(Criteria criteria) {
		List<Long> cvArray = new ArrayList<>();
		try{
			// Returns an empty list when no mapping matches or the fetch fails.
			DataObject dObj = CommonUtil.getPersistence().get("UEBACVBaseModelMapping", criteria);
			if(!dObj.isEmpty()){
				Iterator iterator = dObj.getRows("UEBACVBaseModelMapping");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long cvID = Long.parseLong((row.get("CV_ID")).toString());
					cvArray.add(cvID);
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cvArray;
	}


	public static void createCVBaseModelMapping(int baseModelId, List<Long> cvArray) {
		try{
			DataObject newDataObj = CommonUtil.getPersistence().constructDataObject();
			Criteria baseModelCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","BASE_MODEL_ID"), baseModelId, 0);
			Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","CV_ID"), cvArray.toArray(), 8);
			// All existing mappings for this base model and these CV ids are fetched in one query.
			// Each id is then checked in memory instead of running one query per id.
			DataObject dataObject = CommonUtil.getPersistence().get("UEBACVBaseModelMapping", criteria.and(baseModelCriteria));
			for(Long cvId : cvArray){
				criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","CV_ID"), cvId, 0);
				Row row = dataObject.getRow("UEBACVBaseModelMapping", criteria);
				// A row is added only for CV ids not already mapped to this base model, so calling
				// this again with the same list inserts nothing new.
				if(row == null){
					Row symParamRow = new Row("UEBACVBaseModelMapping");
					symParamRow.set("CV_ID", cvId);
					symParamRow.set("BASE_MODEL_ID", baseModelId);
					newDataObj.addRow(symParamRow);
				}
			}
			// New rows are written in one add call at the end. An exception anywhere is logged,
			// and nothing from this call is written.
			CommonUtil.getPersistence().add(newDataObj);
		}  catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static void deleteAndUnregister(List<Object> baseModels) {
		try {
			// An empty list is skipped, so no IN criteria is built from an empty array.
			if(baseModels.size()> 0){
				Criteria cri = new Criteria(Column.getColumn("ModelTable","BASE_MODEL_ID"), baseModels.toArray(), 8);
				DataObject dataObject = CommonUtil.getPersistence().get("ModelTable", cri);
				Iterator rowIterator = dataObject.getRows("ModelTable");
				while (rowIterator.hasNext()) {
					Row baseModelRow = (Row) rowIterator.next();
					int subCategoryId = Integer.parseInt(baseModelRow.get("SUB_CATEGORY_ID").toString());
					Long baseModelId = Long.parseLong((baseModelRow.get("BASE_MODEL_ID")).toString());
					// Rows are marked IS_DELETED rather than removed from the table.
					baseModelRow.set("IS_DELETED",true);
					dataObject.updateRow(baseModelRow);
					// The base model is dropped from the in-memory subcategory collection for each
					// row. The database update for all rows happens only once, after the loop.
					CollectionManager.getInstance().getSubcategory(subCategoryId).removeBaseModel(baseModelId);
				}
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Writes into the caller's rowData and returns that same object, so existing keys with these
	 * names are overwritten.
	 */
	public static JSONObject getRowData(JSONObject rowData, String leftSideWidth, String tableClass,String zIndex, String id, Object isUserOrEntity){
		try {
			rowData.put("id", id);
			rowData.put("leftSideWidth", leftSideWidth);
			rowData.put("tableClass", tableClass);
			rowData.put("z-Index", zIndex);
			rowData.put("UserOrEntityValue", isUserOrEntity);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return rowData;
	}
	/**
	 * Returns -1 when the subcategory has no group row or the query fails, so callers must check
	 * for -1.
	 */
	public static long getCategoryIdFromSubCategoryId(long subCategoryId){
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategory"));
			query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
			query.addJoin(new Join("SubCategory", "SubCategoryGroup", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			// Only the first joined row is read. A subcategory maps to a single category through
			// its group.
			if(dataSet.next()){
				return dataSet.getAsLong("CATEGORY_ID");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return -1;
	}

	/**
	 * Only approved mappings are loaded. The map is keyed by ENTITY_ID, and the name and domain
	 * come from the mapped AD entity's row. If one ENTITY_ID appears in several rows, the last row
	 * read wins.
	 */
	public static Map<Long, JSONObject> getMappedEntityIdsMap() {

		DataSet dataSet = null;
		Connection connection = null;
		Map<Long,JSONObject> allMappedEntityIdsMap = new HashMap<Long,JSONObject>();

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			query.addJoin(new Join("UEBAUniqueEntityADEntityMapping","UEBAUniqueEntitiesTable", new String[]{"AD_ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			while (dataSet.next()) {
				JSONObject adEntityDetails = new JSONObject();
				adEntityDetails.put("AD_ENTITY_ID",dataSet.getAsLong("AD_ENTITY_ID"));
				adEntityDetails.put("ENTITY_NAME",dataSet.getAsString("ENTITY_NAME"));
				adEntityDetails.put("AD_DOMAIN_NAME",dataSet.getAsString("DOMAIN_NAME"));

				allMappedEntityIdsMap.put(dataSet.getAsLong("ENTITY_ID"), adEntityDetails);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return allMappedEntityIdsMap;
	}

	public static JSONObject getVerifiedUserRowData(long entityId, int entityType,int userOrHostValue,String value,String domain,String hostName,Map<Long,JSONObject> allMappedEntityIdsMap, JSONObject rowData, String key, String roleName) {

		try {
			// Stays -1 when entityType is not 0 and userOrHostValue is not 0. Such rows then take
			// the unverified branch unless the map holds a -1 key.
			long childEntityId = -1;
			// With entityType 0 the given entityId is looked up directly. Otherwise the id is
			// resolved from the name, domain and host.
			if (entityType  == 0){
				childEntityId  = entityId;
			}
			else if (userOrHostValue == 0) {
				childEntityId  = DashboardUtil.getEntityDetailsFromEntityName(value,domain,hostName,0);
			}

			if (allMappedEntityIdsMap.containsKey(childEntityId)) {
				JSONObject adEntityDetails = allMappedEntityIdsMap.get(childEntityId);
				// A mapped entity with userOrHostValue other than 0 leaves rowData unchanged.
				if(userOrHostValue == 0){
					if(entityType == 0){
						// entityId is replaced by the AD entity id only when the caller passed the
						// entity id directly.
						rowData.put("entityId", adEntityDetails.getLong("AD_ENTITY_ID"));
					}
					rowData.put("isVerifiedUser",true);
					// Shown values go through DataMaskUtil with the caller's key and role, so
					// masking follows the viewer's role.
					rowData.put("columnValue",DataMaskUtil.getHashValue(adEntityDetails.getString("ENTITY_NAME"), key, roleName));
					// Tooltip reads host\value, for example HOST1\jdoe. The doubled backslash in
					// the literal yields one backslash.
					rowData.put("toolTipValue",DataMaskUtil.getHashValue(hostName, "HOSTNAME", roleName)+"\\"+DataMaskUtil.getHashValue(value, key, roleName));
					rowData.put("AD_DOMAIN_NAME",adEntityDetails.getString("AD_DOMAIN_NAME"));
				}
			}
			else{
				// An unmapped entity keeps the caller's id and is flagged as not verified.
				rowData.put("entityId",entityId);
				rowData.put("isVerifiedUser",false);		
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return rowData;
	}

	/**
	 * Only predefined reports linked to this subcategory are considered. The first match decides,
	 * and the result is false when none match or the query fails.
	 */
	public static boolean isPGEnabled(int subCategoryId){
		boolean isPGEnabled=false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "IS_PG_ENABLED"));
			query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 2));
			query.addJoin(new Join("UEBAReportSubCategoryMapping", "SubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"),true,0));
			query.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				// The cast assumes the column comes back as a Boolean. Any exception falls to the
				// catch, and false is returned.
				isPGEnabled=(Boolean)dObj.getFirstValue("UEBAReports", "IS_PG_ENABLED");
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isPGEnabled;
	}

	/**
	 * True only when the report, its subcategory group and that group's category all have
	 * REPORT_ENABLED set. Disabling any one level disables the report.
	 */
	public static boolean isReportEnabled(Long reportId){
		boolean isReportEnabled = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, 2));
			query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"),true,0));
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"),true,0));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"),true,0));
			query.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			// Any row surviving the criteria means the report is enabled. Errors log and return
			// false.
			if(dobj.getRow("UEBAReports") != null){
				isReportEnabled = true;
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return isReportEnabled;
	}

	/**
	 * Fetches LanguageKey of All the subcategories
	 */
	public static List<String> getSubcategoryKey(ClientRequest cReq, Object [] subcategoryIds){
		List<String> subcategoryKeyList = new ArrayList<>();
		DataSet dataSet = null;
		Connection connection = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategory"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY"));
			// The report-name column is picked by the request's language suffix, so a column must
			// exist for each suffix in use.
			selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY_REPORT_NAME"+cReq.languageSuffix()));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "IS_PREDEFINED"));
			// Rows come back in database order, not in the order of subcategoryIds. Ids without a
			// QueryMapping row are dropped by the join.
			selectQuery.setCriteria(new Criteria(Column.getColumn("SubCategory","SUB_CATEGORY_ID"),subcategoryIds,8));
			selectQuery.addJoin(new Join("SubCategory","QueryMapping",new String[] {"SUB_CATEGORY_ID"},new String[] {"SUB_CATEGORY_ID"},2));

			connection= RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet != null && dataSet.next()){
				// Column indexes follow the select order: 1 is SUB_CATEGORY, 2 is the localized
				// name, 3 is IS_PREDEFINED.
				if(dataSet.getAsBoolean(3)){
					// Predefined subcategories yield a bundle key built from SUB_CATEGORY. Others
					// yield the stored name text.
					subcategoryKeyList.add(dataSet.getAsString(1)+".sub_category_report_name");
				} else{
					subcategoryKeyList.add(dataSet.getAsString(2));
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return subcategoryKeyList;
	}
}

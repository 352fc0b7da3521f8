package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds settings data for anomaly models: default pivot fields per report, the technicians a
 * report is shared with, and which models a user may view, edit, enable, disable or delete. Every
 * method logs exceptions and returns its default or partial result rather than throwing.
 */
public class AnomalyModelingHandler {
	/**
	 * Get default mapping fields
	 * @param reportsList
	 * @param languageSuffix
	 * @return
	 */
	private static JSONObject getDefaultMappingFields(JSONArray reportsList, String languageSuffix) {
		// Finds the sub category of each report through its query mapping. Only mappings whose
		// product is in AnomalyModelingUtil.COMPONENT_IDS are read.
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PARAMS"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), AnomalyModelingUtil.COMPONENT_IDS.toArray(), QueryConstants.IN));

		Connection connection = null;
		DataSet dataset = null;
		List<Long> subCategoryIds = new ArrayList<Long>();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				// PARAMS holds a JSON object, and its REPORT_ID is compared as a string. This lets
				// a numeric id in PARAMS match a string reportId in the list, and the reverse.
				String reportId = new JSONObject(dataset.getAsString(2)).get("REPORT_ID").toString();
				long productId = dataset.getAsLong(4);

				// Every report with the same product and report id gets the sub category. If
				// several mappings match one report, the last row read wins. subCategoryIds can
				// then hold duplicates, which do not change the IN filter below.
				for(int i=0; i<reportsList.length(); i++) {
					JSONObject reportData = reportsList.getJSONObject(i);
					if(reportData.getLong("PRODUCT_ID") == productId && reportData.get("reportId").toString().equals(reportId)) {
						reportData.put("SUB_CATEGORY_ID", dataset.getAsLong(3));
						subCategoryIds.add(dataset.getAsLong(3));
					}
				}
			}
		} catch (Exception e) {
			// A failure here is only logged. The second query still runs with whatever sub
			// categories were collected, so reports read before the failure may still get pivot
			// fields.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}

		// Loads the time, user and host pivot columns of all collected sub categories in one
		// query. The loop below then filters the loaded DataObject in memory instead of querying
		// once per report.
		query = new SelectQueryImpl(Table.getTable("UEBAPivotColumns"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "CHILD_COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_TYPE"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME"+languageSuffix));
		query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("UEBAPivotColumns", "UEBAComponentsColumns", new String[]{"CHILD_COLUMN_ID"}, new String[]{"COMPONENT_COLUMN_ID"}, Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), new Integer[]{UEBAColumnType.TIME.getType(),UEBAColumnType.USER.getType(),UEBAColumnType.HOST.getType()}, QueryConstants.IN));
		query.setCriteria(criteria);

		JSONObject reportFields = new JSONObject();
		try {
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// A single placeholder object with empty pivotId, pivotName and pivotDisplayName. The
			// same instance is shared by every report and slot that has no pivot column, so
			// changing it later changes all of them.
			JSONObject emptyField = populatePivotFiledObject(null, null, null);
			for(int i=0;i<reportsList.length();i++) {
				JSONObject fields = new JSONObject();

				JSONObject timeField = new JSONObject();
				JSONObject userField = new JSONObject();
				JSONObject hostField = new JSONObject();

				JSONObject reportData = reportsList.getJSONObject(i);
				// A report that matched no mapping has no SUB_CATEGORY_ID, so optLong gives 0 and
				// the report finds only the pivot rows of sub category 0.
				criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), reportData.optLong("SUB_CATEGORY_ID"), QueryConstants.EQUAL);
				Iterator<?> itr = dObj.getRows("UEBAPivotColumns", criteria);
				while(itr.hasNext()) {
					Row pivotRow = (Row) itr.next();
					criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), pivotRow.get("COLUMN_ID"), QueryConstants.EQUAL);
					// Both lookups rely on the inner joins in the query, so each pivot row loaded
					// has a matching column row and a matching component column row.
					Row columnRow = dObj.getRow("UEBAColumns", criteria);
					criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"), pivotRow.get("CHILD_COLUMN_ID"), QueryConstants.EQUAL);
					Row compColumnRow = dObj.getRow("UEBAComponentsColumns", criteria);

					// If a sub category has several pivot columns of one type, the last one the
					// iterator returns overwrites the earlier ones.
					if (columnRow.get("COLUMN_TYPE").equals(UEBAColumnType.TIME.getType())) {
						timeField = populatePivotFiledObject(pivotRow, compColumnRow, languageSuffix);
					}
					else if (columnRow.get("COLUMN_TYPE").equals(UEBAColumnType.USER.getType())) {
						userField = populatePivotFiledObject(pivotRow, compColumnRow, languageSuffix);
					}
					else if (columnRow.get("COLUMN_TYPE").equals(UEBAColumnType.HOST.getType())) {
					  hostField = populatePivotFiledObject(pivotRow, compColumnRow, languageSuffix);
					}
				}

				// A slot that no pivot row filled is still empty, so all three keys are always
				// present for each report.
				fields.put("timePivotField", timeField.isEmpty() ? emptyField : timeField);
				fields.put("userPivotField", userField.isEmpty() ? emptyField : userField);
				fields.put("hostPivotField", hostField.isEmpty() ? emptyField : hostField);

				// Results are keyed by the report's "id", not by "reportId". Two reports with the
				// same id keep only the later fields.
				reportFields.put(reportData.get("id").toString(), fields);
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return reportFields;
	}

	/**
	 * Method to populate pivotField and return
	 * @param pivotRow
	 * @param compColumnRow
	 * @param languageSuffix
	 * @return
	 */
	private static JSONObject populatePivotFiledObject(Row pivotRow, Row compColumnRow, String languageSuffix) {
		// With a null compColumnRow, pivotRow is never read, so both may be null, as in the
		// placeholder call. pivotId is then "" and both names are "".
		JSONObject field = new JSONObject();
		String pivotName = "";
		String pivotDisplayName = "";
		if(compColumnRow != null) {
			pivotName = (String) compColumnRow.get("COLUMN_NAME");
			// The display name column is chosen by languageSuffix. It must match the suffix used
			// to select the column in the query, or the value read here is null.
			pivotDisplayName = (String) compColumnRow.get("COLUMN_DISPLAY_NAME"+languageSuffix);
			field.put("pivotId", pivotRow.get("CHILD_COLUMN_ID"));
		}
		else {
			field.put("pivotId", "");
		}
		field.put("pivotName", pivotName);
		field.put("pivotDisplayName", pivotDisplayName);

		return field;
	}
	/**
	 * Method to fetch shared technicians to selected model
	 * @param reportId
	 * @return
	 */
	public static JSONArray showReportSharedTechnicians(Long reportId) {
		JSONArray jsonArray = new JSONArray();
		try {
			// Unlike getReportSharedTechniciansId, this does not exclude built-in models, so
			// technicians sharing a predefined report are listed too.
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObject = getReportsSharedTechniciansDO(criteria);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject jsonObject = new JSONObject();
					// putOpt skips null values, so a technician without a domain name has no
					// domainName key.
					jsonObject.putOpt("userId", row.get("USER_ID"));
					jsonObject.putOpt("name", row.get("NAME"));
					jsonObject.putOpt("domainName", row.get("DOMAINNAME"));
					jsonArray.put(jsonObject);
				}
			}
		} catch (Exception exception) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		}
		return jsonArray;
	}

	/**
	 * Method to check if a model is authorised to user or not
	 * @param modelId
	 * @param userId
	 * @return
	 */
	public static boolean isModelAuthorisedToUser(long modelId, long userId) {
		// Matches only non-built-in models. Administrators match any owner, and other users match
		// only their own models. One matching row is enough to return true. Any failure returns
		// false.
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));    //Skip built-in models
			if(!UEBATechnicianHandler.isAdministrator()) {    //If not admin, get only user's models
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));

			Connection connection = null;
			DataSet dataset = null;
			try {
				//Get info for the model
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataset != null && dataset.next()) {
					return true;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Method to check if selected user is authorised to enable/disable the input models or not
	 * Used while enabling / disabling models
	 * @param modelIds
	 * @param userId
	 * @return
	 */
	public static JSONObject getAuthorisedModelIdsForEnableDisable(JSONArray modelIds, long userId) {
		// This applies the same owner rule as the other checks but does not exclude built-in
		// models, so predefined models can be enabled or disabled.
		JSONObject modelIdsWithAuthorisationStatus = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));
			// The outer try covers the conversion too. A model id that cannot be converted, or any
			// query failure, leaves the result without both keys, so callers must handle their
			// absence.
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), JSONUtil.toLongArray(modelIds), QueryConstants.IN);
			if(!UEBATechnicianHandler.isAdministrator()) {    //If not admin, get only user's models
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}

			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("UEBAReportModels");
			List<Long> authorisedModelIdsList = new ArrayList<Long>();
			while(iterator.hasNext()) {
				Row reportModelRow = (Row) iterator.next();
				Long modelId = (Long) reportModelRow.get("MODEL_ID");
				authorisedModelIdsList.add(modelId);
			}

			JSONArray unAuthorisedModelIds = new JSONArray();
			// Each input id is compared as a Long after going through its string form. A
			// non-numeric id throws, and the result is returned empty. Duplicate unauthorised ids
			// are listed once per occurrence, while authorisedModelIds holds each stored model
			// once.
			for(Object modelId:modelIds) {
				if(!authorisedModelIdsList.contains(Long.parseLong(String.valueOf(modelId)))) {
					unAuthorisedModelIds.put(modelId);
				}
			}

			modelIdsWithAuthorisationStatus.put("authorisedModelIds", new JSONArray(authorisedModelIdsList));
			modelIdsWithAuthorisationStatus.put("unAuthorisedModelIds", unAuthorisedModelIds);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelIdsWithAuthorisationStatus;
	}

	/**
	 * Method to check if selected user is authorised to delete the input models or not
	 * Used while delete models
	 * @param modelIds
	 * @param userId
	 * @return
	 */
	public static JSONObject getAuthorisedModelIdsForDeletion(JSONArray modelIds, long userId) {
		JSONObject modelIdsWithAuthorisationStatus = new JSONObject();

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));
			// Built-in models always fall into unAuthorisedModelIds here, even for administrators.
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), JSONUtil.toLongArray(modelIds), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));    //Built-in models are never deletable
			if(!UEBATechnicianHandler.isAdministrator()) {    // If not admin, get only user's models
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}

			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("UEBAReportModels");
			List<Long> authorisedModelIdsList = new ArrayList<Long>();
			while(iterator.hasNext()) {
				Row reportModelRow = (Row) iterator.next();
				Long modelId = (Long) reportModelRow.get("MODEL_ID");
				authorisedModelIdsList.add(modelId);
			}

			JSONArray unAuthorisedModelIds = new JSONArray();
			for(Object modelId:modelIds) {
				if(!authorisedModelIdsList.contains(Long.parseLong(String.valueOf(modelId)))) {
					unAuthorisedModelIds.put(modelId);
				}
			}

			modelIdsWithAuthorisationStatus.put("authorisedModelIds", new JSONArray(authorisedModelIdsList));
			modelIdsWithAuthorisationStatus.put("unAuthorisedModelIds", unAuthorisedModelIds);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelIdsWithAuthorisationStatus;
	}

	/**
	 * Method to check if a model is editable / viewable
	 * @param modelId
	 * @param userId
	 * @return
	 */
	public static boolean isModelEditable(long modelId, long userId) {		//model is editable if user is admin or model is created by user himself
		// This has the same filter as isModelAuthorisedToUser, so both always give the same answer
		// for the same inputs.
		boolean isModelEditable = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));    //Skip built-in models
			if(!UEBATechnicianHandler.isAdministrator()) {    //If not admin, get only user's model
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));

			Connection connection = null;
			DataSet dataset = null;
			try {
				//Get info for the model
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataset != null && dataset.next()) {
					isModelEditable = true;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isModelEditable;
	}

	/**
	 * Method to get share report to technician popup
	 */
	public static JSONObject getShareTechnicianPopUpData(ClientRequest cReq, Long reportId){

		JSONObject popupData = new JSONObject();
		try {
			// Fixed popup id. Its header, footer and popup_data come from PopupConfig, localised
			// through the request's resource bundle.
			String popupid = "REPORT_SHARE_POPUP";
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
			// If PopupConfig lacks any expected section, the exception is logged. What is returned
			// may then be the empty object or popup_data without modal_content.
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			JSONObject jsonObject = getshareTechnicianPopUpBody(reportId);
			modalcontent.put("modal_body", jsonObject);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Method to get share technician popup Body
	 */
	public static JSONObject getshareTechnicianPopUpBody(long reportId){

		JSONObject jsonObject = new JSONObject();
		try {
			// The object returned by getReportSharedTechniciansId is extended in place, so the
			// body holds techniciansId, techniciansName and isSharedToAll.
			jsonObject = getReportSharedTechniciansId(reportId);
			jsonObject.putOpt("isSharedToAll", isReportSharedToAll(reportId));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return jsonObject;
	}
	/**
	 * Method to get Report SharedToAll Status
	 */
	public static Boolean isReportSharedToAll(long reportId){
		// Returns true only when a row for the report has SHARE_TO_ALL set to true. It returns
		// false when no such row exists or the query fails, and never returns null.
		boolean status = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels","SHARE_TO_ALL"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels","SHARE_TO_ALL"), true, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataSet dataSet = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataSet != null && dataSet.next()){
					status = true;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	/**
	 * Method to get Report SharedTechnicians UserId list
	 */
	public static JSONObject getReportSharedTechniciansId(long reportId){
		JSONArray techniciansId = new JSONArray();
		JSONArray techniciansName = new JSONArray();
		JSONObject returnList = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			// Shared technicians are listed only for non-built-in models, so a predefined report
			// gives two empty arrays.
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));  //Skip built-in models
			DataObject dataObject = getReportsSharedTechniciansDO(criteria);
			if( dataObject != null && !dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					techniciansId.put(row.get("USER_ID"));
					techniciansName.put(row.get("NAME"));
				}
			}
			// Both arrays are filled in the same row order, so matching indexes refer to the same
			// technician.
			returnList.putOpt("techniciansId", techniciansId);
			returnList.putOpt("techniciansName", techniciansName);
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnList;
	}
}

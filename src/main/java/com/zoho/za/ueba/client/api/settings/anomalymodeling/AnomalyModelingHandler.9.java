package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.analytics.RealTimeADManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyModelingHandler {
	
	private static void addOrUpdateUEBAReportModel(final JSONObject newModel, final DataObject newDObj, DataObject modelDObj, final List<String> localeList, final ClientRequest cReq) {
		try {
			final Long modelId = newModel.getLong("modelId");
			// A modelId of -1 means a new model. Any other value must have a UEBAReportModels row
			// in modelDObj, or getRow returns null and the exception is only logged.
			if (modelId.equals(-1L)) {
				final Row modelRow = new Row("UEBAReportModels");
				modelRow.set("MODEL_NAME", newModel.get("modelName"));
				for (final String localeStr : localeList) {
					modelRow.set("MODEL_NAME" + localeStr, newModel.get("modelName"));
				}
				modelRow.set("DESCRIPTION", newModel.get("description"));
				modelRow.set("UEBA_REPORT_ID", newModel.get("UEBA_REPORT_ID"));
				modelRow.set("IS_RISK_SCORING_ENABLED", newModel.get("isRiskScoringEnabled"));
				modelRow.set("IS_REPORTING_ENABLED", newModel.get("isReportingEnabled"));
				// A new model is always enabled, user-owned, editable and shared with no one. An
				// update re-enables the model but leaves ownership and sharing as they were.
				modelRow.set("IS_ENABLED", true);
				modelRow.set("IS_DELETED", false);
				modelRow.set("IS_PREDEFINED", false);
				modelRow.set("IS_EDITABLE", true);
				modelRow.set("CREATION_TIME", System.currentTimeMillis());
				modelRow.set("USER_ID", cReq.getUserId());
				modelRow.set("SHARED_TECHNICIANS", "[]");
				modelRow.set("SHARE_TO_ALL", false);
				newDObj.addRow(modelRow);
				final JSONObject reportsData = newModel.getJSONObject("reportsSelectedObject");
				final Iterator reportIds = reportsData.keys();
				while (reportIds.hasNext()) {
					final String reportId = (String) reportIds.next();
					final JSONObject reportData = reportsData.getJSONObject(reportId);
					final Row reportSourceRow = new Row("UEBAReportModelVsReportsSource");
					// MODEL_ID is read from the unsaved row, so it links the source rows to the
					// generated key that is assigned when newDObj is added.
					reportSourceRow.set("MODEL_ID", modelRow.get("MODEL_ID"));
					reportSourceRow.set("REPORT_SOURCE_ID", (Object)reportId);
					reportSourceRow.set("SUB_CATEGORY_ID", reportData.get("SUB_CATEGORY_ID"));
					// With filtering off, an empty JSON array "[]" is stored instead of the
					// submitted filterList.
					reportSourceRow.set("FILTER", reportData.getBoolean("isFilterEnabled") ? reportData.get("filterList").toString() : new JSONArray().toString());
					newDObj.addRow(reportSourceRow);
				}
			}
			else {
				final Row modelRow = modelDObj.getRow("UEBAReportModels");
				modelRow.set("MODEL_NAME", newModel.get("modelName"));
				for (final String localeStr : localeList) {
					modelRow.set("MODEL_NAME" + localeStr, newModel.get("modelName"));
				}
				// The stored description is a resource key, so it is compared after lookup in the
				// request bundle. It is overwritten only when the localized text differs, which
				// keeps an unchanged predefined key as a key.
				if (!((cReq.getRb().getString((String)modelRow.get("DESCRIPTION"))).equals(newModel.getString("description")))) {
					modelRow.set("DESCRIPTION", newModel.getString("description"));
				}
				modelRow.set("UEBA_REPORT_ID", newModel.get("UEBA_REPORT_ID"));
				modelRow.set("IS_RISK_SCORING_ENABLED", newModel.get("isRiskScoringEnabled"));
				modelRow.set("IS_REPORTING_ENABLED", newModel.get("isReportingEnabled"));
				modelRow.set("IS_ENABLED", true);
				modelDObj.updateRow(modelRow);
				// Every source row of this model is marked for deletion first, so the lookup below
				// finds none of them, and each selected report is re-added to newDObj. The deletes
				// stay in modelDObj and are committed from its clone.
				Criteria reportSourceCri = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "MODEL_ID"), modelId, 0);
				modelDObj.deleteRows("UEBAReportModelVsReportsSource", reportSourceCri);
				final JSONObject reportsData2 = newModel.getJSONObject("reportsSelectedObject");
				final Iterator reportIds2 = reportsData2.keys();
				while (reportIds2.hasNext()) {
					final String reportId = (String) reportIds2.next();
					final JSONObject reportData2 = reportsData2.getJSONObject(reportId);
					reportSourceCri = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "REPORT_SOURCE_ID"), reportId, 0);
					Row reportSourceRow2 = modelDObj.getRow("UEBAReportModelVsReportsSource", reportSourceCri);
					if (reportSourceRow2 == null) {
						reportSourceRow2 = new Row("UEBAReportModelVsReportsSource");
						reportSourceRow2.set("MODEL_ID", modelRow.get("MODEL_ID"));
						reportSourceRow2.set("REPORT_SOURCE_ID", (Object)reportId);
						reportSourceRow2.set("SUB_CATEGORY_ID", reportData2.get("SUB_CATEGORY_ID"));
						reportSourceRow2.set("FILTER", reportData2.getBoolean("isFilterEnabled") ? reportData2.get("filterList").toString() : new JSONArray().toString());
						newDObj.addRow(reportSourceRow2);
					}
				}
			}
		}
		catch (Exception e) {
			// Errors are only logged, so the caller carries on and saves whatever rows were staged
			// before the failure.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Left joins (type 1) keep columns with no pivot or report mapping. The sub-category mapping
	 * must match on both report id and sub-category id.
	 */
	private static SelectQuery getColumnAndItsMappingsDataQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID"}, 1));
		query.addJoin(new Join("UEBAColumns", "UEBAReportColumnsReRev", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID"}, 1));
		Criteria subCatCri = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), 0);
		subCatCri = subCatCri.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), 0));
		query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAReportSubCategoryMapping", subCatCri, 1));
		return query;
	}
	
	static boolean updateAnomalyModel(final JSONObject model, final ClientRequest cReq) {
		boolean status = false;
		try {
			final List<String> localList = UEBAI18N.getLocalesList();
			final Map<String, ADSResourceBundle> localesRb = UEBAI18N.getInstance().getLocalesRb();
			final DataObject newDObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			// modelDObj holds the stored state of the model. The helpers below stage changes into
			// it and into newDObj, and later helpers read values that earlier ones put into model,
			// so their order matters.
			SelectQuery query = anomalyModelDataQuery(model.getLong("modelId"), cReq.languageSuffix());
			final DataObject modelDObj = CommonUtil.getPersistence(new boolean[0]).get(query);
			final DataObject columnsPivotColumnsDO = CommonUtil.getPersistence(new boolean[0]).get(getColumnAndItsMappingsDataQuery());
			final JSONArray productsArray = ProductUtil.getProducts(AnomalyModelingUtil.COMPONENT_NAMES);
			preProcessModelData(model, modelDObj);
			createSubCategoryGroup(model, localList);
			createQueryMapping(model, productsArray, localList, cReq.languageSuffix());
			modifyUebaColumnsAndPivotColumns(model, columnsPivotColumnsDO, localList);
			baseModelsCreation(model, newDObj, false, null);
			addOrUpdateUebaReport(model, newDObj, modelDObj, localList, cReq.getUserId());
			createUebaReportSubcatMap(model, newDObj, modelDObj);
			modifyCvAndCvBaseModelMapping(model, newDObj, modelDObj);
			modifyUebaReportColumnMap(model, columnsPivotColumnsDO);
			updateCardBaseModelMap(model, modelDObj);
			addOrUpdateCardAndCardBaseModelMap(model, newDObj, modelDObj, localList, localesRb, cReq);
			addOrUpdateUEBAReportModel(model, newDObj, modelDObj, localList, cReq);
			LogWriter.GENERAL.info("Model DO:" + modelDObj.toString());
			// The clone keeps only the pending deletes, the original only the pending updates
			final DataObject modelDObjClone = (DataObject)modelDObj.clone();
			((WritableDataObject)modelDObjClone).removeActionsFor("update");
			((WritableDataObject)modelDObj).removeActionsFor("delete");
			LogWriter.GENERAL.info("Model DO - DELETE:" + modelDObjClone.toString());
			LogWriter.GENERAL.info("Model DO - UPDATE:" + modelDObj.toString());
			LogWriter.GENERAL.info("Model DO - INSERT:" + newDObj.toString());
			// Column and pivot-column edits are written before the model rows. An exception here
			// skips every later write, and the method then returns false.
			CommonUtil.getPersistence(new boolean[0]).update(columnsPivotColumnsDO);
			CommonUtil.getPersistence(new boolean[0]).update(modelDObjClone);
			CommonUtil.getPersistence(new boolean[0]).add(newDObj);
			CommonUtil.getPersistence(new boolean[0]).update(modelDObj);
			// existingQueryIds are the mappings the model had before the edit and anomMdlQueryIds
			// the ones it has after. Disabling or deleting the old set first, then enabling the
			// new set, leaves ids present in both lists enabled.
			List<Long> queryIds = (ArrayList)model.get("existingQueryIds");
			disableDeleteQueryMappings(queryIds, true);
			queryIds = (ArrayList)model.get("anomMdlQueryIds");
			enableQueryMappings(queryIds);
			final List<Integer> baseModelIds = (ArrayList)model.get("existingBaseModelIds");
			disableDeleteBaseModelsAndCardMap(baseModelIds, true);
			final HashMap<Integer, Boolean> baseModelObjects = (HashMap<Integer, Boolean>)model.get("anomMdlBaseModelIds");
			enableBaseModels(baseModelObjects);
			riskScoringConfDeletionHandling(model);
			MLPreProcessor.getInstance().reRegisterColManager();
			AnomalyModelingUtil.removeCspAwsConfiguredModelIds(Collections.singletonList(model.getLong("modelId")));
			LogWriter.GENERAL.info("Anomaly Model updated successfully...");
			status = true;
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * When reporting is disabled, the request carries no group, so groupId and CATEGORY_ID are
	 * taken from the stored report. The ids the model uses now are recorded so that ones dropped
	 * by the edit can be disabled later.
	 */
	private static void preProcessModelData(final JSONObject model, final DataObject modelDObj) throws Exception {
		if (!(boolean)model.get("isReportingEnabled")) {
			model.put("groupId", modelDObj.getFirstValue("UEBAReports", "REPORT_CATEGORY_ID"));
			model.put("CATEGORY_ID", ReportUtil.getCategoryIdFromGroupId(model.getLong("groupId")));
		}
		Iterator itr = modelDObj.getRows("QueryMapping");
		List<Object> ids = new ArrayList<Object>();
		while (itr.hasNext()) {
			final Row row = (Row)itr.next();
			ids.add((Long)row.get("QUERY_ID"));
		}
		model.putOpt("existingQueryIds", (Object)ids);
		itr = modelDObj.getRows("ModelTable");
		ids = new ArrayList<Object>();
		while (itr.hasNext()) {
			final Row row = (Row)itr.next();
			ids.add(row.get("BASE_MODEL_ID"));
		}
		model.putOpt("existingBaseModelIds", (Object)ids);
	}
	
	/**
	 * For each query id, the linked models are the non-deleted ones, plus rows whose report
	 * mapping is missing, sharing its sub-category. If such models exist but all are disabled,
	 * reporting is switched off. If there are none, the mapping is marked deleted when isDelete is
	 * set, or only unreported otherwise. Every id must exist in QueryMapping, or queryMapRow is
	 * null.
	 */
	private static void disableDeleteQueryMappings(final List<Long> queryIds, final boolean isDelete) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_ENABLED"));
			query.addJoin(new Join("QueryMapping", "UEBAReportSubCategoryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 1));
			query.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAReportModels", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 1));
			// Comparator 8 matches any value in the array. An empty queryIds list gives an empty
			// IN list.
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryIds.toArray(), 8);
			final Criteria modelCri = new Criteria(Column.getColumn("UEBAReportModels", "IS_DELETED"), (Object)false, 0);
			final Criteria nullCri = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), (Object)null, 0);
			criteria = criteria.and(modelCri.or(nullCri));
			query.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
			boolean rtaUpdateNeeded = false;
			for (final Long queryId : queryIds) {
				criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), (Object)queryId, 0);
				final Row queryMapRow = dObj.getRow("QueryMapping", criteria);
				criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), queryMapRow.get("SUB_CATEGORY_ID"), 0);
				final Iterator itr = dObj.getRows("UEBAReportSubCategoryMapping", criteria);
				final Set<Long> ids = new HashSet<Long>();
				while (itr.hasNext()) {
					final Row reportSubCatRow = (Row)itr.next();
					ids.add((Long)reportSubCatRow.get("UEBA_REPORT_ID"));
				}
				criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), ids.toArray(), 8);
				Iterator modelsItr = dObj.getRows("UEBAReportModels", criteria);
				if (modelsItr.hasNext()) {
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_ENABLED"), (Object)true, 0));
					modelsItr = dObj.getRows("UEBAReportModels", criteria);
					if (!modelsItr.hasNext()) {
						queryMapRow.set("REPORT_ENABLED", false);
						dObj.updateRow(queryMapRow);
					}
				}
				else {
					// No model uses this query mapping any more
					if (isDelete) {
						queryMapRow.set("IS_DELETED", true);
						// Dropping a real-time mapping sets a flag, so the real-time manager is
						// refreshed once after the batch is saved rather than once per row.
						if ((boolean)queryMapRow.get("IS_REAL_TIME_ML_CONFIGURED")) {
							queryMapRow.set("IS_REAL_TIME_ML_CONFIGURED", false);
							rtaUpdateNeeded = true;
						}
					}
					else {
						queryMapRow.set("REPORT_ENABLED", false);
					}
					dObj.updateRow(queryMapRow);
				}
			}
			CommonUtil.getPersistence(new boolean[0]).update(dObj);
			if (rtaUpdateNeeded) {
				RealTimeADManager.getInstance().update();
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Re-enabling a deleted mapping restarts its schedule from now. Analysis time is floored to
	 * the hour and training time to the day, so for example 10:47 gives an analyze time of 10:00
	 * and a train time of that day's midnight. Mappings that are only unreported just get
	 * reporting turned back on.
	 */
	private static void enableQueryMappings(final List<Long> queryIds) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "*"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_TRAIN_TIME"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_ANALYZE_TIME"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "REPORT_ENABLED"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "IS_DELETED"));
			final Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryIds.toArray(), 8);
			query.setCriteria(criteria);
			final DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
			final Iterator itr = dObj.getRows("QueryMapping");
			while (itr.hasNext()) {
				final Row queryMapRow = (Row)itr.next();
				if ((boolean)queryMapRow.get("IS_DELETED")) {
					queryMapRow.set("IS_DELETED", false);
					queryMapRow.set("REPORT_ENABLED", true);
					final Long time = System.currentTimeMillis();
					queryMapRow.set("LAST_ANALYZE_TIME", DateTimeOpertionsUtil.floorRoundOfHour(time));
					queryMapRow.set("LAST_TRAIN_TIME", DateTimeOpertionsUtil.floorRoundOfDay(time));
					dObj.updateRow(queryMapRow);
				}
				else if (!(boolean)queryMapRow.get("REPORT_ENABLED")) {
					queryMapRow.set("REPORT_ENABLED", true);
					dObj.updateRow(queryMapRow);
				}
			}
			CommonUtil.getPersistence(new boolean[0]).update(dObj);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}

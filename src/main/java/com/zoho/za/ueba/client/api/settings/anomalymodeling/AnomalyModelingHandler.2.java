package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.ProductUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyModelingHandler {

	/**
	 * Only a row count is needed; the single sorted column keeps the query small. It returns true
	 * when no component report row exists.
	 */
	static boolean isComponentsReportsEmpty() {
		SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAComponentsReports"));

		selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"));
		selquery.addSortColumn(new SortColumn(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"), true));
		selquery.setRange(new Range(1, -1));

		return DBUtil.countofQuery(selquery) < 1;
	}

	/**
	 * Lists every available product. A product with no rows in UEBAComponentsReports gets a status
	 * showing whether it is integrated; products that already have reports get no status key at
	 * all.
	 */
	static JSONArray getComponents() {
		JSONArray components = new JSONArray();
		try {
			JSONArray availableProducts = ProductUtil.getProducts(AnomalyModelingUtil.COMPONENT_NAMES);

			SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAComponentsReports"));
			selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"));

			List<Column> productColumn = new ArrayList<>();
			productColumn.add(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"));

			GroupByClause groupByClause = new GroupByClause(productColumn);
			selquery.setGroupByClause(groupByClause);

			Connection conn = null;
			DataSet ds = null;
			// Filled from the grouped query, so each PRODUCT_ID appears once. If the query fails
			// the list stays empty and every product is handled as unused.
			List usedProducts = new ArrayList<>();

			try {
				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(selquery, conn);

				while (ds.next()) {
					Long PRODUCT_ID = (Long) ds.getAsLong(1);
					usedProducts.add(PRODUCT_ID);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(ds, conn);
			}

			for (int i = 0; i < availableProducts.length(); i++) {
				JSONObject availableProductObj = availableProducts.getJSONObject(i);
				JSONObject componentObj = new JSONObject();
				// The cast needs PRODUCT_ID to be a Long in the JSON; if it is stored as an
				// Integer, the outer catch returns the components built so far.
				Long PRODUCT_ID = (Long) availableProductObj.get("PRODUCT_ID");
				componentObj.put("id", PRODUCT_ID);
				componentObj.put("value", availableProductObj.get("DISPLAY_NAME"));
				if (!usedProducts.contains(PRODUCT_ID)) {
					if (!CommonUtil.isProductIntegrated(PRODUCT_ID)) {
						componentObj.put("status", false);
					} else {
						componentObj.put("status", true);
					}
				}
				components.put(componentObj);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return components;
	}

	static JSONArray componentsReportsHierarchy(Long productId, ClientRequest cReq) {
		JSONArray componentReportsHierarchy = new JSONArray();
		try {
			String localeNameCol = "DISPLAY_NAME" + cReq.languageSuffix();

			SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAComponentsReports"));
			selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "*"));
			// The sort uses the localized name column, so siblings come out alphabetical in the
			// user's language.
			selquery.addSortColumn(new SortColumn(Column.getColumn("UEBAComponentsReports", localeNameCol), true));
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"), productId,
					0);
			criteria = criteria.and(
					new Criteria(Column.getColumn("UEBAComponentsReports", "IS_DELETED"), false, 0));
			selquery.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(selquery);
			if (dobj.isEmpty()) {
				return componentReportsHierarchy;
			}

			// The top level uses parent -1 and level 1; rows at the top must carry those values to
			// appear.
			componentReportsHierarchy = componentsReportsHierarchyRecursive(dobj, -1L, 1, localeNameCol);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return componentReportsHierarchy;
	}

	/**
	 * Walks one level of the tree at a time: rows whose PARENT_CATEGORY_ID is categoryId and whose
	 * LEVEL equals level. Category rows are kept only if some descendant report survives, and
	 * report rows only if they are enabled. Rows named "aws" are left out at every level (operator
	 * 1 is not equal).
	 */
	private static JSONArray componentsReportsHierarchyRecursive(DataObject dobj, Long categoryId, int level,
			String localeNameCol) {
		JSONArray reports = new JSONArray();

		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PARENT_CATEGORY_ID"), categoryId,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "DISPLAY_NAME"), "aws",
					1));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "LEVEL"), level,
					0));

			Iterator itr = dobj.getRows("UEBAComponentsReports", criteria);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject report = new JSONObject();
				report.put("id", row.get("COMPONENT_REPORT_ID"));
				report.put("reportId", row.get("CATEGORY_ID"));
				report.put("name", row.get(localeNameCol));
				report.put("IS_REPORT", row.get("IS_REPORT"));

				if (!(Boolean) row.get("IS_REPORT")) {
					// A category's children are found by its CATEGORY_ID, so recursion ends when
					// no row points back to it. A cycle between categories is prevented only by
					// the level check, because each call asks for level + 1.
					JSONArray subReports = componentsReportsHierarchyRecursive(dobj, (Long) row.get("CATEGORY_ID"),
							level + 1, localeNameCol);
					if (!subReports.isEmpty()) {
						report.put("children", subReports);
						reports.put(report);
					}
					// Category rows are never added on their own, so an empty category disappears
					// instead of showing an empty node.
					continue;
				}

				if ((Boolean) row.get("IS_ENABLED")) {
					reports.put(report);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reports;
	}

	/**
	 * Any failure while reading the model is logged, and the partly filled object is returned
	 * instead of being thrown, so callers must allow missing keys.
	 */
	static JSONObject getAnomalyModelData(Long modelId, ClientRequest cReq) {
		JSONObject anomalyModelData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			String languageSuffix = cReq.languageSuffix();

			SelectQuery selquery = anomalyModelDataQuery(modelId, languageSuffix);
			DataObject dObj = CommonUtil.getPersistence().get(selquery);

			// Model
			Row modelRow = dObj.getRow("UEBAReportModels");
			anomalyModelData.put("modelId", modelId);
			anomalyModelData.put("modelName", modelRow.get("MODEL_NAME" + languageSuffix));
			anomalyModelData.put("description", modelRow.get("DESCRIPTION"));

			// Report
			Row reportRow = dObj.getRow("UEBAReports");
			Long reportId = (Long) reportRow.get("UEBA_REPORT_ID");
			anomalyModelData.put("UEBA_REPORT_ID", reportId);
			anomalyModelData.put("reportName", reportRow.get("UEBA_REPORT_NAME" + languageSuffix));
			// Reporting counts as enabled when either the model flag or the report flag is set.
			anomalyModelData.put("isReportingEnabled",
					(Boolean) modelRow.get("IS_REPORTING_ENABLED")
							|| (Boolean) reportRow.get("REPORT_ENABLED"));

			// Sub Category Group
			Row subCatGrpRow = dObj.getRow("SubCategoryGroup");
			anomalyModelData.put("groupId", subCatGrpRow.get("GROUP_ID"));
			anomalyModelData.put("groupName", subCatGrpRow.get("GROUP_NAME" + languageSuffix));

			// Reports Selected
			Iterator<?> itr = dObj.getRows("UEBAReportModelVsReportsSource");
			JSONArray reportsSelected = new JSONArray();
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject reportSelectedObj = new JSONObject();
				reportSelectedObj.put("id", row.get("REPORT_SOURCE_ID"));
				reportSelectedObj.put("SUB_CATEGORY_ID", row.get("SUB_CATEGORY_ID"));
				// FILTER must hold a JSON array string; an empty array turns the filter off
				// through isFilterEnabled.
				reportSelectedObj.put("filterList", new JSONArray((String)row.get("FILTER")));
				reportSelectedObj.put("isFilterEnabled",reportSelectedObj.getJSONArray("filterList").length() > 0);

				Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"),
						row.get("REPORT_SOURCE_ID"), 0);
				// The reused row variable now points at the component report, and then at the
				// product, so the source row is gone after this line.
				row = dObj.getRow("UEBAComponentsReports", criteria);
				reportSelectedObj.put("reportId", row.get("CATEGORY_ID"));
				reportSelectedObj.put("name", row.get("DISPLAY_NAME"+ languageSuffix));
				reportSelectedObj.put("isDeleted", row.get("IS_DELETED"));
				reportSelectedObj.put("PRODUCT_ID", row.get("PRODUCT_ID"));

				criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), row.get("PRODUCT_ID"),
						0);
				row = dObj.getRow("ADSProducts", criteria);
				reportSelectedObj.put("componentName", row.get("DISPLAY_NAME"));
				reportsSelected.put(reportSelectedObj);	
			}
			anomalyModelData.put("reportsSelected", reportsSelected);

			// Model Views
			JSONObject views = modelViewsData(dObj, reportId, rb);
			anomalyModelData.put("views", views.get("views"));

			// Pivots
			anomalyModelData.put("pivots", modelPivotFieldsData(dObj, reportsSelected, rb, languageSuffix,views.optBoolean("hasSplitModel", false)));

			// Views Risk Score
			anomalyModelData.put("viewsRiskScores",
					((Boolean) modelRow.get("IS_RISK_SCORING_ENABLED"))
							? modelViewsRiskScoreData(dObj, rb, languageSuffix)
							: new JSONArray());
			anomalyModelData.put("isRiskScoringEnabled", modelRow.get("IS_RISK_SCORING_ENABLED"));

			// hasPlainModel - whether a non-ML query mapping exists for the model
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_ML"), false, 0);
			anomalyModelData.put("hasPlainModel", dObj.getRow("QueryMapping", criteria) != null);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anomalyModelData;
	}

	/**
	 * Builds one query that loads the model and all related rows into a single DataObject, so the
	 * callers can read every table from memory. Joins of type 2 are inner joins, so a model with
	 * no report source, no report, no group or no CV config produces an empty result; joins of
	 * type 1 are outer and may leave their table empty.
	 */
	private static SelectQuery anomalyModelDataQuery(Long modelId, String languageSuffix) {
		SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportModels", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "*"));
		selquery.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_ID"));
		selquery.addSelectColumn(Column.getColumn("ADSProducts", "DISPLAY_NAME"));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME" +languageSuffix));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_ENABLED"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBACVColumns", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"));
		selquery.addSelectColumn(
				Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME" +languageSuffix));
		selquery.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
		selquery.addSelectColumn(
				Column.getColumn("SubCategoryGroup", "GROUP_NAME" + languageSuffix));
		selquery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
		selquery.addSelectColumn(Column.getColumn("ModelTable", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
		selquery.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		selquery.addSelectColumn(Column.getColumn("QueryMapping", "IS_ML"));
		selquery.addSelectColumn(Column.getColumn("UEBASplitModelMapping", "PARENT_MODEL_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBASplitModelMapping", "CHILD_MODEL_ID"));

		selquery.addJoin(
				new Join("UEBAReportModels", "UEBAReportModelVsReportsSource", new String[] { "MODEL_ID" },
						new String[] { "MODEL_ID" }, 2));
		selquery.addJoin(new Join("UEBAReportModelVsReportsSource", "UEBAComponentsReports",
				new String[] { "REPORT_SOURCE_ID" }, new String[] { "COMPONENT_REPORT_ID" }, 2));
		selquery.addJoin(new Join("UEBAComponentsReports", "ADSProducts", new String[] { "PRODUCT_ID" },
				new String[] { "PRODUCT_ID" }, 2));

		selquery.addJoin(new Join("UEBAReportModels", "UEBAReports", new String[] { "UEBA_REPORT_ID" },
				new String[] { "UEBA_REPORT_ID" }, 2));
		selquery.addJoin(
				new Join("UEBAReports", "UEBAReportColumnsReRev", new String[] { "UEBA_REPORT_ID" },
						new String[] { "UEBA_REPORT_ID" }, 2));
		selquery.addJoin(new Join("UEBAReportColumnsReRev", "UEBAColumns",
				new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" },
				2));

		// The pivot join matches on both the column and the sub category chosen in the model's
		// report sources, so pivot rows are kept only for the selected sub categories.
		Criteria cr = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"),
				Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), 0);
		cr = cr.and(
				new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"),
						Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), 0));
		selquery.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", cr, 2));

		selquery.addJoin(new Join("UEBAPivotColumns", "UEBAComponentsColumns",
				new String[] { "CHILD_COLUMN_ID" },
				new String[] { "COMPONENT_COLUMN_ID" }, 1));

		selquery.addJoin(
				new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" },
						new String[] { "GROUP_ID" }, 2));
		// The sub category mapping is likewise tied to the model's own report source sub
		// categories, not to every mapping of the report.
		cr = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"),
				Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), 0);
		cr = cr.and(
				new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"),
						Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), 0));
		selquery.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", cr, 2));

		selquery.addJoin(
				new Join("UEBAReports", "UEBACVConfig", new String[] { "UEBA_REPORT_ID" },
						new String[] { "UEBA_REPORT_ID" }, 2));
		selquery.addJoin(
				new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[] { "CV_ID" },
						new String[] { "CV_ID" }, 2));
		selquery.addJoin(
				new Join("UEBACVConfig", "UEBACVColumns", new String[] { "CV_ID" }, new String[] { "CV_ID" },
						1));
		selquery.addJoin(
				new Join("UEBACVBaseModelMapping", "ModelTable", new String[] { "BASE_MODEL_ID" },
						new String[] { "BASE_MODEL_ID" }, 2));
		selquery.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping",
				new String[] { "BASE_MODEL_ID" }, new String[] { "BASE_MODEL_ID" }, 1));
		selquery.addJoin(
				new Join("ModelTable", "QueryMapping", new String[] { "SUB_CATEGORY_ID" },
						new String[] { "SUB_CATEGORY_ID" }, 2));
		selquery.addJoin(new Join("ModelTable", "UEBASplitModelMapping",
				new String[] { "BASE_MODEL_ID" }, new String[] { "PARENT_MODEL_ID" }, 1));

		Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId,
				0);

		// Operator 9 excludes these three display columns, so they never reach the views or the
		// pivot lists built from UEBAColumns.
		Long[] defaultViewsCol = { UVHConstants.get("COLUMN_ANOMALY_MSG"), UVHConstants.get("COLUMN_SUBCAT_NAME"),
				UVHConstants.get("COLUMN_VIEW_DETAILS") };
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), defaultViewsCol, 9));
		selquery.setCriteria(criteria);
		// Columns come back ordered by PRIORITY_ID, and rows read from the DataObject follow that
		// order.
		selquery.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true));
		return selquery;
	}

	/**
	 * Sorts the columns into pivot groups by COLUMN_TYPE: 1 is the time pivot, 2 the user pivot, 3
	 * the host pivot and 0 the general pivot fields. Only one row is taken for types 1 to 3.
	 */
	private static JSONObject modelPivotFieldsData(DataObject dObj, JSONArray reportsSelected, ADSResourceBundle rb,
			String languageSuffix, Boolean hasSplitModel) {

		JSONObject pivots = new JSONObject();
		try {

			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 1, 0);
			Row row = dObj.getRow("UEBAColumns", criteria);
			// The time pivot is not checked for null the way the user and host pivots are, so a
			// missing type 1 column passes a null row to pivotFieldData.
			pivots.put("timePivotField", pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));

			criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 2, 0);
			row = dObj.getRow("UEBAColumns", criteria);
			if (row != null) {
				pivots.put("userPivotField",
						pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));
			}

			criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 3, 0);
			row = dObj.getRow("UEBAColumns", criteria);
			if (row != null) {
				pivots.put("hostPivotField",
						pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));
			}

			criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 0, 0);
			Iterator<?> itr = dObj.getRows("UEBAColumns", criteria);

			JSONArray pivotFields = new JSONArray();
			while (itr.hasNext()) {
				row = (Row) itr.next();
				pivotFields.put(pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));
			}
			pivots.put("pivotFields", pivotFields);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return pivots;
	}

}

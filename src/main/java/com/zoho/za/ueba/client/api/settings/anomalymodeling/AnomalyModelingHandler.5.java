package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyModelingHandler {

	private static void createSubCategoryGroup(JSONObject modelData, List<String> localeList) {

		try {
			// When reporting is disabled no group is created; a new model is placed in the custom
			// report group and category, and an edit keeps its current values.
			if (!(boolean) modelData.get("isReportingEnabled")) {
				if (!modelData.optBoolean("isEdit")) {
					modelData.put("groupId", UVHConstants.get("GROUP_CUSTOM_REPORT"));
					modelData.put("CATEGORY_ID",
							UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
				}
				return;
			}

			Long groupId = modelData.getLong("groupId");

			// A groupId of -1 asks for a new group named from groupName; any other value is an
			// existing group whose category is looked up.
			if (groupId.equals(-1L)) {

				Row grpRow = new Row("SubCategoryGroup");
				grpRow.set("CATEGORY_ID", UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
				grpRow.set("GROUP_NAME", modelData.get("groupName"));
				// Each localized name column gets the same text, since only one group name is
				// supplied.
				for (String localeStr : localeList) {
					grpRow.set("GROUP_NAME" + localeStr,
							modelData.get("groupName"));
				}
				grpRow.set("PATTERN_PRESENT", true);

				DataObject newDObj = CommonUtil.getPersistence().constructDataObject();
				newDObj.addRow(grpRow);
				CommonUtil.getPersistence().add(newDObj);
				LogWriter.GENERAL.info("Model SubcategoryGroup DO - INSERT : " + newDObj.toString());

				// GROUP_ID is read after add, which fills in the generated key.
				modelData.put("groupId", grpRow.get("GROUP_ID"));
				modelData.put("CATEGORY_ID",
						UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
			} else {
				modelData.put("CATEGORY_ID", ReportUtil.getCategoryIdFromGroupId(groupId));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static void createQueryMapping(JSONObject modelData, JSONArray productsArray, List<String> localeList,
			String languageSuffix) {

		// Loads every QueryMapping row of the component products (operator 8 is an IN list) so
		// selected reports that already have a query can be reused instead of duplicated.
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PARAMS"));
		query.addSelectColumn(
				Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"),
				AnomalyModelingUtil.COMPONENT_IDS.toArray(), 8));

		Connection connection = null;
		DataSet dataset = null;

		List<String> newIds = new ArrayList<>();
		List<Long> anomMdlQueryIds = new ArrayList<>();
		try {
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");

			Set<String> reportIds = reportsData.keySet();
			// newIds starts with every selected report; matches found below are removed, so what
			// remains are reports that still need new SubCategory and QueryMapping rows.
			newIds.addAll(reportIds);
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			// Checking for already reports originated from predefined reports
			while (dataset.next()) {
				// PARAMS is stored as JSON text holding REPORT_ID; a match needs both the same
				// product and the same report id, since report ids alone may repeat across
				// products.
				String reportId = new JSONObject(dataset.getAsString(2)).get("REPORT_ID").toString();
				long productId = dataset.getAsLong(4);
				for (String compReportId : reportIds) {
					JSONObject reportData = reportsData.getJSONObject(compReportId);
					if (reportData.getLong("PRODUCT_ID") == productId
							&& reportData.get("reportId").toString().equals(reportId)) {
						reportData.put("QUERY_ID", dataset.getAsLong(1));
						reportData.put("SUB_CATEGORY_ID", dataset.getAsLong(3));
						reportData.put("isNew", false);
						// Removing inside the loop over reportIds is safe because newIds is a
						// separate list copied from the key set.
						newIds.remove(compReportId);
						anomMdlQueryIds.add(dataset.getAsLong(1));
					}
				}
			}
			// The matched query ids are kept on modelData so later steps can tell reused queries
			// from new ones.
			modelData.putOpt("anomMdlQueryIds", anomMdlQueryIds);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			// The dataset and connection are closed even when parsing a row fails; any matches
			// made before the failure stay on reportsData.
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		try {
			// All component report rows are loaded once so the parent and super parent lookups
			// below run in memory, not as one query per report.
			DataObject compReportDO = CommonUtil.getPersistence()
					.get("UEBAComponentsReports", (Criteria) null);
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
			// If anomMdlQueryIds is empty the IN list is empty, and the loop below adds nothing to
			// reactivate.
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"),
					anomMdlQueryIds.toArray(), 8);
			DataObject dObj = CommonUtil.getPersistence().get("QueryMapping", criteria);

			// Activating reports which are already present
			for (Long queryId : anomMdlQueryIds) {
				Row row = dObj.getRow("QueryMapping",
						new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryId,
								0));
				// A reused query may have been soft-deleted or disabled earlier, so it is switched
				// back on and its ML flag follows the current model type.
				row.set("IS_DELETED", false);
				row.set("REPORT_ENABLED", true);
				row.set("IS_ML", !(boolean) modelData.get("hasPlainModel"));
				dObj.updateRow(row);
			}
			for (String compReportId : newIds) {
				JSONObject reportData = reportsData.getJSONObject(compReportId);
				Row subCatRow = new Row("SubCategory");
				subCatRow.set("GROUP_ID", modelData.getLong("groupId"));
				// Component Report
				Row compReportRow = compReportDO.getRow("UEBAComponentsReports", new Criteria(
						Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"),
						compReportId, 0));

				// The parent is the row of the same product whose category is this report's
				// PARENT_CATEGORY_ID, one LEVEL higher (for example LEVEL 3 looks up LEVEL 2).
				criteria = new Criteria(
						Column.getColumn("UEBAComponentsReports",
								"PRODUCT_ID"),
						compReportRow.get("PRODUCT_ID"), 0);
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"),
						compReportRow.get("PARENT_CATEGORY_ID"), 0));
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "LEVEL"),
						Integer.valueOf(((Integer) compReportRow.get("LEVEL")).intValue() - 1),
						0));

				// Parent Report
				Row parentRow = compReportDO.getRow("UEBAComponentsReports", criteria);
				// The same rule applied to the parent finds the super parent; for a top-level
				// parent no row matches and superParentRow stays null.
				criteria = new Criteria(
						Column.getColumn("UEBAComponentsReports",
								"PRODUCT_ID"),
						parentRow.get("PRODUCT_ID"), 0);
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"),
						parentRow.get("PARENT_CATEGORY_ID"), 0));
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "LEVEL"),
						Integer.valueOf(((Integer) parentRow.get("LEVEL")).intValue() - 1),
						0));

				// Super Parent Report
				Row superParentRow = compReportDO.getRow("UEBAComponentsReports", criteria);

				// The description joins names from the top down, for example "Super - Parent -
				// Report", or "Parent - Report" when there is no super parent.
				String subCategoryName = parentRow.get("DISPLAY_NAME" + languageSuffix) + " - "
						+ compReportRow.get("DISPLAY_NAME" + languageSuffix);

				if (superParentRow != null) {
					subCategoryName = superParentRow.get("DISPLAY_NAME" + languageSuffix) + " - "
							+ subCategoryName;
				}
				subCatRow.set("SUB_CATEGORY",
						compReportRow.get("DISPLAY_NAME" + languageSuffix));
				for (String localeStr : localeList) {
					String subCategoryReportName = parentRow.get("DISPLAY_NAME" + localeStr) + " - "
							+ compReportRow.get("DISPLAY_NAME" + localeStr);

					if (superParentRow != null) {
						subCategoryReportName = superParentRow.get("DISPLAY_NAME" + localeStr) + " - "
								+ subCategoryReportName;
					}
					subCatRow.set("SUB_CATEGORY" + localeStr,
							compReportRow.get("DISPLAY_NAME" + localeStr));
					subCatRow.set("SUB_CATEGORY_REPORT_NAME" + localeStr, subCategoryReportName);
				}
				subCatRow.set("PRODUCT_ID", reportData.get("PRODUCT_ID"));

				Row subCatStatRow = new Row("SubcategoryAnomalyStatistics");
				// SUB_CATEGORY_ID is read before generateValues runs; these rows depend on the
				// DataObject to resolve the generated key when it is persisted.
				subCatStatRow.set("SUB_CATEGORY_ID",
						subCatRow.get("SUB_CATEGORY_ID"));

				Row eventUserMapRow = new Row("UEBAEventUserMapping");
				eventUserMapRow.set("SUBCATEGORY_ID",
						subCatRow.get("SUB_CATEGORY_ID"));
				eventUserMapRow.set("TABLE_ID", 0L);
				eventUserMapRow.set("SOURCE",
						JSONUtil.getObjectFromArray(productsArray, "PRODUCT_ID",
								reportData.get("PRODUCT_ID").toString())
								.getString("TAG_NAME"));

				Row queryMapRow = new Row("QueryMapping");
				queryMapRow.set("SUB_CATEGORY_ID", subCatRow.get("SUB_CATEGORY_ID"));
				queryMapRow.set("DESCRIPTION", subCategoryName);

				String params = (String) compReportRow.get("PARAMS");
				// A report without PARAMS gets a fresh object, so REPORT_ID is always present for
				// the matching done at the start of this method on later saves.
				JSONObject paramsObj = params == null ? new JSONObject() : new JSONObject(params);
				queryMapRow.set("PARAMS",
						paramsObj.put("REPORT_ID", reportData.get("reportId"))
								.toString());
				queryMapRow.set("PRODUCT_ID", reportData.get("PRODUCT_ID"));
				queryMapRow.set("IS_ML",
						!(boolean) modelData.get("hasPlainModel"));
				queryMapRow.set("IS_PREDEFINED", false);
				queryMapRow.set("REPORT_ENABLED", true);
				queryMapRow.set("IS_DELETED", false);

				dObj.addRow(subCatRow);
				dObj.addRow(subCatStatRow);
				dObj.addRow(eventUserMapRow);
				dObj.addRow(queryMapRow);

				// Generating the keys here lets the new QUERY_ID and SUB_CATEGORY_ID be written
				// back to reportData before update runs, so pivot mapping can use them.
				DataAccess.generateValues(queryMapRow);
				DataAccess.generateValues(subCatRow);
				// To map report id with quey id and subcategory id for
				// pivot and reports mapping
				reportData.put("QUERY_ID", queryMapRow.get("QUERY_ID"));
				reportData.put("SUB_CATEGORY_ID", subCatRow.get("SUB_CATEGORY_ID"));
				reportData.put("isNew", true);

			}
			// One update writes both the reactivated rows and all inserted rows together.
			CommonUtil.getPersistence().update(dObj);
			LogWriter.GENERAL.info("Model UEBAQueryMappings and Subcategory DO - INSERT and UPDATE  : "
					+ dObj.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static void addOrUpdateUebaColumnsAndPivotColumns(JSONObject modelData, DataObject columnsPivotColumnsDO,
			List<String> localeList) {

		try {
			JSONObject pivots = modelData.getJSONObject("pivots");
			JSONObject userPivotField = pivots.optJSONObject("userPivotField");
			JSONObject hostPivotField = pivots.optJSONObject("hostPivotField");
			JSONArray pivotFields = pivots.getJSONArray("pivotFields");

			// The time pivot is required and is added with search disabled; user, host and other
			// pivots are optional and searchable.
			addOrUpdateUebaColumns(modelData, pivots.getJSONObject("timePivotField"),
					UEBAColumnType.TIME, false, columnsPivotColumnsDO, localeList);

			if (userPivotField != null) {
				addOrUpdateUebaColumns(modelData, userPivotField, UEBAColumnType.USER, true, columnsPivotColumnsDO,
						localeList);
			}
			if (hostPivotField != null) {
				addOrUpdateUebaColumns(modelData, hostPivotField, UEBAColumnType.HOST, true, columnsPivotColumnsDO,
						localeList);
			}

			for (int i = 0; i < pivotFields.length(); i++) {
				addOrUpdateUebaColumns(modelData, pivotFields.getJSONObject(i), UEBAColumnType.OTHER, true,
						columnsPivotColumnsDO, localeList);
			}
			// All column and pivot changes collected in the shared DataObject are written in one
			// update at the end.
			CommonUtil.getPersistence().update(columnsPivotColumnsDO);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	private static void modifyUebaColumnsAndPivotColumns(JSONObject modelData, DataObject columnsPivotColumnsDO,
			List<String> localeList) {

		try {
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
			JSONObject reportsDeleted = modelData.getJSONObject("reportsDeleted");
			JSONObject pivotFieldsDeleted = modelData.getJSONObject("pivotFieldsDeleted");

			// Pivot mappings for deleted fields are removed first, looking up the subcategory in
			// the deleted reports when the report is no longer selected.
			Iterator<String> keys = pivotFieldsDeleted.keys();
			while (keys.hasNext()) {
				JSONObject pivotField = pivotFieldsDeleted.getJSONObject(keys.next());
				Long uebaColumnId = pivotField.getLong("pivotFieldId");
				JSONObject fieldReportMap = pivotField.getJSONObject("pivotFieldReportsMap");
				Iterator<?> reportIds = fieldReportMap.keys();
				while (reportIds.hasNext()) {
					String reportId = (String) reportIds.next();
					JSONObject report = reportsData.optJSONObject(reportId);
					if (report == null) {
						report = reportsDeleted.getJSONObject(reportId);
					}
					removePivotColumnOfSubcategory(uebaColumnId, report.getLong("SUB_CATEGORY_ID"),
							modelData.getLong("UEBA_REPORT_ID"), columnsPivotColumnsDO);
				}
			}
			// Same add/update logic
			addOrUpdateUebaColumnsAndPivotColumns(modelData, columnsPivotColumnsDO, localeList);

		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	private static void addOrUpdateUebaColumns(JSONObject modelData, JSONObject pivotField, UEBAColumnType type,
			boolean searchEnabled, DataObject columnsPivotColumnsDO, List<String> localeList) {
		try {
			Map<Long, Set<Long>> columnSubcategoryMap = new HashMap<>();
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
			String columnDisplayName = pivotField.getString("pivotFieldName");
			JSONObject fieldReportMap = pivotField.getJSONObject("pivotFieldReportsMap");

			// The id sent by the client is kept as "id", then pivotFieldId is replaced by the
			// column id resolved from the display name, which may differ.
			Long oldUEBAColumnId = pivotField.getLong("pivotFieldId");
			pivotField.put("id", pivotField.get("pivotFieldId"));

			Long uebaColumnId = getUEBAColumnId(columnDisplayName, type, searchEnabled, columnsPivotColumnsDO,
					localeList);
			pivotField.put("pivotFieldId", uebaColumnId);
			JSONObject reportsDeleted = modelData.getJSONObject("reportsDeleted");

			// Mappings for deleted reports are removed under the old column id, the one they were
			// stored with.
			Iterator<?> itr = reportsDeleted.keys();
			while (itr.hasNext()) {
				// If a reportId was deleted
				removePivotColumnOfSubcategory(oldUEBAColumnId,
						reportsDeleted.getJSONObject((String) itr.next()).getLong("SUB_CATEGORY_ID"),
						modelData.getLong("UEBA_REPORT_ID"), columnsPivotColumnsDO);
			}

			Iterator reportIds = fieldReportMap.keys();
			while (reportIds.hasNext()) {

				String uebaReportId = reportIds.next().toString();
				JSONObject field = fieldReportMap.getJSONObject(uebaReportId);
				String pivotName = field.getString("pivotName");
				Long subCategoryId = reportsData.getJSONObject(uebaReportId).getLong("SUB_CATEGORY_ID");
				// For same columns which has multiple different pivot fields
				Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"),
						pivotName, 0);
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"),
						subCategoryId, 0));

				Row row = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);

				if (row != null) {
					Long parentColumnId = (Long) row.get("COLUMN_ID");
					if (!uebaColumnId.equals(parentColumnId)) {
						Set<Long> subcategoryIds = columnSubcategoryMap.getOrDefault(parentColumnId, new HashSet<>());
						subcategoryIds.add(subCategoryId);
						columnSubcategoryMap.put(parentColumnId, subcategoryIds);
					}
				} else {
					createPivotColumns(uebaColumnId, subCategoryId, field, columnsPivotColumnsDO);
				}

				// The map grows as reports are processed, so earlier entries are re-mapped again
				// on later passes; the delete uses only the current subCategoryId.
				for (Map.Entry<Long, Set<Long>> entry : columnSubcategoryMap.entrySet()) {
					// To re-map all pivot fields and reports columns mapped to old column id with new
					// column id
					reMapPivotsAndReportColumnMapToNewColumnId(uebaColumnId, entry.getKey(), entry.getValue(),
							new HashSet<>(), columnsPivotColumnsDO);

					// Deleting the old column id's pivot mapping for this subcategory
					criteria = new Criteria(
							Column.getColumn("UEBAPivotColumns", "COLUMN_ID"),
							entry.getKey(), 0);
					criteria = criteria.and(new Criteria(
							Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"),
							subCategoryId, 0));
					row = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);
					if (row != null) {
						columnsPivotColumnsDO.deleteRow(row);
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	private static Long getUEBAColumnId(String pivotDisplayName, UEBAColumnType type, boolean searchEnabled,
			DataObject columnsPivotColumnsDO, List<String> localeList) {

		try {
			// The name is matched without case (the false flag) against the base and every
			// localized display name, so a match in any language reuses that column.
			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"),
					pivotDisplayName, 0, false);

			for (String localeStr : localeList) {
				criteria = criteria.or(new Criteria(
						Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME" + localeStr),
						pivotDisplayName, 0, false));
			}
			Row row = columnsPivotColumnsDO.getRow("UEBAColumns", criteria);
			if (row == null) {
				row = new Row("UEBAColumns");
				row.set("COLUMN_NAME", pivotDisplayName);
				row.set("COLUMN_DISPLAY_NAME", pivotDisplayName);
				for (String localeStr : localeList) {
					row.set("COLUMN_DISPLAY_NAME" + localeStr, pivotDisplayName);
				}
				row.set("SORT_ENABLED", false);
				row.set("SEARCH_ENABLED", searchEnabled);
				row.set("COLUMN_DATA_TYPE", 1);
				row.set("COLUMN_TYPE", Integer.valueOf(type.getType()));
				row.set("IS_PREDEFINED", false);
				columnsPivotColumnsDO.addRow(row);
				// Fills the generated COLUMN_ID at once so the new column can be used for pivot
				// rows before the DataObject is persisted.
				DataAccess.fillGeneratedValues(columnsPivotColumnsDO);
			}
			return (Long) row.get("COLUMN_ID");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// 0 is returned only when lookup or insert throws, and callers then map pivots to column
		// 0.
		return 0L;
	}

	private static void createPivotColumns(Long columnId, Long subCategoryId, JSONObject field,
			DataObject columnsPivotColumnsDO) {

		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnId,
					0);
			criteria = criteria.and(new Criteria(
					Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId,
					0));
			// Only one pivot row per column and subcategory is kept; an existing one gets the new
			// child id and name instead of a duplicate.
			Row row = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);
			if (row == null) {
				row = new Row("UEBAPivotColumns");
				row.set("CHILD_COLUMN_ID", field.get("pivotId"));
				row.set("COLUMN_ID", columnId);
				row.set("COLUMN_NAME", field.get("pivotName"));
				row.set("SUB_CATEGORY_ID", subCategoryId);
				columnsPivotColumnsDO.addRow(row);
			} else {
				row.set("CHILD_COLUMN_ID", field.get("pivotId"));
				row.set("COLUMN_NAME", field.get("pivotName"));
				columnsPivotColumnsDO.updateRow(row);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

}

package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyModelingHandler {

	/**
	 * For each base model, disables it, or flags it deleted, once no enabled or live report model
	 * still uses it through its CV mappings. When deleting, its card mapping is also flagged
	 * deleted if no report model keeps risk scoring on.
	 */
	private static void disableDeleteBaseModelsAndCardMap(List<Integer> baseModelIds, boolean isDelete) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
			query.addSelectColumn(Column.getColumn("ModelTable", "*"));
			query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_ENABLED"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_RISK_SCORING_ENABLED"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addJoin(new Join("ModelTable", "UEBACVBaseModelMapping", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACVBaseModelMapping", "UEBACVConfig", new String[]{"CV_ID"}, new String[]{"CV_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACVConfig", "UEBAReportModels", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelIds.toArray(), QueryConstants.IN);
			// A report model row joins in only when it is not deleted, or when the base model has
			// no CV mapping at all (the left join leaves CV_ID null). Rows of deleted report
			// models are therefore never loaded, so the checks below see only live report models.
			Criteria orCriteria = new Criteria(Column.getColumn("UEBAReportModels", "IS_DELETED"), false, QueryConstants.EQUAL);
			orCriteria = orCriteria.or(new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), null, QueryConstants.EQUAL));
			query.setCriteria(criteria.and(orCriteria));

			DataObject dObj = CommonUtil.getPersistence().get(query);

			for (Integer baseModelId : baseModelIds) {
				criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
				Row baseModelRow = dObj.getRow("ModelTable", criteria);

				criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
				Iterator itr = dObj.getRows("UEBACVBaseModelMapping", criteria);

				Set<Long> ids = new HashSet<Long>();
				while (itr.hasNext()) {
					// Collects the CV ids mapped to this base model. These ids lead to the report
					// models checked below.
					ids.add((Long) ((Row) itr.next()).get("CV_ID"));
				}

				criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), ids.toArray(), QueryConstants.IN);
				itr = dObj.getRows("UEBACVConfig", criteria);

				ids = new HashSet<Long>();
				while (itr.hasNext()) {
					ids.add((Long) ((Row) itr.next()).get("UEBA_REPORT_ID"));
				}

				criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
				itr = dObj.getRows("UEBAReportModels", criteria);

				// No live report model reaches this base model, either because none exist or
				// because all are deleted. The base model is then flagged deleted, or only
				// disabled when isDelete is false.
				if (!itr.hasNext()) {
					if (isDelete) {
						baseModelRow.set("IS_DELETED", true);
					} else {
						baseModelRow.set("IS_ENABLED", false);
					}

					dObj.updateRow(baseModelRow);
				} else {
					// Builds on the report-id IN criteria from above. If report models remain but
					// none of them is enabled, the base model is disabled even on a delete.
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_ENABLED"), true, QueryConstants.EQUAL));
					itr = dObj.getRows("UEBAReportModels", criteria);

					if (!itr.hasNext()) {
						baseModelRow.set("IS_ENABLED", false);
						dObj.updateRow(baseModelRow);
					}
				}

				// Risk scoring is checked separately from the enabled state. The card mapping is
				// marked deleted only on a delete, and only when no remaining report model for
				// this base model has risk scoring on.
				criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_RISK_SCORING_ENABLED"), true, QueryConstants.EQUAL));
				itr = dObj.getRows("UEBAReportModels", criteria);

				if (!itr.hasNext()) {
					if (isDelete) {
						criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
						Row cardBaseModelMapRow = dObj.getRow("UEBACardBaseModelMapping", criteria);
						if (cardBaseModelMapRow != null) {
							cardBaseModelMapRow.set("IS_DELETED", true);
							dObj.updateRow(cardBaseModelMapRow);
						}
					}
				}
			}

			// All row changes are written in one update at the end. If any step throws, the
			// exception is logged and swallowed, and nothing from this call is persisted.
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Re-enables the given base models. Each map value becomes the new IS_DELETED flag for rows
	 * that are currently deleted.
	 */
	private static void enableBaseModels(HashMap<Integer, Boolean> baseModelIds) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
			query.addSelectColumn(Column.getColumn("ModelTable", "BASE_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("ModelTable", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("ModelTable", "IS_ENABLED"));

			Criteria criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelIds.keySet().toArray(), QueryConstants.IN);
			query.setCriteria(criteria);

			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator itr = dObj.getRows("ModelTable");
			while (itr.hasNext()) {
				Row baseModelRow = (Row) itr.next();
				if ((boolean) baseModelRow.get("IS_DELETED")) {
					// IS_DELETED takes the map's value for this id, so an entry of true keeps the
					// row deleted while still enabling it. The map key must be the same type as
					// the BASE_MODEL_ID value, or the lookup returns null.
					baseModelRow.set("IS_DELETED", baseModelIds.get(baseModelRow.get("BASE_MODEL_ID")));
					baseModelRow.set("IS_ENABLED", true);
					dObj.updateRow(baseModelRow);
				} else if (!(boolean) baseModelRow.get("IS_ENABLED")) {
					baseModelRow.set("IS_ENABLED", true);
					dObj.updateRow(baseModelRow);
				}
			}

			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * For each entry in modelData's "viewsRiskScoresDeleted" object, which needs "cardId" and
	 * "parentCardId", it detaches the child card from its parent once no live base model mapping
	 * uses the card.
	 */
	private static void riskScoringConfDeletionHandling(JSONObject modelData) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
			query.addJoin(new Join("UEBACardCatalog", "UEBACardBaseModelMapping", new String[]{"CARD_ID"}, new String[]{"CARD_ID"}, Join.LEFT_JOIN));
			// The inner join loads only catalog cards that appear as a child in UEBACardDetails.
			query.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[]{"CARD_ID"}, new String[]{"CHILD_CARD_ID"}, Join.INNER_JOIN));
			DataObject dObj = CommonUtil.getPersistence().get(query);

			JSONObject viewsRiskScoreConfDeleted = modelData.getJSONObject("viewsRiskScoresDeleted");

			Iterator<String> keys = viewsRiskScoreConfDeleted.keys();

			while (keys.hasNext()) {
				JSONObject viewRiskScoreConf = viewsRiskScoreConfDeleted.getJSONObject(keys.next());
				Long cardId = viewRiskScoreConf.getLong("cardId");
				Long parentCardId = viewRiskScoreConf.getLong("parentCardId");

				Criteria criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "CARD_ID"), cardId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, QueryConstants.EQUAL));
				Iterator itr = dObj.getRows("UEBACardBaseModelMapping", criteria);

				// The child card is detached from its parent only when no non-deleted base model
				// mapping is left for it.
				if (!itr.hasNext()) {
					criteria = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), parentCardId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, QueryConstants.EQUAL));
					Row cardMapRow = dObj.getRow("UEBACardDetails", criteria);
					if (cardMapRow != null) {
						cardMapRow.set("IS_DELETED", true);
						// A detached card has its client weight reset to 0.0 and its client decay
						// factor set to 100.0.
						cardMapRow.set("WEIGHT_CLIENT", 0.0);
                        cardMapRow.set("DECAY_FACTOR_CLIENT", 100.0);
						dObj.updateRow(cardMapRow);

						Row parentCardRow = dObj.getRow("UEBACardCatalog", new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), parentCardId, QueryConstants.EQUAL));
						// Marks the parent card as changed, because one of its child cards was
						// removed.
						parentCardRow.set("HAS_CHANGED", true);
						dObj.updateRow(parentCardRow);
					}
				}
			}

			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Loads each model with its report, columns, pivots, CV configs, base models, card mappings,
	 * query mappings and user report rows in one query, so that later lookups run on the returned
	 * DataObject.
	 */
	private static SelectQuery anomalyModelsDataQuery(Long[] modelIds) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_ENABLED"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
		query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
		query.addSelectColumn(Column.getColumn("ModelTable", "*"));
		query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "*"));
        query.addSelectColumn(Column.getColumn("UserUEBAReports", "*"));

		// anomaly model and source join
		query.addJoin(new Join("UEBAReportModels", "UEBAReportModelVsReportsSource", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        // model and report join
		query.addJoin(new Join("UEBAReportModels", "UEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// report and subcategory join
		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// report and columns join
		query.addJoin(new Join("UEBAReports", "UEBAReportColumnsReRev", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// columnsreRev and columns join
		query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
		// columns and pivotcolumn join
		Criteria pivotColumnJoinCriteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), QueryConstants.EQUAL);
		// Pivot columns match on both the column and the report's subcategory, so only pivots for
		// that subcategory are fetched.
		pivotColumnJoinCriteria = pivotColumnJoinCriteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), QueryConstants.EQUAL));
		query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", pivotColumnJoinCriteria, Join.LEFT_JOIN));

		// report and cvconfig join
		query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// cvconfig and cvBaseModel join
		query.addJoin(new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[]{"CV_ID"}, new String[]{"CV_ID"}, Join.LEFT_JOIN));
		// cvbasemodel and basemodel join
		query.addJoin(new Join("UEBACVBaseModelMapping", "ModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
		// basemodel and cardBasemodel join
		query.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
		// basemodel and querymapping join
        query.addJoin(new Join("ModelTable", "QueryMapping", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelIds, QueryConstants.IN);
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * Enables the given anomaly models together with their reports, base models and query
	 * mappings. It returns the ids that were not found or are listed in
	 * CSP_AWS_CONFIGURED_MODEL_IDS. Models that are already enabled are skipped and are not
	 * reported as failed.
	 */
	static List<Long> enableAnomalyModels(Long[] modelIds) {
		List<Long> failedModelIds = new ArrayList<>();

		try {
			DataObject modelsDObj = CommonUtil.getPersistence().get(anomalyModelsDataQuery(modelIds));

			for (Long modelId : modelIds) {
				Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
				Row modelRow = modelsDObj.getRow("UEBAReportModels", criteria);

				if (modelRow == null) {
					failedModelIds.add(modelId);
					continue;
				}

				// Models that are already enabled are left untouched, including their linked rows.
				boolean alreadyEnabled = (boolean) modelRow.get("IS_ENABLED");
				if (!alreadyEnabled) {
					String cspAwsmodelIds = GeneralUtil.getSysParams("CSP_AWS_CONFIGURED_MODEL_IDS");
					// An empty system parameter means no model is blocked. Otherwise it holds a
					// JSON array of model ids that must not be enabled here.
					if (!cspAwsmodelIds.equals("")) {
						List<Long> awsModelIds = JSONUtil.arrayToListOfLong(new JSONArray(cspAwsmodelIds));
						if (awsModelIds.size() != 0 && awsModelIds.contains(modelId)) {
							failedModelIds.add(modelId);
							continue;
						}
					}

					modelRow.set("IS_ENABLED", true);
					modelsDObj.updateRow(modelRow);

					Long reportId = (Long) modelRow.get("UEBA_REPORT_ID");
					criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Row reportRow = modelsDObj.getRow("UEBAReports", criteria);
					// The report is turned on if reporting is enabled for the model. It is never
					// turned off here; an already enabled report stays enabled.
					reportRow.set("REPORT_ENABLED", (boolean) modelRow.get("IS_REPORTING_ENABLED") || (boolean) reportRow.get("REPORT_ENABLED"));
					modelsDObj.updateRow(reportRow);

					criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Iterator itr = modelsDObj.getRows("UEBACVConfig", criteria);

					Set<Object> ids = new HashSet<>();

					while (itr.hasNext()) {
						ids.add(((Row) itr.next()).get("CV_ID"));
					}

					criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), ids.toArray(), QueryConstants.IN);
					itr = modelsDObj.getRows("UEBACVBaseModelMapping", criteria);

					ids = new HashSet<>();

					while (itr.hasNext()) {
						ids.add(((Row) itr.next()).get("BASE_MODEL_ID"));
					}

					criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
					// Only base models that are currently disabled are picked. Their subcategories
					// are collected below, so query mappings are enabled only for base models
					// newly enabled in this call.
					criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "IS_ENABLED"), false, QueryConstants.EQUAL));
					itr = modelsDObj.getRows("ModelTable", criteria);

					ids = new HashSet<>();

					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						row.set("IS_ENABLED", true);
						modelsDObj.updateRow(row);
						ids.add(row.get("SUB_CATEGORY_ID"));
					}

					criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
					// Only query mappings whose reporting is currently off are switched on.
					criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "REPORT_ENABLED"), false, QueryConstants.EQUAL));
					itr = modelsDObj.getRows("QueryMapping", criteria);

					while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        row.set("REPORT_ENABLED",true);
                        modelsDObj.updateRow(row);
                    }
				}
			}

			// Everything is persisted in a single update. If an exception occurs, it is logged,
			// nothing is written, and the returned list holds only the failures gathered so far.
			CommonUtil.getPersistence().update(modelsDObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return failedModelIds;
	}

}

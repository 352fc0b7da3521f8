package com.zoho.za.ueba.client.api.settings.anomalymodeling;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unchecked"})
public class AnomalyModelingHandler {
	
	// Disables the given models and their reports, then disables the base models and query
	// mappings reached through CV config, base model mapping and model table. Returns the ids
	// whose model row was not found.
	static List<Long> disableAnomalyModels(Long[] modelIds, boolean disableReporting) {
		List<Long> failedModelIds = new ArrayList<>();
		try {
			DataObject modelsDObj = CommonUtil.getPersistence().get(anomalyModelsDataQuery(modelIds));	// Getting Required Data of all models.
			List<Integer> baseModelIds = new ArrayList<>();
			List<Long> queryIds = new ArrayList<>();
			for(Object id: modelIds) {
				Long modelId = Long.parseLong(id.toString());
				
				Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
				Row modelRow = modelsDObj.getRow("UEBAReportModels", criteria);	// Getting UEBAReportModels row for currentModelId
				if(modelRow == null) {
					// Ids with no model row are reported back as failures; an exception anywhere
					// else is only logged, so an empty result does not prove every model was
					// disabled.
					failedModelIds.add(modelId);	// If model details are null, checking next model.
					continue;
				}
				
				// Models that are already disabled are left untouched, so their base models and
				// queries are not collected or disabled again.
				boolean alreadyDisabled = ! (boolean) modelRow.get("IS_ENABLED");
				if(!alreadyDisabled) {
					modelRow.set("IS_ENABLED", false);	// Disabling model row
					modelsDObj.updateRow(modelRow);	// Updating the updated model row.
				
					Long reportId = (Long) modelRow.get("UEBA_REPORT_ID");
					
					criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Row reportRow = modelsDObj.getRow("UEBAReports", criteria);	// Getting UEBAReports row for currentModelId
					// The report stays enabled only when reporting was enabled on the model and
					// the caller did not ask to disable reporting.
					reportRow.set("REPORT_ENABLED", ((boolean) modelRow.get("IS_REPORTING_ENABLED") && !disableReporting));
					modelsDObj.updateRow(reportRow);	// Updating the updated report row.
					
					criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Iterator<?> itr = modelsDObj.getRows("UEBACVConfig", criteria);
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
					itr = modelsDObj.getRows("ModelTable", criteria);
					ids = new HashSet<>();
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						ids.add(row.get("SUB_CATEGORY_ID"));
						baseModelIds.add((Integer) row.get("BASE_MODEL_ID"));
					}
					
					criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
					itr = modelsDObj.getRows("QueryMapping", criteria);
					while (itr.hasNext()) {
						queryIds.add((Long) ((Row) itr.next()).get("QUERY_ID"));
					}
				}
			}
			// All row changes made in the loop are written in one persist call; if anything above
			// throws, nothing is written and the ids gathered so far are dropped.
			CommonUtil.getPersistence().update(modelsDObj);	// Updating all model rows.
			
			// Base models and query mappings are only disabled here (flag false), never deleted;
			// the delete path passes true.
			disableDeleteBaseModelsAndCardMap(baseModelIds, false);
			disableDeleteQueryMappings(queryIds, false);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return failedModelIds;
	}
	
	// Deletes the given models and their report data. Returns true only when every step ran
	// without an exception; a missing model row does not make it fail.
	static boolean deleteAnomalyModels(Long[] modelIds) {
		boolean status = false;
		try {
			DataObject modelsDObj = CommonUtil.getPersistence().get(anomalyModelsDataQuery(modelIds));
			List<Integer> baseModelIds = new ArrayList<>();
			List<Long> queryIds = new ArrayList<>();
			List<Long> uebaReportIds = new ArrayList<>();
			Set<Long> cardIds = new HashSet<>();

			for(Object id: modelIds) {
				Long modelId = Long.parseLong(id.toString());
				Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
				Row modelRow = modelsDObj.getRow("UEBAReportModels", criteria);
				if(modelRow == null) {
					// A model id with no full model row is handled on its own, outside the shared
					// DataObject.
					deleteCorruptedAnomalyModel(modelId);
					continue;
				}
				
				Long reportId = (Long) modelRow.get("UEBA_REPORT_ID");
				uebaReportIds.add(reportId);
				criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
				Row reportRow = modelsDObj.getRow("UEBAReports", criteria);
				
				criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
				Iterator<?> itr = modelsDObj.getRows("UEBACVConfig", criteria);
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
				
				// Card ids are gathered before the base models are deleted, so their risk score
				// configuration can be cleared afterwards.
				criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
				itr = modelsDObj.getRows("UEBACardBaseModelMapping", criteria);
				while (itr.hasNext()) {
					cardIds.add((Long) ((Row) itr.next()).get("CARD_ID"));
				}
				
				criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
				itr = modelsDObj.getRows("ModelTable", criteria);
				ids = new HashSet<>();
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					ids.add(row.get("SUB_CATEGORY_ID"));
					baseModelIds.add((Integer) row.get("BASE_MODEL_ID"));
				}
				
				criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
				itr = modelsDObj.getRows("QueryMapping", criteria);
				while (itr.hasNext()) {
					queryIds.add((Long) ((Row) itr.next()).get("QUERY_ID"));
				}
						
				modelsDObj.deleteRows("UEBAReportSubCategoryMapping", new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
				
				criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
				itr = modelsDObj.getRows("UEBAReportColumnsReRev", criteria);
				// Column ids are read before the column mapping rows are removed; they are needed
				// for pivot and identity mapping cleanup.
				List<Long> columnIds = new ArrayList<>();
				while (itr.hasNext()) {
					columnIds.add((Long) ((Row) itr.next()).get("COLUMN_ID"));
				}
				
				modelsDObj.deleteRows("UEBAReportColumnsReRev", new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));

				// uebaReportIds already contains the current reportId, so its own column mappings
				// are never counted as a reason to keep a pivot.
				deleteUEBAPivotColumns(columnIds, uebaReportIds, modelsDObj);
				UserIdentityMappingHandler.deleteMappingConfigurationForDeletedModel(columnIds);

				modelsDObj.deleteRows("UEBACVConfig", new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
				modelsDObj.deleteRows("UserUEBAReports", new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));

				// Predefined models are only flagged as deleted, and predefined reports are only
				// disabled, so they can be restored; custom ones are removed.
				if((boolean)modelRow.get("IS_PREDEFINED")) {
					modelRow.set("IS_DELETED", true);
					modelsDObj.updateRow(modelRow);
				} else {
					modelsDObj.deleteRow(modelRow);
				}
				// reportRow is assumed present whenever the model row exists.
				if((boolean)reportRow.get("IS_PREDEFINED_REPORT")) {
					reportRow.set("REPORT_ENABLED", false);
					modelsDObj.updateRow(reportRow);
				} else {
					modelsDObj.deleteRow(reportRow);
				}
			}
			// The risk score and query cleanup below run in separate persist calls after this one,
			// so a failure there leaves the model rows already deleted.
			CommonUtil.getPersistence().update(modelsDObj);

			disableDeleteBaseModelsAndCardMap(baseModelIds, true);
			deleteRiskScoreConfOfCardIds(cardIds);	// Deleting risk score configuration for cards of the deleted base models
			disableDeleteQueryMappings(queryIds, true);
			
			// modelIds is given as an array, so the JSONArray wraps each id in turn.
			AnomalyModelingUtil.removeCspAwsConfiguredModelIds(JSONUtil.arrayToListOfLong(new JSONArray(modelIds)));
			
			status = true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	// Removes the report of a model that lacks its related rows. A model id with no row at all is
	// treated as success.
	private static boolean deleteCorruptedAnomalyModel(Long modelId) {
		boolean status = false;
		try {
			Criteria crit = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAReportModels", crit);
			if(!dObj.isEmpty()){
				Long uebaReportId = (Long) dObj.getFirstValue("UEBAReportModels", "UEBA_REPORT_ID");

				DeleteQuery query = new DeleteQueryImpl("UEBAReports");
				query.setCriteria(new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), uebaReportId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(query);
			}
			status = true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	private static void deleteUEBAPivotColumns(List<Long> columnIds, List<Long> excludeUEBAReportIds, DataObject modelsDObj) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));

		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReports", "UEBAReportColumnsReRev", new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAColumns", new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));

		try {
			DataObject reportsDetailsDO = CommonUtil.getPersistence().get(query);

			Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN);
			Iterator<?> itr = modelsDObj.getRows("UEBAPivotColumns", criteria);
			Iterator<?> itr1;

			while (itr.hasNext()) {
				// Each pivot column is deleted only if no other report, outside the reports being
				// deleted, still uses it; the NOT_IN list holds every report id collected so far
				// in this batch.
				Row pivotColumnRow = (Row) itr.next();
				Long subCategoryId = (Long) pivotColumnRow.get("SUB_CATEGORY_ID");

				criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), excludeUEBAReportIds.toArray(), QueryConstants.NOT_IN));
				itr1 = reportsDetailsDO.getRows("UEBAReportSubCategoryMapping", criteria);
				// No remaining report maps this pivot's sub category, so the pivot row can go.
				if (!itr1.hasNext()) {
					modelsDObj.deleteRow(pivotColumnRow);
				} else {
					Set<Long> ids = new HashSet<>();
					while (itr1.hasNext()) {
						ids.add((Long) ((Row) itr1.next()).get("UEBA_REPORT_ID"));
					}
					// Other reports share the sub category, but the pivot survives only if one of
					// them also carries this exact column.
					criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), pivotColumnRow.get("COLUMN_ID"), QueryConstants.EQUAL));
					if (!reportsDetailsDO.getRows("UEBAReportColumnsReRev", criteria).hasNext()) {
						modelsDObj.deleteRow(pivotColumnRow);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
  	}

	// A card's risk score entry is removed only when no live base model mapping still points to
	// that card.
	private static void deleteRiskScoreConfOfCardIds(Set<Long> cardIds) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
			query.addJoin(new Join("UEBACardCatalog", "UEBACardBaseModelMapping", new String[] {"CARD_ID"}, new String[] {"CARD_ID"}, Join.LEFT_JOIN));
			// Inner join: cards with no UEBACardDetails row are not fetched and so are never
			// updated here.
			query.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[] {"CARD_ID"}, new String[] {"CHILD_CARD_ID"}, Join.INNER_JOIN));
			DataObject rscDObj = CommonUtil.getPersistence().get(query);

			for(Long cardId: cardIds) {
				Criteria criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "CARD_ID"), cardId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, QueryConstants.EQUAL));
				Iterator<?> itr = rscDObj.getRows("UEBACardBaseModelMapping", criteria);
				if (!itr.hasNext()) {
					criteria = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "IS_DELETED"), false, QueryConstants.EQUAL));
					Row cardMapRow = rscDObj.getRow("UEBACardDetails", criteria);
					if (cardMapRow != null) {
						cardMapRow.set("IS_DELETED", true);
						// A deleted child card gets weight 0 and decay factor 100, so it no longer
						// adds to its parent's score.
						cardMapRow.set("WEIGHT_CLIENT", 0D);
						cardMapRow.set("DECAY_FACTOR_CLIENT", 100D);
						rscDObj.updateRow(cardMapRow);

						Row parentCardRow = rscDObj.getRow("UEBACardCatalog", new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardMapRow.get("PARENT_CARD_ID"), QueryConstants.EQUAL));
						// The parent card is marked changed so its score setup gets recomputed.
						parentCardRow.set("HAS_CHANGED", true);
						rscDObj.updateRow(parentCardRow);
					}
				}
			}
			CommonUtil.getPersistence().update(rscDObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
	
	// Builds the mapping field popup: for each selected report, its non deleted component columns,
	// sorted by the display name in the request language.
	static JSONObject mappingFieldsPopupData(JSONArray reportsList, ClientRequest cReq) {

		JSONObject popupData = new JSONObject();
		try {
			String colDisplayName = "COLUMN_DISPLAY_NAME" + cReq.languageSuffix();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAComponentsColumns"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", colDisplayName));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"));

			Criteria criteria = null;
			// One OR branch per report; with an empty list the criteria is only the not deleted
			// filter, and every component column is fetched.
			for (int i = 0; i < reportsList.length(); i++) {
				JSONObject reportObject = reportsList.optJSONObject(i);     //Iterate the reports, Get reportId and ProductId.
				Criteria crit = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), Long.valueOf(reportObject.getLong("id")), QueryConstants.EQUAL);     //Getting Records Only for Selected Components.
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"), Long.valueOf(reportObject.getLong("PRODUCT_ID")), QueryConstants.EQUAL));
				// The Message pivots are skipped by comparing the English display name, whatever
				// the request language.
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME_" + UEBAI18N.LOCALE_ENGLISH), "Message", QueryConstants.NOT_EQUAL));	//Message Pivot is not added.
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME_" + UEBAI18N.LOCALE_ENGLISH), "Message (UEBA)", QueryConstants.NOT_EQUAL));	//Message(UEBA) Pivot is not added.
				criteria = DBUtil.combineCriteriaByOR(criteria, crit);
			}
			criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAComponentsColumns", "IS_DELETED"), false, QueryConstants.EQUAL)); //Getting not deleted components columns
			
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAComponentsColumns", colDisplayName), true));	//Order By colDisplayName

			DataObject dObj = CommonUtil.getPersistence().get(query);

			//Constructing data for popup.
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData("MAPPING_FIELD_POPUP",cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONArray mappingFields = new JSONArray();
			Iterator<?> itr;
			for(int i = 0; i < reportsList.length(); i++) {
				JSONObject reportObject = reportsList.optJSONObject(i);     //Iterate the reports, Get reportId and ProductId.
				// Rows are filtered again per report so each report gets its own list in the same
				// order as reportsList.
				Criteria crit = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), Long.valueOf(reportObject.getLong("id")), QueryConstants.EQUAL);     //Getting Records Only for Selected Components.
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"), Long.valueOf(reportObject.getLong("PRODUCT_ID")), QueryConstants.EQUAL));

				itr = dObj.getRows("UEBAComponentsColumns", crit);	// Getting records for current component.
				JSONArray pivots = new JSONArray();
				while(itr.hasNext()) {
					// Pivots are grouped two per row.
					JSONArray pivotsRow = new JSONArray();
					// Example: 5 columns give rows of 2, 2 and 1 pivots; the last row may hold a
					// single pivot.
					for(int j = 0; j < 2; j++) {
						if(itr.hasNext()) {
							Row row = (Row) itr.next();
							JSONObject pivot = new JSONObject();
							pivot.put("pivotId", row.get("COMPONENT_COLUMN_ID"));
							pivot.put("pivotName", row.get("COLUMN_NAME"));
							pivot.put("pivotDisplayName", row.get(colDisplayName));
							pivotsRow.put(pivot);
						}
					}
					pivots.put(pivotsRow);
				}
				mappingFields.put(pivots);
			}
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("mappingFields", mappingFields);
			modalcontent.put("defaultMappingField", getDefaultMappingFields(reportsList, cReq.languageSuffix()));
			popupData.put("modal_content", modalcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// On any exception the popup data built so far, possibly empty, is returned.
		return popupData;
	}

}

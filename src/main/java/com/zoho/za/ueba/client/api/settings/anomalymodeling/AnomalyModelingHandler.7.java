package com.zoho.za.ueba.client.api.settings.anomalymodeling;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.util.JSONUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Helpers that save anomaly model reports, report-column mappings, and card and
 * card base model mappings.
 */
public class AnomalyModelingHandler {
	
	private static void addOrUpdateUebaReport(JSONObject modelData, DataObject newDObj, DataObject modelDObj, List<String> localeList, Long userId) {
		try {
			Long reportId = modelData.optLong("UEBA_REPORT_ID", -1L);
			// A missing or -1 UEBA_REPORT_ID means a new report is inserted; any other value edits
			// the UEBAReports row already held in modelDObj.
			if (reportId.equals(-1L)) {
				Row row = new Row("UEBAReports");
				row.set("REPORT_CATEGORY_ID", modelData.get("groupId"));
				row.set("TITLE", modelData.get("reportName"));
				row.set("UEBA_REPORT_NAME", modelData.get("reportName"));
				row.set("REPORT_ENABLED", modelData.get("isReportingEnabled"));
				row.set("IS_PREDEFINED_REPORT", false);
				// Every locale in localeList gets its own name column, UEBA_REPORT_NAME plus the
				// locale suffix, and all of them are set to the same reportName.
				for (String localeStr : localeList) {
					row.set("UEBA_REPORT_NAME"+localeStr, modelData.get("reportName"));
				}
				DataObject uebaReportsDO = CommonUtil.getPersistence().constructDataObject();
				uebaReportsDO.addRow(row);
				// The insert is committed right away rather than queued in newDObj, so the
				// generated UEBA_REPORT_ID can be read from the row on the next lines.
				CommonUtil.getPersistence().add(uebaReportsDO);
				LogWriter.GENERAL.info("Model UEBAReportsDO - INSERT : "+uebaReportsDO.toString());
				reportId = (Long) row.get("UEBA_REPORT_ID");
				// The new id is written back into modelData because the subcategory, view and
				// column mapping steps all read UEBA_REPORT_ID from it.
				modelData.put("UEBA_REPORT_ID",reportId);
				addReportToUserUebaReports(newDObj,reportId,userId);
			} else {
				Row row = modelDObj.getRow("UEBAReports");
				row.set("REPORT_CATEGORY_ID", modelData.get("groupId"));
				row.set("TITLE", modelData.get("reportName"));
				row.set("UEBA_REPORT_NAME", modelData.get("reportName"));
				row.set("REPORT_ENABLED", modelData.get("isReportingEnabled"));
				for (String localeStr : localeList) {
					row.set("UEBA_REPORT_NAME"+localeStr, modelData.get("reportName"));
				}
				modelDObj.updateRow(row);
			}	
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	
	private static void addReportToUserUebaReports(DataObject newDObj, Long reportId, Long userId) {
		try {
			List<Long> reportList = new ArrayList<>();
			reportList.add(reportId);
			List<Long> usersList = UEBATechnicianHandler.getAdminUserIds();
			// Admin users always get the new report; a non-admin creator is added as well so they
			// can see their own report.
			if (!UEBATechnicianHandler.isAdministrator()) {
				usersList.add(userId);
			}
			mapReportsToUsers(newDObj,reportList,usersList);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public static void mapReportsToUsers(DataObject newDObj, List<Long> reportList,List<Long> usersList) {
		try {
			for (Long reportId:reportList) {
				// Adds one UserUEBAReports row per report and user pair, with no duplicate check,
				// so a user listed twice gets two rows.
				for (Object userid:usersList) {
					Row row = new Row("UserUEBAReports");
					row.set("UEBA_REPORT_ID",reportId);
					row.set("USER_ID",userid);
					newDObj.addRow(row);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	

	private static void createUebaReportSubcatMap(JSONObject modelData, DataObject newDObj, DataObject modelDObj) {
		try {
			// All subcategory mappings held in modelDObj are dropped, then one row per entry in
			// reportsSelectedObject is queued in newDObj, so the saved set matches the current
			// selection.
			modelDObj.deleteRows("UEBAReportSubCategoryMapping", (Criteria) null);
			JSONObject reportsData =  modelData.getJSONObject("reportsSelectedObject");
			Iterator reportIds = reportsData.keys();
			while(reportIds.hasNext()) {
				JSONObject reportData = reportsData.getJSONObject(reportIds.next().toString());
				Row row = new Row("UEBAReportSubCategoryMapping");
				row.set("UEBA_REPORT_ID", modelData.get("UEBA_REPORT_ID"));
				row.set("SUB_CATEGORY_ID", reportData.get("SUB_CATEGORY_ID"));
				newDObj.addRow(row);
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	private static void createCvAndCvBaseModelMapping(JSONObject modelData, DataObject newDObj) {
		try {
			JSONArray viewsArray = modelData.getJSONArray("views");
			for (int i=0; i<viewsArray.length(); i++) {
				JSONObject view = viewsArray.getJSONObject(i);
				Row row = new Row("UEBACVConfig");
				row.set("CV_NAME", view.get("viewName"));
				row.set("CRITERIA_TYPE", view.get("CRITERIA_TYPE"));
				row.set("UEBA_REPORT_ID",modelData.get("UEBA_REPORT_ID"));
				newDObj.addRow(row);
				// Generated values must be filled here so CV_ID exists for the mapping rows below
				// and can be stored in the view for createUebaReportColumnMap.
				DataAccess.fillGeneratedValues(newDObj);
				view.put("CV_ID",row.get("CV_ID"));
				JSONObject viewBaseModels = view.getJSONObject("viewBaseModels");
				Iterator subCategories = viewBaseModels.keys();
				while(subCategories.hasNext()) {
					JSONArray baseModelArray = viewBaseModels.getJSONArray(subCategories.next().toString());
					for (int j=0; j<baseModelArray.length();j++) {
						JSONObject baseModel = baseModelArray.getJSONObject(j);
						Row mapRow = new Row("UEBACVBaseModelMapping");
						mapRow.set("CV_ID", row.get("CV_ID"));
						mapRow.set("BASE_MODEL_ID", baseModel.get("BASE_MODEL_ID"));
						newDObj.addRow(mapRow);
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	private static void modifyCvAndCvBaseModelMapping(JSONObject modelData, DataObject newDObj, DataObject modelDObj) {
		try {
			// The mapping rows point at CV_ID, so they are removed before the UEBACVConfig rows
			// they reference. New views are then created with new CV_IDs.
			modelDObj.deleteRows("UEBACVBaseModelMapping", (Criteria) null);
			modelDObj.deleteRows("UEBACVConfig", (Criteria) null);
			createCvAndCvBaseModelMapping(modelData, newDObj);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	private static void createUebaReportColumnMap(JSONObject modelData, DataObject columnsPivotColumnsDO) {
		try {
			Long uebaReportId = modelData.getLong("UEBA_REPORT_ID");
			JSONObject pivots = modelData.getJSONObject("pivots");
			JSONArray viewsArray = modelData.getJSONArray("views");
			List<Object> cvIds = JSONUtil.getValueObjectofKeyfromArray(viewsArray, "CV_ID");
			// Priorities count up in call order. For example, with host and user pivots present
			// and two pivot fields, time is 1, host 2, user 3, the fields 4 and 5, and the anomaly
			// message column 6.
			int priority=0;
			checkReportColumnMap(uebaReportId,cvIds,pivots.getJSONObject("timePivotField"),columnsPivotColumnsDO,false,false,++priority,true);
			JSONObject hostPivotField = pivots.optJSONObject("hostPivotField");
			if (hostPivotField != null) {
				checkReportColumnMap(uebaReportId,cvIds,hostPivotField,columnsPivotColumnsDO,true,false,++priority,true);
			}
			JSONObject userPivotField = pivots.optJSONObject("userPivotField");
			if (userPivotField != null) {
				checkReportColumnMap(uebaReportId,cvIds,userPivotField,columnsPivotColumnsDO,true,false,++priority,true);
			}
			JSONArray pivotFields = pivots.getJSONArray("pivotFields");
			for (int i=0; i<pivotFields.length(); i++) {
				checkReportColumnMap(uebaReportId,cvIds,pivotFields.getJSONObject(i),columnsPivotColumnsDO,true,false,++priority,false);
			}
			// The three fixed columns are added only when a report is created. On edit they keep
			// their existing rows and priorities.
			if (!modelData.optBoolean("isEdit")) {
				checkReportColumnMap(uebaReportId,cvIds,new JSONObject().put("pivotFieldId", UVHConstants.get("COLUMN_ANOMALY_MSG")),columnsPivotColumnsDO,false,false,++priority,true);
				checkReportColumnMap(uebaReportId,cvIds,new JSONObject().put("pivotFieldId", UVHConstants.get("COLUMN_SUBCAT_NAME")),columnsPivotColumnsDO,true,false,++priority,true);
				checkReportColumnMap(uebaReportId,cvIds,new JSONObject().put("pivotFieldId", UVHConstants.get("COLUMN_VIEW_DETAILS")),columnsPivotColumnsDO,false,true,++priority,true);
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	
	private static void modifyUebaReportColumnMap(JSONObject modelData, DataObject columnsPivotColumnsDO) {
		try {
			Iterator<String> deletedPivotFieldIds = modelData.getJSONObject("pivotFieldsDeleted").keys();
			List<Long> columnIds = new ArrayList<>();
			while (deletedPivotFieldIds.hasNext()) {
				// Every key of pivotFieldsDeleted must parse as a long. One that does not throws
				// here, and the rebuild in createUebaReportColumnMap is skipped along with the
				// delete.
				columnIds.add(Long.parseLong(deletedPivotFieldIds.next()));
			}
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), columnIds.toArray(), 8);
			// The delete is limited to this report's rows so columns of other reports in the same
			// DataObject stay untouched.
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), modelData.getLong("UEBA_REPORT_ID"), 0));
			columnsPivotColumnsDO.deleteRows("UEBAReportColumnsReRev", criteria);
			createUebaReportColumnMap(modelData,columnsPivotColumnsDO);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}


	/**
	 * Each pivot field maps to one row per report and column. On edit, only PRIORITY_ID is reset,
	 * so visibility and mandatory flags chosen earlier are kept.
	 */
	private static void checkReportColumnMap(Long uebaReportId, List<Object> cvIds, JSONObject pivotField, DataObject columnsPivotColumnsDO, boolean filterVisible, boolean mandatory, int priority, boolean defaultVisible) {
		try {
			Long columnId = pivotField.getLong("pivotFieldId");
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), uebaReportId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), columnId, 0));
			Row reportColumnRow = columnsPivotColumnsDO.getRow("UEBAReportColumnsReRev", criteria);
			if (reportColumnRow == null) {
				reportColumnRow = new Row("UEBAReportColumnsReRev");
				reportColumnRow.set("UEBA_REPORT_ID",uebaReportId);
				reportColumnRow.set("COLUMN_ID",columnId);
				reportColumnRow.set("FILTER_VISIBLE",filterVisible);
				reportColumnRow.set("MANDATORY",mandatory);
				reportColumnRow.set("PATTERN_VISIBLE",true);
				reportColumnRow.set("PRIORITY_ID",priority);
				reportColumnRow.set("REPORT_DEFAULT_VISIBLE",defaultVisible);
				reportColumnRow.set("REPORT_VISIBLE",defaultVisible);
				columnsPivotColumnsDO.addRow(reportColumnRow);
			} else {
				reportColumnRow.set("PRIORITY_ID",priority);
				columnsPivotColumnsDO.updateRow(reportColumnRow);
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	
	private static void addOrUpdateCardAndCardBaseModelMap(JSONObject modelData, DataObject newDObj, DataObject modelDObj, List<String> localeList, Map<String, ADSResourceBundle> localesRb, ClientRequest cReq) {
		try {
			// With risk scoring off, no cards or card mappings are created or changed.
			if (!modelData.getBoolean("isRiskScoringEnabled")) {
				return;
			}
			// Loads every card to base model mapping, so a base model already tied to any card is
			// found regardless of view.
			DataObject dObj = CommonUtil.getPersistence().get("UEBACardBaseModelMapping", (Criteria) null);
			JSONObject viewRiskScores = modelData.getJSONObject("viewsRiskScores");
			JSONArray viewsArray = modelData.getJSONArray("views");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog","*"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails","*"));
			query.addJoin(new Join("UEBACardCatalog","UEBACardDetails",new String[]{"CARD_ID"},new String[]{"CHILD_CARD_ID"},1));
			DataObject dObject = CommonUtil.getPersistence().get(query);
			for (int i=0;i<viewsArray.length();i++) {
				JSONObject view = viewsArray.getJSONObject(i);
				// Views without an entry in viewsRiskScores, keyed by viewId, are skipped.
				JSONObject viewRiskScoreConf = viewRiskScores.optJSONObject(view.get("viewId").toString());
				if (viewRiskScoreConf != null) {
					JSONObject viewBaseModels = view.getJSONObject("viewBaseModels");
					boolean isUnMapBasemodelPresent = false;
					Iterator<?> subCategories = viewBaseModels.keys();
					List<Long> mappedCardIds = new ArrayList<>();
					while(subCategories.hasNext()) {
						JSONArray baseModelArray = viewBaseModels.getJSONArray(subCategories.next().toString());
						for (int j=0; j<baseModelArray.length();j++) {
							Row row = dObj.getRow("UEBACardBaseModelMapping",new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelArray.getJSONObject(j).getLong("BASE_MODEL_ID"), 0));
							if (row == null) {
								// A single base model with no card makes this flag true. The flag
								// is passed on to card creation together with the distinct card
								// ids found.
								isUnMapBasemodelPresent = true;
							} else {
								// Keeps each card id once even when several base models share a
								// card.
								if (!mappedCardIds.contains((Long) row.get("CARD_ID"))) {
									mappedCardIds.add((Long) row.get("CARD_ID"));
								}
							}
						}
					}
					viewRiskScoreConf.putOpt("mappedCardIds",mappedCardIds);
					createCardAndMapCardDetails(viewRiskScoreConf,dObject,newDObj,isUnMapBasemodelPresent,localeList,localesRb,cReq);
					// cardId must be present in viewRiskScoreConf by this point; if it is missing,
					// the exception aborts the loop and neither update below runs.
					Long cardId = viewRiskScoreConf.getLong("cardId");
					subCategories = viewBaseModels.keys();
					while(subCategories.hasNext()) {
						JSONArray baseModelArray = viewBaseModels.getJSONArray(subCategories.next().toString());
						for (int j=0; j<baseModelArray.length();j++) {
							Integer baseModelId = baseModelArray.getJSONObject(j).getInt("BASE_MODEL_ID");
							Criteria crit = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelId, 0);
							Row row = dObj.getRow("UEBACardBaseModelMapping", crit);
							if (row == null) {
								row = new Row("UEBACardBaseModelMapping");
								row.set("CARD_ID", cardId);
								row.set("BASE_MODEL_ID", baseModelId);
								row.set("IS_DELETED", false);
								newDObj.addRow(row);
							} else {
								// Existing mappings are marked not deleted both in dObj, which is
								// saved at the end, and in modelDObj when it holds the same row.
								row.set("IS_DELETED", false);
								dObj.updateRow(row);
								row = modelDObj.getRow("UEBACardBaseModelMapping", crit);
								if (row != null) {
									row.set("IS_DELETED", false);
									modelDObj.updateRow(row);
								}
							}
						}
					}					
				}
			}
			// Card details and mappings are saved only after all views are processed, so an
			// exception part way through saves neither. Every method here logs exceptions and
			// returns normally.
			CommonUtil.getPersistence().update(dObject);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	}

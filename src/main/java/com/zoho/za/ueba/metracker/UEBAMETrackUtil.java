/*
 * Collects usage statistics from the product database and returns them as org.json objects, arrays
 * or maps, mostly counts of models, audit events, reports, alert profiles, domains and tab clicks.
 * Most methods build their own SelectQuery or native query, get a connection from RelationalAPI,
 * walk the DataSet, and release both in a finally block through DBUtil.closeDataSetAndConnection.
 * Failures are logged through LogWriter and never rethrown by the query code, so callers get
 * whatever was built before the exception, often an empty object. The methods share no state. The
 * map returned by getMETrackerFeatureCount has the shape that getMETrackerChildTabDetails takes as
 * its click-count input.
 */
package com.zoho.za.ueba.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.alerts.ticketingtool.TicketingToolHandler;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsHandler;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every call works from fresh database reads.
 */
public class UEBAMETrackUtil {

	/**
	 * Counts InnerModelTable rows for each (ALGORITHM_ID, ENCODING_SCHEME_ID) pair of the joined
	 * ModelTable row and reports three of those groups. Time is the group for algorithm 1 with
	 * encoding 1. Volume is algorithm 1 with encoding 3. Pattern is algorithm 2 with any encoding.
	 * Other groups are read but dropped. If algorithm 2 appears under several encoding schemes,
	 * Pattern holds the count of the last such group read.
	 */
	public static JSONObject TimeCountPattern() {
	    JSONObject cudObj =new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InnerModelTable"));
			selectQuery.addSelectColumn(Column.getColumn("ModelTable", "ALGORITHM_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"));
			// The alias INNER_MODEL_COUNT is the name the loop below uses to read the count back
			// from the DataSet.
			Column COUNTcolumn = Column.getColumn("InnerModelTable", "UNIQUE_ID").count();
			COUNTcolumn.setColumnAlias("INNER_MODEL_COUNT");
			selectQuery.addSelectColumn(COUNTcolumn);
			Join join = new Join("InnerModelTable", 
  	                             "ModelTable", 
  	                             new String[]{"BASE_MODEL_ID"},
  	            	             new String[]{"BASE_MODEL_ID"}, 
  	                             Join.INNER_JOIN);
			selectQuery.addJoin(join);
			// Leaves out algorithm 0, which customAnomalyModelReportsStats files under Plain, so
			// those models never reach the counts here.
			Criteria Crit = new Criteria(Column.getColumn("ModelTable","ALGORITHM_ID"), 0, QueryConstants.NOT_EQUAL);
			selectQuery.setCriteria(Crit);
			List<Column> GroupColumns = new ArrayList<Column>();
			GroupColumns.add(Column.getColumn("ModelTable","ALGORITHM_ID"));
			GroupColumns.add(Column.getColumn("ModelTable","ENCODING_SCHEME_ID"));
			GroupByClause grByCriteria = new GroupByClause(GroupColumns);
			selectQuery.setGroupByClause(grByCriteria);
			
			Connection conn = null;
			DataSet dataSet = null;
			try {
				conn = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
		        // Starting at zero means all three keys are present with 0 when no matching group
		        // exists, as long as the query itself succeeds.
		        Long rowCountTime=0L;
		        Long rowCountCount=0L;
		        Long rowCountPattern=0L;
	               // The loop ends at the first row whose count is null, not only at the end of
	               // the data. Any rows after that one are not examined.
	               while (dataSet != null && dataSet.next() && dataSet.getValue("INNER_MODEL_COUNT")!= null ) {
	            	   // Example: a grouped row (ALGORITHM_ID 1, ENCODING_SCHEME_ID 3,
	            	   // INNER_MODEL_COUNT 7) falls through to the second branch and sets Volume
	            	   // to 7.
	            	   if (dataSet.getAsLong("ALGORITHM_ID") == 1 && dataSet.getAsLong("ENCODING_SCHEME_ID") == 1) {
	            		   rowCountTime = dataSet.getAsLong("INNER_MODEL_COUNT");  
	            	   }
	            	   else if (dataSet.getAsLong("ALGORITHM_ID") == 1 && dataSet.getAsLong("ENCODING_SCHEME_ID") == 3) {
	            		   rowCountCount = dataSet.getAsLong("INNER_MODEL_COUNT");
	            	   }
	            	   else if (dataSet.getAsLong("ALGORITHM_ID") == 2){
	            		   rowCountPattern = dataSet.getAsLong("INNER_MODEL_COUNT");
	            	   }
	               }
	               // The keys are put only after the loop. If the query throws, the inner catch
	               // logs it and cudObj is returned without Time, Volume or Pattern.
	               cudObj.put("Time", rowCountTime);
	               cudObj.put("Volume", rowCountCount);
	               cudObj.put("Pattern", rowCountPattern); 
			}
			catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, conn);
			}
		   
		}
		catch (Exception e) {
			// Catches failures while building the query, before any connection is opened.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} 
		return cudObj;
	}
	
	/**
	 * Counts TechnicianAudit rows per AUDIT_EVENT value, sorted ascending by event. Each result is
	 * keyed by the text that the UEBAI18N bundle holds for the stored event value.
	 */
	public static JSONObject AuditEventCount() {
		JSONObject obj=new JSONObject();
		try {
			Connection connection = null;
			DataSet dataSet = null;

			Table technicianAuditTable = Table.getTable("TechnicianAudit");
			SelectQuery selectQuery = new SelectQueryImpl(technicianAuditTable);
			// Counting AUDIT_EVENT itself rather than a key column means rows with a null event
			// contribute 0 to their group.
			Column countAuditEventColumn=Column.getColumn(technicianAuditTable.getTableAlias(), "AUDIT_EVENT").count();
			countAuditEventColumn.setColumnAlias("AUDIT_EVENT_COUNT");
			selectQuery.addSelectColumn(countAuditEventColumn);
			selectQuery.addSelectColumn(Column.getColumn(technicianAuditTable.getTableAlias(), "AUDIT_EVENT"));

			List<Column> grupbyList = new ArrayList<Column>();
			grupbyList.add(Column.getColumn("TechnicianAudit", "AUDIT_EVENT"));
			GroupByClause gbc = new GroupByClause(grupbyList);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(technicianAuditTable.getTableAlias(), "AUDIT_EVENT"), true));
			selectQuery.setGroupByClause(gbc);
			
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				// Each stored event value is used as a bundle key. A value with no entry makes
				// getString throw, which ends the loop through the catch and leaves only the
				// events already added.
				ResourceBundle rb=UEBAI18N.getInstance().getBundle();
				while (dataSet != null && dataSet.next()) {
					// Counts are stored as strings. Two events whose localized texts are equal
					// share one key, and the later row overwrites the earlier one.
					obj.put(rb.getString(dataSet.getAsString("AUDIT_EVENT")), dataSet.getAsString("AUDIT_EVENT_COUNT"));
				}

			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return obj;
	}
	
	/**
	 * Lists the localized titles of reports that have at least one row in
	 * UEBASchedulesReportsMapping. The inner join drops reports that have no schedule mapping.
	 * Each title is wrapped in its own object under the key ScheduledReports.
	 */
	public static JSONArray UEBAReportsTitle(ADSResourceBundle rb) {
		JSONArray ScheduledReportArray = new JSONArray();
		try {
			Connection connection = null;
			DataSet dataSet = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBASchedulesReportsMapping"));
			selectQuery.addSelectColumn(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORT_ID").distinct());
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "TITLE"));
			Join join = new Join("UEBASchedulesReportsMapping", 
					 			 "UEBAReports",
					             new String[]{"UEBA_REPORT_ID"}, 
					             new String[]{"UEBA_REPORT_ID"},
					             Join.INNER_JOIN);
			selectQuery.addJoin(join);
			
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				while (dataSet != null && dataSet.next()) {
					JSONObject ScheduledReportObj = new JSONObject();
					// TITLE is a key into the caller's resource bundle, not display text. A
					// missing key throws, and the array keeps the titles added before it.
					ScheduledReportObj.put("ScheduledReports", rb.getString(dataSet.getAsString("TITLE")));
					ScheduledReportArray.put(ScheduledReportObj);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return ScheduledReportArray;
	}
	
	/**
	 * For each non-predefined report, in ascending report ID order, resolves the ML models it uses
	 * and groups them by kind. One JSON object per report holds the localized name and an ml block
	 * with Plain, Time, Count and Pattern lists.
	 */
	static JSONArray customAnomalyModelReportsStats(ADSResourceBundle rb) {
		SelectQuery selectQueryObj = new SelectQueryImpl(Table.getTable("UEBAReports"));
        selectQueryObj.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
        selectQueryObj.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
        selectQueryObj.addSelectColumn(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"));
        selectQueryObj.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
        selectQueryObj.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), true), 0);
        // The left join keeps reports that have no SubCategoryGroup row, with GROUP_NAME then read
        // as null.
        selectQueryObj.addJoin(new Join("UEBAReports","SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQueryObj.setCriteria(new Criteria(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"), false, QueryConstants.EQUAL));
        
        DataSet ds = null;
		Connection conn = null;
		JSONArray reportsBaseModels = new JSONArray();
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(selectQueryObj, conn);
			
			// The mapping tables are fetched once into an in-memory DataObject. The per-report
			// lookups below filter it with getRows instead of issuing a query per report.
			DataObject reportBaseModelsDo = CommonUtil.getPersistence().get(ReportUtil.uebaReportsBaseModelsQuery());
			
			while (ds != null && ds.next()) {
				String groupName = ds.getAsString("GROUP_NAME");
				// The display name is the localized report name, then " - ", then the bundle text
				// for GROUP_NAME plus ".group_name". Example: group G reads the key G.group_name.
				String UEBAReportName = rb.getString(ds.getAsString("UEBA_REPORT_NAME"))
						.concat(" - ").concat(rb.getString(groupName.concat(".group_name")));            
				
				// This is the first of three filter steps: report ID to CV_IDs in UEBACVConfig,
				// CV_IDs to BASE_MODEL_IDs in UEBACVBaseModelMapping, then BASE_MODEL_IDs to
				// ModelTable rows. HashSets remove duplicate IDs at each step.
				Criteria baseModelIdsCri = new Criteria(Column.getColumn("UEBACVConfig","UEBA_REPORT_ID"),ds.getAsLong("UEBA_REPORT_ID"), QueryConstants.EQUAL);
				Iterator it = reportBaseModelsDo.getRows("UEBACVConfig",baseModelIdsCri);
				Set<Object> baseModelIds = new HashSet();
				while(it.hasNext()){ Row r = (Row) it.next(); baseModelIds.add(r.get("CV_ID") );  }
				
				baseModelIdsCri = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"),baseModelIds.toArray(), QueryConstants.IN);
				it = reportBaseModelsDo.getRows("UEBACVBaseModelMapping", baseModelIdsCri); 
				// The set is replaced rather than cleared, because its array copy has already been
				// handed to the criteria above.
				baseModelIds = new HashSet();
				while(it.hasNext()){ Row r = (Row) it.next(); baseModelIds.add(r.get("BASE_MODEL_ID") );  }
				
				baseModelIdsCri = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"),baseModelIds.toArray(), QueryConstants.IN);
				it = reportBaseModelsDo.getRows("ModelTable",baseModelIdsCri);
				
				JSONArray mlPlainModels = new JSONArray();
				JSONArray mlTimeModels = new JSONArray();
				JSONArray mlVolumeModels = new JSONArray();
				JSONArray mlPatternModels = new JSONArray();
				while(it.hasNext()){
					Row r = (Row) it.next();
					// The casts unbox through Integer, so these columns must come back as Integer
					// objects. Any other boxed type throws ClassCastException and ends processing
					// of all reports through the catch.
					int algoId = (int) r.get("ALGORITHM_ID");
					int encodeSchemeId = (int) r.get("ENCODING_SCHEME_ID");
					// Example: a model with algorithm 1 and encoding 3 matches none of the first
					// three tests and goes to Count. A model with algorithm 3 also goes there,
					// tagged with seasonality true.
					JSONObject modelJson = new JSONObject();
					modelJson.put( "PRIORITY_ID", (Object)r.get("PRIORITY_ID") );
					modelJson.put( "FEATURE_LIST", (Object)r.get("FEATURE_LIST") );
					modelJson.put( "ENTITY_MAPPING", (Object)r.get("ENTITY_MAPPING") );
					// models that are neither plain, time nor pattern are counted as volume models
					if(algoId == 0){ mlPlainModels.put(modelJson); }
					else if(algoId == 1 && encodeSchemeId == 1){ mlTimeModels.put(modelJson); }
					else if(algoId == 2){ mlPatternModels.put(modelJson); }
					else { if(algoId == 3){modelJson.put("seasonality", true);} mlVolumeModels.put(modelJson);}
				}
				JSONObject entityMLConfig = new JSONObject();
				entityMLConfig.put("Plain", mlPlainModels);
				entityMLConfig.put("Time", mlTimeModels);
				// The volume list is published under the key Count, not Volume as in
				// TimeCountPattern.
				entityMLConfig.put("Count", mlVolumeModels);
				entityMLConfig.put("Pattern", mlPatternModels);
				
				JSONObject entityCardsMLinfo = new JSONObject();
				entityCardsMLinfo.put("ReportName", UEBAReportName);
				entityCardsMLinfo.put("ml", entityMLConfig);
				reportsBaseModels.put(entityCardsMLinfo);
			}
	    }
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} 
		finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return reportsBaseModels;
	}
	
	
	/**
	 * Returns every RSCUpdateInfo row, in whatever order the database yields them, with
	 * UPDATED_TIME turned into text by DateTimeUtil.formatDate and CARDS_COUNT left as a number.
	 */
	public static JSONArray riskScoreCustomizationUpdation() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RSCUpdateInfo"));
		selectQuery.addSelectColumn(Column.getColumn("RSCUpdateInfo","UPDATED_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("RSCUpdateInfo","CARDS_COUNT"));
		Connection connection = null;
		DataSet dataSet = null;
		JSONArray obj=new JSONArray();
		try {
			   
			   connection = RelationalAPI.getInstance().getConnection();
			   dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			   while (dataSet != null && dataSet.next()) {
			       
				   String UpdationTime= DateTimeUtil.formatDate(dataSet.getAsLong("UPDATED_TIME"));
				   JSONObject crObj=new JSONObject();
				   crObj.put("UPDATED_TIME",UpdationTime);
				   crObj.put("CARDS_COUNT",dataSet.getAsLong("CARDS_COUNT"));
				   obj.put(crObj);
			   	} 
			}
		    catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		    finally {
		    	DBUtil.closeDataSetAndConnection(dataSet, connection);
			} 
			return obj;
	}
	
	/**
	 * Summarizes non-deleted alert profiles by type, with per-report and per-card counts plus the
	 * configured ticketing tool name. All mappings are left-joined, so a profile linked to several
	 * reports, cards or ticketing rows yields one row per combination. Totals count those rows,
	 * not distinct profiles. Example: a report profile mapped to two reports adds 2 to Total and 2
	 * to Report.
	 */
	static JSONObject  alertProfileDetails(ADSResourceBundle rb) {   
		JSONObject apo = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
		sq.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
		sq.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_TYPE"));
		sq.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
		sq.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
		sq.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
		sq.addSelectColumn(Column.getColumn("TicketingToolAlertProfiles", "UNIQUE_ID"));
		String[] profileId = new String[]{ "ALERT_PROFILE_ID" };
		sq.addJoin(new Join("UEBAAlertProfile","UEBAAlertProfileReportMap",profileId,profileId,Join.LEFT_JOIN));
		sq.addJoin(new Join("UEBAAlertProfileReportMap","UEBAReports",new String[]{ "UEBA_REPORT_ID" },new String[]{ "UEBA_REPORT_ID" },Join.LEFT_JOIN));
		sq.addJoin(new Join("UEBAReports","SubCategoryGroup",new String[]{ "REPORT_CATEGORY_ID" },new String[]{ "GROUP_ID" },Join.LEFT_JOIN));
		sq.addJoin(new Join("UEBAAlertProfile","UEBAAlertProfileCardMap",profileId,profileId,Join.LEFT_JOIN));
		sq.addJoin(new Join("UEBAAlertProfileCardMap","UEBACardCatalog",new String[]{ "CARD_ID" },new String[]{ "CARD_ID" },Join.LEFT_JOIN));
		sq.addJoin(new Join("UEBAAlertProfile","TicketingToolAlertProfiles",profileId,profileId,Join.LEFT_JOIN));
		
		sq.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"),false,QueryConstants.EQUAL));
		
		DataSet ds =null;
		Connection conn=null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq,conn);
			 int totalProfileCount = 0, profileCount_Entity = 0, profileCount_Report = 0, profileCount_Card = 0, profileCount_Tt = 0;
			JSONObject reportDetails = new JSONObject();
			JSONObject cardDetails = new JSONObject();
			
			while(ds!=null && ds.next()) {
				// Index positions follow the select column order counting from 1: 2 is
				// ALERT_PROFILE_TYPE, 3 UEBA_REPORT_NAME, 4 GROUP_NAME, 5 CARD_NAME and 6 the
				// ticketing UNIQUE_ID.
				int type = Integer.parseInt(ds.getAsString(2));
				// Types are matched by enum ordinal, so reordering the AlertProfileTypes constants
				// changes which stored value counts as which type.
				if(type == AlertProfileTypes.ENTITY.ordinal()) {
					profileCount_Entity+=1;
				}else if(type == AlertProfileTypes.REPORT.ordinal()) {
					// group_report_name
					String rn = ds.getAsString(3);
					// A report-type row with no mapped report is skipped for the Report counts but
					// is still added to Total below.
					if(rn!=null) {
						 rn = rb.getString(rn).concat(" - ").concat(rb.getString(ds.getAsString(4).concat(".group_report_name"))) ;
						// optInt gives 0 for a key not yet present, so the first row for a report
						// stores 1 and each further row adds one.
						int countMapped = reportDetails.optInt(rn) + 1;
						reportDetails.put(rn, countMapped);
						profileCount_Report+=1;
					}
				}else if(type == AlertProfileTypes.CARD.ordinal()) {
					// The card name is a bundle key. Its localized text keys cardDetails, so cards
					// sharing one text are counted together.
					String cn = rb.getString(ds.getAsString(5)); 
					int countMapped = cardDetails.optInt(cn) + 1;
					cardDetails.put(cn, countMapped);
					profileCount_Card+=1;
				}
				totalProfileCount+=1;
				// A row counts toward ticketing tool profiles only when it joined to a
				// TicketingToolAlertProfiles row with a positive UNIQUE_ID.
				profileCount_Tt+=(ds.getAsLong(6) != null && ds.getAsLong(6) > 0) ? 1 : 0;
			}
			apo.put("Total",totalProfileCount);
			apo.put("Entity", profileCount_Entity);
			apo.put("Report", profileCount_Report);
			apo.put("Card", profileCount_Card);
			apo.put("Report details", reportDetails);
			apo.put("Card details", cardDetails);
			apo.put("Ticketing Tool Name", TicketingToolHandler.getConfiguredToolName(rb));
			apo.put("Ticketing Tool Profiles Count", profileCount_Tt);
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return apo;
	}
	
	
	/**
	 * Copies two values from the dashboard trend card data for the bundle's locale. It takes
	 * entity and user counts when usersEntitiesCount is true, and ingested event and anomaly
	 * counts otherwise.
	 */
	public static JSONObject getEvents(ResourceBundle rb,boolean usersEntitiesCount) {
		// This call sits outside the try, so any exception it throws reaches the caller rather
		// than being logged here.
		JSONObject cardsData=DashboardTrendsHandler.trendsCardsData(rb.getLocale());
		JSONObject obj=new JSONObject();
		try {
			if(usersEntitiesCount) {
				// JSONObject.get throws when the key is absent. The catch then returns obj with
				// whatever was copied before the missing key.
				obj.put("EntitiesCount",cardsData.get("Entities"));
				obj.put("UsersCount",cardsData.get("Users"));
			}else {
				obj.put("IngestedEvents",cardsData.get("IngestedEvents"));
				obj.put("AnomaliesDetected",cardsData.get("AnomaliesDetected"));
			}
		}
		catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return obj;
	}
	
	/**
	 * Returns one object per METrackerExportedReports row, with its name and the value of its
	 * count column. Rows are not grouped or summed here.
	 */
	public static JSONArray getExportedReport() {
		JSONArray jsonArray=new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("METrackerExportedReports"));
		selectQuery.addSelectColumn(Column.getColumn("METrackerExportedReports","*"));
		DataSet dataSet =null;
		Connection conn=null;
		try {
			conn=RelationalAPI.getInstance().getConnection();
			dataSet=RelationalAPI.getInstance().executeQuery(selectQuery, conn);
			while(dataSet!=null && dataSet.next()) {
				JSONObject object=new JSONObject();
				object.put("ReportName",dataSet.getAsString("REPORT_NAME"));
				object.put("Count",dataSet.getAsLong("count"));
				jsonArray.put(object);
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, conn);
		}
		return jsonArray;
	}
	
	/**
	 * Lists each configured domain with its name and a user count taken from DomainHandler, plus
	 * the number of domains. That number always equals the length of domainDetails.
	 */
	public static JSONObject getConfiguredDomainDetails() {
		int count=0;
		DataSet dataSet =null;
		Connection conn=null;
		JSONArray jsonArray=new JSONArray();
		JSONObject Object=new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAConfiguredDomains","*"));
			conn=RelationalAPI.getInstance().getConnection();
			dataSet=RelationalAPI.getInstance().executeQuery(selectQuery, conn);
			while(dataSet!=null && dataSet.next()) {
				JSONObject object=new JSONObject();
				// DOMAIN_ID is read as text and parsed. A null or non-numeric value throws and is
				// caught, ending the loop.
				Long domainId=Long.parseLong(dataSet.getAsString("DOMAIN_ID"));
				object.put("domainName",dataSet.getAsString("DOMAIN_NAME"));
				object.put("usersCount",DomainHandler.getTotalUsersCount(domainId));
				++count;
				jsonArray.put(object);
			}
			// Both keys are put only after the loop, so any failure during the scan or a
			// user-count lookup returns an empty object.
			Object.put("totalDomainCount", count);
			Object.put("domainDetails", jsonArray);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, conn);
		}
		return Object;
	}
	/**
	 * Reads session timeout and log level from the ADSProductSettings row with UNIQUE_ID 1, then
	 * adds three settings taken from system parameters and the peer group handler.
	 */
	public static JSONObject getProductSettingDetails() {
		JSONObject object=new JSONObject();
		DataSet dataSet =null;
		Connection connection=null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProductSettings"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProductSettings", "*"));
			Criteria cr = new Criteria(Column.getColumn("ADSProductSettings", "UNIQUE_ID"), 1, QueryConstants.EQUAL);
			selectQuery.setCriteria(cr);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			// If several rows matched, the last one read would supply the values. With no row, the
			// two keys are simply absent.
			while(dataSet!=null && dataSet.next()) {
				object.put("sessionTimeout", dataSet.getAsLong("SESSION_EXPIRY_TIME"));
				object.put("LogLevel", dataSet.getAsString("LOG_LEVEL"));
			}
			// These lines share the try with the query, so a database failure also skips
			// maxExportCount and both flags.
			object.put("maxExportCount", GeneralUtil.getSysParams("MAX_EXPORT_COUNT"));
			object.put("IS_DYNAMIC_PG_ENABLED", PeerGroupsHandler.getPGStatus("IS_DYNAMIC_PG_ENABLED"));
			object.put("CONTEXTUAL_RISK_SCORE", GeneralUtil.getSystemParam("IS_CONTEXTUAL_ENABLED"));
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return object;
	}
	
	/**
	 * Groups tab entries by parent tab name, excluding the domain actions type. Each child becomes
	 * a one-entry object mapping its name to its click count from tabClickCountMap. Example: rows
	 * A (id 1, no parent) and B (id 2, parent 1) with map {B: 5} give {"A": [{"B": 5}]}.
	 */
	public static Map<String, JSONArray> getMETrackerChildTabDetails(Map<String, Long> tabClickCountMap) {
		Map<String, JSONArray> parentTabMap = new HashMap<>();
        DataObject dataObject;
        try {
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAMETrackerRestApiMapping"));
	        selectQuery.addSelectColumn(Column.getColumn("UEBAMETrackerRestApiMapping", "METRACKER_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("UEBAMETrackerRestApiMapping", "PARENT_METRACKER_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("UEBAMETrackerRestApiMapping", "METRACKER_NAME"));
	        Criteria cri = new Criteria(Column.getColumn("UEBAMETrackerRestApiMapping", "METRACKER_TYPE_ID"),DataObjectUtil.getUVHValues("ADSActionTypes", 
					"ADSActionTypes:TYPE_ID:DOMAIN_ACTIONS"),QueryConstants.NOT_EQUAL);
	        selectQuery.setCriteria(cri);
	    	dataObject = CommonUtil.getPersistence().get(selectQuery);
	    	if(!dataObject.isEmpty()) {
	    		// Selects the rows that have a parent, which are the child tabs. Parent-only rows
	    		// are reached only through the lookup below.
	    		Criteria fetchSubTabByCriteria = new Criteria(Column.getColumn("UEBAMETrackerRestApiMapping", "PARENT_METRACKER_ID"), null,QueryConstants.NOT_EQUAL);
		    	Iterator<Row> itr = dataObject.getRows("UEBAMETrackerRestApiMapping", fetchSubTabByCriteria);
			    while(itr.hasNext()) {
			    	Row row = itr.next();
			    	Criteria criteriaObj = new Criteria(Column.getColumn("UEBAMETrackerRestApiMapping", "METRACKER_ID"),row.get("PARENT_METRACKER_ID"),QueryConstants.EQUAL);
			    	// The parent is looked up in the same DataObject, so it must be one of the
			    	// rows the type criteria kept.
			    	String parentTabName = dataObject.getValue("UEBAMETrackerRestApiMapping", "METRACKER_NAME", criteriaObj).toString();
			    	JSONArray subTabsArray = parentTabMap.get(parentTabName);
			    	// The array is created on a parent's first child and reused for later
			    	// children, which are appended in iteration order.
			    	subTabsArray = subTabsArray == null  ? new JSONArray() : subTabsArray;
			    	JSONObject jobj1 = new JSONObject();
			    	String subTabName = row.get("METRACKER_NAME").toString();
			    	// Tabs absent from the click map are reported as 0 rather than omitted.
			    	jobj1.put(subTabName, tabClickCountMap.getOrDefault(subTabName, 0L));
			    	subTabsArray.put(jobj1);
			    	parentTabMap.put(parentTabName, subTabsArray);
			    }
	    	}
		}
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return parentTabMap;
	}
	
	
	 /**
	  * Runs the database-specific SQL supplied by DBUtil's native query implementation and maps
	  * each TAB_NAME to its clickCount. If a name repeated, the later row's value would replace
	  * the earlier one.
	  */
	 public static Map<String, Long> getMETrackerFeatureCount() {
        Connection conn = null;
        DataSet dataSet =null;
        Map<String, Long> tabClickCountTable = new HashMap<>();
        try {
            String query = DBUtil.getNativeQueryImpl().getMETrackerFeatureCount();
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            while (dataSet!=null && dataSet.next()) {
                tabClickCountTable.put(dataSet.getAsString("TAB_NAME"), dataSet.getAsLong("clickCount"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }
        return tabClickCountTable;
    }
	 
	 /**
	  * Returns the English subcategory report names of QueryMapping rows with real-time ML
	  * configured. The inner join drops mappings whose subcategory is missing, and each matching
	  * mapping row adds one name.
	  */
	 public static JSONArray getRTAEnabledSubcategories() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
        selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY_REPORT_NAME_en_US"));
        Join join = new Join("QueryMapping", "SubCategory", 
                new String[] {"SUB_CATEGORY_ID"}, new String[] { "SUB_CATEGORY_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), true, QueryConstants.EQUAL);
        selectQuery.setCriteria(cri);
        DataSet dataSet = null;
    	Connection connection = null;
    	JSONArray ret = new JSONArray();
    		try {
    			connection = RelationalAPI.getInstance().getConnection();
    			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
    			
    			while(dataSet !=null && dataSet.next()){
    				// Index 1 is the single selected column, SUB_CATEGORY_REPORT_NAME_en_US.
    				ret.put(dataSet.getAsString(1));
    			}
    		}
    		catch (Exception e) {
    			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    		} finally {
    			DBUtil.closeDataSetAndConnection(dataSet, connection);
    		}
    		return ret;
    }
	 
}

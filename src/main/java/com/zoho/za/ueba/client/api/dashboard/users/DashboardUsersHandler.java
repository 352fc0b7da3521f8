/*
 * Builds the JSON payloads for a dashboard's user-entity widgets: entity lists, bar graphs, trend
 * data, tables, card tiles and a per-user overview. The graph, trend and card methods first ask
 * the session's DashboardCache and compute through DashboardUtil only when it returns null; the
 * results then go to GraphDataHandler or EmberTableConfig for rendering. hostTableandColumns
 * supplies the aliased UEBAADUserDetails table and its NAME column, which most DashboardUtil calls
 * receive. userOverview combines three private helpers that read UEBAUserCardHistory for one user
 * and time window with a lookup of the entity's own row. Each method catches any exception, logs
 * its stack trace and returns, or leaves in place, whatever it had built so far.
 */
package com.zoho.za.ueba.client.api.dashboard.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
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
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.dashboard.DashboardCache;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUsersHandler {
	
	/**
	 * The private constructor keeps this holder of static methods from being instantiated.
	 */
	private DashboardUsersHandler() {
		
	}
	
	/**
	 * Uses a JSONObject as a plain container for non-JSON values: "table" holds a Table aliased
	 * adusersTable and "columnsList" holds an ArrayList of Column, which callers cast back. If
	 * building fails, the object is empty and the callers' get("table") throws inside their own
	 * try blocks.
	 */
	public static JSONObject hostTableandColumns() {
		JSONObject retObj = new JSONObject();
		try {
			Table hostTable = Table.getTable("UEBAADUserDetails", "adusersTable");

			ArrayList<Column> list = new ArrayList<Column>();
			// The column is qualified by the table alias rather than the table name, so it matches
			// the aliased Table passed alongside it to DashboardUtil.
			list.add(Column.getColumn(hostTable.getTableAlias(), "NAME"));

			retObj.put("table", hostTable);
			retObj.putOpt("columnsList", list);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObj;
	}
	
	/**
	 * Returns one page of user entities for the card, from offset from with size range, filtered
	 * by an optional name search and the is_hidden flag. Unlike the top-ten graph, it passes the
	 * caller's entityId through instead of -1.
	 */
	public static JSONArray entitiesDetails(long startTime, long endTime, String entityNameSearchStr, Long cardId, Long entityId, int from, int range, Boolean is_hidden, ClientRequest cReq) {
		JSONArray entitiesList = new JSONArray();
		
		try{
			// sortcolumn and isAsc are parallel arrays: rows sort by RISK_SCORE descending, and
			// ties sort by ENTITY_NAME ascending.
			String sortcolumn[] = { "RISK_SCORE", "ENTITY_NAME" };
			boolean isAsc[] = { false, true }; 
			
			JSONArray searchdataArray = new JSONArray();
			// A null or empty search string adds no filter, so an empty searchdataArray is passed
			// and every entity in the window is eligible.
			if(entityNameSearchStr!=null && !entityNameSearchStr.equalsIgnoreCase("")) {
				JSONObject searchdata = new JSONObject();
				searchdata.put("searchColumn", "ENTITY_NAME");
				searchdata.put("searchValue", entityNameSearchStr);
				searchdata.put("searchOperator", 12);
				searchdataArray.put(searchdata);
			}
			JSONObject hostTableColumns = hostTableandColumns();
			Table entityTable = (Table) hostTableColumns.get("table");
			entitiesList = DashboardUtil.entityAndRiskScoreDetailJson(entityTable, (List)hostTableColumns.get("columnsList"), cardId, entityId, new int[] {0}, 8, "ALL", startTime, endTime, null, sortcolumn, isAsc, searchdataArray, from, range, is_hidden, cReq);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entitiesList;
	}
	
	/**
	 * Builds the bar graph of the ten users with the highest risk score for the card and window,
	 * using cached data when the session cache has it.
	 */
	public static JSONObject topTenEntitiesByRiskScoreGraph(long cardId, long startTime, long endTime, ClientRequest cReq) {
		JSONObject graphData = new JSONObject();
		
		try{
			ADSResourceBundle rb = cReq.getRb();
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(cardId, null);
			
			// A cardId of -1 is replaced by the CARD_ID that cardCatalogDetail(-1, null) returns.
			// The catalog is read for every call, but its result is only used in this case.
			if(cardId == -1) {
				cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			}
			
			// A null result from the session cache means nothing is held for this card and window,
			// so the else branch computes the list directly.
			Object array = DashboardCache.getInstance(cReq.getSessionId()).getTop10UsersByRiskScoreGraphData(cardId, startTime, endTime, cReq);
			
			JSONArray topTenriskscoreEntitiesDetails;
			if(array!=null) {
				topTenriskscoreEntitiesDetails = (JSONArray) array;
			} else {
				String sortcolumn[] = { "RISK_SCORE", "ENTITY_NAME" };
				boolean isAsc[] = { false, true };
				
				JSONObject hostTableColumns = hostTableandColumns();
				// Offset 0 and range 10 give the top ten rows; no search filter is applied and
				// hidden entities are excluded through the false flag.
				topTenriskscoreEntitiesDetails = DashboardUtil.entityAndRiskScoreDetailJson((Table) hostTableColumns.get("table"), (List)hostTableColumns.get("columnsList"), cardId, -1l, new int[] {0}, 8, "ALL", startTime, endTime, null, sortcolumn, isAsc, null, 0, 10, false, cReq);
			}
			
			// Bars are labelled by ENTITY_NAME, sized by RISK_SCORE and identified by ENTRY_ID,
			// drawn with the descending colour scheme.
			graphData = GraphDataHandler.prepareBarGraphData(topTenriskscoreEntitiesDetails, GraphDataHandler.barType1ColorDsc, rb.getString("ueba.dashboard.users.top_user_by_riskscore"), rb.getString("ueba.dashboard.users.user"), rb.getString("ueba.dashboard.highest_risk_score"), "ENTITY_NAME", "RISK_SCORE", "ENTRY_ID", null);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	/**
	 * Lists watchlisted users for the card, always computed without the session cache and passed
	 * to the ember table configured as DashboardWatchListUsersTable.
	 */
	public static JSONObject topWatchlistEntitiesTableData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		JSONObject tableData = new JSONObject();
		
		try{
			String sortcolumn[] = { "RISK_SCORE", "ENTITY_NAME" };
			boolean isAsc[] = { false, true };
			
			JSONObject hostTableColumns = hostTableandColumns();
			// Both paging arguments are -1 here, unlike the 0 and 10 of the top-ten query, and no
			// search filter is given.
			List<Map<String, Object>> watchlistEntitiesDetails = DashboardUtil.entityAndRiskScoreDetailList((Table) hostTableColumns.get("table"), (List)hostTableColumns.get("columnsList"), cardId, new int[] {0}, 8, "Watchlisted", startTime, endTime, null, sortcolumn, isAsc, null, -1, -1);
			
			String tableviewid = "DashboardWatchListUsersTable";
			// Rows are keyed by ENTITY_ID; "USERNAME" is the same label that userOverview passes
			// to DataMaskUtil for user names.
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, watchlistEntitiesDetails, new JSONObject(), new JSONObject(), "ENTITY_ID", null, cReq, "", "USERNAME");
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	/**
	 * Builds the bar graph of how many users fall in each risk score range, taking cached buckets
	 * when present.
	 */
	public static JSONObject riskScoreDistributionGraph(long cardId, long startTime, long endTime, ClientRequest cReq) {
		JSONObject graphData = new JSONObject();
		
		try{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(cardId, null);
			if(cardId == -1) {
				cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			}
			
			Object array = DashboardCache.getInstance(cReq.getSessionId()).getUsersRiskScoreDistributionData(cardId, startTime, endTime, cReq);
			JSONArray riskScoreDistributionDetails;
			if(array!=null) {
				riskScoreDistributionDetails = (JSONArray) array;
			} else {
				// The user total comes from the "Users" entry of
				// DashboardUtil.getEntitiesCount(cardId), not from this class's no-argument
				// getEntitiesCount.
				int entitiesCount = DashboardUtil.getEntitiesCount(cardId).getInt("Users");
				riskScoreDistributionDetails = DashboardUtil.riskScoreDistribution(cardId, new int[] {0}, 8, startTime, endTime, entitiesCount, 10);
			}
			
			ADSResourceBundle rb = cReq.getRb();
			// Bars use the ascending colour scheme, are labelled and identified by rangeString and
			// sized by count; the rangeMin and rangemax keys are passed as extra fields for each
			// bar.
			graphData = GraphDataHandler.prepareBarGraphData(riskScoreDistributionDetails, GraphDataHandler.barType1ColorAsc, rb.getString("ueba.dashboard.users.entity_risk_score_distribution"), rb.getString("ueba.dashboard.risk_score_range"), rb.getString("ueba.dashboard.count"), "rangeString", "count", "rangeString", new String[] {"rangeMin", "rangemax"});
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	/**
	 * Builds the bar graph of the ten users whose risk score rose most, sorted by RISK_SCORE_GAIN
	 * descending and then by name. Unlike the other graph methods, it does not resolve a cardId of
	 * -1 through the card catalog.
	 */
	public static JSONObject topTenEntitiesByRiskScoreGainGraph(long cardId, long startTime, long endTime, ClientRequest cReq) {
		JSONObject graphData = new JSONObject();
		
		try{
			ADSResourceBundle rb = cReq.getRb();
			
			Object array = DashboardCache.getInstance(cReq.getSessionId()).getTop10UsersByGainGraphData(cardId, startTime, endTime, cReq);
			
			JSONArray topTenGainEntitiesDetails;
			if(array!=null) {
				topTenGainEntitiesDetails = (JSONArray) array;
			} else {
				String sortcolumn[] = { "RISK_SCORE_GAIN", "ENTITY_NAME" };
				boolean isAsc[] = { false, true };
				JSONObject hostTableColumns = hostTableandColumns();
				// The caller's role name is passed so that DashboardUtil can apply role-based
				// handling to the rows it returns.
				topTenGainEntitiesDetails = DashboardUtil.riskScoreGainDetail((Table) hostTableColumns.get("table"), (List)hostTableColumns.get("columnsList"), cardId, new int[] {0}, 8, startTime, endTime, sortcolumn, isAsc, 0, 10, cReq.getRoleName());
			}
			
			// Bars here are identified by ENTITY_ID, whereas the risk score graph identifies them
			// by ENTRY_ID.
			graphData = GraphDataHandler.prepareBarGraphData(topTenGainEntitiesDetails, GraphDataHandler.barType1ColorDsc, rb.getString("ueba.dashboard.users.top_user_by_riskscore_gain"), rb.getString("ueba.dashboard.users.user"), rb.getString("ueba.dashboard.risk_score_gain"), "ENTITY_NAME", "RISK_SCORE_GAIN", "ENTITY_ID", null);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	/**
	 * Returns anomaly count trends for the card and window, taking the cached object when the
	 * session cache holds one.
	 */
	public static JSONObject anamolyCountTrendsData(Long cardId, long startTime, long endTime, ClientRequest cReq) {
		JSONObject trendsData = new JSONObject();
		
		try{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(cardId, null);
			
			// Comparing the Long cardId with -1 unboxes it, so a null cardId throws inside the try
			// and the empty object is returned.
			if(cardId == -1) {
				cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			}
			
			Object object = DashboardCache.getInstance(cReq.getSessionId()).getUsersAnomalyTrendsData(cardId, startTime, endTime, cReq);
			if(object!=null) {
				trendsData = (JSONObject) object;
			} else {
				trendsData = DashboardUtil.anomalyCountTrendsData(cardId, new int[] {0}, "IN", startTime, endTime);
			}			
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return trendsData;
	}
	
	/**
	 * Delegates straight to DashboardUtil for one user's risk score and anomaly trends; on
	 * failure, an empty object is returned.
	 */
	public static JSONObject usersRiskScoreAnamolyTrendsData(Long cardId, Long userId, long startTime, long endTime) {
		JSONObject trendsData = new JSONObject();
		
		try{
			trendsData = DashboardUtil.entityAnamolyTrendsData(cardId, userId, startTime, endTime);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return trendsData;
	}
	
	public static JSONObject entitiesAnomaliesTableData(Long cardId,  Long entityId, long startTime, long endTime, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
		JSONObject tableData = new JSONObject();
		
		try{
			// DashboardUtil takes entityId before cardId, the reverse of this method's parameter
			// order, and masks names as USERNAME.
			tableData =  DashboardUtil.entityAnomaliesTableData(entityId, cardId, startTime, endTime, tableInputParams, tableNavigate, cReq, "USERNAME");
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	/**
	 * Serves the users listed in one risk score range, the bucket named by rangeString.
	 */
	public static JSONObject distributionTablePopup(Long cardId, String rangeString, long startTime, long endTime, JSONObject tableInputParams, JSONObject tableNavigate, boolean tableDataOnly, ClientRequest cReq) {
		JSONObject returnObject = new JSONObject();
		
		try{
			JSONObject hostTableColumns = hostTableandColumns();
			String tableviewid = "DashboardUsersDistributionTable";
			// With tableDataOnly set, only the table rows for the DashboardUsersDistributionTable
			// view are built. Otherwise the full popup payload is built under the
			// DASHBOARD_USERS_DISTRIBUTION_TABLE key, with the same arguments.
			if(tableDataOnly) {			
				returnObject = DashboardUtil.distributionTableData((Table) hostTableColumns.get("table"), (List)hostTableColumns.get("columnsList"), cardId, new int[] {0}, 8, rangeString, startTime, endTime, true, true, tableviewid, tableInputParams, tableNavigate, cReq, "USERNAME");
			} else {
				returnObject = DashboardUtil.distributionTablePopupData("DASHBOARD_USERS_DISTRIBUTION_TABLE", (Table) hostTableColumns.get("table"), (List)hostTableColumns.get("columnsList"), cardId, new int[] {0}, 8, rangeString, startTime, endTime, true, true, tableviewid, tableInputParams, tableNavigate, cReq, "USERNAME");
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}
	
	/**
	 * Lists every card whose TO_DISPLAY is true, ordered by PRIORITY_ID ascending. The stored
	 * CARD_NAME is used as a resource bundle key, so the tile shows a localized name.
	 */
	public static JSONArray getCards(ADSResourceBundle rb) {
		JSONArray cards = new JSONArray();
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "TO_DISPLAY"), true, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("UEBACardCatalog", "PRIORITY_ID"), true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				Iterator iter = dobj.getRows("UEBACardCatalog");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					JSONObject eachCard = new JSONObject();
					
					eachCard.put("CARD_ID", row.get("CARD_ID").toString());
					eachCard.put("CARD_NAME", rb.getString(row.get("CARD_NAME").toString()));
					// THREAT_COUNT stays -1 until getCardData fills it in for the card.
					eachCard.put("THREAT_COUNT", -1);
					
					cards.put(eachCard);
				}
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cards;
	}
	
	/**
	 * Fills in THREAT_COUNT of the given card object in place. It reads the card's CARD_ID, which
	 * getCards stores as a string and getLong parses, and uses the cached count or else the
	 * anomaly count for the window. If CARD_ID is missing or a call fails, the exception is logged
	 * and the card keeps its earlier value.
	 */
	public static void getCardData(JSONObject card, long startTime, long endTime, ClientRequest cReq) {
		try {
			Object count = DashboardCache.getInstance(cReq.getSessionId()).getCardData(card.getLong("CARD_ID"), startTime, endTime, cReq);
			if(count==null){
				count = DashboardUtil.getAnomalyCountOfCard(card.getLong("CARD_ID"), new int[] {0}, "IN", startTime, endTime);
			}
			card.put("THREAT_COUNT", count);
			
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Assembles one user's overview: average, peak and contextual risk scores, the gap between
	 * them, and identity details from the entity table, with the domain and name masked for the
	 * role. The parameters entityName, domainName and hostName are not read before domainName is
	 * overwritten below.
	 */
	public static JSONObject userOverview(Long entityID, Long cardId, long startTime, long endTime, String entityName, String domainName, String hostName, ADSResourceBundle rb, String roleName, Locale locale) {
		JSONObject userOverview = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			Long averageRiskScore;
			Long difference;
			try{
				// A cardId of -1 is resolved to the card named by the over_all_anomaly_card
				// resource key. If that lookup fails, cardId is set back to -1, and the history
				// queries then match only rows stored with CARD_ID -1.
				cardId = (cardId == -1) ? (DashboardUtil.cardCatalogDetail(cardId, "ueba.cards.cardnames.over_all_anomaly_card").getLong("CARD_ID")) : cardId;
			} catch(Exception e){
				cardId = -1l;
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			userOverview.put("ENTITY_ID", entityID);
			JSONObject riskScoreObject = getAverageRiskScoreOfUser(entityID, cardId,startTime, endTime);
			// If getAverageRiskScoreOfUser failed and returned an empty object, getLong throws
			// here, the outer catch logs it, and only ENTITY_ID is returned.
			averageRiskScore = riskScoreObject.getLong("CURRENT_RISK_SCORE");
			userOverview.put("CURRENT_RISK_SCORE", averageRiskScore);
			// Peak scores sit in their own try, so a failure there leaves the peak fields out but
			// the overview still gets contextual and identity data.
			try{
				JSONObject peakRiskScores = getPeakRiskScoresOfUser(entityID, cardId,startTime, endTime, rb, locale);
				userOverview.put("PEAK_RISK_SCORE", peakRiskScores.get("CURRENT_CARDS_PEAK_RISK_SCORE"));
				JSONArray cardsPeakRiskScore = peakRiskScores.getJSONArray("CARDS_PEAK_RISK_SCORES");
				// If the helper returned without CARDS_PEAK_RISK_SCORES, which happens when it
				// failed with no cards built, getJSONArray throws. The catch below then leaves
				// PEAK_RISK_SCORE set and the per-card list absent.
				userOverview.put("CARDS_BASED_PEAK_RISK_SCORES", cardsPeakRiskScore!=null?cardsPeakRiskScore : new JSONArray());
			} catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			userOverview.put("IS_CONTEXTUAL_ENABLED", GeneralUtil.getSystemParam("IS_CONTEXTUAL_ENABLED"));
			JSONObject userContextualDetails = getContextualRiskScoreOfUser(entityID, cardId,startTime, endTime);
			// With no history rows in the window, the contextual score defaults to 0 and IS_LATEST
			// to true.
			Long contextualRiskScore = userContextualDetails.optLong("CONTEXTUAL_RISK_SCORE", 0l);
			userOverview.put("CONTEXTUAL_RISK_SCORE", contextualRiskScore);
			userOverview.put("IS_LATEST", userContextualDetails.optBoolean("IS_LATEST", true));
			// DIFFERENCE is always the non-negative gap. For example, an average of 4523 against a
			// contextual score of 3000 gives isIncreased false and DIFFERENCE 1523, while 2000
			// against 3500 gives isIncreased true and DIFFERENCE 1500.
			if(averageRiskScore >= contextualRiskScore){
				userOverview.put("isIncreased", false);
				difference = averageRiskScore - contextualRiskScore;
			} else {
				userOverview.put("isIncreased", true);
				difference = contextualRiskScore - averageRiskScore;
			}
			userOverview.put("DIFFERENCE", difference);
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "SOURCE"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "IS_HIDDEN"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("UEBAADUserDetails", "NAME"));
			query.addSelectColumn(Column.getColumn("UEBAADUserDetails", "EMAIL_ID"));
			// A left join keeps the entity row even when it has no matching UEBAADUserDetails row,
			// so NAME and EMAIL_ID may come back null.
			Join join = new Join("UEBAUniqueEntitiesTable","UEBAADUserDetails",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},Join.LEFT_JOIN);
			query.addJoin(join);
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityID, QueryConstants.EQUAL);
			query.setCriteria(crit);
			String fullName;
			
			try {
		        connection = RelationalAPI.getInstance().getConnection();
		        dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				// domainName and entityId start as a single space, so getADUsersColumnValues still
				// runs with these values when no entity row is found.
				domainName = " ";
				String entityId = " ";
		        if (dataSet.next()){
		        	// A null ENTITY_NAME or DOMAIN_NAME makes toString throw; the inner catch logs
		        	// it, and the connection is still closed in finally.
		        	fullName = dataSet.getValue("ENTITY_NAME").toString();
		        	domainName = dataSet.getValue("DOMAIN_NAME").toString();
		        	entityId = dataSet.getValue("ENTITY_ID").toString();
		        	userOverview.put("DOMAIN", DataMaskUtil.getHashValue(domainName, "DOMAIN", roleName));
		        	// An empty name becomes "Unknown" before masking, so the masked value is never
		        	// that of an empty string.
		        	if(fullName.length() == 0) {
		        		fullName = "Unknown";
		        	}
		        	userOverview.put("NAME", DataMaskUtil.getHashValue(fullName, "USERNAME", roleName));
		        	userOverview.put("EMAIL_ID", dataSet.getValue("EMAIL_ID"));
		        	userOverview.put("SOURCE", dataSet.getValue("SOURCE"));
		        	userOverview.put("IS_HIDDEN",dataSet.getAsBoolean("IS_HIDDEN"));
		        	// IS_DELETED is true only when the entity is marked deleted and its history
		        	// held no positive risk score in the window, which is when status stays true.
		        	userOverview.put("IS_DELETED",(dataSet.getAsBoolean("IS_DELETED") && riskScoreObject.getBoolean("status")) ? true: false);
		        }
		        // The image lookup runs after the entity query, whether or not a row was found,
		        // and is matched on ENTITY_ID.
		        Row row = DashboardUtil.getADUsersColumnValues(domainName, "ENTITY_ID", entityId);
    			if(row!=null){
    				userOverview.put("IMAGE", row.get("IMAGE_PATH"));
    			}
			} catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
		        // The data set and connection are closed on success and on failure alike.
		        DBUtil.closeDataSetAndConnection(dataSet, connection);
		    }
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return userOverview;
	}
	
	/**
	 * Averages the user's RISK_SCORE rows for one card and window with ENTITY_TYPE 0, scaled by
	 * 100 and floored. For example, scores 0.4567 and 0.4 give (45.67 + 40) / 2 = 42.835, stored
	 * as 42. The status flag stays true unless some row has a score above 0. With no rows, it
	 * returns 0 and true.
	 */
	private static JSONObject getAverageRiskScoreOfUser(long userId, Long cardId, long startTime, long endTime) {
		JSONObject returnObject = new JSONObject();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "RISK_SCORE"));
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, QueryConstants.GREATER_EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, QueryConstants.LESS_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), userId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), 0, QueryConstants.EQUAL));
			query.setCriteria(crit);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			double totalRiskScore = 0;
			long averageRiskScore = 0;
			boolean riskScoreStatus = true;
			// The emptiness check guards the division, so count is at least 1 when it runs.
			if (!dobj.isEmpty()) {
				int count = 0;
				Iterator iter = dobj.getRows("UEBAUserCardHistory");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					double riskScore = Double.parseDouble(row.get("RISK_SCORE").toString());
					if(riskScore > 0){
						riskScoreStatus = false;
					}
					totalRiskScore += riskScore * 100;
					count++;
				}	
				averageRiskScore = (long) Math.floor((totalRiskScore / count));
			}
			returnObject.put("CURRENT_RISK_SCORE", averageRiskScore);
			returnObject.put("status", riskScoreStatus);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}
	
	/**
	 * Reads the contextual risk score and IS_LATEST flag from the newest history row of the user,
	 * card and window, with rows sorted by ENTRY_DATE descending. With no rows, it returns an
	 * empty object and callers fall back to their own defaults.
	 */
	private static JSONObject getContextualRiskScoreOfUser(long userId, Long cardId, long startTime, long endTime) {
		JSONObject userContextualDetails = new JSONObject();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CONTEXTUAL_RISK_SCORE"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "IS_LATEST"));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), false));
			
			Criteria criteria  = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, QueryConstants.GREATER_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, QueryConstants.LESS_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), userId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), 0, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("UEBAUserCardHistory");
				// The score is scaled by 100 and floored but kept as a double. For example, 0.3512
				// becomes 35.0, which optLong in userOverview then reads as 35.
				userContextualDetails.put("CONTEXTUAL_RISK_SCORE", Math.floor(Double.parseDouble(row.get("CONTEXTUAL_RISK_SCORE").toString()) * 100));
				userContextualDetails.put("IS_LATEST", row.get("IS_LATEST"));
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return userContextualDetails;
	}
	
	/**
	 * Finds the user's peak RISK_SCORE for each displayed card in the window, with the LAST_UPDATE
	 * of the peak row. The peak of the current card is returned on its own as
	 * CURRENT_CARDS_PEAK_RISK_SCORE, and the other cards as an array. Each card starts with
	 * LAST_UPDATE "-" and the string "0" as its score, and a card with no history keeps those
	 * values.
	 */
	private static JSONObject getPeakRiskScoresOfUser(long userId, Long cardId, long startTime, long endTime, ADSResourceBundle rb, Locale locale) {
		JSONObject returnVal = new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			int currentCardsPeakRiskScore = 0;
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "TO_DISPLAY"), true, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("UEBACardCatalog", "PRIORITY_ID"), true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			JSONArray cardsArray = new JSONArray();
			ArrayList<String> cardIds = new ArrayList<String>();
			if (!dobj.isEmpty()) {
				Iterator iter = dobj.getRows("UEBACardCatalog");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					JSONObject eachCard = new JSONObject();
					// cardIds includes the current card, so its maximum is fetched too, but it
					// gets no entry in cardsArray. If the current card is not displayed, its peak
					// stays 0.
					cardIds.add(row.get("CARD_ID").toString());
					if(cardId.compareTo(Long.parseLong(row.get("CARD_ID").toString()))!=0){
						// Besides CARD_ID and the localized CARD_NAME, each entry also maps its
						// own card id string to the raw name key.
						eachCard.put(row.get("CARD_ID").toString(), row.get("CARD_NAME").toString());//No I18N
						eachCard.put("CARD_ID", row.get("CARD_ID").toString());//No I18N
						eachCard.put("CARD_NAME", rb.getString(row.get("CARD_NAME").toString()));//No I18N
						eachCard.put("LAST_UPDATE","-");
						eachCard.put("RISK_SCORE","0");
						cardsArray.put(eachCard);
					}
				}
			}
			try{
				Table cardhistoryTable = Table.getTable("UEBAUserCardHistory", "cardhistoryTable");
				SelectQuery selectQuery = new SelectQueryImpl(cardhistoryTable);
				selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "CARD_ID"));
				selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "RISK_SCORE"));
				selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "LAST_UPDATE"));
				selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_ID"));

				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
				Column maxCol = Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum();
				maxCol.setColumnAlias("MAX");
				subQuery.addSelectColumn(maxCol);
				subQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
				List<Column> groupList = new ArrayList<Column>();
				groupList.add(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
				subQuery.setGroupByClause(new GroupByClause(groupList));
				Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, QueryConstants.LESS_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), userId, QueryConstants.EQUAL));
				// The subquery is limited to the displayed card ids collected above, grouped so
				// that each card yields one MAX row.
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardIds.toArray(),QueryConstants.IN));
				subQuery.setCriteria(crit);
				DerivedTable subTable = new DerivedTable("cardHistorySubTableSubQuery", subQuery);
				
				Criteria subqryJoinCriteria = new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "CARD_ID"), Column.getColumn(subTable.getTableAlias(), "CARD_ID"), QueryConstants.EQUAL);
				// Joining back on both CARD_ID and the maximum RISK_SCORE recovers the LAST_UPDATE
				// of the peak row. If several rows tie at the maximum, each of them is returned,
				// and the last one read overwrites the earlier ones. The outer query applies the
				// same user and date window as the subquery, so only this user's rows in the
				// window are tied to the per-card maximum.
				subqryJoinCriteria = subqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "RISK_SCORE"), Column.getColumn(subTable.getTableAlias(), "MAX"), QueryConstants.EQUAL));
				Join subqryJoin = new Join(cardhistoryTable, subTable, subqryJoinCriteria, Join.INNER_JOIN);
				selectQuery.addJoin(subqryJoin);
				Criteria outerCrit = new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_ID"), userId, QueryConstants.EQUAL);
				outerCrit = outerCrit.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_DATE"), startTime, QueryConstants.GREATER_EQUAL));
				outerCrit = outerCrit.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_DATE"), endTime, QueryConstants.LESS_EQUAL));
				selectQuery.setCriteria(outerCrit);

				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				new SimpleDateFormat(DateTimeUtil.getDateFormat());
				// Rows for the current card set the separate peak and skip the card array. Other
				// rows update the cardsArray entry whose CARD_ID matches, found by a linear scan.
				while (dataSet.next()) {
					if(dataSet.getValue("CARD_ID").toString().equals(String.valueOf(cardId))){
						// Scaling by 100 and casting to int truncates toward zero. For example,
						// 0.8765 becomes 87.65, stored as 87.
						currentCardsPeakRiskScore = (int) (Double.parseDouble(dataSet.getValue("RISK_SCORE").toString()) * 100);
						continue;
					}
					for (int i=0; i < cardsArray.length(); i++) {
						JSONObject eachCard = cardsArray.getJSONObject(i);
						if( eachCard.optString("CARD_ID",null).equals(dataSet.getValue("CARD_ID").toString())){
							if(dataSet.getValue("LAST_UPDATE")!=null) {
								// LAST_UPDATE is read as epoch milliseconds and formatted for the
								// caller's locale.
								Date date=new Date(Long.parseLong(dataSet.getValue("LAST_UPDATE").toString()));
								eachCard.put("LAST_UPDATE", DateTimeUtil.formatDate(date, locale));
							} 
							if(dataSet.getValue("RISK_SCORE")!=null){
								int riskScore =  (int) (Double.parseDouble(dataSet.getValue("RISK_SCORE").toString()) * 100);
								// A card found in the history gets an int score, replacing the
								// string "0" default.
								eachCard.put("RISK_SCORE", riskScore);
							}
						}
					}
				}
				returnVal.put("CURRENT_CARDS_PEAK_RISK_SCORE", currentCardsPeakRiskScore);
				returnVal.put("CARDS_PEAK_RISK_SCORES", cardsArray);
			}catch(Exception e){
				// On a query failure, the cards built so far are still returned with their
				// defaults, but only when the list is non-empty, and the current card's peak falls
				// back to whatever was set.
				if(!cardsArray.isEmpty()){
					returnVal.put("CARDS_PEAK_RISK_SCORES", cardsArray);
				}
				returnVal.put("CURRENT_CARDS_PEAK_RISK_SCORE", currentCardsPeakRiskScore);
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}  finally {
	        // The connection opened in the inner try is closed here, on success and on failure
	        // alike.
	        DBUtil.closeDataSetAndConnection(dataSet, connection);
	    }
		return returnVal;
	}
	
	/**
	 * Counts rows of UEBAUniqueEntitiesTable with ENTITY_TYPE 0 that are not marked deleted, by
	 * loading the matching rows and taking their size. Returns 0 both when no rows match and when
	 * the read fails.
	 */
	public static int getEntitiesCount(){
		try {
			Criteria criteria =new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"),0, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"),false, QueryConstants.EQUAL));
			DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable",criteria);
			if (dobj.isEmpty()) {
				return 0;
			} else {
				return dobj.size("UEBAUniqueEntitiesTable");
			}	
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 0;
	}
}

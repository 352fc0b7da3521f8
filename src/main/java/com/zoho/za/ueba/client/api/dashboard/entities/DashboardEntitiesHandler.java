/*
 * Static helpers that assemble the data behind the dashboard's entity views: risk-score tables and
 * bar graphs, anomaly trends, distribution popups and a single-entity profile. Most public methods
 * first resolve the CARD_ID of the overall-anomaly card through DashboardUtil.cardCatalogDetail.
 * The graph and trend methods then try a per-session DashboardCache entry and fall back to a
 * DashboardUtil query on a miss. Queries use the HostDetails table and columns from
 * hostTableandColumns, and results are shaped by GraphDataHandler or EmberTableConfig. Every
 * method catches its own exceptions, logs them and returns whatever it had built, usually an empty
 * JSONObject, an empty JSONArray or 0.
 */
package com.zoho.za.ueba.client.api.dashboard.entities;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.dashboard.DashboardCache;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; each call builds its table, columns, sort order and filters afresh,
 * so methods can be called in any order and from any session.
 */
public class DashboardEntitiesHandler {

	private DashboardEntitiesHandler() {
		// Static helpers only; not instantiable
	}
	
	/**
	 * Pairs the aliased HostDetails table with four columns bound to the same alias "hostTable",
	 * so callers must use both together; columns under another alias would not resolve against
	 * this table.
	 */
	public static JSONObject hostTableandColumns(){
		JSONObject retObj = new JSONObject();
		try {
			Table hostTable = Table.getTable("HostDetails","hostTable");
			List<Column> list = new ArrayList<Column>();
			list.add(Column.getColumn(hostTable.getTableAlias(),"HOST_NAME"));
			list.add(Column.getColumn(hostTable.getTableAlias(),"HOST_IPADDRESS"));
			list.add(Column.getColumn(hostTable.getTableAlias(),"HOST_ID"));
			list.add(Column.getColumn(hostTable.getTableAlias(),"HOST_TYPE"));
			// The Table and List objects are stored as-is in the JSONObject, which is why callers
			// cast get("table") and get("columnsList") back to their types. If this try fails the
			// keys are absent, so a caller's get throws JSONException, and that caller's own catch
			// handles it.
			retObj.put("table", hostTable);
			retObj.putOpt("columnsList", list);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObj;
	}
	
	/**
	 * Returns one page of host entities for the overall-anomaly card, optionally narrowed to an
	 * entity name search, one entityId and the hidden flag. The from and range paging values pass
	 * straight through to DashboardUtil. Any failure, including a missing card, yields an empty
	 * array rather than null.
	 */
	public static JSONArray entitiesDetails(long startTime,long endTime,String entityNameSearchStr,Long entityId,int from,int range,Boolean is_hidden,ClientRequest cReq){
		JSONArray entitiesList = new JSONArray();
		try {
			// The card is looked up by its resource key; CARD_ID is parsed from its string form,
			// so a missing key or a non-numeric value throws into the catch below.
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			// Parallel arrays: index 0 sorts RISK_SCORE descending (false), and index 1 breaks
			// ties by ENTITY_NAME ascending (true).
			String[] sortcolumn = new String[]{"RISK_SCORE","ENTITY_NAME"}; 
			boolean[] isAsc = new boolean[]{false,true};
			JSONArray searchdataArray = new JSONArray();
			// equalsIgnoreCase("") is just an emptiness test, so a whitespace-only string still
			// produces a search filter.
			if(entityNameSearchStr !=null && !entityNameSearchStr.equalsIgnoreCase("")) {
				JSONObject searchdata = new JSONObject();
				searchdata.put("searchColumn", "ENTITY_NAME");
				searchdata.put("searchValue", entityNameSearchStr);
				searchdata.put("searchOperator", 12);
				// With no search text the array stays empty and is passed as an empty array, not
				// null, unlike the graph callers below.
				searchdataArray.put(searchdata);
			}

			JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();
			Table entityTable = (Table) hostTableColumns.get("table");
			// entity types {0} combined with comparator 9
			entitiesList = DashboardUtil.entityAndRiskScoreDetailJson(entityTable, (List<Column>) hostTableColumns.get("columnsList"), cardId,entityId,
					new int[]{0},9,"ALL",startTime,endTime,null,sortcolumn,isAsc,searchdataArray,from,range,is_hidden,cReq);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entitiesList;
	}

	/**
	 * On a cache miss this computes the first ten rows (from 0, range 10) over all entities, with
	 * entityId -1L, hidden entities excluded via false and no search. The computed array is not
	 * written back to the cache by this method.
	 */
	public static JSONObject topTenEntitiesByRiskScoreGraph(long startTime,long endTime,ClientRequest cReq) {
		JSONObject graphData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();

			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			Object array = DashboardCache.getInstance(cReq.getSessionId()).getTop10EntitiesByRiskScoreGraphData(cardId,startTime,endTime,cReq);
			JSONArray topTenriskscoreEntitiesDetails;
			if(array != null) {
				// The cached value is cast directly; a value of another type throws
				// ClassCastException into the catch, and the method returns an empty graph object.
				topTenriskscoreEntitiesDetails = (JSONArray) array;
			}else {
				String[] sortcolumn = new String[]{"RISK_SCORE","ENTITY_NAME"}; 
				boolean[] isAsc = new boolean[]{false,true};
				JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();
				topTenriskscoreEntitiesDetails = DashboardUtil.entityAndRiskScoreDetailJson((Table) hostTableColumns.get("table"),
						(List<Column>) hostTableColumns.get("columnsList"), cardId,-1L,new int[]{0},
						9,"ALL",startTime,endTime,null,sortcolumn,isAsc,null,0,10,false,cReq);
			}
			// Bars are labelled by ENTITY_NAME, sized by RISK_SCORE and identified by ENTRY_ID,
			// using the descending colour scheme. The title and axis labels come from the
			// request's resource bundle.
			graphData = GraphDataHandler.prepareBarGraphData(topTenriskscoreEntitiesDetails,GraphDataHandler.barType1ColorDsc,rb.getString("ueba.dashboard.entities.top_entities_by_riskscore"),rb.getString("ueba.dashboard.entities.entity"),rb.getString("ueba.dashboard.highest_risk_score"),"ENTITY_NAME","RISK_SCORE","ENTRY_ID",null);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}


	/**
	 * Builds the watchlist table without any cache. It passes -1 for both paging arguments instead
	 * of the page window the other callers use, and the "Watchlisted" filter in place of "ALL".
	 */
	public static JSONObject topWatchlistEntitiesTableData(long startTime,long endTime,ClientRequest cReq) {
		JSONObject tableData = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			String[] sortcolumn = new String[]{"RISK_SCORE","ENTITY_NAME"}; 
			boolean[] isAsc = new boolean[]{false,true};
			JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();
			List<Map<String, Object>> watchlistEntitiesDetails = DashboardUtil.entityAndRiskScoreDetailList((Table) hostTableColumns.get("table"),
					(List<Column>) hostTableColumns.get("columnsList"), cardId,
					new int[]{0},9,"Watchlisted",startTime,endTime,null,sortcolumn,isAsc,null,-1,-1);

			String tableviewid ="DashboardWatchListEntitesTable";
			// Rows are keyed by ENTITY_ID for the table view "DashboardWatchListEntitesTable".
			// HOSTNAME is the same type string that entityProfileViewData later gives to
			// DataMaskUtil for host names.
			tableData =  EmberTableConfig.getInstance().getEmberTableData(tableviewid,watchlistEntitiesDetails,new JSONObject(),new JSONObject(),"ENTITY_ID",null,cReq,"","HOSTNAME");
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}

	/**
	 * Risk-score buckets for all entities. On a cache miss the entity total comes from
	 * DashboardUtil.getEntitiesCount's "Entities" key, not from this class's getEntitiesCount, and
	 * is passed together with 10 to DashboardUtil.riskScoreDistribution.
	 */
	public static JSONObject riskScoreDistributionGraph(long startTime,long endTime,ClientRequest cReq) {
		JSONObject graphData = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			Object array = DashboardCache.getInstance(cReq.getSessionId()).getEntitiesRiskScoreDistributionData(cardId, startTime, endTime,cReq);
			JSONArray riskScoreDistributionDetails;
			if(array != null) {
				riskScoreDistributionDetails = (JSONArray) array;
			}else {
				int entitiesCount = DashboardUtil.getEntitiesCount().getInt("Entities");
				riskScoreDistributionDetails = DashboardUtil.riskScoreDistribution(cardId, new int[]{0}, 9,startTime,endTime,entitiesCount,10);
			}
			ADSResourceBundle rb = cReq.getRb();
			// Each bar uses its rangeString both as label and as identifier, and
			// distributionTablePopup later receives that same rangeString. The ascending colour
			// scheme is used here, unlike the two top-ten graphs.
			graphData = GraphDataHandler.prepareBarGraphData(riskScoreDistributionDetails,GraphDataHandler.barType1ColorAsc,rb.getString("ueba.dashboard.entities.entities_risk_score_distribution"),rb.getString("ueba.dashboard.risk_score_range"),rb.getString("ueba.dashboard.count"),"rangeString","count","rangeString",new String[]{"rangeMin","rangemax"});
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}

	/**
	 * Same flow as the top-ten risk graph, except rows are ranked by RISK_SCORE_GAIN, descending
	 * with ENTITY_NAME as the tiebreak. The request's role name is passed into
	 * DashboardUtil.riskScoreGainDetail.
	 */
	public static JSONObject topTenEntitiesByRiskScoreGainGraph(long startTime,long endTime,ClientRequest cReq) {
		JSONObject graphData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			Object array = DashboardCache.getInstance(cReq.getSessionId()).getTop10EntitiesByGainGraphData(cardId, startTime, endTime,cReq);
			JSONArray topTenGainEntitiesDetails;
			if(array != null) {
				topTenGainEntitiesDetails = (JSONArray) array;
			}else {
				String[] sortcolumn = new String[]{"RISK_SCORE_GAIN","ENTITY_NAME"}; 
				boolean[] isAsc = new boolean[]{false,true};
				JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();
				topTenGainEntitiesDetails = DashboardUtil.riskScoreGainDetail((Table) hostTableColumns.get("table"),
						(List<Column>) hostTableColumns.get("columnsList"),cardId,new int[]{0},
						9,startTime,endTime,sortcolumn,isAsc,0,10,cReq.getRoleName());
			}
			// Bars here are identified by ENTITY_ID, whereas the risk-score graph identifies them
			// by ENTRY_ID, so click handlers receive different ids from the two graphs.
			graphData = GraphDataHandler.prepareBarGraphData(topTenGainEntitiesDetails,GraphDataHandler.barType1ColorDsc,rb.getString("ueba.dashboard.entities.top_entities_by_riskscore_gain"),rb.getString("ueba.dashboard.entities.entity"),rb.getString("ueba.dashboard.entities.risk_score_gain"),"ENTITY_NAME","RISK_SCORE_GAIN","ENTITY_ID",null);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	/**
	 * The cached value must be a JSONObject. If the cast fails, the assignment never happens and
	 * the initial empty object is returned.
	 */
	public static JSONObject anamolyCountTrendsData(long startTime,long endTime,ClientRequest cReq) {
		JSONObject trendsData = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			Object object = DashboardCache.getInstance(cReq.getSessionId()).getEntitiesAnomalyTrendsData(cardId, startTime, endTime,cReq);
			if(object != null) {
				trendsData = (JSONObject) object;
			}else {
				// The fallback passes the entity-type array {0} with the string "NOT IN", whereas
				// the other queries here pass the numeric comparator 9.
				trendsData = DashboardUtil.anomalyCountTrendsData(cardId, new int[]{0},"NOT IN", startTime, endTime);
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return trendsData;
	}
	
	/**
	 * Anomaly trend for one entity, with no session cache and no ClientRequest. It returns an
	 * empty object when the card lookup or the query fails.
	 */
	public static JSONObject entitiesAnamolyTrendsData(Long entityId,long startTime,long endTime) {
		JSONObject trendsData = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			trendsData = DashboardUtil.entityAnamolyTrendsData(cardId, entityId, startTime, endTime);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return trendsData;
	}

	/**
	 * Delegates the per-entity anomalies table, passing through the caller's paging and navigation
	 * objects; HOSTNAME is the same type string that DataMaskUtil receives for host names.
	 */
	public static JSONObject entitiesAnomaliesTableData(Long entityId,long startTime,long endTime,JSONObject tableInputParams,JSONObject tableNavigate,ClientRequest cReq) {
		JSONObject tableData = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			tableData = DashboardUtil.entityAnomaliesTableData(entityId,cardId,startTime, endTime,tableInputParams,tableNavigate,cReq,"HOSTNAME");
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	/**
	 * Looks up one card-history entry by ENTRY_ID and attaches its entity name and host details,
	 * joined on ENTITY_ID.
	 */
	private static JSONObject entryAndEntityDetailbyEntryid(Long entryId) {
		JSONObject retObject = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory","CARD_ID"));
			// RISK_SCORE is scaled to a whole number: for example 0.4567 × 100 = 45.67, which
			// FLOOR turns into 45.
			Column multiplyCol = Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn("UEBAUserCardHistory","RISK_SCORE"),100);
			Column riskscoreCol = Column.createFunction("FLOOR", new Object[] {multiplyCol});
			riskscoreCol.setType(4);
			riskscoreCol.setColumnAlias("RISK_SCORE");
			query.addSelectColumn(riskscoreCol);
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable","ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn("HostDetails","HOST_ID"));
			query.addSelectColumn(Column.getColumn("HostDetails","HOST_NAME"));
			query.addSelectColumn(Column.getColumn("HostDetails","HOST_IPADDRESS"));
			query.addSelectColumn(Column.getColumn("HostDetails","HOST_TYPE"));
			
			Join uniqueEntitiestableJoin = new Join("UEBAUserCardHistory", "UEBAUniqueEntitiesTable", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2);
			query.addJoin(uniqueEntitiestableJoin);
			Join hosttableJoin = new Join("UEBAUserCardHistory", "HostDetails", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
			query.addJoin(hosttableJoin);
			
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"), (entryId), 0);
			query.setCriteria(crit);
			query.setRange(new Range(1,-1));

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			// Values are read from row 0 by column position, so any change to the select list
			// above must be mirrored in these indices and keys.
			retObject.put("ENTRY_ID", model.getValueAt(0,0)); 
			retObject.put("ENTITY_ID", model.getValueAt(0,1)); 
			retObject.put("CARD_ID", model.getValueAt(0,2)); 
			retObject.put("RISK_SCORE", model.getValueAt(0,3)); 
			retObject.put("ENTITY_NAME", model.getValueAt(0,4)); 
			retObject.put("HOST_ID", model.getValueAt(0,5)); 
			retObject.put("HOST_NAME", model.getValueAt(0,6));
			retObject.put("HOST_TYPE", model.getValueAt(0,7));
			retObject.put("HOST_IPADDRESS", model.getValueAt(0,8));
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObject;
	}

	/**
	 * Returns the entities whose risk score falls in the bucket named by rangeString, the id that
	 * the distribution graph assigns each bar. When tableDataOnly is true only the table rows are
	 * returned; otherwise the popup wrapper "DASHBOARD_ENTITIES_DISTRIBUTION_TABLE" is built
	 * around the same arguments.
	 */
	public static JSONObject distributionTablePopup(String rangeString,long startTime,long endTime,JSONObject tableInputParams,JSONObject tableNavigate,boolean tableDataOnly,ClientRequest cReq) {
		JSONObject returnObject = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();
			String tableviewid ="DashboardEntitiesDistributionTable";
			if(tableDataOnly){
				returnObject = DashboardUtil.distributionTableData((Table) hostTableColumns.get("table"),(List<Column>) hostTableColumns.get("columnsList"), cardId,
						new int[]{0},9, rangeString, startTime,endTime,true,true,tableviewid,
						tableInputParams, tableNavigate, cReq,"HOSTNAME");
			}else {
				returnObject = DashboardUtil.distributionTablePopupData("DASHBOARD_ENTITIES_DISTRIBUTION_TABLE",
						(Table) hostTableColumns.get("table"),(List<Column>) hostTableColumns.get("columnsList"), cardId,
						new int[]{0},9, rangeString, startTime,endTime,true,true,tableviewid,tableInputParams,tableNavigate, cReq,"HOSTNAME");
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}

	/**
	 * Builds the profile card for one entity: database details and risk statistics from
	 * entityProfileData, enriched with live host status fetched over RestAPIUtil. Identifying
	 * fields are then masked according to the caller's role.
	 */
	public static JSONObject entityProfileViewData(Long entityid,long startTime,long endTime,ClientRequest cReq) {
		JSONObject profileViewData = new JSONObject();
		// roleName is read before the try so the masking below still has it when the try block
		// fails.
		String roleName=cReq.getRoleName();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			// A failed CARD_ID parse is logged and leaves cardId at -1L, so the profile query
			// still runs without a card match instead of the whole method failing.
			Long cardId = -1L;
			try{
				cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			}catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			profileViewData = entityProfileData(entityid,cardId, startTime, endTime);
			Properties eventProps = new Properties();
			eventProps.put("startTime", startTime);
			eventProps.put("endTime", endTime);
			// JSONObject.get throws when entityProfileData found no row, so the REST call and
			// every enrichment step are skipped, and only the masking below runs.
			eventProps.put("hostName", profileViewData.get("HOST_NAME"));
			eventProps.put("hostIPaddress", profileViewData.get("HOST_IPADDRESS"));
			eventProps.put("deviceDomainName", profileViewData.get("DOMAIN_NAME"));
			String hostDetails = RestAPIUtil.executeWithRetryCatch(ProductConstants.PRODUCT_ID_ME_ELA, "UEBA_FETCH_HOST_DETAILS",eventProps);
			// A null response leaves the profile with its database fields only.
			if(hostDetails != null){
				JSONObject hostDetailsObject = new JSONObject(hostDetails);
				JSONObject hostStatus = hostDetailsObject.getJSONObject("HOST_STATUS");
				profileViewData.put("EVENT_COUNT", hostDetailsObject.get("EVENT_COUNT"));
				// An empty HOST_STATUS object is shown as "-"; otherwise its STATUS_MSG is used.
				profileViewData.put("HOST_STATUS", hostStatus.length()>0 ? hostStatus.get("STATUS_MSG") : "-");
				// "-" marks a missing time. Any other value is parsed as a long and formatted in
				// the request's locale. A non-numeric value throws into the outer catch, but
				// EVENT_COUNT and HOST_STATUS have already been stored by then.
				if(!hostDetailsObject.get("LAST_MESSAGE_TIME").toString().equalsIgnoreCase("-")){
					profileViewData.put("LAST_MESSAGE_TIME", DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(hostDetailsObject.get("LAST_MESSAGE_TIME").toString())),cReq.getLocale()));
				} 
				
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Masking runs outside the try block, so it also runs when the lookups above failed.
		// ENTITY_NAME, HOST_NAME and HOST_IPADDRESS are absent when entityProfileData found no
		// row or failed, so each is masked only when present.
		if(profileViewData.has("ENTITY_NAME")) {
			profileViewData.put("ENTITY_NAME",DataMaskUtil.getHashValue((profileViewData.getString("ENTITY_NAME")), "HOSTNAME", roleName));
		}
		if(profileViewData.has("HOST_NAME")) {
			profileViewData.put("HOST_NAME",DataMaskUtil.getHashValue((profileViewData.getString("HOST_NAME")),"HOSTNAME",roleName));
		}
		if(profileViewData.has("HOST_IPADDRESS")) {
	    	// The IP address is masked under the ENTITY_IP type, while both name fields use
	    	// HOSTNAME.
	    	profileViewData.put("HOST_IPADDRESS",DataMaskUtil.getHashValue((profileViewData.getString("HOST_IPADDRESS")),"ENTITY_IP",roleName));
		}
		return profileViewData;
	}

	/**
	 * Returns one entity's identity and host columns together with its peak and average risk score
	 * for the card and time window. The result is keyed by column alias, and it is an empty object
	 * when no row matches or the query fails.
	 */
	private static JSONObject entityProfileData(Long entityid,Long cardId,long startTime,long endTime) {
		JSONObject profileData = new JSONObject();
		try {
			// The subquery groups card history by ENTITY_ID, keeping only this entity, this card,
			// entity types {0} and the date window. It therefore yields at most one row of
			// aggregates.
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			// The maximum and average risk scores are each multiplied by 100 before
			// FLOAT_CAST_INT_FLOOR. With scores 0.2 and 0.5, the peak input is 50 and the average
			// input is 35.
			Column maxscoremultiplyCol = Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn("UEBAUserCardHistory","RISK_SCORE").maximum(),100);
			Column maxscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", new Object[] {maxscoremultiplyCol});
			maxscoreCol.setColumnAlias("PEAK_RISK_SCORE");
			maxscoreCol.setType(4);
			Column avgscoremultiplyCol = Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn("UEBAUserCardHistory","RISK_SCORE").average(),100);
			Column avgscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", new Object[] {avgscoremultiplyCol});
			avgscoreCol.setColumnAlias("AVG_RISK_SCORE");
			avgscoreCol.setType(4);
			subquery.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTITY_ID"));
			subquery.addSelectColumn(maxscoreCol);
			subquery.addSelectColumn(avgscoreCol);
			List<Column> groupList = new ArrayList<Column>();
			groupList.add(Column.getColumn("UEBAUserCardHistory","ENTITY_ID"));
			GroupByClause gr = new GroupByClause(groupList);
			subquery.setGroupByClause(gr);
			Criteria subquerycrit = new Criteria(Column.getColumn("UEBAUserCardHistory","ENTITY_ID"), entityid ,0);
			subquerycrit= subquerycrit.and(new Criteria(Column.getColumn("UEBAUserCardHistory","CARD_ID"), cardId ,0));
			subquerycrit= subquerycrit.and(new Criteria(Column.getColumn("UEBAUserCardHistory","ENTITY_TYPE"),new int[]{0},9));
			// operator 14: ENTRY_DATE within [startTime, endTime]
			subquerycrit= subquerycrit.and(new Criteria(Column.getColumn("UEBAUserCardHistory","ENTRY_DATE"),new Long []{startTime, endTime},14));
			subquery.setCriteria(subquerycrit);
			DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable",subquery);
			
			Table uniqueentitiesTable = Table.getTable("UEBAUniqueEntitiesTable","uniqueentitiesTable");

			Table hostTable = Table.getTable("HostDetails","hostTable");
			
			SelectQuery query = new SelectQueryImpl(uniqueentitiesTable);
			query.addSelectColumn(Column.getColumn(uniqueentitiesTable.getTableAlias(),"ENTITY_ID"));
			query.addSelectColumn(Column.getColumn(uniqueentitiesTable.getTableAlias(),"ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn(uniqueentitiesTable.getTableAlias(),"IS_HIDDEN"));
			query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(),"HOST_NAME"));
			query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(),"HOST_IPADDRESS"));
			query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(),"DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(),"HOST_ID"));
			query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(),"HOST_TYPE"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(),"PEAK_RISK_SCORE"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(),"AVG_RISK_SCORE"));
			
			Join hosttablejoin = new Join(uniqueentitiesTable, hostTable, new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
			query.addJoin(hosttablejoin);
			
			// The aggregates reach the outer query only through this join on ENTITY_ID, under the
			// aliases PEAK_RISK_SCORE and AVG_RISK_SCORE set on the subquery columns.
			Join subtablejoin = new Join(uniqueentitiesTable, cardHistoryDerivedTable, new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
			query.addJoin(subtablejoin);
			
			Criteria crit = new Criteria(Column.getColumn(uniqueentitiesTable.getTableAlias(),"ENTITY_ID"), entityid, 0);

			query.setCriteria(crit);
			
			query.setRange(new Range(0,1));			
			query.addSortColumn(new SortColumn(Column.getColumn(uniqueentitiesTable.getTableAlias(),"ENTITY_ID") , true));

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model= (CVTableModel)viewData.getModel();
			Column columns[]= model.getColumns();
			// With no matching row the loop is skipped and the caller receives an empty object.
			if (model.getRowCount() > 0){
				HashMap row = (HashMap) model.getRow(0L);
				for (Column column : columns) 
				{
					// Computed columns carry their own alias; plain columns fall back to the alias
					// of the underlying column.
					String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
					// org.json removes a key when it is given a null value, so null database
					// fields are absent from profileData, not present as null. This is why
					// entityProfileViewData tests has() before masking.
					profileData.put(colName, row.get(column));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return profileData;
	}

	/**
	 * Counts rows in UEBAUniqueEntitiesTable that match the ENTITY_TYPE criterion and are not
	 * deleted. It loads the matching rows into a DataObject and counts them there.
	 */
	public static int getEntitiesCount() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), Integer.valueOf(0), 1);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), Boolean.valueOf(false), 0));
			DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			// An empty result and a failed lookup both return 0, so callers cannot tell an error
			// from zero entities.
			if(dobj.isEmpty()) {
				return 0;
			}else {			
				return dobj.size("UEBAUniqueEntitiesTable");
			}
		}catch(Exception exe) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exe));
			return 0;
		}	
	}
}

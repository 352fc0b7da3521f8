/*
 * Reads and edits the risk-score card hierarchy. Cards live in UEBACardCatalog and are linked as
 * parent and child through UEBACardDetails rows, which carry a client weight, a decay and a
 * soft-delete flag. The read methods turn these tables into JSON for the settings screens: top
 * cards, a nested layout per top card, flat parent-to-child maps, used and unused name lists, a
 * paged anomaly-card table and a numbered tree. Writes go through updateRSCValues, which loads
 * catalog and link rows into one DataObject, applies client changes recursively in memory and
 * persists them only when every level succeeds. Most methods catch and log exceptions and return
 * whatever they had built so far.
 */
package com.zoho.za.ueba.client.api.settings.risk;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.analytics.AnalyticsInfo;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiskHandler {
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private RiskHandler() {
		
	}
	
	/**
	 * Wraps the displayed top cards together with the IS_CONTEXTUAL_ENABLED system parameter. If
	 * reading the parameter throws, the cards already put stay in the result.
	 */
	static JSONObject rscTopCards(ClientRequest cReq) {
		JSONObject layoutData = new JSONObject();
		try {
			JSONArray topCards = topCards(cReq);
			layoutData.put("topCards", topCards);
			layoutData.put("IS_CONTEXTUAL_ENABLED",GeneralUtil.getSystemParam("IS_CONTEXTUAL_ENABLED"));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return layoutData;
	}
	
	/**
	 * Selects the displayed catalog cards (TO_DISPLAY true) ordered by PRIORITY_ID. Column 1 is
	 * CARD_ID and column 2 is the name's resource key, and topCards, topCardsDropDown and
	 * rscHierarchyTreeData read them by position.
	 */
	private static SelectQuery topCardsQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "PRIORITY_ID"));
		Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "TO_DISPLAY"), true, QueryConstants.EQUAL);
		query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("UEBACardCatalog", "PRIORITY_ID"), true));
        return query;
	}

	/**
	 * Lists the displayed top cards as CARD_ID plus the name translated through the request's
	 * bundle. On failure it returns the cards read before the error, and finally still closes the
	 * dataset and connection.
	 */
	private static JSONArray topCards(ClientRequest cReq) {

		JSONArray topCards = new JSONArray();
		Connection connection = null;
		DataSet dataset = null;
		try {
			ADSResourceBundle rb = cReq.getRb();
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(topCardsQuery(), connection);
			while(dataset.next()) {
				JSONObject cardObj = new JSONObject();
				cardObj.put("CARD_ID", dataset.getValue(1));
				cardObj.put("CARD_NAME", rb.getString(dataset.getAsString(2)));
				topCards.put(cardObj);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return topCards;
	}
	
	/**
	 * Uses the same query and translation as topCards, but keys each entry as id/value for a
	 * drop-down list.
	 */
	public static JSONArray topCardsDropDown(ClientRequest cReq) {

		JSONArray topCards = new JSONArray();
		Connection connection = null;
		DataSet dataset = null;
		try {
			ADSResourceBundle rb = cReq.getRb();
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(topCardsQuery(), connection);
			while(dataset.next()) {
				JSONObject cardObj = new JSONObject();
				cardObj.put("id", dataset.getValue(1));
				cardObj.put("value", rb.getString(dataset.getAsString(2)));
				topCards.put(cardObj);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return topCards;
	}

	/**
	 * Loads every link row with its child catalog card, ordered by the child's name in the column
	 * that languageSuffix picks. rscLayoutData then walks this result in memory, so all levels
	 * come from one query.
	 */
	public static SelectQuery rscCardLayoutQuery(String languageSuffix) {

		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardDetails"));
		query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "IS_CARD_GROUP"));
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "TO_DISPLAY"));
		query.addJoin(new Join("UEBACardDetails", "UEBACardCatalog", new String[] { "CHILD_CARD_ID" },
				new String[] { "CARD_ID" }, 1));
		query.addSortColumn(new SortColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"+languageSuffix), true));
		return query;
	}
	
	/**
	 * Builds the nested layout below cardId. The anomaly-card array passed to the top call is not
	 * kept, so only card groups appear at the first level. Non-group cards appear only inside a
	 * group's childCardAnomalies.
	 */
	static JSONArray rscLayoutData(Integer cardId,ClientRequest cReq){
		JSONArray cardMapHierarchy = new JSONArray();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(rscCardLayoutQuery(cReq.languageSuffix()));
			cardMappingHierarchy(dobj, cardId, cardMapHierarchy, new JSONArray(), cReq.getRb());
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cardMapHierarchy;	
	}
	
	/**
	 * Walks the preloaded DataObject recursively. Each link whose parent is cardId becomes a JSON
	 * node with its client weight, decay and IS_DELETED flag, so deleted links are included and
	 * marked. Group children recurse and go into cardGroups; all other children go into
	 * anomalyCards. An exception stops the current level and keeps the siblings already added.
	 */
	private static void cardMappingHierarchy(DataObject dObj, Integer cardId,JSONArray cardGroups,JSONArray anomalyCards,ADSResourceBundle rb) {

		try {
			Criteria crit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), cardId, QueryConstants.EQUAL);
			Iterator<?> itr = dObj.getRows("UEBACardDetails", crit);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject cardObj = new JSONObject();
				// CHILD_CARD_ID goes through toString and parseInt, so it must fit in an int.
				Integer childCardId = Integer.parseInt(row.get("CHILD_CARD_ID").toString());
				cardObj.put("CARD_ID", childCardId);
				cardObj.put("WEIGHT_WITH_PARENT", row.get("WEIGHT_CLIENT"));
				cardObj.put("DECAY_WITH_PARENT",  row.get("DECAY_FACTOR_CLIENT"));
				cardObj.put("IS_DELETED", row.get("IS_DELETED"));
				// The catalog row comes from the join in rscCardLayoutQuery. A child id with no
				// matching catalog row leaves cardRow null, and the next line then ends this level
				// through the catch.
				Row cardRow = dObj.getRow("UEBACardCatalog",new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"),childCardId,QueryConstants.EQUAL));
				boolean isCardGroup = Boolean.parseBoolean(cardRow.get("IS_CARD_GROUP").toString());
				cardObj.put("IS_CARD_GROUP",isCardGroup);
				cardObj.put("CARD_NAME",rb.getString(cardRow.get("CARD_NAME").toString()));

				if(isCardGroup) {
					JSONArray cardGroups_i = new JSONArray();
					JSONArray anomalyCards_i = new JSONArray();
					cardMappingHierarchy(dObj, childCardId, cardGroups_i,anomalyCards_i, rb);
					// Empty child arrays are left out, so a group with no children has neither the
					// childCardgroups key nor the childCardAnomalies key.
					if(cardGroups_i.length() > 0) {
						cardObj.put("childCardgroups", cardGroups_i);	
					}					
					if(anomalyCards_i.length() > 0) {
						cardObj.put("childCardAnomalies", anomalyCards_i);
					}
					cardGroups.put(cardObj);
				}
				else{
					anomalyCards.put(cardObj);	  
				}
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Combines the parent-to-child map with the two name lists from cardNamesDetails, so the
	 * screen receives the links, all card names and the names not linked anywhere.
	 */
	static JSONObject rscCardsDetails(ClientRequest cReq) {

		JSONObject cardDetails = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			cardDetails.put("cardMappings", cardMappingDetails(cReq.getRb(),cReq.languageSuffix()));
			JSONObject cardNameDtls = cardNamesDetails(rb);
			cardDetails.put("cardNames", cardNameDtls.get("cardNames"));
			cardDetails.put("unUsedCardNames", cardNameDtls.get("unUsedCardNames"));
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cardDetails;
	}

	/**
	 * Returns a map from parent id to a map from child id to that link's client weight, decay and
	 * translated child name. Example: rows (1,5) and (1,6) give {"1":{"5":{...},"6":{...}}}. A
	 * repeated parent/child pair would overwrite the earlier entry.
	 */
	private static JSONObject cardMappingDetails(ADSResourceBundle rb,String languageSuffix) {

		Table childCardMapper = Table.getTable("UEBACardDetails", "childCardMapper");
		Table cardCatalog = Table.getTable("UEBACardCatalog", "cardCatalog");
		SelectQuery query = new SelectQueryImpl(childCardMapper);

		try {
			query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "PARENT_CARD_ID"));
			query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "CHILD_CARD_ID"));
			query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "WEIGHT_CLIENT"));
			query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "DECAY_FACTOR_CLIENT"));
			query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "IS_DELETED"));
			query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "CARD_NAME"));
			query.addJoin(new Join(childCardMapper, cardCatalog,new String[] { "CHILD_CARD_ID" }, new String[] { "CARD_ID" },1));
			// Sorts by the localized child name with the flag set to false, the opposite of the
			// true used by the other name sorts in this class.
			query.addSortColumn(new SortColumn(Column.getColumn(cardCatalog.getTableAlias(), "CARD_NAME"+languageSuffix), false));
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		Connection connection = null;
		DataSet dataset = null;
		JSONObject cardMapperObj = new JSONObject();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset.next()) {
				JSONObject cardMap = new JSONObject();
				// The ids are read as strings because they become JSON keys.
				String parentCardId = dataset.getAsString(1);
				String childCardId = dataset.getAsString(2);
				cardMap.put("PARENT_CARD_ID", parentCardId);
				cardMap.put("CHILD_CARD_ID", childCardId);
				cardMap.put("WEIGHT_CLIENT", dataset.getValue(3));
				cardMap.put("DECAY_FACTOR_CLIENT", dataset.getValue(4));
				// Column 6 is the catalog CARD_NAME. Column 5, IS_DELETED, is selected but not
				// copied into the entry.
				cardMap.put("CARD_NAME", rb.getString(dataset.getAsString(6)));
				// Reuses this parent's existing child map, so children accumulate across rows.
				JSONObject parentCardObj = cardMapperObj.optJSONObject(parentCardId);
				if (parentCardObj == null) {
					parentCardObj = new JSONObject();
				}
				parentCardObj.put(childCardId, cardMap);
				cardMapperObj.put(parentCardId, parentCardObj);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return cardMapperObj;
	}

	/**
	 * Splits catalog card names into all names and unused names. Two queries join the catalog to
	 * link rows, once with the card as parent and once as child. Their union yields rows whose
	 * column 3 holds the related card id, and the loop treats a null there as no relation.
	 */
	private static JSONObject cardNamesDetails(ADSResourceBundle rb) {
		SelectQuery query1 = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
		query1.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
		query1.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
		query1.addSelectColumn(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"));
		query1.addSelectColumn(Column.getColumn("UEBACardDetails", "IS_DELETED"));
		query1.addJoin(
				new Join("UEBACardCatalog", "UEBACardDetails", new String[] { "CARD_ID" }, new String[] { "PARENT_CARD_ID" }, 1));

		SelectQuery query2 = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
		query2.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
		query2.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
		query2.addSelectColumn(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"));
		query2.addSelectColumn(Column.getColumn("UEBACardDetails", "IS_DELETED"));
		query2.addJoin(
				new Join("UEBACardCatalog", "UEBACardDetails", new String[] { "CARD_ID" }, new String[] { "CHILD_CARD_ID" }, 1));

		UnionQueryImpl impl = new UnionQueryImpl(query1, query2, false);
		JSONObject cardNameDetails = new JSONObject();
		JSONObject cardNames = new JSONObject();
		List<String> unUsedCards = new ArrayList<>();
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(impl, connection);
			while (dataset.next()) {
				String cardId = dataset.getValue(1).toString();
				String cardName = rb.getString(dataset.getAsString(2));
				Object relationCard = dataset.getValue(3);
				// A row counts toward unused when it has no relation or its relation is
				// soft-deleted. Names are keyed by translated text, so cards that share a
				// translation keep the first id seen. Example: if card A first arrives with a null
				// relation, it goes into both lists, and a later live row removes it from
				// unUsedCards. If the live row comes first, the later null row is skipped because
				// cardNames already has A. So a name ends up unused only when none of its rows has
				// a live relation.
				if (relationCard == null || dataset.getAsBoolean(4)) {
					if(!unUsedCards.contains(cardName) && !cardNames.has(cardName)) {
						unUsedCards.add(cardName);
						cardNames.put(cardName,cardId);
					}
				}
				else {
					unUsedCards.remove(cardName);
					if(!cardNames.has(cardName)) {
						cardNames.put(cardName,cardId);
					}
				}
			}
			cardNameDetails.put("cardNames", cardNames);
			cardNameDetails.put("unUsedCardNames", new JSONArray(unUsedCards));
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return cardNameDetails;
	}
	
	/**
	 * Fills the paged anomaly-card table below topCardId. First it loads all non-deleted
	 * card-to-base-model links with their models and subcategories into memory. Then it runs the
	 * paged query from anomalyCardsQuery through the TableViewManager bean. For each result row it
	 * gathers every subcategory name reachable through the card's base models. Rows keep the paged
	 * query's order.
	 */
	static JSONObject anomalyCardsPopupTableData(Integer topCardId, JSONArray excludeCards, JSONObject tableInputParams, JSONObject tableNavigate,
            ClientRequest cReq) {

		JSONObject tableData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			
			String tableviewid = "AnomalyCardsTable";
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			
			String searchColumn = null;
			Object searchValue = null;
			
			// sortColumn, sortOrder, start and rangevalue must be present. A missing key throws,
			// and the method then returns an empty tableData.
			String sortcolumn = tableInputParams.get("sortColumn").toString();
			String sortorder = tableInputParams.get("sortOrder").toString();
			int start = Integer.parseInt(tableNavigate.get("start").toString());
			int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());           
			JSONArray searchData = tableInputParams.getJSONArray("searchData");
			// Only the first search entry is used.
			if(!searchData.isEmpty()) {
				searchColumn = searchData.getJSONObject(0).getString("searchColumn");
				searchValue = searchData.getJSONObject(0).getString("searchValue");
			}
			
			// This query is not paged. Every non-deleted link is read once, so the per-row lookups
			// below stay in memory.
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardBaseModelMapping"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("ModelTable", "BASE_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY"+cReq.languageSuffix()));
			query.addJoin(new Join("UEBACardBaseModelMapping", "ModelTable", new String[] { "BASE_MODEL_ID" },new String[] { "BASE_MODEL_ID" }, 1));
			query.addJoin(new Join("ModelTable", "SubCategory", new String[] { "SUB_CATEGORY_ID" },new String[] { "SUB_CATEGORY_ID" }, 1));
			query.setCriteria(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), true));
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			
			SelectQuery anomalyCardsQuery = anomalyCardsQuery(topCardId, excludeCards, searchColumn, searchValue, sortcolumn, sortorder, start, range,
					cReq.languageSuffix());
			
			List<Map<String, Object>> tableDataArray = new ArrayList<>();
			CustomViewRequest cvRequest = new CustomViewRequest(anomalyCardsQuery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			List<Long> cardIds = new ArrayList<>();
			Map<Long, Map<String, Object>> cardsMap = new HashMap<>();
			for (int i = 0; i < rowcount; i++) {

				// Model column 0 is the card id and column 1 the localized name, matching the
				// select order in anomalyCardsQuery. cardIds keeps the first-seen order, while
				// cardsMap merges repeats of the same id into one entry.
				Long cardId = (Long) model.getValueAt(i, 0);
				if(!cardIds.contains(cardId)) {
					cardIds.add(cardId);
				}
				
				Map<String, Object> cardMap = cardsMap.get(cardId);
				if(cardMap == null) {
					cardMap = new HashMap<>();
				}
				cardMap.put("CARD_ID", cardId);
				cardMap.put("CARD_NAME", model.getValueAt(i, 1));
				
				// The lookup takes two in-memory hops: card id to its base model ids, then those
				// ids to subcategory ids. The HashSets drop duplicates, so a subcategory shared by
				// two models is fetched once.
				Criteria criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "CARD_ID"), cardId, QueryConstants.EQUAL);
				Iterator<?> itr = dObj.getRows("UEBACardBaseModelMapping", criteria);
				Set<Object> ids = new HashSet<>();
				while (itr.hasNext()) {
					ids.add(((Row)itr.next()).get("BASE_MODEL_ID"));
				}
				
				criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
				itr = dObj.getRows("ModelTable", criteria);
				ids = new HashSet<>();
				while (itr.hasNext()) {
					ids.add(((Row)itr.next()).get("SUB_CATEGORY_ID"));
				}
				
				// When a card has no linked subcategory, SUB_CATEGORY and CATEGORY stay unset in
				// its row.
				if(!ids.isEmpty()) {
					
					criteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
					itr = dObj.getRows("SubCategory", criteria);
					while (itr.hasNext()) {
						String subCategory = (String) ((Row)itr.next()).get("SUB_CATEGORY"+cReq.languageSuffix());
						List<String> subCategories = (List<String>) cardMap.get("SUB_CATEGORY");
						if(subCategories == null) {
							subCategories = new ArrayList<>();
							cardMap.put("SUB_CATEGORY", subCategories);
						}
						subCategories.add(subCategory);
						// CATEGORY comes from model column 3, the category key reached through the
						// single subcategory joined in the paged query, and is translated. Each
						// iteration rewrites it with the same value.
						cardMap.put("CATEGORY", rb.getString(model.getValueAt(i, 3).toString()));
					}
				}
				
				cardsMap.put(cardId, cardMap);
			}
			
			for(Long cardId : cardIds) {
				tableDataArray.add(cardsMap.get(cardId));
			}
			
			// totalcount is taken from the view model's record total, not from rowcount.
			tableNavigate.put("totalcount", model.getTotalRecordsCount());
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, tableDataArray, tableInputParams, tableNavigate, "CARD_ID", null, cReq,
			        "", null);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	/**
	 * Builds the paged query behind the anomaly-card table. A grouped derived table gives each
	 * card with a non-deleted base-model link its largest linked SUB_CATEGORY_ID, aliased MAX.
	 * Joining on MAX ties each card to a single subcategory id, and through that subcategory's
	 * group to a category. Example: a card linked to subcategories 3 and 7 is listed under 7.
	 */
	private static SelectQuery anomalyCardsQuery(Integer topCardId, JSONArray excludeCards, String searchColumn, Object searchValue, String sortcolumn,
	        String sortorder, int start, int range,String languageSuffix) throws JSONException {

		SelectQuery derivedQuery = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
		derivedQuery.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
		Column subCategoryIdCol = Column.getColumn("SubCategory", "SUB_CATEGORY_ID").maximum();
		subCategoryIdCol.setColumnAlias("MAX");
		derivedQuery.addSelectColumn(subCategoryIdCol);
		derivedQuery.addJoin(new Join("UEBACardCatalog", "UEBACardBaseModelMapping", new String[] { "CARD_ID" },new String[] { "CARD_ID" }, 1));
		derivedQuery.addJoin(new Join("UEBACardBaseModelMapping", "ModelTable", new String[] { "BASE_MODEL_ID" },new String[] { "BASE_MODEL_ID" }, 1));
		derivedQuery.addJoin(new Join("ModelTable", "SubCategory", new String[] { "SUB_CATEGORY_ID" },new String[] { "SUB_CATEGORY_ID" }, 1));
		derivedQuery.setCriteria(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, QueryConstants.EQUAL));
		
		List<Column> groupList = new ArrayList<>();
		groupList.add(Column.getColumn("UEBACardCatalog", "CARD_ID"));
		derivedQuery.setGroupByClause(new GroupByClause(groupList));

		DerivedTable derivedTable = new DerivedTable("cardsSubcategoryTable", derivedQuery);

		Table cardCatalogTable = Table.getTable("UEBACardCatalog", "cardCatalog");
		Table subCategoryTable = Table.getTable("SubCategory", "subCategory");
		Table subCategoryGroupTable = Table.getTable("SubCategoryGroup", "subCategoryGroup");
		Table categoryTable = Table.getTable("CategoryTable", "category");
		
		// The localized name column is used for select, search and sort. The over-all check below
		// compares the plain CARD_NAME key column instead.
		String cardName="CARD_NAME"+languageSuffix;
		SelectQuery query = new SelectQueryImpl(cardCatalogTable);
		query.addSelectColumn(Column.getColumn(cardCatalogTable.getTableAlias(), "CARD_ID"));
		query.addSelectColumn(Column.getColumn(cardCatalogTable.getTableAlias(), cardName));
		query.addSelectColumn(Column.getColumn(subCategoryTable.getTableAlias(), "SUB_CATEGORY"+languageSuffix));
		query.addSelectColumn(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"));

		query.addJoin(new Join(cardCatalogTable, derivedTable,
		        new Criteria(Column.getColumn(cardCatalogTable.getTableAlias(), "CARD_ID"), Column.getColumn(derivedTable.getTableAlias(), "CARD_ID"),
		            QueryConstants.EQUAL),
		        1));
		query.addJoin(new Join(derivedTable, subCategoryTable,
		        new Criteria(Column.getColumn(derivedTable.getTableAlias(), "MAX"), Column.getColumn(subCategoryTable.getTableAlias(), "SUB_CATEGORY_ID"),
		            QueryConstants.EQUAL),
		        1));
		query.addJoin(
		    new Join(subCategoryTable, subCategoryGroupTable, new Criteria(Column.getColumn(subCategoryTable.getTableAlias(), "GROUP_ID"),
		        Column.getColumn(subCategoryGroupTable.getTableAlias(), "GROUP_ID"), QueryConstants.EQUAL), 1));
		query.addJoin(
		    new Join(subCategoryGroupTable, categoryTable,
		        new Criteria(Column.getColumn(subCategoryGroupTable.getTableAlias(), "CATEGORY_ID"),
		            Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"), QueryConstants.EQUAL),
		        1));

		// Only non-group cards are listed. Under the over-all anomaly top card, every such card
		// except that one is a candidate. Under any other top card, only cards with TO_DISPLAY
		// false are.
		Criteria criteria = new Criteria(Column.getColumn(cardCatalogTable.getTableAlias(), "IS_CARD_GROUP"), false, QueryConstants.EQUAL);
		if(DashboardUtil.isOverAllAnomalyCard(topCardId)){
			criteria = criteria.and(new Criteria(Column.getColumn(cardCatalogTable.getTableAlias(), "CARD_NAME"), "ueba.cards.cardnames.over_all_anomaly_card", QueryConstants.NOT_EQUAL));
		}
		else {
			criteria = criteria.and(new Criteria(Column.getColumn(cardCatalogTable.getTableAlias(), "TO_DISPLAY"), false, QueryConstants.EQUAL));
		}
		// The ids in excludeCards are turned into longs for NOT_IN. An empty array adds no filter.
		if (excludeCards.length() > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn(cardCatalogTable.getTableAlias(), "CARD_ID"),
			        JSONUtil.toLongArray(excludeCards), QueryConstants.NOT_IN));
		}
		// Search applies only to CARD_NAME with a non-empty value, matched with CONTAINS on the
		// localized name. Any other search column is ignored.
		if (searchColumn != null && !searchValue.toString().equalsIgnoreCase("") && searchColumn.equals("CARD_NAME")) {
			criteria = criteria.and(new Criteria(Column.getColumn(cardCatalogTable.getTableAlias(), cardName),
			    searchValue, QueryConstants.CONTAINS,false));
		}
		query.setCriteria(criteria);

		if (sortcolumn != null) {
			SortColumn sortcol = null;
			// Any order other than ASC, in any letter case, sorts with false.
			boolean sortOrder = sortorder.equalsIgnoreCase("ASC");
			if (sortcolumn.equalsIgnoreCase("CARD_NAME")) {
				sortcol = new SortColumn(Column.getColumn(cardCatalogTable.getTableAlias(), cardName), sortOrder);
			}
			else if (sortcolumn.equalsIgnoreCase("SUB_CATEGORY")) {
				sortcol = new SortColumn(Column.getColumn(subCategoryTable.getTableAlias(), sortcolumn+languageSuffix), sortOrder);
			}
			else if (sortcolumn.equalsIgnoreCase("CATEGORY")) {
				sortcol = new SortColumn(Column.getColumn(categoryTable.getTableAlias(), sortcolumn), sortOrder);
			}
			query.addSortColumn(sortcol);
		}
		
		// start and range come straight from tableNavigate and bound the rows returned.
		query.setRange(new Range(start, range));
		return query;
	}
	
	/**
	 * Refuses edits while AnalyticsInfo reports that the risk tables are being updated, returning
	 * status false with result risk_updation. Otherwise status is the outcome of updateRSCDetails.
	 * If an exception is thrown, resultObj may have no status key.
	 */
	static JSONObject updateRSCValues(Integer topCard, JSONObject rscDetails,ClientRequest cReq) {
		JSONObject resultObj = new JSONObject();
		try{ 
			if(AnalyticsInfo.isRiskTablesUpdate()) {
				resultObj.put("status", false);
				resultObj.put("result","risk_updation");
			}else {
				resultObj.put("status", updateRSCDetails(topCard,rscDetails,cReq));
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultObj;
	}

	/**
	 * Loads all catalog cards joined to the link rows in which they are the parent, so the
	 * recursion can find and edit cards and links in one DataObject. The single update call runs
	 * only when the whole recursion from topCard returns true. Otherwise no update is made and the
	 * method returns false.
	 */
	private static boolean updateRSCDetails(Integer topCard, JSONObject rscDetails,ClientRequest cReq) {
		boolean result = false;
		try{
			// Holds all locale columns of CARD_NAME. They are used to write one name into every
			// language and to check a name against all of them.
			List<String> cardNameKeys = UEBAI18N.getLocaleColumnsList("CARD_NAME");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
			query.addJoin(new Join("UEBACardCatalog","UEBACardDetails",new String[] { "CARD_ID" },new String[] { "PARENT_CARD_ID" }, 1));
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(updateRSCDetailsRecursive(dObj, topCard.toString(), rscDetails, new HashMap<>(),cardNameKeys,cReq.languageSuffix())) {
				CommonUtil.getPersistence().update(dObj);
				LogWriter.RISK.log(Level.FINE, "RSC Updated Values topCardId: {0}, Object : {1}", new Object[]{topCard, rscDetails.toString()});
				result = true;
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * rscDetails maps a parent id to an object from child id to child settings. Ids are either
	 * database ids or client placeholders starting with newcard. cardIdMap is shared by the whole
	 * walk and maps each placeholder to the CARD_ID generated for it, so deeper levels, which use
	 * the placeholder as their parent, resolve to the real id. A parent with no entry returns
	 * true. Any exception, duplicate name or failing child returns false, which stops the walk.
	 */
	private static boolean updateRSCDetailsRecursive(DataObject dObj, String parentCardId, JSONObject rscDetails,Map<String,String> cardIdMap,List<String> cardNameKeys,String languageSuffix) {
		boolean result = false;
		try {
			boolean parentHasChange = false;
			// Example: a parent key newcard1 that was created one level up as CARD_ID 57 resolves
			// here to 57, so its links are stored under PARENT_CARD_ID 57.
			String parentCardIdDb = cardIdMap.getOrDefault(parentCardId,parentCardId);
			JSONObject childMappings = rscDetails.optJSONObject(parentCardId);
			if (childMappings == null) {
				result = true;
			}
			else {
				Iterator<String> childCardIds = childMappings.keys();
				while (childCardIds.hasNext()) {

					String childCardIdStr = childCardIds.next();
					String childCardIdDb = cardIdMap.getOrDefault(childCardIdStr,childCardIdStr);
					JSONObject childMap = childMappings.getJSONObject(childCardIdStr);
					boolean isDeleted = childMap.optBoolean("IS_DELETED");
					boolean isNew = childMap.optBoolean("IS_NEW");
					// IS_NEW covers both a brand-new card and an existing card newly linked under
					// this parent.
					if (isNew) {
						Row cardRow = null;
						// Placeholder ids are not numbers, so they skip the lookup and always
						// create a new catalog row.
						if(!childCardIdStr.startsWith("newcard")) {
							Criteria cardCrit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), Long.parseLong(childCardIdDb), QueryConstants.EQUAL);
							cardRow = dObj.getRow("UEBACardCatalog",cardCrit);
						}
						if(cardRow == null) {
							Row newCardRow = new Row("UEBACardCatalog");
							String cardName = childMap.optString("CARD_NAME", null);
                            // The name counts as taken only when a catalog card already has it in
                            // some locale column and takes part in a live link. The thrown
                            // exception is caught below and becomes false.
                            if(isCardNameInUse(dObj, cardName, cardNameKeys)){
                                throw new Exception("Card Name already Exist");
                            } else{
								for(String cardNameKey:cardNameKeys) {
								    newCardRow.set(cardNameKey, cardName);
                                }
                            }
							// New cards are custom, hidden from the top cards and created as card
							// groups with these fixed risk defaults.
							newCardRow.set("RISK_SCORE_DENOM", 1d);
							newCardRow.set("CARD_CATEGORY", "custom_card");
							newCardRow.set("HAS_CHANGED", false);
							newCardRow.set("TO_DISPLAY", false);
							newCardRow.set("SESSION_PERIOD", 24);
							newCardRow.set("SESSION_DECAY_FACTOR", 0.5d);
							newCardRow.set("IS_CARD_GROUP", true);
							dObj.addRow(newCardRow);
							// Fills the generated CARD_ID into the new row. The id is needed for
							// the link row and for cardIdMap before the recursion reaches the
							// placeholder as a parent.
							DataAccess.fillGeneratedValues(dObj);
							String newCardId = newCardRow.get("CARD_ID").toString();
							childCardIdDb = newCardId;
							cardIdMap.put(childCardIdStr, newCardId);
						}	
						Row newCardMapRow = null;
						// A link to a card created just now cannot exist yet, so the lookup runs
						// only for numeric child ids.
						if(!childCardIdStr.startsWith("newcard")) {
							Criteria mapCrit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), Long.parseLong(parentCardIdDb), QueryConstants.EQUAL);
							mapCrit = mapCrit.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), Long.parseLong(childCardIdDb), QueryConstants.EQUAL));
							newCardMapRow = dObj.getRow("UEBACardDetails",mapCrit);
						}
						// A missing link is added with zero server weight and decay plus the
						// client values. An existing link, even a soft-deleted one, is revived
						// with the client values.
						if(newCardMapRow == null) {
							newCardMapRow = new Row("UEBACardDetails");
							newCardMapRow.set("PARENT_CARD_ID", Long.parseLong(parentCardIdDb));
							newCardMapRow.set("CHILD_CARD_ID", Long.parseLong(childCardIdDb));
							newCardMapRow.set("WEIGHT", 0d);
							newCardMapRow.set("DECAY_FACTOR", 0d);
							newCardMapRow.set("MERGE_LOGIC", 1);
							newCardMapRow.set("WEIGHT_CLIENT", childMap.get("WEIGHT_CLIENT"));
							newCardMapRow.set("DECAY_FACTOR_CLIENT", childMap.get("DECAY_FACTOR_CLIENT"));
							newCardMapRow.set("IS_DELETED", false);
							dObj.addRow(newCardMapRow);
						}else {
							newCardMapRow.set("WEIGHT_CLIENT", childMap.get("WEIGHT_CLIENT"));
							newCardMapRow.set("DECAY_FACTOR_CLIENT", childMap.get("DECAY_FACTOR_CLIENT"));
							newCardMapRow.set("IS_DELETED", false);
							dObj.updateRow(newCardMapRow);
						}
						parentHasChange = true;
					}else {

						// For an existing link, a name that differs from the current-language
						// column is written to every locale column. A rename alone does not set
						// parentHasChange.
						Criteria cardCrit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), Long.parseLong(childCardIdDb), QueryConstants.EQUAL);
						Row cardRow = dObj.getRow("UEBACardCatalog",cardCrit);
						if(cardRow != null) {
							// The name in this language must be non-null, or toString throws and
							// the walk fails.
							String cardNameDb = cardRow.get("CARD_NAME"+languageSuffix).toString();
							String cardNameRSC = childMap.optString("CARD_NAME", null);
							if(!cardNameDb.equals(cardNameRSC)) {
							    for(String cardNameKey:cardNameKeys) {
                                    cardRow.set(cardNameKey, cardNameRSC);
                                }
								dObj.updateRow(cardRow);
							}
						}

						Criteria cardMapCrit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), Long.parseLong(parentCardIdDb), QueryConstants.EQUAL);
						cardMapCrit = cardMapCrit.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), Long.parseLong(childCardIdDb), QueryConstants.EQUAL));
						Row cardMapRow = dObj.getRow("UEBACardDetails",cardMapCrit);
						// Deletion is soft: the link stays with IS_DELETED true, weight 0 and
						// decay 100. Only a link that is actually found marks the parent as
						// changed.
						if(isDeleted) {
							if(cardMapRow != null) {
								cardMapRow.set("IS_DELETED", true);
								cardMapRow.set("WEIGHT_CLIENT", 0d);
								cardMapRow.set("DECAY_FACTOR_CLIENT", 100d);
								dObj.updateRow(cardMapRow);
								parentHasChange = true;
							}
						}else {
							if(cardMapRow != null) {
								// getDouble throws when either value is missing or not numeric,
								// which fails the walk. Values are compared as Double, so 0.5 sent
								// against 0.5 stored is no change, while 0.50001 is a change.
								Double weigthRSC = childMap.getDouble("WEIGHT_CLIENT");
								Double decayRSC = childMap.getDouble("DECAY_FACTOR_CLIENT");
								Double weightDb = Double.parseDouble(cardMapRow.get("WEIGHT_CLIENT").toString());
								Double decayDb = Double.parseDouble(cardMapRow.get("DECAY_FACTOR_CLIENT").toString());
								if(!weightDb.equals(weigthRSC) || !decayDb.equals(decayRSC)) {
									cardMapRow.set("WEIGHT_CLIENT", weigthRSC);
									cardMapRow.set("DECAY_FACTOR_CLIENT", decayRSC);
									dObj.updateRow(cardMapRow);
									parentHasChange = true;
								}
							}
						}
					}
					// Every child is visited next as a parent, deleted ones included, under its
					// client key so cardIdMap can resolve placeholders. A failed child returns
					// false before HAS_CHANGED is set on this parent.
					if (!updateRSCDetailsRecursive(dObj, childCardIdStr, rscDetails,cardIdMap,cardNameKeys,languageSuffix)) {
						return false;
					}
				}
				Row parentCardRow = dObj.getRow("UEBACardCatalog",new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), Long.parseLong(parentCardIdDb), QueryConstants.EQUAL));
				// The OR never clears HAS_CHANGED: a true value stays true, and it becomes true
				// when any direct child link was added, revived, deleted or reweighted.
				parentCardRow.set("HAS_CHANGED", (Boolean) parentCardRow.get("HAS_CHANGED") || parentHasChange);
				dObj.updateRow(parentCardRow);
				result = true;
			}

		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * A name is in use when a catalog card that matches it in any locale column takes part in at
	 * least one non-deleted link, as parent or child. The name of a card without live links may be
	 * reused. getRow yields one matching card, and only that card's links are checked. Errors are
	 * logged and reported as not in use.
	 */
	private static boolean isCardNameInUse(DataObject dObj, String cardName,List<String> cardNameKeys) {
		boolean status = false;
		Criteria criteria = null;
		for(String cardname : cardNameKeys) {			
			criteria = DBUtil.combineCriteriaByOR(criteria, new Criteria(Column.getColumn("UEBACardCatalog", cardname), cardName, QueryConstants.EQUAL));
		}
		try {
			Row row = dObj.getRow("UEBACardCatalog", criteria);
			if(row != null) {
				criteria = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), row.get("CARD_ID"), QueryConstants.EQUAL);
				criteria = criteria.or(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), row.get("CARD_ID"), QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "IS_DELETED"), false, QueryConstants.EQUAL));
				status = dObj.getRows("UEBACardDetails",criteria).hasNext();
			}
			
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * Builds a numbered tree for a picker. Each displayed top card is a disabled root, and its
	 * children are the non-deleted group cards found recursively below it. Node ids come from one
	 * AtomicInteger starting at 2, so the first root gets 3 and every node in the response has its
	 * own id, while params holds the real CARD_ID. For the over-all anomaly card,
	 * defaultCustomCard describes the custom anomaly models group.
	 */
	public static JSONObject rscHierarchyTreeData(ClientRequest cReq) {
		
		JSONObject returnObject = new JSONObject();
		Connection connection = null;
    	DataSet dataset = null;
		try {
			ADSResourceBundle rb = cReq.getRb();
			
			// Only links whose child is a card group are loaded, so the tree holds groups and no
			// anomaly cards.
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardDetails"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
			query.addJoin(new Join("UEBACardDetails", "UEBACardCatalog", new String[] { "CHILD_CARD_ID" },new String[] { "CARD_ID" }, 1));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"+cReq.languageSuffix()), true));
			Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "IS_CARD_GROUP"), true, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			// The top cards come from a second query on a connection that finally closes.
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(topCardsQuery(), connection);
			JSONArray cardMapHierarchy = new JSONArray();
			AtomicInteger uniqueId = new AtomicInteger(2);
			while(dataset.next()) {
				Integer cardId = Integer.parseInt(dataset.getValue(1).toString());
				String cardNameKey = dataset.getAsString(2);
				JSONObject cardObj = new JSONObject();				
				cardObj.put("params", cardId);
				cardObj.put("id",uniqueId.incrementAndGet());
				cardObj.put("text",rb.getString(cardNameKey));
				JSONObject disableTopLevelModelCards = new JSONObject();
				disableTopLevelModelCards.put("disabled", true);
				cardObj.put("state", disableTopLevelModelCards);
				JSONArray cardGroups = new JSONArray();
				cardMappingHierarchyTree(dobj, cardId, cardGroups,cReq.getRb(),uniqueId);	
				// This runs after the subtree is built, so a placeholder node it adds lands last
				// among this card's children.
				if(cardNameKey.equals("ueba.cards.cardnames.over_all_anomaly_card")) {
					returnObject.put("defaultCustomCard", checkCustomAnomalyModelCard(dobj, cardGroups, rb,uniqueId));
				}
				cardObj.put("children", cardGroups);
				cardMapHierarchy.put(cardObj);	
			}
			returnObject.put("rscHierarchyData", cardMapHierarchy);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return returnObject;
	}
	
	/**
	 * Walks the preloaded group links under cardId depth-first and skips deleted links. The
	 * children key is added only when a node has at least one child.
	 */
	private static void cardMappingHierarchyTree(DataObject dObj, Integer cardId,JSONArray cardMapHierarchy,ADSResourceBundle rb,AtomicInteger uniqueId) {

		try {
			Criteria crit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), cardId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("UEBACardDetails", "IS_DELETED"), false, QueryConstants.EQUAL));
			Iterator<?> itr = dObj.getRows("UEBACardDetails", crit);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject cardObj = new JSONObject();
				Integer childCardId = Integer.parseInt(row.get("CHILD_CARD_ID").toString());
				Row cardRow = dObj.getRow("UEBACardCatalog",new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"),childCardId,QueryConstants.EQUAL));
				cardObj.put("params", childCardId);
				// Ids are taken in visit order, so a parent gets its id before its children.
				cardObj.put("id",uniqueId.incrementAndGet());
				cardObj.put("text",rb.getString(cardRow.get("CARD_NAME").toString()));
				JSONArray cardGroups_i = new JSONArray();
				cardMappingHierarchyTree(dObj, childCardId, cardGroups_i,rb,uniqueId);
				if(cardGroups_i.length() > 0) {
					cardObj.put("children", cardGroups_i);	
				}
				cardMapHierarchy.put(cardObj);	  
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	
	/**
	 * Looks for the custom anomaly models group among the catalog rows loaded in dobj. If it is
	 * absent, a node with params -1 is appended to cardGroups. If it is present, its CARD_ID goes
	 * into params and nothing is appended. Either way the node takes the next tree id and is
	 * returned.
	 */
	private static JSONObject checkCustomAnomalyModelCard(DataObject dobj,JSONArray cardGroups,ADSResourceBundle rb,AtomicInteger uniqueId) {
		
		JSONObject cardObj = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), "ueba.cards.cardnames.custom_anomaly_models_group_card", QueryConstants.EQUAL);
			Row row = dobj.getRow("UEBACardCatalog", crit);
			cardObj.put("id", uniqueId.incrementAndGet());
			if(row == null) {
				cardObj.put("params", -1L);
				cardObj.put("text", rb.getString("ueba.cards.cardnames.custom_anomaly_models_group_card"));
				cardGroups.put(cardObj);
			}else {
				cardObj.put("params", row.get("CARD_ID"));
				cardObj.put("text",rb.getString("ueba.cards.cardnames.custom_anomaly_models_group_card"));
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cardObj;
	}
	
	/**
	 * Checks whether cardName can be given to cardId. The name is unusable when another card with
	 * that name in any locale column has a base-model link outside baseModelIds. A cardId of -1
	 * means there is no card to exclude. Returns false on error.
	 */
	public static boolean isCardNameUsable(Long cardId, String cardName, List<Long> baseModelIds) {
		boolean status = false;
		try {
			List<String> cardNameColumns = UEBAI18N.getLocaleColumnsList("CARD_NAME");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addJoin(new Join("UEBACardCatalog", "UEBACardBaseModelMapping", new String[] { "CARD_ID" }, new String[] { "CARD_ID" }, 1));

			Criteria criteria = null;
			for(String columnName : cardNameColumns) {
				criteria = DBUtil.combineCriteriaByOR(criteria, new Criteria(Column.getColumn("UEBACardCatalog", columnName), cardName, QueryConstants.EQUAL));
			}
			if(cardId != -1) {
				criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardId, QueryConstants.NOT_EQUAL));
			}
			// Example: for name X and models [4], another card named X linked only to model 4 is
			// ignored, while one also linked to model 9 makes the name unusable.
			criteria = criteria.and(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelIds.toArray(), QueryConstants.NOT_IN));
			query.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			status = dObj.isEmpty();
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return status;
	}
	
}

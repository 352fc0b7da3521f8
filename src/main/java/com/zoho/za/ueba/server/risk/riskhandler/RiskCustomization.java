/*
 * Recomputes risk score denominators for card hierarchies and writes client-side child weights and
 * decay factors into the stored card mappings. updateRiskScoreModule runs the whole refresh. A
 * query over the card catalog, left-joined to card details, is loaded into a directed graph whose
 * vertices are Card objects and whose edges carry CardMapperData. Denominators are computed on
 * that graph and the persisted rows are then updated from it. When the graph has edges, current
 * user card history rows are closed and an update-info row is inserted. populateRSCClientColumns
 * copies the stored values back into the client columns.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.graph.Edge;
import com.zoho.za.ueba.common.api.graph.GraphImpl;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.risk.riskutil.Card;
import com.zoho.za.ueba.server.risk.riskutil.CardMapperData;

import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;

public class RiskCustomization {

    /**
     * Class Constructor
     */
    private RiskCustomization(){
    }

    /**
     * The steps must run in this order, because updateRiskTables reads the denominators that
     * calculateRiskDenominator stores on the graph's Card objects. Any exception, including a
     * DataAccessException from updateRiskTables, is logged and swallowed, so the caller gets no
     * failure signal. If an exception is thrown, the session closing and info insert are skipped.
     */
    public static void updateRiskScoreModule(boolean isChangesOnly){
        try {
            LogWriter.RISK.info("Update Risk Module started.");
            GraphImpl<Card> rscGraph = constructRSCGraph(getCardDetilsQuery(isChangesOnly));
            calculateRiskDenominator(rscGraph);
            updateRiskTables(rscGraph);
            // An empty graph skips both follow-up steps. That includes the empty graph
            // constructRSCGraph returns after a failed read.
            if(rscGraph.edgesCount()>0) {
                closeSessionsForRSC();
                // The count covers every loaded vertex, including cards that appear only as
                // children and cards that were not recomputed.
                insertToRSCUpdateInfoTable(rscGraph.verticesCount());
            }
            LogWriter.RISK.info("Update Risk Module ended.");
        } catch (Exception ex) {
            LogWriter.RISK.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * The criteria filter on IS_LATEST alone, so the current history rows of every user are marked
     * not latest. A failure is only logged, and the caller continues to insert the info row.
     */
    private static void closeSessionsForRSC(){
        try {
            UpdateQuery query = new UpdateQueryImpl("UEBAUserCardHistory");
            query.setUpdateColumn("IS_LATEST", false);
            query.setCriteria(new Criteria(Column.getColumn("UEBAUserCardHistory", "IS_LATEST"), true, QueryConstants.EQUAL));
            CommonUtil.getPersistenceLite().update(query);
            LogWriter.RISK.info("Existing sessions were closed.");
        } catch (Exception ex) {
            LogWriter.RISK.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Cards qualify through IS_CARD_GROUP or TO_DISPLAY. With isChangesOnly, a HAS_CHANGED
     * condition is added as well. The child-side values read are the client columns, so the graph
     * carries client-edited weights and decay factors.
     */
    private static SelectQuery getCardDetilsQuery(boolean isChangesOnly){
        Table cardCatalog = Table.getTable("UEBACardCatalog","cardCatalog");
        Table childCardMapper = Table.getTable("UEBACardDetails","childCardMapper");
        SelectQuery query = new SelectQueryImpl(cardCatalog);
        query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "CARD_ID"));
        query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "RISK_SCORE_DENOM"));
        query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "HAS_CHANGED"));
        query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "IS_CARD_GROUP"));
        query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "CHILD_CARD_ID"));
        query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "WEIGHT_CLIENT"));
        query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "DECAY_FACTOR_CLIENT"));
        query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "IS_DELETED"));
        Criteria criteria = new Criteria(Column.getColumn(cardCatalog.getTableAlias(), "IS_CARD_GROUP"), true, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn(cardCatalog.getTableAlias(), "TO_DISPLAY"), true, QueryConstants.EQUAL));
        if(isChangesOnly){
            criteria = criteria.and(new Criteria(Column.getColumn(cardCatalog.getTableAlias(), "HAS_CHANGED"), true, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        // The left join keeps cards with no child mapping, with null child columns.
        // constructRSCGraph checks column 5 for null to spot such rows.
        query.addJoin(new Join(cardCatalog, childCardMapper, new String[] {"CARD_ID"},new String[] {"PARENT_CARD_ID"},Join.LEFT_JOIN));
        // The rows are sorted by HAS_CHANGED in descending order.
        query.addSortColumn(new SortColumn(Column.getColumn(cardCatalog.getTableAlias(), "HAS_CHANGED"), false));
        return query;
    }

    /**
     * Builds the graph row by row from the query result. The Card returned by optVertex is the one
     * used afterwards, so a card that appears on several rows, as parent or child, is handled
     * through the object the graph hands back. setFields runs for every row of a parent. A card
     * seen only as a child gets no setFields call from this method.
     */
    private static GraphImpl<Card> constructRSCGraph(SelectQuery query){
        GraphImpl<Card> rscGraph = new GraphImpl<>(true);
        try {
            Connection connection = null;
            DataSet dataset = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query, connection);

                while(dataset.next()){
                    // A row without a child mapping adds only the card; any other null value here
                    // throws and ends the loop, and an empty graph is returned.
                    Integer cardId = Integer.parseInt(dataset.getAsString(1));
                    Double rcDenom = Double.parseDouble(dataset.getAsString(2));
                    Boolean hasChanged = dataset.getAsBoolean(3);
                    Boolean isCardGroup = dataset.getAsBoolean(4);
                    if(dataset.getAsString(5) == null){
                        rscGraph.optVertex(new Card(cardId)).setFields(rcDenom, isCardGroup, hasChanged);
                        continue;
                    }
                    Integer childCardId = Integer.parseInt(dataset.getAsString(5));
                    Double weight = Double.parseDouble(dataset.getAsString(6));
                    Double decay = Double.parseDouble(dataset.getAsString(7));
                    Boolean isDeleted = dataset.getAsBoolean(8);

                    // Each row adds one edge, from the parent card to its child, carrying that
                    // mapping's client weight, client decay and deleted flag.
                    Card card = new Card(cardId);
                    card = rscGraph.optVertex(card);
                    card.setFields(rcDenom, isCardGroup, hasChanged);
                    Card childCard = new Card(childCardId);
                    childCard = rscGraph.optVertex(childCard);
                    CardMapperData cardMapping = new CardMapperData(weight, decay, isDeleted);
                    rscGraph.addEdgeWithVertex(card, childCard, cardMapping);
                }
            }catch (Exception ex){
                LogWriter.RISK.severe(LogWriter.getStackTrace(ex));
                // The rows read before the failure are discarded, and the caller sees an empty
                // graph. The finally block still releases the dataset and connection.
                return new GraphImpl<>(true);
            }finally {
                DBUtil.closeDataSetAndConnection(dataset,connection);
            }

            LogWriter.RISK.info("Construction of Risk score customization model completed.");
            LogWriter.RISK.fine("Constructed Model Cards:"+rscGraph.getVertices());
            return rscGraph;
        } catch (Exception ex) {
            // This outer catch covers failures outside the query loop, such as the logging calls.
            // It also ends with an empty graph.
            LogWriter.RISK.severe(LogWriter.getStackTrace(ex));
        }
        return new GraphImpl<>(true);
    }

    /**
     * For a card group, the denominator is the largest weight among its non-deleted children. For
     * any other card, it is the sum of those weights. The result is scaled by 100. For example,
     * with child weights 2, 3 and 5, a group gets 500 and a plain card gets 1000. If every child
     * is deleted, the denominator is 0. Each new value is stored only on the Card object; nothing
     * is written here.
     */
    private static void calculateRiskDenominator(GraphImpl<Card> rscGraph){
        try {
            Iterator<Card> vertices=rscGraph.getVertices().iterator();
            while(vertices.hasNext()) {
                Card card=vertices.next();
                // Only changed cards that have child cards get a new denominator
                if (rscGraph.adjacentVerticesCount(card) > 0 && card.hasChanged()) {
                    Double riskScoreDenom = 0.0;
                    Iterator<Edge<Card>> edges = rscGraph.getEdges(card).iterator();
                    while (edges.hasNext()) {
                        Edge<Card> edge = edges.next();
                        CardMapperData cardMapping = (CardMapperData) edge.getWeight();
                        if (cardMapping.isDeleted()) {
                            continue;
                        }
                        Double weight = cardMapping.getWeight();
                        if (card.isCardGroup()) {
                            if (riskScoreDenom < weight) {
                                riskScoreDenom = weight;
                            }
                        } else {
                            riskScoreDenom += weight;
                        }
                    }
                    riskScoreDenom *= 100;
                    card.setRiskScoreDenom(riskScoreDenom);
                }
            }
            LogWriter.RISK.info("Risk score denominator calculation for customized model were done.");
            LogWriter.RISK.fine("Updated Model Model Cards:"+rscGraph.getVertices());
        }catch
        (Exception ex){
            LogWriter.RISK.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Persists the recomputed graph. Every change is staged in one DataObject that is loaded from
     * the changed catalog rows and their detail rows, then saved in a single update. Exceptions
     * are thrown to the caller.
     */
    private static void updateRiskTables(GraphImpl<Card> rscGraph) throws DataAccessException{
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "RISK_SCORE_DENOM"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "HAS_CHANGED"));

        query.addSelectColumn(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"));
        query.addSelectColumn(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"));
        query.addSelectColumn(Column.getColumn("UEBACardDetails", "WEIGHT"));
        query.addSelectColumn(Column.getColumn("UEBACardDetails", "DECAY_FACTOR"));

        query.setCriteria(new Criteria(Column.getColumn("UEBACardCatalog", "HAS_CHANGED"), true, QueryConstants.EQUAL));
        query.addJoin(new Join("UEBACardCatalog","UEBACardDetails",new String[] {"CARD_ID"},new String[] {"PARENT_CARD_ID"},Join.LEFT_JOIN));

        DataObject dobj = CommonUtil.getPersistence().get(query);
        // With no changed catalog rows, nothing is written and the decay parameter is not read.
        if(!dobj.isEmpty()) {
            // This system parameter is the lowest decay factor a mapping can be given. The client
            // percentage is mapped between it and 1.
            double minDF=Double.parseDouble(GeneralUtil.getSysParams("MIN_RS_DECAY_FACTOR"));
            Iterator<Card> cards=rscGraph.getVertices().iterator();
            while(cards.hasNext()) {
                Card card=cards.next();
                // This applies the same selection as calculateRiskDenominator, so only cards that
                // received a new denominator are written.
                if (rscGraph.adjacentVerticesCount(card)>0 && card.hasChanged()) {
                    Criteria crit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), card.getCardID(), QueryConstants.EQUAL);
                    Row updateRow = dobj.getRow("UEBACardCatalog", crit);
                    updateRow.set("RISK_SCORE_DENOM", card.getRiskScoreDenom());
                    // Clearing HAS_CHANGED means a later run with isChangesOnly skips this card
                    // until it is flagged again.
                    updateRow.set("HAS_CHANGED", false);
                    dobj.updateRow(updateRow);
                    LogWriter.RISK.log(Level.FINE, "cardUpdateRow: {0}", updateRow.toString());
                    Iterator<Edge<Card>> edges = rscGraph.getEdges(card).iterator();
                    while (edges.hasNext()) {
                        Edge<Card> edge=edges.next();
                        CardMapperData cardMapping = (CardMapperData) edge.getWeight();
                        // Vertex1 is the parent and vertex2 is the child, matching the order used
                        // by addEdgeWithVertex in constructRSCGraph.
                        Criteria innerCrit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), edge.getVertex1().getCardID(), QueryConstants.EQUAL);
                        innerCrit = innerCrit.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), edge.getVertex2().getCardID(), QueryConstants.EQUAL));
                        Row innerRow = dobj.getRow("UEBACardDetails", innerCrit);
                        // A mapping flagged as deleted on the client side is removed from the
                        // stored details, not just left out of the denominator.
                        if(cardMapping.isDeleted()) {
                            dobj.deleteRow(innerRow);
                            LogWriter.RISK.log(Level.FINE, "cardMappingDeleteRow: {0}", innerRow.toString());
                        }else {
                            innerRow.set("WEIGHT", cardMapping.getWeight());
                            // Map the client decay percentage onto the range [minDF, 1]
                            innerRow.set("DECAY_FACTOR", minDF+((100-cardMapping.getDecayFactor()) * (1 - minDF)) / 100.0);
                            // Worked example with minDF 0.5: a client decay of 20 gives 0.5 + (80
                            // × 0.5) / 100 = 0.9. A client decay of 0 gives 1.0, and 100 gives
                            // 0.5.
                            dobj.updateRow(innerRow);
                            LogWriter.RISK.log(Level.FINE, "cardMappingUpdateRow: {0}", innerRow.toString());
                        }
                    }
                }
            }
            // This single update writes every staged catalog change, detail change and deletion.
            // An exception earlier in the loop means none of them is saved.
            CommonUtil.getPersistence().update(dobj);
        }
        LogWriter.RISK.info("Customized risk score Model/values updation to DB completed.");
    }

    /**
     * Records when the refresh ran, in epoch milliseconds, and how many cards the graph held. A
     * failure here is only logged.
     */
    private static void insertToRSCUpdateInfoTable(Integer cardsCount){
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row newRow = new Row("RSCUpdateInfo");
            newRow.set("UPDATED_TIME",System.currentTimeMillis());
            newRow.set("CARDS_COUNT",cardsCount);
            dobj.addRow(newRow);
            DataAccess.add(dobj);
        } catch (Exception ex) {
            LogWriter.RISK.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Copies every row's stored WEIGHT into WEIGHT_CLIENT. DECAY_FACTOR_CLIENT is filled through
     * the database function DECAY_TO_DECAY_CLIENT, which is given the stored decay factor and the
     * same minimum decay parameter. The update has no criteria, so it covers all mapping rows.
     * Errors, including a missing or unparsable parameter, are only logged.
     */
    public static void populateRSCClientColumns(){
        try {
            UpdateQuery query = new UpdateQueryImpl("UEBACardDetails");
            Column decayColumn = Column.createFunction("DECAY_TO_DECAY_CLIENT", Column.getColumn("UEBACardDetails","DECAY_FACTOR") , Double.parseDouble(GeneralUtil.getSysParams("MIN_RS_DECAY_FACTOR")));
            decayColumn.setType(6);
            query.setUpdateColumn("WEIGHT_CLIENT", Column.getColumn("UEBACardDetails","WEIGHT"));
            query.setUpdateColumn("DECAY_FACTOR_CLIENT", decayColumn);
            CommonUtil.getPersistence().update(query);
        } catch (Exception ex) {
            LogWriter.RISK.severe(LogWriter.getStackTrace(ex));
        }
    }
}

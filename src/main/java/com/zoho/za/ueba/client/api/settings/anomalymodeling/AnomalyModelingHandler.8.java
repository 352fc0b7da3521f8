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
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class AnomalyModelingHandler {

    /**
     * For every view listed under "viewsRiskScoresDeleted", walks the base models of that view's
     * card and marks a card-to-base-model mapping deleted once no other live, risk-scored report
     * model reaches that base model. Any exception is logged and swallowed, so the remaining views
     * are skipped once one of them fails.
     */
    private static void updateCardBaseModelMap(JSONObject modelData, DataObject modelDObj) {
        try {
            JSONObject viewsRiskScoreConfDeleted = modelData.getJSONObject("viewsRiskScoresDeleted");
            Iterator<String> keys = viewsRiskScoreConfDeleted.keys();

            while (keys.hasNext()) {
                String viewId = keys.next();
                JSONObject viewRiskScoreConf = viewsRiskScoreConfDeleted.getJSONObject(viewId);
                Long cardId = viewRiskScoreConf.getLong("cardId");

                Criteria criteria = new Criteria(Column
                        .getColumn("UEBACardBaseModelMapping", "CARD_ID"), cardId,
                        0);
                Iterator<?> itr = modelDObj.getRows("UEBACardBaseModelMapping", criteria);
                Set<Integer> baseModelIds = new HashSet<>();

                while (itr.hasNext()) {
                    baseModelIds.add((Integer) ((Row) itr.next()).get("BASE_MODEL_ID"));
                }

                SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACVBaseModelMapping"));
                query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
                query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
                query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "MODEL_ID"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "UEBA_REPORT_ID"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "IS_DELETED"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "IS_ENABLED"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "IS_RISK_SCORING_ENABLED"));
                // Join type 2 on the card mapping table is used while the CV config and report
                // model joins use type 1, so the three joins are not all of the same kind.
                query.addJoin(new Join("UEBACVBaseModelMapping",
                        "UEBACardBaseModelMapping", new String[] { "BASE_MODEL_ID" },
                        new String[] { "BASE_MODEL_ID" }, 2));
                query.addJoin(new Join("UEBACVBaseModelMapping", "UEBACVConfig",
                        new String[] { "CV_ID" }, new String[] { "CV_ID" },
                        1));
                query.addJoin(new Join("UEBACVConfig", "UEBAReportModels",
                        new String[] { "UEBA_REPORT_ID" },
                        new String[] { "UEBA_REPORT_ID" }, 1));
                // Operator 8 matches any id in the collected set; the IS_DELETED filter keeps
                // report models that are already soft deleted from counting as users of a base
                // model.
                criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping",
                        "BASE_MODEL_ID"), baseModelIds.toArray(), 8);
                criteria = criteria
                        .and(new Criteria(
                                Column.getColumn("UEBAReportModels", "IS_DELETED"),
                                false, 0));
                query.setCriteria(criteria);

                DataObject dObj = CommonUtil.getPersistence().get(query);

                for (Integer baseModelId : baseModelIds) {
                    // Each base model is resolved in turn through its CV rows, then their report
                    // ids, then risk-scoring report models, using only the rows already fetched
                    // into dObj, so no further database round trips happen inside this loop.
                    criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping",
                            "BASE_MODEL_ID"), baseModelId, 0);
                    itr = dObj.getRows("UEBACVBaseModelMapping", criteria);

                    Set<Long> ids = new HashSet<>();

                    while (itr.hasNext()) {
                        ids.add((Long) ((Row) itr.next()).get("CV_ID"));
                    }

                    criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"),
                            ids.toArray(), 8);
                    itr = dObj.getRows("UEBACVConfig", criteria);
                    ids = new HashSet<>();

                    while (itr.hasNext()) {
                        ids.add((Long) ((Row) itr.next()).get("UEBA_REPORT_ID"));
                    }

                    criteria = new Criteria(Column.getColumn("UEBAReportModels",
                            "UEBA_REPORT_ID"), ids.toArray(), 8);
                    criteria = criteria
                            .and(new Criteria(Column.getColumn("UEBAReportModels",
                                    "IS_RISK_SCORING_ENABLED"), true, 0));
                    // Comparison operator 1 excludes the model currently being saved, so its own
                    // view mappings do not keep the base model alive.
                    criteria = criteria
                            .and(new Criteria(
                                    Column.getColumn("UEBAReportModels", "MODEL_ID"),
                                    modelData.getLong("modelId"), 1));
                    itr = dObj.getRows("UEBAReportModels", criteria);

                    // When no report model other than the one being saved still has risk scoring
                    // enabled for this base model, the card-to-base-model mapping is soft deleted
                    // by setting IS_DELETED rather than removing the row.
                    if (!itr.hasNext()) {
                        criteria = new Criteria(Column
                                .getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"),
                                baseModelId, 0);
                        Row cardBaseModelMapRow = modelDObj.getRow("UEBACardBaseModelMapping",
                                criteria);

                        if (cardBaseModelMapRow != null) {
                            cardBaseModelMapRow.set("IS_DELETED", true);
                            modelDObj.updateRow(cardBaseModelMapRow);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Makes sure a parent card exists first, then either creates a new custom card under it, maps
     * an existing card without touching its values, or updates an existing mapping. Failures are
     * logged, not rethrown.
     */
    private static void createCardAndMapCardDetails(JSONObject viewRiskScoreConf, DataObject dObj,
            DataObject newDObj, boolean isUnMapBasemodelPresent, List<String> localeList,
            Map<String, ADSResourceBundle> localesRb, ClientRequest cReq) {
        try {
            // This must run first because it may replace parentCardId in viewRiskScoreConf with a
            // newly generated card id, which every branch below reads.
            checkParentCardGroup(viewRiskScoreConf, dObj, newDObj, localeList, localesRb, cReq.languageSuffix());

            if (viewRiskScoreConf.optBoolean("isNew")) {
                if (isUnMapBasemodelPresent) {
                    /*
                     * Create a new custom card and map it to the parent card
                     */
                    Row cardRow = new Row("UEBACardCatalog");
                    cardRow.set("CARD_NAME", viewRiskScoreConf.get("cardName"));

                    for (String localeStr : localeList) {
                        cardRow.set("CARD_NAME" + localeStr, viewRiskScoreConf.get("cardName"));
                    }

                    cardRow.set("CARD_CATEGORY", "custom_card");
                    cardRow.set("HAS_CHANGED", false);
                    cardRow.set("TO_DISPLAY", false);
                    cardRow.set("IS_CARD_GROUP", false);
                    newDObj.addRow(cardRow);
                    // CARD_ID is generated only by this call; without it the new child mapping
                    // would get no CHILD_CARD_ID.
                    DataAccess.fillGeneratedValues(newDObj);
                    viewRiskScoreConf.put("cardId", cardRow.get("CARD_ID"));

                    Row cardMapRow = new Row("UEBACardDetails");
                    cardMapRow.set("PARENT_CARD_ID", viewRiskScoreConf.getLong("parentCardId"));
                    cardMapRow.set("CHILD_CARD_ID", cardRow.get("CARD_ID"));
                    cardMapRow.set("WEIGHT", 0d);
                    cardMapRow.set("DECAY_FACTOR", 0d);
                    cardMapRow.set("MERGE_LOGIC", 1);
                    cardMapRow.set("WEIGHT_CLIENT", viewRiskScoreConf.get("weight"));
                    cardMapRow.set("DECAY_FACTOR_CLIENT", viewRiskScoreConf.get("decay_factor"));
                    cardMapRow.set("IS_DELETED", false);
                    newDObj.addRow(cardMapRow);
                } else {
                    /*
                     * Map the already mapped card to the parent card without updating its values
                     */
                    List<Long> cardIds = (ArrayList<Long>) viewRiskScoreConf.get("mappedCardIds");
                    // This flag goes into the caller's object, so later uses of the same
                    // viewRiskScoreConf also skip value and name updates.
                    viewRiskScoreConf.put("SKIP_VALUE_UPDATE", true);
                    updateCardAndParentCardMapping(viewRiskScoreConf, viewRiskScoreConf.getLong("parentCardId"),
                            cardIds.get(0), dObj, newDObj, localeList, cReq.languageSuffix());
                }
            } else {
                updateCardAndParentCardMapping(viewRiskScoreConf, viewRiskScoreConf.getLong("parentCardId"),
                        viewRiskScoreConf.getLong("cardId"), dObj, newDObj, localeList, cReq.languageSuffix());
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * A parentCardId of -1 means a shared group card is needed. The group card is first looked up
     * by name among the rows of the pending newDObj, so several views saved in one batch share one
     * group card instead of creating duplicates.
     */
    private static void checkParentCardGroup(JSONObject viewRiskScoreConf, DataObject dObj, DataObject newDObj,
            List<String> localeList, Map<String, ADSResourceBundle> localesRb, String languageSuffix) {
        try {
            /*
             * Check parent card is available, if not create parent card and update card map.
             */
            Long cardId = viewRiskScoreConf.getLong("parentCardId");

            if (cardId.equals(-1L)) {
                Row cardRow = newDObj.getRow("UEBACardCatalog",
                        new Criteria(
                                Column.getColumn("UEBACardCatalog", "CARD_NAME"),
                                "ueba.cards.cardnames.custom_anomaly_models_group_card", 0));

                if (cardRow == null) {
                    cardRow = new Row("UEBACardCatalog");
                    cardRow.set("CARD_NAME", "ueba.cards.cardnames.custom_anomaly_models_group_card");

                    // Localised names come from each resource bundle, with the column suffix
                    // written as "CARD_NAME_" plus the locale key; the other methods append the
                    // localeList entries directly to "CARD_NAME".
                    for (Map.Entry<String, ADSResourceBundle> entry : localesRb.entrySet()) {
                        cardRow.set("CARD_NAME_" + entry.getKey(),
                                entry.getValue().getString("ueba.cards.cardnames.custom_anomaly_models_group_card"));
                    }

                    cardRow.set("CARD_CATEGORY", "custom_card");
                    cardRow.set("HAS_CHANGED", true);
                    cardRow.set("TO_DISPLAY", false);
                    cardRow.set("IS_CARD_GROUP", true);
                    cardRow.set("RISK_SCORE_DENOM", 1d);
                    cardRow.set("SESSION_PERIOD", 24);
                    cardRow.set("SESSION_DECAY_FACTOR", 0.5d);
                    newDObj.addRow(cardRow);
                    // The generated CARD_ID is written back into viewRiskScoreConf so the caller
                    // uses the new group card as the parent.
                    DataAccess.fillGeneratedValues(newDObj);
                    cardId = (Long) cardRow.get("CARD_ID");
                    viewRiskScoreConf.put("parentCardId", cardId);

                    Row cardMapRow = new Row("UEBACardDetails");
                    cardMapRow.set("PARENT_CARD_ID", UVHConstants.get("CARD_OVER_ALL_ANOMALIES"));
                    cardMapRow.set("CHILD_CARD_ID", cardId);
                    cardMapRow.set("WEIGHT", 0d);
                    cardMapRow.set("DECAY_FACTOR", 0d);
                    cardMapRow.set("MERGE_LOGIC", 1);
                    cardMapRow.set("WEIGHT_CLIENT", 25);
                    cardMapRow.set("DECAY_FACTOR_CLIENT", 20);
                    cardMapRow.set("IS_DELETED", false);
                    newDObj.addRow(cardMapRow);

                    Criteria criteria = new Criteria(
                            Column.getColumn("UEBACardCatalog", "CARD_ID"),
                            UVHConstants.get("CARD_OVER_ALL_ANOMALIES"), 0);
                    // The overall anomalies card is expected to be present in dObj; if it is
                    // missing, the null row throws and the remaining steps of this method are
                    // abandoned.
                    Row overAllCardMapRow = dObj.getRow("UEBACardCatalog", criteria);
                    overAllCardMapRow.set("HAS_CHANGED", true);
                    dObj.updateRow(overAllCardMapRow);
                } else {
                    viewRiskScoreConf.put("parentCardId", cardRow.get("CARD_ID"));
                }
            } else {
                // For an existing parent, this only ensures it is mapped under the overall
                // anomalies card with weight 25 and decay 20. SKIP_VALUE_UPDATE keeps any weight
                // or decay already set on that mapping.
                JSONObject riskScoreConfObj = new JSONObject();
                riskScoreConfObj.put("weight", 25);
                riskScoreConfObj.put("decay_factor", 20);
                riskScoreConfObj.put("SKIP_VALUE_UPDATE", true);
                updateCardAndParentCardMapping(riskScoreConfObj, UVHConstants.get("CARD_OVER_ALL_ANOMALIES"),
                        cardId, dObj, newDObj, localeList, languageSuffix);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Keeps exactly one live mapping from cardId to parentCardId in the pending or persisted rows.
     * Parents whose weights or mappings change get HAS_CHANGED set, and unless SKIP_VALUE_UPDATE
     * is set, the card is also renamed.
     */
    private static void updateCardAndParentCardMapping(JSONObject riskScoreConfObj, Long parentCardId,
            Long cardId, DataObject dObj, DataObject newDObj, List<String> localeList, String languageSuffix) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), parentCardId, 0);
            Row parentCardRow = dObj.getRow("UEBACardCatalog", criteria);

            criteria = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, 0);
            Iterator iter = dObj.getRows("UEBACardDetails", criteria);
            boolean hasMap = false;

            // Only the first live mapping of the child is looked at; deleted rows are skipped.
            // With SKIP_VALUE_UPDATE, any live mapping counts, even one under another parent.
            while (iter.hasNext()) {
                Row row = (Row) iter.next();

                if ((Boolean) row.get("IS_DELETED")) {
                    continue;
                }

                if (!riskScoreConfObj.optBoolean("SKIP_VALUE_UPDATE")) {
                    boolean hasChange = false;

                    // A card that has moved to another parent gets its old mapping soft deleted
                    // with weight 0 and decay 100, and the old parent is flagged changed. The loop
                    // exits with hasMap false, so a mapping under the new parent is then restored
                    // or created below.
                    if (!row.get("PARENT_CARD_ID").equals(parentCardId)) {
                        row.set("IS_DELETED", true);
                        row.set("WEIGHT_CLIENT", 0d);
                        row.set("DECAY_FACTOR_CLIENT", 100d);
                        dObj.updateRow(row);

                        criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), row.get("PARENT_CARD_ID"), 0);
                        Row oldParentCardRow = dObj.getRow("UEBACardCatalog", criteria);
                        oldParentCardRow.set("HAS_CHANGED", true);
                        dObj.updateRow(oldParentCardRow);
                        break;
                    }

                    Double weight = riskScoreConfObj.getDouble("weight");
                    Double decay = riskScoreConfObj.getDouble("decay_factor");
                    // Stored values are parsed through toString so that integer and double columns
                    // compare equally with the JSON doubles; for example, a stored 25 becomes 25.0
                    // and matches a weight of 25.
                    Double weightDb = Double.parseDouble(row.get("WEIGHT_CLIENT").toString());
                    Double decayDb = Double.parseDouble(row.get("DECAY_FACTOR_CLIENT").toString());

                    if (!weightDb.equals(weight) || !decayDb.equals(decay)) {
                        row.set("WEIGHT_CLIENT", weight);
                        row.set("DECAY_FACTOR_CLIENT", decay);
                        dObj.updateRow(row);
                        hasChange = true;
                    }

                    if (hasChange && parentCardRow != null) {
                        parentCardRow.set("HAS_CHANGED", true);
                        dObj.updateRow(parentCardRow);
                    }
                }

                hasMap = true;
                break;
            }

            if (!hasMap) {
                criteria = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), parentCardId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, 0));
                // A deleted mapping under this same parent is found here and revived. Only when
                // none exists, in dObj or in the pending newDObj, is a new row added.
                Row cardDetailsRow = dObj.getRow("UEBACardDetails", criteria);

                if (cardDetailsRow == null) {
                    cardDetailsRow = newDObj.getRow("UEBACardDetails", criteria);

                    if (cardDetailsRow == null) {
                        cardDetailsRow = new Row("UEBACardDetails");
                        cardDetailsRow.set("PARENT_CARD_ID", parentCardId);
                        cardDetailsRow.set("CHILD_CARD_ID", cardId);
                        cardDetailsRow.set("WEIGHT", 0d);
                        cardDetailsRow.set("DECAY_FACTOR", 0d);
                        cardDetailsRow.set("WEIGHT_CLIENT", riskScoreConfObj.get("weight"));
                        cardDetailsRow.set("DECAY_FACTOR_CLIENT", riskScoreConfObj.get("decay_factor"));
                        cardDetailsRow.set("MERGE_LOGIC", 1);
                        cardDetailsRow.set("IS_DELETED", false);
                        newDObj.addRow(cardDetailsRow);

                        if (parentCardRow != null) {
                            parentCardRow.set("HAS_CHANGED", true);
                            dObj.updateRow(parentCardRow);
                        }
                    }
                } else {
                    cardDetailsRow.set("WEIGHT_CLIENT", riskScoreConfObj.get("weight"));
                    cardDetailsRow.set("DECAY_FACTOR_CLIENT", riskScoreConfObj.get("decay_factor"));
                    cardDetailsRow.set("IS_DELETED", false);
                    dObj.updateRow(cardDetailsRow);

                    if (parentCardRow != null) {
                        parentCardRow.set("HAS_CHANGED", true);
                        dObj.updateRow(parentCardRow);
                    }
                }
            }

            if (!riskScoreConfObj.optBoolean("SKIP_VALUE_UPDATE")) {
                String cardName = riskScoreConfObj.getString("cardName");

                criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardId, 0);
                Row cardRow = dObj.getRow("UEBACardCatalog", criteria);

                // The change is detected using the current-language column, but when the names
                // differ, the base name and every locale column are overwritten with the same
                // cardName.
                if (!cardRow.get("CARD_NAME" + languageSuffix).equals(cardName)) {
                    cardRow.set("CARD_NAME", cardName);

                    for (String localeStr : localeList) {
                        cardRow.set("CARD_NAME" + localeStr, cardName);
                    }

                    dObj.updateRow(cardRow);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}

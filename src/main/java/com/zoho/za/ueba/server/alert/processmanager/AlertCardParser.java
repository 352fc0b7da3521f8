/*
 * Matches buffered card data against every card-based alert profile and queues an alert for each
 * match. Producers append card maps through addCardMap. parseCards swaps the buffer out under the
 * class lock and tests each card against each profile in the manager's card profile map. It then
 * logs counts and throughput before zeroing the counters. A card becomes an alert for a profile
 * only if the profile covers its entity, its card id and risk score pass isAlert, and
 * Elasticsearch holds no alert yet for that profile and session entry.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileType;
import com.zoho.za.ueba.server.alert.profilemanager.CardBased;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.elasticsearch.index.query.BoolQueryBuilder;

public class AlertCardParser {

    /**
     * Pending cards; addCardMap appends here under the same class lock that parseCards holds while
     * swapping in a fresh list.
     */
    public static List<Map<String, Object>> cardsDataList = new ArrayList<>();

    /**
     * Run statistics, zeroed by getAndSet when parseCards logs them.
     */
    private static AtomicLong cardAlertsCount = new AtomicLong(0L);
    private static AtomicLong cardsToProfileCount = new AtomicLong(0L);
    private static AtomicLong parseTime = new AtomicLong(0L);

    public static void addCardMap(Map<String, Object> cardMap) {
        synchronized (AlertCardParser.class) {
            cardsDataList.add(cardMap);
        }
    }

    public static void parseCards() {
        Map<Long, AlertProfile> alertProfiles = AlertProfileManager.getInstance().cardAlertProfiles;
        // The buffer is replaced before parsing, so cards added meanwhile go to the new list.
        List<Map<String, Object>> cards;
        synchronized (AlertCardParser.class) {
            cards = cardsDataList;
            cardsDataList = new ArrayList<>();
        }
        // Iteration happens outside the lock, so producers can keep adding cards while a run is in
        // progress.
        for (Map<String, Object> cardMap : cards) {
            // Each card is tested against every profile, so 3 cards and 4 profiles add 12 to
            // cardsToProfileCount.
            alertProfiles.forEach((profileId, alertProfile) -> {
                cardsToProfileCount.incrementAndGet();
                long start = System.nanoTime();
                parseCard(cardMap, alertProfile);
                parseTime.addAndGet(System.nanoTime() - start);
            });
        }

        LogWriter.ALERT.log(Level.INFO, "AlertCardParser completed. Triggerd Card Alerts count : {0}", cardAlertsCount.getAndSet(0L));
        LogWriter.ALERT.log(Level.INFO, "AlertCardParser Statistics. Cards/SessionEntries count:{0}, Cards/SessionEntries to Profile Count:{1} parsing time:{2} ns", new Object[] { cards.size(), cardsToProfileCount.getAndSet(0L), parseTime.get()});
        // The guard avoids dividing by zero when no time was measured. For example, 500 cards in
        // 250,000,000 ns give 500 × 1,000,000,000 / 250,000,000 = 2000 per second.
        if (parseTime.get() > 0) {
            LogWriter.ALERT.log(Level.INFO, "AlertCardParser Statistics. Cards/SessionEntries per second : {0}", cards.size() * 1_000_000_000L / parseTime.getAndSet(0L));
        }
    }

    private static boolean parseCard(Map<String, Object> cardMap, AlertProfile alertProfile) {
        // The casts require the card map to hold a Long entity id and an Integer entity type.
        Long entityId = (Long) cardMap.get("AD_ENTITY_ID");
        Integer entityType = (Integer) cardMap.get("ENTITY_TYPE");
        if (!entityCheck(alertProfile, entityId, entityType)) {
            return false;
        }

        AlertProfileType alertProfileType = alertProfile.getAlertProfileType();
        if (!isAlert((CardBased) alertProfileType, cardMap)) {
            return false;
        }
        // This check runs last, so the Elasticsearch query is made only for cards that already
        // passed the in-memory tests.
        if (isAlreadyAlertCreated(alertProfile.getProfileId(), (Long) cardMap.get("SESSION_ENTRY_ID"))) {
            LogWriter.ALERT.log(Level.INFO, "Alert For Alertprofile :{0}, SessionEntryId :{1} already created", new Object[] { alertProfile.getProfileId(), cardMap.get("SESSION_ENTRY_ID")});
            return false;
        }
        AlertMap alertMap = new AlertMap();
        // The threshold is put before putAll(cardMap), so a card key with the same name would
        // replace it.
        alertMap.put("THRESHOLD_RISK_SCORE", ((CardBased) alertProfileType).getRiskScoreThreshold());
        alertMap.setProfileId(alertProfile.getProfileId());
        alertMap.putAll(cardMap);
        AlertProcessor.getInstance().addAlert(alertMap);
        cardAlertsCount.incrementAndGet();
        LogWriter.ALERT.log(Level.INFO, "Alert found for a card {0} for the profile {1}({2})", new Object[] { cardMap.toString(), alertProfile.getProfileName(), alertProfile.getProfileId() });
        return true;
    }

    private static boolean entityCheck(AlertProfile alertProfile, Long entityId, Integer entityType) {
        return alertProfile.getEntityGroups().contains(entityType) || alertProfile.getEntityList().contains(entityId);
    }

    /**
     * With a threshold of 70, a RISK_SCORE of 70 qualifies and one of 69.5 does not.
     */
    public static boolean isAlert(CardBased cardData, Map<String, Object> cardMap) {
        // A card is an alert when its card id matches and RISK_SCORE is at least the threshold. A
        // missing or non-numeric RISK_SCORE is not an alert.
        return cardData.getCardId().equals((cardMap.get("CARD_ID"))) && cardMap.get("RISK_SCORE") instanceof Number && cardData.getRiskScoreThreshold() <= ((Number) cardMap.get("RISK_SCORE")).doubleValue();
    }

    /**
     * Counts matching documents only, because the size is 0, across indices matching ueba_alerts_*
     * that carry both ids; any hit means an alert for this profile and session entry already
     * exists.
     */
    public static boolean isAlreadyAlertCreated(Long profileId, Long sessionEntryId) {
        ESRetriever esRetriever = new ESRetriever("ueba_alerts_*");
        BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("ALERT_PROFILE_ID", profileId));
        query.must(ESQueryUtil.getTermQueryBuilder("SESSION_ENTRY_ID", sessionEntryId));
        esRetriever.setQuery(query);
        esRetriever.setSize(0);
        esRetriever.executeWithRetry();
        return esRetriever.getTotalHits() > 0;
    }
}

package com.zoho.za.ueba.server.alert.processmanager;

import com.google.common.collect.TreeMultiset;
import com.manageengine.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileType;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.ReportBased;
import com.zoho.za.ueba.server.bussiness.BusinessHour;
import com.zoho.za.ueba.server.bussiness.BusinessHourManager;
import com.zoho.za.ueba.server.report.ReportFilter;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;

public class AlertAnomalyParser {

    /**
     * This check-then-set is not synchronized, so concurrent first calls may each create an
     * instance and lose counter updates on the discarded one.
     */
    private static volatile AlertAnomalyParser instance;
    private static final FastDateFormat HOUR_DAY_FORMAT = FastDateFormat.getInstance("HH,EEEE");

    private AtomicLong anomalyAlertsCount = new AtomicLong(0L);
    private AtomicLong anoamliesToProfileCount = new AtomicLong(0L);
    private AtomicLong parseTime = new AtomicLong(0L);

    public static AlertAnomalyParser getInstance() {
        if (instance == null) {
            instance = new AlertAnomalyParser();
        }
        return instance;
    }

    /**
     * Method to parse the Anomaly to find out it is alert for all configured profiles
     * 
     * @param anomaly - Anomaly for which Alert need to be find out
     */
    public void parseAnomaly(JSONObject anomaly) {
        Map<Long, AlertProfile> alertProfiles = AlertProfileManager.getInstance().anomalyAlertProfiles;
        // Each anomaly is tested against every anomaly profile. The counters feed the per-profile
        // statistics.
        alertProfiles.forEach((profileId, alertProfile) -> {
            anoamliesToProfileCount.incrementAndGet();
            long start = System.nanoTime();
            parseAnomaly(anomaly, alertProfile);
            parseTime.addAndGet(System.nanoTime() - start);
        });
    }

    /**
     * Method to parse the Anomaly to find out it is alert for the given profile
     * 
     * @param anomaly - Anomaly for which Alert need to be find out
     * @param alertProfile - Current profile in which entity is analyzed
     * @return true if alert found for the anomaly or parsing failed. Otherwise false.
     */
    private boolean parseAnomaly(JSONObject anomaly, AlertProfile alertProfile) {
        try {
            Long eventTime = anomaly.getLong("TIME");
            // AD_ENTITY_ID is preferred. UEBA_ENTITY_ID is evaluated eagerly as the default, so it
            // must be present even when AD_ENTITY_ID exists.
            Long entityId = anomaly.optLong("AD_ENTITY_ID", anomaly.getLong("UEBA_ENTITY_ID"));
            Long subCategoryId = anomaly.getLong("UEBA_SUB_CATEGORY_ID");
            Integer entityType = anomaly.getInt("UEBA_ENTITY_TYPE");
            AlertMap alertMap = new AlertMap();

            // The cheap filters run before checkThreshold, because threshold state is mutated only
            // for anomalies that passed them.
            if (!checkBussinessHours(alertProfile, eventTime)) {
                return false;
            }
            if (!entityCheck(alertProfile, entityId, entityType)) {
                return false;
            }

            AlertProfileType alertProfileType = alertProfile.getAlertProfileType();
            if (alertProfileType.type().equals(AlertProfileTypes.REPORT) && !isReportBasedAlert((ReportBased) alertProfileType, anomaly)) {
                return false;
            }
            // checkThreshold fills alertMap with the threshold fields before the profile and
            // anomaly data are added.
            if (alertProfile.isThresholdEnabled() && !checkThreshold(alertProfile, anomaly, eventTime, entityId, subCategoryId, alertMap)) {
                return false;
            }

            alertMap.setProfileId(alertProfile.getProfileId());
            alertMap.setAnomalyData(anomaly.getLong("ANOMALY_ID"), anomaly);
            AlertProcessor.getInstance().addAlert(alertMap);
            anomalyAlertsCount.incrementAndGet();
            LogWriter.ALERT.log(Level.INFO, "Alert found for a anomalyId {0} for the profile {1}({2})", new Object[] { alertMap.getAnomalyId(), alertProfile.getProfileName(), alertProfile.getProfileId() });
            return true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return true;
    }

    /**
     * Method to check business hours for the event time
     * 
     * @param alertProfile - Current profile
     * @param eventTime - Time of occurance
     * @return true if the eventTime is in business hours or Business Hours not configured. Otherwise false.
     */
    private boolean checkBussinessHours(AlertProfile alertProfile, Long eventTime) {
        // A businessValue of 1 means alert only inside business hours, and 2 means alert only
        // outside them. Any other positive value yields false.
        boolean bussinessHouCheck = false;
        int businessValue = alertProfile.getBussinessHourConfigured();
        if (businessValue > 0) {
            // The format gives an hour and weekday such as "14,Monday", which becomes hour=14 and
            // the weekday's int from SchedulerUtil.
            String formatted = HOUR_DAY_FORMAT.format(eventTime);
            String[] hourDay = formatted.split(",");
            int hour = Integer.parseInt(hourDay[0]);
            int day = SchedulerUtil.getDayInt(hourDay[1]);

            BusinessHour businessHour = BusinessHourManager.getInstance().getBussinessHour(alertProfile.getUserId());
            if (businessValue == 1) {
                // getTo is exclusive. With from=9 and to=18, hours 9 through 17 match.
                bussinessHouCheck = (hour >= businessHour.getFrom() && hour <= businessHour.getTo() - 1) && businessHour.getDays().contains(day);
            } else if (businessValue == 2) {
                // This is the exact complement of the in-hours test above.
                bussinessHouCheck = (hour < businessHour.getFrom() || hour > businessHour.getTo() - 1) || !businessHour.getDays().contains(day);
            }
        } else {
            bussinessHouCheck = true;
        }
        return bussinessHouCheck;
    }

    /**
     * Method to entity group/list check
     * 
     * @param alertProfile - Current profile
     * @param entityId - Entity of the event
     * @param entityType - EntityType of the event
     * @return true if this entity in the list. Otherwise false.
     */
    private boolean entityCheck(AlertProfile alertProfile, Long entityId, Integer entityType) {
        // A match on either the entity type group or the explicit entity id is enough.
        return alertProfile.getEntityGroups().contains(entityType) || alertProfile.getEntityList().contains(entityId);
    }

    /**
     * Method to check if the anomaly is matched with report based alert
     * 
     * @param reportData - ReportBased object
     * @param anomaly - Anomaly for which Alert need to be find out
     * @return true if the anomaly is matched with report based alert. Otherwise false.
     */
    private boolean isReportBasedAlert(ReportBased reportData, JSONObject anomaly) {
        boolean isAlert = false;
        try {
            Long baseModelId = anomaly.getLong("UEBA_BASE_MODEL_ID");
            if (!reportData.getBaseModelIds().contains(baseModelId)) {
                return false;
            }
            // When there are no filters, a base model match alone makes the anomaly an alert.
            if (reportData.getFilterDetails().size() == 0) {
                return true;
            } else {
                return ReportFilter.isFilterMatched(anomaly, reportData.getFilterDetails(), reportData.getFilterPattern());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isAlert;
    }

    /**
     * Method to check if anomaly satisfies threshold conditions
     * 
     * @param alertProfile - Current profile
     * @param anomaly - Anomaly for which Alert need to be find out
     * @param eventTime - Time of occurance
     * @param entityId - Entity of the event
     * @param subcategoryId - SubCategory of the event
     * @param alertMap - Will be filled with some values related to ThresHold
     * @return true if the anomaly is satisfies with ThresHold conditions . Otherwise false.
     */
    private boolean checkThreshold(AlertProfile alertProfile, JSONObject anomaly, Long eventTime, Long entityId, Long subcategoryId, HashMap<String, Object> alertMap) {
        boolean thresholdCheck = false;
        try {
            // Threshold windows are kept per entity and subcategory pair, for example "42_7".
            String uniqueId = entityId + "_" + subcategoryId;
            Long anomalyId = anomaly.getLong("ANOMALY_ID");
            int thresholdCount = 0;
            int thresholdType = alertProfile.getThresholdType();
            int thresholdInterval = alertProfile.getThresholdInterval();
            List<Long> thresholdAnomalyIds = null;

            // Every type except 2 is treated as static, which counts events in a sliding window of
            // thresholdInterval time units.
            if (thresholdType != 2) { // static threshold
                thresholdCount = alertProfile.getThresholdCount();
                TreeMultiset<Long> timeSet = alertProfile.getThresholdTimeSet().get(uniqueId);
                TreeMultiset<Long> anomalyIdSet = alertProfile.getThresholdAnomalyIdSet().get(uniqueId);
                // The two multisets are created together so that they stay paired per uniqueId.
                if (timeSet == null) {
                    timeSet = TreeMultiset.create();
                    anomalyIdSet = TreeMultiset.create();
                    alertProfile.getThresholdTimeSet().put(uniqueId, timeSet);
                    alertProfile.getThresholdAnomalyIdSet().put(uniqueId, anomalyIdSet);
                }
                timeSet.add(eventTime);
                anomalyIdSet.add(anomalyId);
                Long treeSetStartTime = timeSet.firstEntry().getElement();
                Long treeSetEndTime = timeSet.lastEntry().getElement();
                long timeDiff = treeSetEndTime - treeSetStartTime;
                // With count=3 and interval=60000, three events spanning 60000 or less fire the
                // alert. A count of 1 always fires. After firing, both sets are emptied.
                if (thresholdCount == 1 || timeSet.size() >= thresholdCount && timeDiff <= thresholdInterval) {
                    thresholdAnomalyIds = new ArrayList<>();
                    while (!anomalyIdSet.isEmpty()) {
                        thresholdAnomalyIds.add(anomalyIdSet.pollFirstEntry().getElement());
                    }
                    timeSet.clear();
                }
                // Old times are pruned, and the smallest anomaly id is dropped alongside each one.
                // This assumes anomaly ids rise with event time.
                long leastTime = eventTime - thresholdInterval;
                while (!timeSet.isEmpty()) {
                    Long time = timeSet.firstEntry().getElement();
                    if (time >= leastTime) {
                        break;
                    }
                    timeSet.remove(time);
                    Long removedAnomalyId = anomalyIdSet.pollFirstEntry().getElement();
                    LogWriter.ALERT.log(Level.INFO, "Removing unused historic threshold data for a profile {0}, anoamlyIds:{1}", new Object[] { alertProfile.getProfileId(), removedAnomalyId });
                }
            } else { // dynamic threshold
                // The dynamic threshold is delegated to SmartThresholdUtil, which is given the
                // interval in minutes and the business hours when they are configured.
                Event event = new Event();
                event.put("TIME", anomaly.optString("TIME"));
                int startTimeInHrs = -1;
                int endTimeInHrs = -1;
                DayOfWeek[] days = {};
                int businessValue = alertProfile.getBussinessHourConfigured();
                if (businessValue > 0) {
                    BusinessHour businessHour = BusinessHourManager.getInstance().getBussinessHour(alertProfile.getUserId());
                    startTimeInHrs = businessHour.getFrom();
                    endTimeInHrs = businessHour.getTo();
                    days = businessHour.getBusinessDaysOfWeek();
                }
                // The flag businessValue != 2 selects in-hours evaluation unless the profile
                // alerts only outside business hours.
                JSONObject jsonObject = SmartThresholdUtil.getThresholdCount(event, alertProfile.getProfileId().intValue(), entityId.intValue(), anomaly.getInt("UEBA_ENTITY_TYPE"), thresholdInterval/60000, String.valueOf(subcategoryId), startTimeInHrs, endTimeInHrs, days, businessValue != 2, true);
                long eventIntervalStartTime = jsonObject.optLong("eventIntervalStartTime", eventTime);
                alertProfile.setPrevIntervalStartTime(jsonObject.optLong("prevIntervalStartTime"));
                Map<Long, List<Long>> intervalStartTimeVsAnomalyId = alertProfile.getIntervalStartTimeVsAnomalyId();
                // Anomaly ids collect per interval start until the util flags a threshold anomaly.
                // Then the whole bucket becomes the alert's ids and is removed.
                List<Long> eventAnomalyIds = intervalStartTimeVsAnomalyId.get(eventIntervalStartTime);
                if (eventAnomalyIds == null) {
                    eventAnomalyIds = new ArrayList<>();
                    intervalStartTimeVsAnomalyId.put(eventIntervalStartTime, eventAnomalyIds);
                }
                eventAnomalyIds.add(anomalyId);
                if (jsonObject.optBoolean("isThresholdAnomaly")) {
                    thresholdAnomalyIds = eventAnomalyIds;
                    thresholdCount = eventAnomalyIds.size();
                    intervalStartTimeVsAnomalyId.remove(eventIntervalStartTime);
                }
            }
            // A null list means the threshold was not reached. The anomaly is still stored for
            // later windows.
            if (thresholdAnomalyIds != null) {
                alertMap.put("IS_THRESHOLD_ALERT", true);
                alertMap.put("THRESHOLD_ANOMALY_IDS", thresholdAnomalyIds);
                alertMap.put("THRESHOLD_TYPE", thresholdType);
                alertMap.put("THRESHOLD_COUNT", thresholdCount);
                alertMap.put("THRESHOLD_INTERVAL", thresholdInterval);
                LogWriter.ALERT.log(Level.INFO, "Threshold matched for a profile {0}, anoamlyIds:{1}", new Object[] { alertProfile.getProfileId(), thresholdAnomalyIds.toString() });
                thresholdCheck = true;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return thresholdCheck;
    }

    public AtomicLong getAnomalyAlertsCount() {
        return anomalyAlertsCount;
    }

    public AtomicLong getAnomaliesToProfileCount() {
        return anoamliesToProfileCount;
    }

    public AtomicLong getParseTime() {
        return parseTime;
    }
}

/*
 * Counts alerts per category over a time range from the ueba_alerts_* Elasticsearch indices.
 * getCategoryBasedCount walks the requested entries and asks getAggMap for one terms aggregation
 * per aggregation field, reusing the last map while the field stays the same. getAllAggValue sums
 * a map to give the "All" entry its count. getAggMap leaves out alerts of the non-ML category and
 * of hidden entities. For non-admins it keeps only alerts from the user's own profiles or alerts
 * assigned to the user.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.ManageProfileUtil;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertCategoryDataRetriever {

    /**
     * Each output object keeps the entry's key and title, adds the localized title as name and the
     * bucket count as value, so the response has one object per input entry in the same order.
     */
    public static JSONArray getCategoryBasedCount(JSONArray aegArray, Long from, Long to, Long userId, ClientRequest cReq) throws JSONException {
        JSONArray response = new JSONArray();
        ADSResourceBundle rb = cReq.getRb();
        String aggField = "";
        Map<String, Long> aggData = new HashMap<>();
        for (int ai = 0; ai < aegArray.length(); ai++) {
            JSONObject arObj = new JSONObject();
            JSONObject aObj = aegArray.getJSONObject(ai);
            String key = aObj.optString("key", null);
            String title = aObj.optString("title", null);
            String aField = aObj.optString("agg_field", null);
            // Only the previous entry's field is remembered, so entries sharing a field reuse one
            // search only when they are adjacent: fields A, A, B run two searches, but A, B, A run
            // three.
            if (!aField.equalsIgnoreCase(aggField)) {
                aggField = aField;
                aggData = getAggMap(aggField, from, to, userId, cReq.isAdmin());
            }
            Long count = aggData.get(key);
            // All is the sum of every bucket for the current field, e.g. buckets {x: 3, y: 5} give
            // 8; an empty map gives 0, and a key with no bucket falls back to 0 below.
            if (key.equalsIgnoreCase("All")) {
                count = getAllAggValue(aggData);
            }
            arObj.put("key", key);
            arObj.put("title", title);
            arObj.put("name", rb.getString(title));
            arObj.put("value", count == null ? 0 : count);
            response.put(arObj);
        }
        return response;
    }

    /**
     * Runs a size-zero search so only the aggregation comes back, and returns a map from bucket
     * key to document count for aggField.
     */
    private static Map<String, Long> getAggMap(String aggField, Long from, Long to, Long userId, Boolean isAdmin) throws JSONException {
        ESRetriever esRetriever = new ESRetriever("ueba_alerts_*");
        esRetriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("agg",aggField, 4, "key", "ASC"));
        BoolQueryBuilder bool = new BoolQueryBuilder();
        bool.must(ESQueryUtil.getRangeQueryBuilder("ALERT_GENERATED_TIME", from, to));
        bool.mustNot(ESQueryUtil.getTermQueryBuilder("UEBA_CATEGORY_ID", ReportUtil.getCategoryIdFromName("ueba.category.non_ml")));
        bool.mustNot(ESQueryUtil.getTermsQueryBuilder("ENTITY_ID",DashboardUtil.getHiddenEntityIds()));
        // A bool query holding only should clauses needs at least one of them to match, so a
        // non-admin sees alerts of any of their profiles, deleted ones included because the last
        // argument is false, or alerts assigned to them.
        if(!isAdmin) {
            BoolQueryBuilder userBool = new BoolQueryBuilder();
            JSONArray alertProfiles = ManageProfileUtil.alertProfiles(userId, isAdmin, false);
            List<Long> profileIdList = new ArrayList<>();
            for (int pi = 0; pi < alertProfiles.length(); pi++) {
                profileIdList.add(alertProfiles.getJSONObject(pi).getLong("ALERT_PROFILE_ID"));
            }
            userBool.should(ESQueryUtil.getTermsQueryBuilder("ALERT_PROFILE_ID", profileIdList));
            userBool.should(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID", userId));
            bool.must(userBool);
        }
        esRetriever.setQuery(bool);
        esRetriever.setSize(0);
        esRetriever.executeWithRetry();
        Map<String, Long> response = new HashMap<>();
        // With no matching alerts the map stays empty and every count in the caller becomes 0.
        if(esRetriever.getTotalHits() > 0) {
            Terms termsAgg = (Terms) esRetriever.getAggregations().get("agg");
            for (Terms.Bucket entry : termsAgg.getBuckets()) {
                String key = entry.getKeyAsString();
                Long count = entry.getDocCount();
                response.put(key, count);
            }
        }
        return response;
    }
    
    private static Long getAllAggValue(Map<String, Long> aggMap) {
        Long allCount = 0L;
        for (String key : aggMap.keySet()) {
            allCount += Long.parseLong(aggMap.get(key).toString());
        }
        return allCount;
    }
}

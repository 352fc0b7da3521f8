package com.zoho.za.ueba.client.api.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.onpremise.delegation.TechnicianHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the backend methods for managing alert configuration profiles.<br>
 * 
 *
 */
public class ManageProfileUtil {
    /**
     * Disables the alert profile instantiation
     */
    private ManageProfileUtil() {}

    /**
     * Retrieves profile ID based on the given name of the profile whether it is available in default language of product or selected language
     *
     * @param name the name of the profile
     * @param extn the suffix of the profile name column that represents whether the profile name is available in default language or selected language
     * @return list of profile ID based on the given name
     */
    public static List<Long> getProfileIds(String name, String extn) { // NO I18N
        // An empty list is returned when nothing matches or the query fails, so callers cannot
        // tell the two apart.
        List<Long> profileIds = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile")); // NO I18N
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID")); // NO I18N
        query.setCriteria(
            new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME" + extn), name, 12, false)); // NO I18N
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset.next()) {
                profileIds.add(dataset.getAsLong(1));
            }
        } catch (Exception e) {
            // Failures are only logged; ids already read before the failure stay in the returned
            // list.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            // Runs on both paths so the connection goes back even when executeQuery or iteration
            // throws.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return profileIds;
    }

    /**
     * Checks whether the given name is already available for any non-deleted profile whether it is available in default language of product or
     * selected language
     *
     * @param name the name of the profile
     * @param extn the suffix of the profile name column that represents whether the profile name is available in default language or selected language
     * @return <code>true</code> if given name is already available, else<code>false</code>
     */
    static boolean isProfileNameExist(String name, String extn) { // NO I18N
        try {
            // The name is trimmed before matching, so " Foo " and "Foo" count as the same name; a
            // null name throws here and ends in false.
            Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME" + extn), name.trim(), 0,
                false);
            // Deleted profiles are ignored, so a deleted profile's name may be reused.
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, 0));
            DataObject dobj = CommonUtil.getPersistence().get("UEBAAlertProfile", criteria);
            return !dobj.isEmpty();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // A lookup failure reports the name as free, so a caller checking for duplicates will
            // let the save go ahead.
            return false;
        }
    }

    /**
     * Returns all profiles details as <code>JSONArray</code> based on whether the user is admin or normal user
     *
     * @param userId the user ID
     * @param isFullAdmin the admin status of user
     * @param excludeDeletedProfiles flag to exclude deleted profiles
     * @return the JSONArray with complete alert profiles details
     */
    public static JSONArray alertProfiles(Long userId, boolean isFullAdmin, boolean excludeDeletedProfiles) { // NO I18N
        JSONArray profiles = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile")); // NO I18N
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID")); // NO I18N
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME")); // NO I18N
        Criteria criteria = null;
        // Full admins get no owner filter and see every profile; others see only profiles whose
        // USER_ID equals userId.
        if (!isFullAdmin) {
            criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "USER_ID"), userId, 0); // NO I18N
        }
        if (excludeDeletedProfiles) {
            // combineCriteria receives a null first argument when the user is a full admin, so it
            // must accept null and return the second criteria alone.
            criteria = DBUtil.combineCriteria(criteria,
                new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, 0)); // NO I18N
        }
        // A null criteria here means no filter: a full admin who keeps deleted profiles gets every
        // row.
        query.setCriteria(criteria);
        DBRetriever.executeQueryRelAPI(query, profiles);
        return profiles;
    }

    /**
     * Stores all the users details as <code>JSONArray</code> based on whether the user is admin or normal user
     *
     * @param userId the user ID
     * @param isFullAdmin the admin status of user
     * @param usersArray the JSONArray of user object
     */
    public static void usersList(Long userId, boolean isFullAdmin, JSONArray usersArray) { // NO I18N
        JSONArray technicianDetails = TechnicianHandler.getTechnicians();
        if (isFullAdmin) {
            populateUsers(technicianDetails, usersArray);
        } else {
            // A non-admin sees only their own entry, wrapped in a one-element array so
            // populateUsers can loop over it the same way.
            populateUsers(new JSONArray().put(UEBATechnicianHandler.getTechnicianDetails(technicianDetails, userId)), usersArray);
        }
    }

    /**
     * Stores each user detail in JSONArray object
     *
     * @param technicianDetails the technician object
     * @param usersArray the JSONArray of user object
     */
    private static void populateUsers(JSONArray technicianDetails, JSONArray usersArray) { // NO I18N
        try {
            for (int i = 0; i < technicianDetails.length(); i++) {
                JSONObject filterCriteria = new JSONObject();
                JSONObject technicianObj = technicianDetails.getJSONObject(i);
                // Users of the built-in "Log360 UEBA Authentication" domain are shown by bare
                // NAME; others as DOMAIN\NAME, e.g. CORP\jsmith.
                String technician = technicianObj.getString("DOMAIN_NAME")
                    .equals("Log360 UEBA Authentication") ? technicianObj.getString("NAME") // NO I18N
                        : technicianObj.getString("DOMAIN_NAME") + "\\" + technicianObj.getString("NAME"); // NO I18N
                filterCriteria.put("key", technicianObj.getLong("USER_ID")); // NO I18N
                filterCriteria.put("title", technician); // NO I18N
                filterCriteria.put("name", technician); // NO I18N UNENCRYPT
                filterCriteria.put("selected", false);
                filterCriteria.put("display", true);
                usersArray.put(filterCriteria);
            }
        } catch (Exception e) {
            // One bad entry stops the loop; entries already put into usersArray stay there.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the name of profile for the given profile ID
     *
     * @param profileId the ID of the profile
     * @param rb the ResourceBundle used for Globalization
     * @param defaultvalue the value returned when no profile found
     * @return the name of the profile
     */
    public static String getProfileName(Long profileId, ADSResourceBundle rb, String defaultvalue) { // NO I18N
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileId, 0); // NO I18N
            DataObject dobj = CommonUtil.getPersistence().get("UEBAAlertProfile", crit);
            if (dobj.isEmpty()) {
                return defaultvalue;
            } else {
                // The stored name is used as a resource key, so it is shown translated; this
                // overload differs from the one below only in that lookup.
                return rb.getString(dobj.getFirstValue("UEBAAlertProfile", "ALERT_PROFILE_NAME").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return defaultvalue;
    }

    /**
     * Returns the name of profile for the given profile ID
     *
     * @param profileId the ID of the profile
     * @param defaultvalue the value returned when no profile found
     * @return the name of the profile
     */
    public static String getProfileName(Long profileId, String defaultvalue) { // NO I18N
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileId, 0); // NO I18N
            DataObject dobj = CommonUtil.getPersistence().get("UEBAAlertProfile", crit);
            if (dobj.isEmpty()) {
                return defaultvalue;
            } else {
                return dobj.getFirstValue("UEBAAlertProfile", "ALERT_PROFILE_NAME").toString();
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return defaultvalue;
    }

    /**
     * Return whether the profile is authorized to user or not
     *
     * @param profileId the ID of the profile
     * @param userId the ID of the user
     * @return <code>true</code> if given profile is authorized to user, else return <code>false</code>
     */
    static boolean isProfileAuthorizedToUser(Long profileId, Long userId) { // NO I18N
        // Wraps the single id so both paths share the same ownership check.
        List<Object> profileIds = new ArrayList<>();
        profileIds.add(profileId);
        return isProfilesAuthorizedToUser(profileIds, userId);
    }

    /**
     * Return whether the profiles is authorized to user or not
     *
     * @param profileIds the list of profile ID
     * @param userId the ID of the user
     * @return <code>true</code> if given profile is authorized to user, else return <code>false</code>
     * @throws Exception if any problem occurs while converting the profile ID array
     */
    static boolean isProfilesAuthorizedToUser(JSONArray profileIds, Long userId) throws Exception {
        return isProfilesAuthorizedToUser(JSONUtil.JSONArrayToList(profileIds), userId);
    }

    /**
     * Return whether the profiles is authorized to user or not
     *
     * @param profileIds the list of profile ID
     * @param userId the ID of the user
     * @return <code>true</code> if given profile is authorized to user, else return <code>false</code>
     */
    static boolean isProfilesAuthorizedToUser(List<Object> profileIds, Long userId) {
        boolean isAuthorizable = false;
        // Administrators pass without any database lookup, whatever the ids are.
        if (UEBATechnicianHandler.isAdministrator()) {
            isAuthorizable = true;
        } else {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile")); // NO I18N
            query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID")); // NO I18N
            query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "USER_ID")); // NO I18N
            Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileIds.toArray(), 8);
            query.setCriteria(criteria);
            try {
                DataObject dObj = CommonUtil.getPersistence().get(query);
                // An empty result leaves false, so ids that match no profile are never authorized.
                if (!dObj.isEmpty()) {
                    isAuthorizable = true;
                    Iterator itr = dObj.getRows("UEBAAlertProfile");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        // Every matched profile must belong to userId; one foreign profile makes
                        // the whole set unauthorized.
                        if (userId.equals(row.get("USER_ID"))) {
                            isAuthorizable = true;
                        } else {
                            isAuthorizable = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A query failure leaves false, denying access.
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return isAuthorizable;
    }
}

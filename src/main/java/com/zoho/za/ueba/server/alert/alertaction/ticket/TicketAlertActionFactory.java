/*
 * Supplies ticket alert actions and tracks which alert profiles have ticketing configured.
 * createActions returns a new set holding one TicketAlertAction, whatever profile id is passed.
 * populateDetails reloads the static profileIds cache by joining UEBAAlertProfile with
 * TicketingToolAlertProfiles, and getConfiguredProfileIds returns that cache.
 * getConfiguredProfileIdsFromDB queries the database afresh on each call. Until populateDetails
 * runs, the cache is an empty set.
 */
package com.zoho.za.ueba.server.alert.alertaction.ticket;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.alertaction.AlertAction;
import com.zoho.za.ueba.server.alert.alertaction.AlertActionFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Factory for Ticket Alert Actions - adds TicketAlertActions.
 *
 */
public class TicketAlertActionFactory implements AlertActionFactory {

    private static final String ACTION_KEY = "ueba.common.ticket";
    /**
     * Shared by all factory instances, and replaced by a new set on each populateDetails call
     * rather than updated in place.
     */
    private static Set<Long> profileIds = new HashSet<>();

    @Override
    public String getActionKey() {
        return ACTION_KEY;
    }

    @Override
    public Set<AlertAction> createActions(Long profileId) {
        Set<AlertAction> alertActions = new HashSet<>();
        alertActions.add(new TicketAlertAction());
        return alertActions;
    }

    @Override
    public void populateDetails() {
        profileIds = fetchConfiguredProfileIdsFromDB();
    }

    @Override
    public Set<Long> getConfiguredProfileIds() {
        return profileIds;
    }

    @Override
    public Set<Long> getConfiguredProfileIdsFromDB() {
        return fetchConfiguredProfileIdsFromDB();
    }

    private static Set<Long> fetchConfiguredProfileIdsFromDB() {
        // The local set shadows the static cache, so the cache changes only when populateDetails
        // assigns this result.
        Set<Long> profileIds = new HashSet<>();
        DataObject dataObject;
        try {
            dataObject = CommonUtil.getPersistence().get(getQuery());
            Iterator<?> ticketRows = dataObject.getRows("TicketingToolAlertProfiles");
            while (ticketRows.hasNext()) {
                Row ticketRow = (Row) ticketRows.next();
                // Each joined row adds its profile id, and the HashSet drops repeats, so a profile
                // listed twice counts once.
                Long profileId = (Long) ticketRow.get("ALERT_PROFILE_ID");
                profileIds.add(profileId);
            }
        } catch (DataAccessException e) {
            // On a database failure the error is logged and an empty or partial set is returned,
            // which populateDetails would then store as the cache.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return profileIds;
    }

    private static SelectQuery getQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
        // Only the TicketingToolAlertProfiles columns are selected, and rows of the two tables are
        // matched on ALERT_PROFILE_ID.
        query.addSelectColumn(Column.getColumn("TicketingToolAlertProfiles", "*"));
        query.addJoin(new Join("UEBAAlertProfile", "TicketingToolAlertProfiles", //No I18n
            new String[] { "ALERT_PROFILE_ID" }, new String[] { "ALERT_PROFILE_ID" }, 1));
        return query;
    }
}

/*
 * Builds the column list for the alert table from the framework's column-configuration rows.
 * getColumnDefinition takes the VISIBLE and FIXED rows from the supplied DataObject and labels
 * each with the table name AlertTable. It then appends whatever customizeColumnDefinition returns.
 * When the requesting user has rows in UEBAUserBasedAlertFields, the base list is cut down to
 * MANTATORY_COLUMN and the user's chosen fields are appended in ascending ORDER. Both methods call
 * hasCustomColumn on their own, so one getColumnDefinition call queries the per-user table at
 * least twice.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertTableStructureModel extends ClientTableStructureProviderImpl {

    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
        JSONArray columnDefinitionArray = new JSONArray();
        // Stays false when no user id can be read, so every VISIBLE or FIXED row is returned.
        boolean hasCustomizedColumns = false;
        try {
            // Only a NullPointerException is caught here, for example when there is no custom
            // structure request; a JSONException from getLong, such as a missing USER_ID key,
            // propagates out of this method.
            Long userId = tableIdentifier.getCustomStructureRequest().getLong("USER_ID");
            hasCustomizedColumns = hasCustomColumn(userId);
        } catch (NullPointerException e) {
            LogWriter.EXCEPTION.log(Level.INFO, "no user id retrived from customstructure");
        }
        // Selects configuration rows by matching COLUMN_DISPLAY_TYPE against the two values
        // VISIBLE and FIXED.
        Criteria criteria  = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[]{"VISIBLE", "FIXED"}, 8);
        Iterator<?> rowIterator = dobj.getRows("ADSUIColumnConfigurations",criteria);
        while(rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            // With customization, only mandatory names such as ALERT_SEVERITY survive from the
            // base rows; every other row is skipped and comes back only if the user's field list
            // includes it.
            if(hasCustomizedColumns && !MANTATORY_COLUMN.contains(row.get("COLUMNNAME").toString())) {
                continue;
            }
            // Row.set changes the row inside the caller's DataObject, so the relabel is visible to
            // anyone else holding it.
            row.set("COLUMN_TABLENAME", "AlertTable");
            columnDefinitionArray.put(JSONUtil.rowToJSON(row));
        }
        // Appended after the base rows, so the output order is mandatory or default columns first,
        // then user fields.
        JSONArray additionalCols = customizeColumnDefinition(tableIdentifier,dobj);
        if (additionalCols != null) {
            for (int i = 0; i < additionalCols.length(); i++) {
                columnDefinitionArray.put(additionalCols.get(i));
            }
        }
        return columnDefinitionArray;
    }

    @Override
    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        JSONArray additionalCol = new JSONArray();
        boolean hasCustomizedColumns = false;
        long userId = 1;
        try {
            userId = tableIdentifier.getCustomStructureRequest().getLong("USER_ID");
            hasCustomizedColumns = hasCustomColumn(userId);
        } catch (NullPointerException e) {
            LogWriter.EXCEPTION.log(Level.INFO, "no user id retrived from customstructure");
        } catch (JSONException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        try {
            Long tableId = (Long) dataObject.getFirstValue("ADSUITableDetails", "TABLEID");
            if (hasCustomizedColumns) {
                SelectQuery selectQuery =new SelectQueryImpl(Table.getTable("UEBAUserBasedAlertFields"));
                selectQuery.addSelectColumn(new Column(null, "*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields","USER_ID"), userId, 0));
                // The ascending ORDER sort fixes the sequence in which the user's fields are
                // appended.
                selectQuery.addSortColumn(new SortColumn("UEBAUserBasedAlertFields", "ORDER", true));
                try{
                    Iterator itr =CommonUtil.getPersistence().get(selectQuery).getRows("UEBAUserBasedAlertFields");
                    while (itr.hasNext()) {
                        Row userRow = (Row) itr.next();
                        // Each user field is resolved by matching FIELD_NAME to COLUMNNAME in the
                        // same DataObject; any exception inside this loop ends it, and the columns
                        // already added are still returned.
                        Row columnDefinitionRow = dataObject.getRow("ADSUIColumnConfigurations",new Criteria(Column.getColumn("ADSUIColumnConfigurations","COLUMNNAME"),userRow.get("FIELD_NAME"),0));
                        columnDefinitionRow.set("COLUMN_TABLENAME", "AlertTable");
                        columnDefinitionRow.set("CLASS", "");
                        additionalCol.put(JSONUtil.rowToJSON(columnDefinitionRow));
                    }
                }catch(Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return additionalCol;
    }

    /**
     * Returns true when at least one UEBAUserBasedAlertFields row exists for the user; a
     * DataAccessException yields false, so callers fall back to the uncustomized column list.
     */
    private boolean hasCustomColumn(Long userId) {
        boolean result = false;
        SelectQuery selectQuery =new SelectQueryImpl(Table.getTable("UEBAUserBasedAlertFields"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields","USER_ID"), userId, 0));
        selectQuery.addSortColumn(new SortColumn("UEBAUserBasedAlertFields", "ORDER", true));
        try{
            result= !CommonUtil.getPersistence().get(selectQuery).isEmpty();
        } catch (DataAccessException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }
    /**
     * Column names kept from the base configuration when a user has customized columns; the list
     * comes from Arrays.asList, so add or remove calls on it throw UnsupportedOperationException.
     */
    public static final List<String> MANTATORY_COLUMN = Arrays.asList(new String[]{"INDEX_AND_ID", "NOTES", "ALERT_GENERATED_TIME", "MESSAGE", "ALERT_MESSAGE", "ALERT_SEVERITY", "ALERT_MESSAGE_KEYS"});

    /**
     * Returns a default column definition with display type FIXED, INDEX -1 and CONFIG_ID -1; a
     * failed put is logged, and the partly filled object is returned.
     */
    private JSONObject getNewCustomColumn() {
        JSONObject column = new JSONObject();
        try {
            // specific keys for adding a new customized column.
            column.put("CUSTOMEXPRESSION", "{}");
            column.put("COLUMN_TABLENAME", "AlertTable");
            column.put("ISINDICATOR", 0);
            column.put("DISPLAY_NAME", "");
            column.put("ISHTML", 0);
            column.put("COLUMN_DISPLAY_TYPE", "FIXED");
            column.put("ISSORTABLE", 0);
            column.put("IS_PSEUDO", false);
            column.put("IS_EXPORTABLE", true);
            column.put("INDEX", -1d);
            column.put("WEIGHT", 0d);
            column.put("CONFIG_ID", -1);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return column;
    }
}

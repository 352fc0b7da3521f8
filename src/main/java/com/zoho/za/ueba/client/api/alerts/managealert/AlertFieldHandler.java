/*
 * Stores and reads each user's choice and order of alert table columns. saveViewFields replaces
 * the user's rows in UEBAUserBasedAlertFields with the posted list. getViewFields reads those rows
 * back and merges them with the column configuration that getAllFields builds from getAllColumns.
 * The merge splits columns into fixed ones, selected ones in saved order, and every customizable
 * one with a selected flag. Until a user saves, getViewFields falls back to the configured
 * defaults.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertFieldHandler {

    /**
     * Deletes every saved field row of the user and then inserts one row per posted entry, so the
     * new list fully replaces the old one; returns true only when both the delete and the insert
     * finish without an exception.
     */
    public static boolean saveViewFields(Long userId, JSONArray body) {
        boolean status = false;
        try {
            DeleteQuery delquery = new DeleteQueryImpl("UEBAUserBasedAlertFields");
            delquery.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields", "USER_ID"), userId, 0));
            CommonUtil.getPersistence().delete(delquery);
            DataObject dataobj = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < body.length(); i++) {
                JSONObject field = body.getJSONObject(i);
                String key = field.optString("id", null);
                if (!key.equalsIgnoreCase("NOTES")) {
                    Row alertField = new Row("UEBAUserBasedAlertFields");
                    alertField.set("USER_ID", userId);
                    alertField.set("FIELD_NAME", key);
                    alertField.set("DISPLAY_NAME", field.optString("field", null));
                    // ORDER is the entry's position in body, counted before NOTES is skipped, so
                    // [A, NOTES, B] stores A as 1 and B as 3; the gap does no harm because reading
                    // sorts by this value.
                    alertField.set("ORDER", i + 1);
                    dataobj.addRow(alertField);
                }
            }
            CommonUtil.getPersistence().update(dataobj);
            status = true;
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return status;
    }

    /**
     * Returns disabledFields (names of FIXED columns), selectedFields (chosen columns in display
     * order) and customFields (every other column with a selected flag). Any exception before the
     * final puts leaves the returned object empty.
     */
    public static JSONObject getViewFields(Long userId, String view, ADSResourceBundle rb) {
        JSONObject fields = new JSONObject();
        try {
            JSONArray custonFields = new JSONArray();
            TreeMap<Integer, JSONObject> staticFieldsJson = new TreeMap<>();
            List<String> staticFields = new ArrayList<>();
            List<String> userFieldList = new ArrayList<>();
            Map<String, Integer> orderMap = new HashMap<>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserBasedAlertFields"));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields", "USER_ID"), userId, 0));
            // Rows come back in ascending ORDER, and orderMap keeps each field's stored order for
            // sorting the selected list below.
            query.addSortColumn(new SortColumn("UEBAUserBasedAlertFields", "ORDER", true));
            Iterator it = CommonUtil.getPersistence().get(query).getRows("UEBAUserBasedAlertFields");
            while (it.hasNext()) {
                Row field = (Row) it.next();
                String fieldName = field.get("FIELD_NAME").toString();
                userFieldList.add(fieldName);
                orderMap.put(fieldName, (Integer) field.get("ORDER"));
            }
            JSONArray defaultarr = getAllFields(view, rb);
            for (int i = 0; i < defaultarr.length(); i++) {
                JSONObject column = defaultarr.getJSONObject(i);
                // COLUMN_DISPLAY_TYPE and CLASS have already gone through the resource bundle in
                // getAllFields, so these checks compare the bundle's output.
                if (column.optString("COLUMN_DISPLAY_TYPE", null).equals("FIXED")) {
                    staticFields.add(column.optString("COLUMNNAME", null));
                } else {
                    JSONObject field = new JSONObject();
                    field.put("id", column.optString("COLUMNNAME", null));
                    field.put("field", rb.getString(column.optString("DISPLAY_KEY", null)));
                    field.put("title", column.optString("DISPLAY_KEY", null));
                    // With no saved rows, every column whose CLASS is not hidden is selected by
                    // default; once the user has saved, exactly the saved columns are selected,
                    // hidden ones included, and all the others are listed as unselected.
                    if (!(userFieldList.isEmpty() && column.optString("CLASS", null).equals("hidden"))
                        && (userFieldList.isEmpty() || userFieldList.contains(column.optString("COLUMNNAME", null)))) {
                        field.put("selected", true);
                        custonFields.put(field);
                        // The TreeMap key is the saved ORDER, or for defaults the column's index
                        // in defaultarr, so selectedFields follows the user's order or else the
                        // configuration order; e.g. saved A at 3 and B at 1 yields [B, A].
                        staticFieldsJson.put(orderMap.getOrDefault((column.optString("COLUMNNAME", null)), i), field);
                    } else {
                        field.put("selected", false);
                        custonFields.put(field);
                    }
                }
            }
            JSONArray options = new JSONArray();
            for (Map.Entry<Integer, JSONObject> entry : staticFieldsJson.entrySet()) {
                options.put(entry.getValue());
            }
            fields.put("disabledFields", new JSONArray(staticFields));
            fields.put("selectedFields", options);
            fields.put("customFields", custonFields);
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return fields;
    }

    /**
     * Builds one JSON object per configured column of the named table, passing the display key,
     * display type and class through the resource bundle; an exception stops the loop and returns
     * the columns converted so far.
     */
    public static JSONArray getAllFields(String columnId, ADSResourceBundle rb) {
        JSONArray response = new JSONArray();
        try {
            Iterator it = getAllColumns(columnId);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                JSONObject column = new JSONObject();
                column.put("COLUMNNAME", r.get("COLUMNNAME").toString());
                column.put("DISPLAY_KEY", rb.getString(r.get("DISPLAY_KEY").toString()));
                column.put("COLUMN_DISPLAY_TYPE", rb.getString(r.get("COLUMN_DISPLAY_TYPE").toString()));
                column.put("CLASS", rb.getString(r.get("CLASS").toString()));
                response.put(column);
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return response;
    }

    /**
     * Joins column configurations to their table on TABLEID and keeps rows whose table NAME equals
     * tableName and that pass the INDEX condition. Rows are sorted by CONFIG_ID ascending, which
     * sets the default column order, and query errors are thrown to the caller.
     */
    public static Iterator getAllColumns(String tableName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
        query.addSelectColumn(new Column("ADSUIColumnConfigurations", "*"));
        query.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[] { "TABLEID" }, new String[] { "TABLEID" },
            2));
        Criteria tableCriteria = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), (tableName), 0);
        Criteria indexCriteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "INDEX"), (0), 4);
        query.setCriteria(tableCriteria.and(indexCriteria));
        query.addSortColumn(new SortColumn("ADSUIColumnConfigurations", "CONFIG_ID", true));
        return CommonUtil.getPersistence().get(query).getRows("ADSUIColumnConfigurations");
    }
}

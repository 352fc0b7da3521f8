/*
 * Static helpers for alert display and lookup. Alert messages are formatted in two passes:
 * resource-bundle keys plus the masked entity name are substituted first, then ###millis### tokens
 * become formatted dates. Notes are built as maps, as JSON, or as a quoted literal string. The
 * card, entity and column lookups catch and log their own exceptions and return an empty list, an
 * empty string or the given default.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.util.MapFormat;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAlertUtil {
    
    /**
     * Captures the digits between two ### markers, so at=###1522344099### yields 1522344099; the
     * escaped # is matched literally.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("\\###(\\d+)\\###");

    /**
     * Key and entity-name substitution runs only when keys is non-empty, but time tokens are
     * replaced in every case; the entity name is written after the bundle values, so it wins over
     * a key with the same name.
     */
    public static String getFormattedAlertMsg(String alertMsg, List<String> keys, ADSResourceBundle rb, Long entityId, String roleName) {
        if (!keys.isEmpty()) {
            HashMap<String, String> keyValueMap = new HashMap<String, String>();
            for (String key : keys) {
                keyValueMap.put(key, rb.getString(key));
            }
            keyValueMap.put("UEBA_ENTITY_NAME", getMaskedEntityName(entityId, roleName));
            alertMsg = MapFormat.format(alertMsg, keyValueMap);
        }
        return timePatternFormat(alertMsg);
    }

    /**
     *
     * The format is used to replace the time keys in the input string pattern -> ###(\d+)### <br>
     * For example consider the below message <br>
     * MALICIOUS APP installation: on device=android_device,os=Android, model=Google Android SDK built for x86, at="###1522344099### IST"<br>
     * the time key will be replaced by the formatted date<br>
     * <b>Eg</b> Sun Mar 11 01:20 PM
     */
    private static String timePatternFormat(String text) {
        // appendReplacement and appendTail copy the text around each match into the buffer, so
        // only the token itself is replaced.
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = TIME_PATTERN.matcher(text);
        while (matcher.find()) {
            String pattern = matcher.group(1);
            // A digit run too long for a long makes parseLong throw NumberFormatException, which
            // is not caught here.
            String replacement = DateTimeUtil.formatDate(Long.parseLong(pattern));
            // quoteReplacement keeps any $ or backslash in the formatted date from being read as a
            // group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);

        return buffer.toString();
    }
    public static JSONArray notesArray(List<Map<String,Object>> notesList,Locale locale) {
        JSONArray notesArray = new JSONArray();
        try {
            // Any exception, for example TIME_OF_NOTE not being a Long, ends the loop, and the
            // notes converted so far are returned.
            for(Map<String,Object> note:notesList) {
                JSONObject noteObj = new JSONObject();
                noteObj.put("userId", note.get("TECHNICIAN_ID"));
                noteObj.put("userName", note.get("TECHNICIAN_NAME"));
                // time_value is the locale-formatted date for display, while time_key keeps the
                // raw milliseconds.
                noteObj.put("time_value", DateTimeUtil.formatDate((Long)note.get("TIME_OF_NOTE"), locale));
                noteObj.put("time_key", note.get("TIME_OF_NOTE"));
                noteObj.put("value", note.get("NOTE"));
                notesArray.put(noteObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return notesArray;
    }
    /**
     * Uses the same four keys that notesArray reads, and stamps the note with the current time.
     */
    public static Map<String,Object> noteMap(Long userId, String userName, String noteStr) {
        Map<String,Object> note = new HashMap<String, Object>();
        note.put("TECHNICIAN_ID", userId);
        note.put("TECHNICIAN_NAME", userName);
        note.put("TIME_OF_NOTE", System.currentTimeMillis());
        note.put("NOTE", noteStr);
        return note;
    }
    /**
     * Builds a single note in a quoted-key literal form, with the time followed by the L suffix.
     * Backslashes and apostrophes in values are escaped with a backslash.
     */
    public static String getNoteArrayString(Long userId,String userName, String noteStr) {
        // Example: userId 5, userName O'Neil and note hi give
        // ['TECHNICIAN_ID':5,'TECHNICIAN_NAME':'O\'Neil','TIME_OF_NOTE':<now>L, 'NOTE':'hi']; a
        // null name is appended as the text null.
        String jsonNote = new StringBuilder().append("['").append("TECHNICIAN_ID").append("':").append(userId).append(",'").append("TECHNICIAN_NAME").append("':'").append(escapeQuoted(userName))
                .append("','").append("TIME_OF_NOTE").append("':").append(System.currentTimeMillis()).append("L, 'NOTE':'").append(escapeQuoted(noteStr))
                .append("']").toString();
        return jsonNote;
    }

    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before apostrophes are escaped; in the other order, the
        // backslash added before each apostrophe would itself be doubled.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    public static String getCardName(Long cardId,ADSResourceBundle rb,String defaultvalue) {
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("UEBACardCatalog", crit);
            if(dobj.isEmpty()) {
                return defaultvalue;
            }
            String cardName = dobj.getFirstValue("UEBACardCatalog", "CARD_NAME").toString();
            // The stored CARD_NAME is used as a resource-bundle key; a missing card or any
            // exception returns defaultvalue.
            return rb.getString(cardName);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return defaultvalue;
    }
    public static List<Long> getCardIds(String entityName,String languageSuffix) {
        List<Long> cardIds = new ArrayList<Long>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        // The matched column name is CARD_NAME plus languageSuffix, so each language has its own
        // name column.
        query.setCriteria(new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME" + languageSuffix), entityName, 12, false));
        
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while(dataset.next()) {
                // Reads the first and only selected column, CARD_ID.
                cardIds.add(dataset.getAsLong(1));
            }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            // Closes the result set and connection on every path; after a failure, the ids read so
            // far are returned.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return cardIds;
    }
    
    public static String getMaskedEntityName(Long entityId,String roleName) {
        String value = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit);
            if(!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("UEBAUniqueEntitiesTable");
               // The entity's numeric type selects the field name for masking, and the role name
               // is passed through with it; no row or any error returns an empty string.
               value = DataMaskUtil.getHashValue(row.get("ENTITY_NAME").toString(), DataMaskUtil.getFieldName(Integer.parseInt(row.get("ENTITY_TYPE").toString())), roleName);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return value;
    }
    public static List<Long> getEntityIds(String entityName) {
        List<Long> entityIds = new ArrayList<Long>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
        query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
        query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), entityName, 12, false));
        
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while(dataset.next()) {
                // Only ENTITY_ID is selected, so column 1 is that id; the result set and
                // connection are closed in finally, as in getCardIds.
                entityIds.add(dataset.getAsLong(1));
            }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return entityIds;
    }
    
    public static JSONArray alertsColumns() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
        query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_NAME"));
        query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"));
        // Keeps only columns that have a row in UEBAAlertsColumnMap, and the sort puts them in
        // ascending PRIORITY_ID order.
        query.addJoin(new Join("UEBAColumns","UEBAAlertsColumnMap", new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 2));
        query.addSortColumn(new SortColumn(Column.getColumn("UEBAAlertsColumnMap", "PRIORITY_ID"), true));
        JSONArray columnsMap = new JSONArray();
        // DBRetriever adds the query results to columnsMap, which is returned as filled.
        DBRetriever.executeQueryRelAPI(query, columnsMap);
        return columnsMap;
    }

}

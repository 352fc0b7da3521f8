/*
 * Keeps a process-wide set of field names whose values are replaced by salted SHA-256 hashes when
 * shown to the auditor role. The set is loaded from enabled UEBADataMaskFields rows and then
 * widened with fixed aliases and with host and user pivot columns from UEBAColumns. Because of
 * this, setMaskedFields must run before getOtherFieldNameList can see USERNAME, HOSTNAME, DOMAIN
 * or IP Address. The salt is stored in privacy settings as the Arrays.toString text of 16 bytes;
 * setSalt writes it, and setMessageDigest reads it back into one shared digest that getHash reuses
 * under a lock. Failures are logged and swallowed throughout.
 */
package com.zoho.za.ueba.client.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.za.ueba.client.api.settings.PrivacySettingsHandler;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataMaskUtil {

    /**
     * Filled by setMaskedFields(false) and getOtherFieldNameList; getHashValue masks only the
     * names found here.
     */
    public static Set<String> maskedFields = new HashSet<>();
    /**
     * Filled only when setMaskedFields(true) runs, plus the user-name aliases. It is never
     * cleared, so repeated loads accumulate.
     */
    private static Set<String> allFieldList = new HashSet<>();
    /**
     * Shared by all callers and already primed with the salt, so its next digest covers the salt
     * and then the value. It stays null if setMessageDigest failed.
     */
    static MessageDigest messageDigest = null;
    private static byte[] digestSalt = null;

    /**
     * Loads the enabled mask fields first, then builds the digest from the stored salt; a failure
     * in either step is logged and not rethrown.
     */
    public static void initialize() {
        try {
            setMaskedFields(false);
            setMessageDigest();
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

    public static Set<String> getMaskedFields() {
        return maskedFields;
    }

    public static Set<String> getAllMaskFields() {
        return allFieldList;
    }

    /**
     * With false, clears maskedFields and reloads it from enabled rows only. With true, adds every
     * row's name to allFieldList and leaves maskedFields as it is, though the alias steps below
     * still run against its current content.
     */
    public static void setMaskedFields(Boolean allField) {

        DataSet dataset = null;
        Connection connection = null;
        if (!allField) maskedFields.clear();

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBADataMaskFields"));
            selectQuery.addSelectColumn(Column.getColumn("UEBADataMaskFields", "FIELD_NAME"));
            if (!allField) {
                selectQuery.setCriteria(new Criteria(Column.getColumn("UEBADataMaskFields", "IS_ENABLED"), true, 0));
            }

            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataset != null && dataset.next()) {
                if (!allField) {
                    maskedFields.add(dataset.getAsString("FIELD_NAME"));
                } else {
                    allFieldList.add(dataset.getAsString("FIELD_NAME"));
                }
            }
            // When the user-name field is masked, its display and log aliases are masked too, and
            // those aliases are also added to allFieldList.
            if (maskedFields.contains("USERNAME")) {
                List<String> maskFieldList = Arrays.asList("User's Full Name", "cs_username", "CALLER");
                maskedFields.add("User Name");
                maskedFields.addAll(maskFieldList);
                allFieldList.addAll(maskFieldList);
            }
            if (maskedFields.contains("requestParameters_bucketName")) {
                maskedFields.add("resource_labels_bucket_name");
                maskedFields.add("BUCKETNAME");
            }
            // Runs last because it reads the names just loaded to decide which pivot columns and
            // aliases to add.
            getOtherFieldNameList();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
    }

    private static void setMessageDigest() {

        try {
            byte[] salt = new byte[16];
            // The stored salt is the Arrays.toString form of the byte array
            String[] dataMaskSalt = PrivacySettingsHandler.getSaltValue().replace("[", "").replace("]", "").split(", ");
            for (int i = 0, val = dataMaskSalt.length; i < val; i++) {
                if (!dataMaskSalt[i].isEmpty()) salt[i] = Byte.parseByte(dataMaskSalt[i]);
            }
            digestSalt = salt;
            messageDigest = MessageDigest.getInstance("SHA-256");
            // The salt is fed into the shared digest. digest() resets it afterwards, so getHash
            // feeds the salt in again after each hash.
            messageDigest.update(salt);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Stores a fresh random salt in privacy settings, in the text form that setMessageDigest
     * parses. The live digest keeps its old salt until setMessageDigest runs again.
     */
    public static void setSalt() {

        try {
            PrivacySettingsHandler.updateSalt(Arrays.toString(generateSalt()));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private static byte[] generateSalt() {

        byte[] salt = new byte[16];
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.nextBytes(salt);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return salt;
    }

    /**
     * Returns value unchanged unless roleName equals auditor (ignoring case) and fieldName is
     * masked; in that case it returns the hash. Any exception, such as a null roleName or an unset
     * digest, is logged and gives an empty string.
     */
    public static String getHashValue(String value, String fieldName, String roleName) {

        String hash = "";
        try {
            if (!roleName.equalsIgnoreCase("auditor") || !maskedFields.contains(fieldName)) return value;
            hash = getHash(value);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return hash;
    }

    /**
     * Synchronized because the digest is shared and stateful. digest hashes the preloaded salt
     * followed by the UTF-8 value and then resets, so the salt is fed in again for the next
     * caller. The positive BigInteger drops leading zeros, so the hex text can be shorter than 64
     * characters.
     */
    public static synchronized String getHash(String value) {
        byte[] digest = messageDigest.digest(value.getBytes(StandardCharsets.UTF_8));
        messageDigest.update(digestSalt);
        return new BigInteger(1, digest).toString(16);
    }

    /**
     * 0 maps to USERNAME; any other value maps to HOSTNAME.
     */
    public static String getFieldName(int entityType) {
        return entityType == 0 ? "USERNAME" : "HOSTNAME";
    }

    // Adds the host and user pivot columns, plus domain and IP aliases, to the masked fields
    public static void getOtherFieldNameList() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_NAME").distinct());
            query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
            query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_TYPE"));

            // Pairs each column with its pivot entry by COLUMN_ID.
            Join join = new Join("UEBAColumns", "UEBAPivotColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 2);
            query.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 1, 5);
            query.setCriteria(criteria);

            Connection connection = null;
            DataSet dataset = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataset != null && dataset.next()) {
                    String fieldName = dataset.getAsString(1);
                    // A host-type column is masked only if HOSTNAME is masked, and a user-type
                    // column only if USERNAME is; other types are ignored.
                    if ((dataset.getAsLong("COLUMN_TYPE").longValue() == UEBAColumnType.HOST.getType()) && maskedFields.contains("HOSTNAME")) {
                        maskedFields.add(fieldName);
                    } else if ((dataset.getAsLong("COLUMN_TYPE").longValue() == UEBAColumnType.USER.getType()) && maskedFields.contains("USERNAME")) {
                        maskedFields.add(fieldName);
                    }
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataset, connection);
            }

            // Alias expansion still runs when the query above failed, because that failure is
            // caught by the inner handler.
            if (maskedFields.contains("DOMAIN")) {
                maskedFields.addAll(EventUserMapping.DOMAIN_ALIASES);
            }

            if (maskedFields.contains("IP Address")) {
                maskedFields.add("SOURCE_IP");
                maskedFields.add("IPADDRESS");
            }
        } catch (Exception e) {
            LogWriter.SERVEROUT.severe(LogWriter.getStackTrace(e));
        }
    }
}

/*
 * Fills per-locale translation columns for the tables listed in I18NTableColumnsConfiguration.
 * Each configuration row names a table, a key column and an optional base name for the value
 * columns. For every configured locale whose language is not "--", copyKeyValues adds a nullable
 * NCHAR(400) column named base_language_country if missing. Unless COLUMN_CREATION_ONLY is set, it
 * then writes each row's translated key into that column. Cells that already hold text are left
 * alone, so reruns only fill gaps. Exceptions are caught per configuration row, so one bad row
 * does not stop the rest.
 */
package com.zoho.za.ueba.server.i18n;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class I18NKeyValuesHandler {

    private I18NKeyValuesHandler() {
    }

    public static void processI8NTableColumnsConfiguration() {
        try {
            LogWriter.GENERAL.info("Going to process I18N columns in table");
            // A null criteria fetches every configuration row.
            DataObject dObj = CommonUtil.getPersistence().get("I18NTableColumnsConfiguration", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("I18NTableColumnsConfiguration");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    copyKeyValues(row);
                }
            }
            LogWriter.GENERAL.info("Process of I18Ntablecolumns completed");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    private static void copyKeyValues(Row row){
        try {
            String tableName = row.get("TABLE_NAME").toString();
            String columnName = row.get("COLUMN_NAME").toString();
            Object valCol = row.get("VALUE_COLUMN_NAME");
            // Without VALUE_COLUMN_NAME the key column name becomes the base, so key column NAME
            // with locale de/DE gives column NAME_de_DE.
            String valueColumn = valCol!=null ? valCol.toString():columnName;
            
            // A null in this column makes the cast or unboxing throw, which ends processing of
            // this configuration row through the catch below.
            boolean columnCreationOnly = ((Boolean) row.get("COLUMN_CREATION_ONLY")).booleanValue();
            
            
             // Prefix and suffix wrap the stored key before the bundle lookup, and null means
             // none.
             Object prefixInclude = row.get("PREFIX_INCLUDE");
             Object suffixInclude = row.get("SUFFIX_INCLUDE");
            
            LogWriter.GENERAL.log(Level.INFO, "Process I18N Key column {0} of table {1} ", new Object[]{columnName, tableName});

            JSONArray locale_list = I18NUtil.getLocaleSettings();

            for(int i=0;i<locale_list.length();i++){
                JSONObject localeInfo = locale_list.getJSONObject(i);
                String language = localeInfo.get("LANGUAGE").toString();
                String country = localeInfo.get("COUNTRY").toString();
                // Entries with language "--" are skipped and get no column.
                if (!language.equals("--")) {

                    String valueColumnName = valueColumn+"_"+language+"_"+country;
                    ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(new Locale(language, country));
                    LogWriter.GENERAL.log(Level.INFO,"Process I18N Key column {0} to column {1}",new Object[]{columnName, valueColumnName});
  
                    // The column is added once, and later runs find it and go straight to filling.
                    if (!DBUtil.isColumnExists(tableName, valueColumnName)) {
                        ColumnDefinition colDef = new ColumnDefinition();
                        colDef.setColumnName(valueColumnName);
                        colDef.setDataType("NCHAR");
                        colDef.setMaxLength(400);
                        colDef.setNullable(true);
                        AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName);
                        alterQuery.addColumn(colDef);
                        CommonUtil.getPersistence().alterTable(alterQuery);
                    }
                    if(!columnCreationOnly){
                        // Reads every row of the target table again for each locale.
                        DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                        if (!dObj.isEmpty()) {
                            Iterator iter = dObj.getRows(tableName);
                            while (iter.hasNext()) {
                                Row updateRow = (Row) iter.next();
                                String i18nkey = updateRow.get(columnName).toString();
                                if(prefixInclude!=null){
                                    // For example, prefix "ueba.", stored key "login" and suffix
                                    // ".label" give the lookup key "ueba.login.label".
                                    i18nkey = prefixInclude+i18nkey;
                                }
                                if(suffixInclude!=null){
                                    i18nkey = i18nkey+suffixInclude;
                                }
                                // A result equal to the lookup key is treated as no translation,
                                // and the raw stored key, without prefix or suffix, is written
                                // instead.
                                String i18nValue =  rb.getString(i18nkey);

                                // Only null or empty target cells are written, so existing
                                // translations are preserved.
                                if(updateRow.get(valueColumnName)==null || ((String)updateRow.get(valueColumnName)).isEmpty()){
                                    updateRow.set(valueColumnName,i18nValue.equals(i18nkey) ? updateRow.get(columnName):i18nValue);
                                    dObj.updateRow(updateRow);
                                }

                            }
                            // Each locale gets a single persistence update after all its rows are
                            // changed in memory.
                            CommonUtil.getPersistence().update(dObj);
                        }

                    }
                }
            }
            
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }  
}

/*
 * Static helpers that read report and user export settings through the persistence layer.
 * getReportID finds a report configuration by a profile name built from a host name.
 * getExportPasswordForUser builds on getUserPersonalDO, which joins the login table to the
 * personal-settings table on LOGIN_ID and filters by user ID. Each lookup logs any exception and
 * returns null instead of throwing, so callers must be ready for null.
 */
package com.zoho.za.ueba.client.api.export.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils {

    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());
    /**
     * Public and mutable; lookups against it are case-sensitive, so "csv" does not match "CSV".
     */
    public static Set<String> exportTypes = new HashSet<>(Arrays.asList("CSV", "PDF", "XLS", "HTML"));

    /**
     * Static synchronized, so it locks on the class and concurrent calls run one at a time. The
     * profile name is the host name plus "_Profile": host "web01" gives "web01_Profile". Any
     * exception during the read or the Long cast is logged at FINE and turned into null.
     */
    public static synchronized Long getReportID(String hostName) {
        try {
            DataObject obj = DataAccess.get("ReportConfig", new Criteria(new Column("ReportConfig", "PROFILENAME"), hostName + "_Profile", 0));
            return (Long) (obj.getFirstValue("ReportConfig", "REPORTID"));
        } catch (Exception ee) {
            LOGGER.log(Level.FINE, "Exception occured while getting reportID for dashboard drilldown. No REPORTID present in ReportConfig table for host : " + hostName, ee);
            return null;
        }
    }
    
    public static String getExportPasswordForUser(Long userId) {
        // A null user ID skips the query entirely and yields null.
        if(userId!=null) {
            try {
                DataObject exportPasswordDO = getUserPersonalDO(userId);
                // Both a failed query (null) and a result without any UEBAUsersPersonal rows mean
                // no export password can be read.
                if (exportPasswordDO == null || !exportPasswordDO.containsTable("UEBAUsersPersonal")) {
                    return null;
                }
                return (String) exportPasswordDO.getFirstValue("UEBAUsersPersonal", "EXPORT_PASSWORD");
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while getting export password for user : {0}, and exception is : {1}", new Object[]{userId, e.getMessage()});
                return null;
            }
        }
        return null;
    }
    
    public static DataObject getUserPersonalDO(Long userId) {
        try {
            String[] loginId = {"LOGIN_ID"}; //NO I18N
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
            sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sql.addSelectColumn(Column.getColumn("UEBAUsersPersonal", "*"));
            // Both sides of the join use the same LOGIN_ID column name, so one array serves as
            // source and target columns.
            sql.addJoin(new Join("AaaLogin", "UEBAUsersPersonal", loginId, loginId, 2));
            sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
            return PersistenceUtil.getPersistence().get(sql);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting export password DO for user : {0}, and exception is : {1}", new Object[]{userId, e.getMessage()});
            return null;
        }
    }
    
    
}

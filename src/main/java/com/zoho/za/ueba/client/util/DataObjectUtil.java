/*
 * Looks up GENVALUES numbers in the UVHValues table by table name and pattern, either for one
 * pattern or for a batch of patterns in a single query. Both lookups go through the persistence
 * layer from CommonUtil, log any exception and return null instead of throwing.
 */
package com.zoho.za.ueba.client.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Iterator;

public class DataObjectUtil {

    private DataObjectUtil() {}

    /**
     * Returns the GENVALUES of the row that getRow yields for the given table and pattern, or null
     * when nothing matches or the lookup fails.
     */
    public static Long getUVHValues(String tableName, String uvhString) {
        Long uvh = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, 0));

            DataObject dataObject = CommonUtil.getPersistence().get("UVHValues", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("UVHValues");
                uvh = (Long) row.get("GENVALUES");
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return uvh;
    }

    /**
     * The result holds one entry per matching row, so patterns with no row are simply absent and
     * the array can be shorter than uvhStrings. A null result means no rows or a failure.
     */
    public static Long[] getUVHValues(String tableName, String[] uvhStrings) {
        Long[] uvHs = null;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UVHValues"));
            query.addSelectColumn(Column.getColumn("UVHValues", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhStrings, 8));
            query.setCriteria(criteria);
            // Sorting by PATTERN makes the output follow the pattern sort, not the order of
            // uvhStrings. Pairing results with inputs by index holds only if uvhStrings is already
            // in that order and every pattern matched.
            query.addSortColumn(new SortColumn(Column.getColumn("UVHValues", "PATTERN"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // Sizing the array from the row count keeps the index in the loop below within
                // bounds.
                int count = dataObject.size("UVHValues");
                uvHs = new Long[count];
                int i = 0;
                Iterator iterator = dataObject.getRows("UVHValues");
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    uvHs[i] = (Long) row.get("GENVALUES");
                    i++;
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return uvHs;
    }
}

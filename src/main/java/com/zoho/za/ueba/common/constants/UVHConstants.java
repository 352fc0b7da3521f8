/*
 * Loads a name-to-number table once, when the class is first initialized. The static block reads
 * every UVHConstants row, then fetches the matching UVHValues rows in one query whose criteria OR
 * together one table-name-and-pattern pair per constant. It then maps each CONSTANT_NAME to its
 * GENVALUES, and get reads that map afterwards.
 */
package com.zoho.za.ueba.common.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UVHConstants {
	private UVHConstants() {}
	/**
	 * The map is written only during class initialization, and that initialization finishes before
	 * any other thread can use the class, so later get calls see the filled map.
	 */
	private static final Map<String, Long> UVH_CONSTANTS = new HashMap<>();
	// Resolves each configured constant to its generated UVH value
	static {
		try {
			DataObject constantDO = CommonUtil.getPersistence().get("UVHConstants", (Criteria) null);
			Iterator itr = constantDO.getRows("UVHConstants");
			Criteria criteria = null;
			while (itr.hasNext()) {
				Row constantRow = (Row) itr.next();
				Criteria crit = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), constantRow.get("UVH_TABLE_NAME"), 0);
				crit = crit.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), constantRow.get("UVH_PATTERN"), 0));
				criteria = DBUtil.combineCriteriaByOR(criteria, crit);
			}
			DataObject dObj = CommonUtil.getPersistence().get("UVHValues", criteria);
			// A fresh iterator is needed because the first pass used up the previous one. This
			// pass matches each constant against the rows already fetched instead of querying once
			// per constant.
			itr = constantDO.getRows("UVHConstants");
			while (itr.hasNext()) {
				Row constantRow = (Row) itr.next();
				Criteria crit = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), constantRow.get("UVH_TABLE_NAME"), 0);
				crit = crit.and(new Criteria(Column.getColumn("UVHValues",  "PATTERN"), constantRow.get("UVH_PATTERN"), 0));
				Row row = dObj.getRow("UVHValues", crit);
				UVH_CONSTANTS.put((String) constantRow.get("CONSTANT_NAME"), (Long) row.get("GENVALUES"));
			}
		} catch (Exception e) {
			// Any exception in either pass is logged and ends loading, so constants after the
			// failing row are left absent and get returns null for them.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}
	public static Long get(String key) {
		return UVH_CONSTANTS.get(key);
	}
    /**
     * These string fields are compile-time constants, so reading them does not initialize the
     * class or run the database queries above.
     */
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
	public static final String ROLE_OPERATOR = "ROLE_OPERATOR";
	public static final String ROLE_AUDITOR = "ROLE_AUDITOR";
	public static final String MODULE_CUSTOM_REPORT = "MODULE_CUSTOM_REPORT";
    public static final String ADSACTION_SETTINGS = "ADSACTION_SETTINGS";
	public static final String ADSACTIONTYPE_LHS_MENU = "ADSACTIONTYPE_LHS_MENU";
	public static final String CATEGORY_CUSTOM_REPORT = "CATEGORY_CUSTOM_REPORT";
	public static final String GROUP_CUSTOM_REPORT = "GROUP_CUSTOM_REPORT";
	public static final String CARD_OVER_ALL_ANOMALIES = "CARD_OVER_ALL_ANOMALIES";
    public static final String COLUMN_ANOMALY_MSG = "COLUMN_ANOMALY_MSG";
    public static final String COLUMN_SUBCAT_NAME = "COLUMN_SUBCAT_NAME";
    public static final String COLUMN_VIEW_DETAILS = "COLUMN_VIEW_DETAILS";
}

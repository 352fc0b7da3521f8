package com.zoho.za.ueba.server.adsync;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.TableName;
import com.zoho.za.ueba.common.db.DBUtil;

/**
 * Holds the tables a domain keeps for itself. Each one is a copy of its base table named
 * base + "_" + domainId (for domain 5, UEBAADUserDetails_5). They do not exist until the first
 * sync of the domain, which creates them before any row is written.
 */
public class DomainTablesHandler
{
	/**
	 * Base tables copied per domain. The group, group member and unique entity tables stay shared
	 * (only their "_domainId_temp" copies are per domain, made by SyncImpl), and the static group
	 * copies are made by StaticGroupsSync.
	 */
	private static final String[] DOMAIN_TABLES = { TableName.UEBA_AD_USER_DETAILS };

	private DomainTablesHandler()
	{
	}

	/**
	 * True when this is the first sync of the domain, that is when any of its own tables is not
	 * there yet.
	 */
	public static boolean isInitSync(long domainId)
	{
		for (String baseTable : DOMAIN_TABLES)
		{
			// A single missing table is enough, so a domain whose tables were only partly created
			// counts as a first sync again.
			if (!DBUtil.isTableExists(baseTable + "_" + domainId))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the domain's own copy of each base table (columns, primary key and indexes). Tables
	 * already there are left as they are.
	 */
	public static void createDomainTables(long domainId)
	{
		for (String baseTable : DOMAIN_TABLES)
		{
			String tableName = baseTable + "_" + domainId;
			if (!DBUtil.isTableExists(tableName))
			{
				LogWriter.ADSYNC.info("Creating table " + tableName);
				// createTableCopy takes only the suffix. It must build the same base + "_" +
				// domainId name that was checked above, or the check would never see the copy.
				DBUtil.createTableCopy(baseTable, "_" + domainId);
			}
		}
	}
}

// Stand-in for the product framework's ADSDomainHandler: the configured Active Directory domains, rows of
// ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME, DOMAIN_FLAT_NAME, DOMAIN_DNS_NAME, CREDENTIAL_ID,
// DC_LIST = comma-separated domain controllers, ...) and their credentials in ADSCredentials
// (CREDENTIAL_ID, USER_NAME, PASSWORD).
package com.manageengine.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSDomainHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static final String tableName = "ADSDomainConfiguration";

	public static final String credentialsTableName = "ADSCredentials";

	private static JSONObject toJSON(Row row)
	{
		JSONObject json = new JSONObject();
		for (Object column : row.getColumns())
		{
			Object value = row.get(column.toString());
			json.put(column.toString(), value == null ? JSONObject.NULL : value);
		}
		return json;
	}

	private static Row getDomainRow(String domainName) throws Exception
	{
		if (domainName == null)
		{
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0, false);
		criteria = criteria.or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, 0, false));
		criteria = criteria.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, 0, false));
		DataObject dobj = CommonUtil.getPersistence().get(tableName, criteria);
		return dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
	}

	/**
	 * The domain's row (matched by DOMAIN_NAME, DOMAIN_FLAT_NAME or DOMAIN_DNS_NAME, ignoring case)
	 * as JSON; an empty object when the domain is not configured.
	 */
	public static JSONObject getDomainDetails(String domainName)
	{
		try
		{
			Row row = getDomainRow(domainName);
			if (row != null)
			{
				return toJSON(row);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read domain " + domainName, e);
		}
		return new JSONObject();
	}

	/**
	 * The domain's row by DOMAIN_ID as JSON; an empty object when there is none.
	 */
	public static JSONObject getDomainDetailsFromID(Long domainId)
	{
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0));
			if (!dobj.isEmpty())
			{
				return toJSON(dobj.getFirstRow(tableName));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read domain " + domainId, e);
		}
		return new JSONObject();
	}

	/**
	 * The domain's controllers (DC_LIST); the domain's DNS name (or name) when none is listed, so
	 * that the name service finds a controller. Empty when the domain is not configured.
	 */
	public static List<String> getDCList(String domainName)
	{
		List<String> dcList = new ArrayList<String>();
		try
		{
			Row row = getDomainRow(domainName);
			if (row == null)
			{
				return dcList;
			}
			Object list = row.getColumns().contains("DC_LIST") ? row.get("DC_LIST") : null;
			if (list != null)
			{
				for (String dc : list.toString().split(","))
				{
					if (!dc.trim().isEmpty())
					{
						dcList.add(dc.trim());
					}
				}
			}
			if (dcList.isEmpty())
			{
				Object dnsName = row.getColumns().contains("DOMAIN_DNS_NAME") ? row.get("DOMAIN_DNS_NAME") : null;
				dcList.add(dnsName != null && !dnsName.toString().isEmpty() ? dnsName.toString() : String.valueOf(row.get("DOMAIN_NAME")));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the controllers of " + domainName, e);
		}
		return dcList;
	}

	/**
	 * {CREDENTIAL_ID, USER_NAME, PASSWORD}, or null.
	 */
	public static JSONObject getCredential(Long credentialId)
	{
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get(credentialsTableName, new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, 0));
			if (!dobj.isEmpty())
			{
				return toJSON(dobj.getFirstRow(credentialsTableName));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read credential " + credentialId, e);
		}
		return null;
	}

	/**
	 * Removes the domain's row and its credential.
	 */
	public static Boolean deleteDomain(String domainName, boolean[] flags)
	{
		try
		{
			Row row = getDomainRow(domainName);
			if (row == null)
			{
				return Boolean.FALSE;
			}
			Persistence persistence = CommonUtil.getPersistence(flags);
			Object credentialId = row.get("CREDENTIAL_ID");
			persistence.delete(new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), row.get("DOMAIN_ID"), 0));
			if (credentialId != null)
			{
				persistence.delete(new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, 0));
			}
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot delete domain " + domainName, e);
		}
		return Boolean.FALSE;
	}
}

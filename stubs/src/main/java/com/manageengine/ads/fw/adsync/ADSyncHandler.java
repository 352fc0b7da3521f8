// Stand-in for the host framework's Active Directory synchronizer: reads the domain's users, groups and
// memberships over LDAP (ADSNativeHandler, JNDI) from the domain controller the domain settings name,
// and hands each entry to the product's ADSyncDefaultImpl. What to read per object type comes from the
// domain's rows in ADSADSyncObjects (SEARCH_STRING, BASE_DN) and ADSADSyncObjAttributes
// (ATTRIB_LDAP_NAME), with built-in defaults when a type has no row. Every sync reads the current state
// in full: a plain LDAP server offers no change tracking, so deleted objects and removed members are
// not reported; group members are reported as added ("member;range=1-1").
package com.manageengine.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.ServiceUnavailableException;

public class ADSyncHandler
{
	private static final Logger LOGGER = Logger.getLogger(ADSyncHandler.class.getName());

	private static final String USER_FILTER = "(&(objectClass=user)(objectCategory=person))";
	private static final String GROUP_FILTER = "(objectClass=group)";

	private ADSyncHandler()
	{
	}

	/**
	 * One sync of the domain in domainSettings (DOMAIN_NAME, DOMAIN_ID, credentials and controller as
	 * ADSNativeHandler.getConnection reads them) for the object types in syncFilters (user,
	 * custom_user, group, groupMember, primaryGroupAttr), in that order. A failure is passed to
	 * handleError with an ERROR_MESSAGE key (invalid_user_pwd, no_read_permission,
	 * servers_not_operational, or the error text); when handleError returns false the remaining types
	 * are skipped. waitForCompletion() is called in every case.
	 */
	public static void synchronizeData(Properties domainSettings, String[] syncFilters, boolean isScheduledSync, boolean isFullSync, ADSyncDefaultImpl syncImpl)
	{
		String domainName = domainSettings.getProperty("DOMAIN_NAME", "");
		Long domainId = parseLong(domainSettings.getProperty("DOMAIN_ID"));
		ArrayList<String> objectTypes = new ArrayList<String>(Arrays.asList(syncFilters));
		LOGGER.log(Level.INFO, "AD sync of {0} started for {1}, full: {2}", new Object[] { domainName, objectTypes, isFullSync });
		String server = null;
		String status = "success";
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		try
		{
			ADSNativeHandler.Connection connection = ADSNativeHandler.getConnection(domainSettings);
			server = connection.getServer();
			syncImpl.initialize(domainName, objectTypes, isFullSync);
			for (String objectType : objectTypes)
			{
				SyncObject syncObject = getSyncObject(domainId, objectType, connection.defaultNamingContext);
				String filter = syncImpl.initialize(objectType, isFullSync, syncObject.filter, new ArrayList<String>(syncObject.attributes), syncObject.baseDN);
				if (filter == null || filter.trim().isEmpty())
				{
					filter = syncObject.filter;
				}
				final boolean isMemberSync = objectType.equalsIgnoreCase("groupMember");
				final AtomicInteger count = new AtomicInteger();
				try
				{
					ADSNativeHandler.search(connection, syncObject.attributes.toArray(new String[0]), filter, syncObject.baseDN, entry ->
					{
						if (isMemberSync && entry.containsKey("member"))
						{
							entry.put("member;range=1-1", entry.remove("member"));
						}
						syncImpl.addRow(entry);
						count.incrementAndGet();
					});
				}
				catch (NamingException e)
				{
					status = errorMessage(e);
					LOGGER.log(Level.WARNING, "AD sync of " + domainName + " (" + objectType + ") failed: " + status, e);
					Properties error = new Properties();
					error.setProperty("ERROR_MESSAGE", status);
					error.setProperty("OBJECT_TYPE", objectType);
					error.setProperty("DOMAIN_NAME", domainName);
					boolean goOn = syncImpl.handleError(error);
					syncImpl.waitForCompletion(objectType);
					if (!goOn)
					{
						break;
					}
					continue;
				}
				syncImpl.waitForCompletion(objectType);
				counts.put(objectType, count.get());
				LOGGER.log(Level.INFO, "AD sync of {0}: {1} {2} entries read from {3}", new Object[] { domainName, count.get(), objectType, server });
			}
		}
		catch (Exception e)
		{
			status = e.getMessage() == null ? e.toString() : e.getMessage();
			LOGGER.log(Level.WARNING, "AD sync of " + domainName + " failed", e);
			Properties error = new Properties();
			error.setProperty("ERROR_MESSAGE", status.startsWith("servers_not_operational") ? "servers_not_operational" : status);
			error.setProperty("DOMAIN_NAME", domainName);
			syncImpl.handleError(error);
		}
		finally
		{
			recordResult(domainName, server, status, counts);
			syncImpl.waitForCompletion();
			LOGGER.log(Level.INFO, "AD sync of {0} finished: {1}", new Object[] { domainName, status });
		}
	}

	static String errorMessage(NamingException e)
	{
		if (e instanceof AuthenticationException)
		{
			return "invalid_user_pwd";
		}
		if (e instanceof NoPermissionException)
		{
			return "no_read_permission";
		}
		if (e instanceof CommunicationException || e instanceof ServiceUnavailableException)
		{
			return "servers_not_operational";
		}
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	private static class SyncObject
	{
		String filter;
		String baseDN;
		Set<String> attributes = new LinkedHashSet<String>();
	}

	/**
	 * The domain's ADSADSyncObjects row of this type (first enabled one) and its attributes, falling
	 * back to the built-in search for the type.
	 */
	private static SyncObject getSyncObject(Long domainId, String objectType, String defaultNamingContext)
	{
		SyncObject syncObject = new SyncObject();
		syncObject.baseDN = defaultNamingContext;
		if (domainId != null)
		{
			try
			{
				Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0).and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectType, 0));
				DataObject objects = DataAccess.get("ADSADSyncObjects", criteria);
				Iterator<?> rows = objects.getRows("ADSADSyncObjects");
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					Object enabled = row.get("IS_ENABLED");
					if (enabled != null && !Boolean.parseBoolean(enabled.toString()) && !"1".equals(enabled.toString()))
					{
						continue;
					}
					Object search = row.get("SEARCH_STRING");
					Object base = row.get("BASE_DN");
					syncObject.filter = search == null || search.toString().trim().isEmpty() ? null : search.toString();
					if (base != null && !base.toString().trim().isEmpty())
					{
						syncObject.baseDN = base.toString();
					}
					DataObject attributes = DataAccess.get("ADSADSyncObjAttributes", new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), row.get("OBJECT_ID"), 0));
					Iterator<?> attributeRows = attributes.getRows("ADSADSyncObjAttributes");
					while (attributeRows.hasNext())
					{
						Object name = ((Row) attributeRows.next()).get("ATTRIB_LDAP_NAME");
						if (name != null && !name.toString().trim().isEmpty())
						{
							syncObject.attributes.add(name.toString().trim());
						}
					}
					break;
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "No sync configuration read for " + objectType + " of domain " + domainId + ", using defaults", e);
			}
		}
		boolean isUser = objectType.equalsIgnoreCase("user") || objectType.equalsIgnoreCase("custom_user") || objectType.equalsIgnoreCase("primaryGroupAttr");
		if (syncObject.filter == null)
		{
			syncObject.filter = isUser ? USER_FILTER : GROUP_FILTER;
		}
		List<String> defaults;
		if (objectType.equalsIgnoreCase("user"))
		{
			defaults = Arrays.asList("objectGUID", "objectSid", "name", "displayName", "distinguishedName", "sAMAccountName", "userPrincipalName", "mail", "isDeleted");
		}
		else if (objectType.equalsIgnoreCase("custom_user"))
		{
			defaults = Arrays.asList("objectGUID", "objectSid", "name", "distinguishedName", "sAMAccountName");
		}
		else if (objectType.equalsIgnoreCase("group"))
		{
			defaults = Arrays.asList("objectGUID", "objectSid", "distinguishedName", "sAMAccountName", "groupType", "whenCreated", "whenChanged", "managedBy", "objectClass", "isDeleted");
		}
		else if (objectType.equalsIgnoreCase("groupMember"))
		{
			defaults = Arrays.asList("objectGUID", "distinguishedName", "member");
		}
		else if (objectType.equalsIgnoreCase("primaryGroupAttr"))
		{
			defaults = Arrays.asList("objectGUID", "distinguishedName", "primaryGroupId", "isDeleted");
		}
		else
		{
			defaults = Arrays.asList("objectGUID", "distinguishedName", "name");
		}
		if (syncObject.attributes.isEmpty())
		{
			syncObject.attributes.addAll(defaults);
		}
		else
		{
			// the identity attributes every consumer relies on
			syncObject.attributes.add("objectGUID");
			syncObject.attributes.add("distinguishedName");
		}
		return syncObject;
	}

	/**
	 * Notes the last sync of the domain: its ADSADSynchronization row (DOMAIN_NAME, LAST_SYNC_TIME,
	 * COOKIE_DC_NAME = the controller read, SYNC_STATUS) and the entries read per object type
	 * (ADSADSyncResults OBJECT_TYPE, COUNT, and COOKIE_DC_NAME and COOKIE_VALUE, which the photo sync
	 * reads there). A plain LDAP server has no change cookie: COOKIE_VALUE is the time of this read in
	 * seconds, in the int array text ("[n]") the photo sync parses. Best effort: a failure here is only
	 * logged.
	 */
	private static void recordResult(String domainName, String server, String status, Map<String, Integer> counts)
	{
		if (server == null)
		{
			return;
		}
		try
		{
			Criteria syncCriteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0, false);
			DataObject sync = DataAccess.get("ADSADSynchronization", syncCriteria);
			boolean isNew = sync.isEmpty();
			Row row = isNew ? new Row("ADSADSynchronization") : sync.getFirstRow("ADSADSynchronization");
			row.set("DOMAIN_NAME", domainName);
			row.set("LAST_SYNC_TIME", System.currentTimeMillis());
			row.set("COOKIE_DC_NAME", server);
			row.set("SYNC_STATUS", status);
			if (isNew)
			{
				sync = new WritableDataObject();
				sync.addRow(row);
				DataAccess.add(sync);
			}
			else
			{
				sync.updateRow(row);
				DataAccess.update(sync);
			}
			Object syncId = row.get("AD_SYNC_ID");
			String cookie = Arrays.toString(new int[] {(int) (System.currentTimeMillis() / 1000L)});
			for (Map.Entry<String, Integer> count : counts.entrySet())
			{
				Criteria resultCriteria = new Criteria(Column.getColumn("ADSADSyncResults", "AD_SYNC_ID"), syncId, 0).and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), count.getKey(), 0));
				DataObject results = DataAccess.get("ADSADSyncResults", resultCriteria);
				boolean isNewResult = results.isEmpty();
				Row result = isNewResult ? new Row("ADSADSyncResults") : results.getFirstRow("ADSADSyncResults");
				result.set("AD_SYNC_ID", syncId);
				result.set("OBJECT_TYPE", count.getKey());
				result.set("COUNT", count.getValue().longValue());
				result.set("COOKIE_DC_NAME", server);
				result.set("COOKIE_VALUE", cookie);
				if (isNewResult)
				{
					results = new WritableDataObject();
					results.addRow(result);
					DataAccess.add(results);
				}
				else
				{
					results.updateRow(result);
					DataAccess.update(results);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Sync result of " + domainName + " not recorded", e);
		}
	}

	private static Long parseLong(String text)
	{
		try
		{
			return text == null ? null : Long.valueOf(text.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}

// Stand-in for the host framework's discovery of a newly added domain: reads the domain controller's
// RootDSE over LDAP (ADSNativeHandler) and records the forest's schema naming context in
// ADSForestConfiguration (FOREST_ID of the domain, SCHEMA_NAMING_CONTEXT), which the custom attribute
// lookup searches.
package com.manageengine.ads.fw.discovery.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADDiscoveryModuleHandler
{
	private static final Logger LOGGER = Logger.getLogger(ADDiscoveryModuleHandler.class.getName());

	private ADDiscoveryModuleHandler()
	{
	}

	/**
	 * domainProperties: DOMAIN_NAME and, when known, DOMAIN_CONTROLLER_LIST, USER_DISTINGUISHED_NAME
	 * and PASSWORD. Failures are logged: discovery can be repeated, and the domain stays added.
	 */
	public static void updateDomainModules(Properties domainProperties, boolean isManualUpdate)
	{
		String domainName = domainProperties.getProperty("DOMAIN_NAME");
		try
		{
			Properties settings = new Properties();
			settings.putAll(domainProperties);
			if (!settings.containsKey("USER_NAME") && settings.containsKey("USER_DISTINGUISHED_NAME"))
			{
				settings.setProperty("USER_NAME", settings.getProperty("USER_DISTINGUISHED_NAME"));
			}
			ADSNativeHandler.Connection connection = ADSNativeHandler.getConnection(settings);
			Properties rootDSE = ADSNativeHandler.readRootDSE(connection, new String[] { "defaultNamingContext", "schemaNamingContext", "configurationNamingContext" });
			String schemaNamingContext = first(rootDSE, "schemaNamingContext");
			if (schemaNamingContext == null)
			{
				String defaultNamingContext = first(rootDSE, "defaultNamingContext");
				schemaNamingContext = "CN=Schema,CN=Configuration," + (defaultNamingContext != null ? defaultNamingContext : connection.defaultNamingContext);
			}
			JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
			if (domainDetails == null || !domainDetails.has("FOREST_ID") || domainDetails.isNull("FOREST_ID"))
			{
				LOGGER.log(Level.INFO, "Domain {0} has no forest id; schema naming context {1} not recorded", new Object[] { domainName, schemaNamingContext });
				return;
			}
			long forestId = domainDetails.getLong("FOREST_ID");
			Criteria criteria = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, 0);
			DataObject dataObject = DataAccess.get("ADSForestConfiguration", criteria);
			if (dataObject.isEmpty())
			{
				Row row = new Row("ADSForestConfiguration");
				row.set("FOREST_ID", forestId);
				row.set("SCHEMA_NAMING_CONTEXT", schemaNamingContext);
				DataObject toAdd = new WritableDataObject();
				toAdd.addRow(row);
				DataAccess.add(toAdd);
			}
			else
			{
				Row row = dataObject.getFirstRow("ADSForestConfiguration");
				row.set("SCHEMA_NAMING_CONTEXT", schemaNamingContext);
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			}
			LOGGER.log(Level.INFO, "Domain {0} discovered on {1}: schema naming context {2}", new Object[] { domainName, connection.getServer(), schemaNamingContext });
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Discovery of domain " + domainName + " failed", e);
		}
	}

	private static String first(Properties properties, String name)
	{
		Object value = properties.get(name);
		if (value instanceof ArrayList && !((ArrayList<?>) value).isEmpty())
		{
			return String.valueOf(((ArrayList<?>) value).get(0));
		}
		return null;
	}
}

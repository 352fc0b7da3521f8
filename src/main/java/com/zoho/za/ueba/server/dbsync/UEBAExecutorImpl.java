/*
 * Applies incoming database-sync rows on the receiving side. execute runs every row under one
 * static lock and flattens the row's COLUMNS array into Properties. It drops any row whose
 * PRODUCT_SEQ_NUMBER equals this product's current sequence number. It then routes
 * DomainConfiguration rows to the domain add or update path and host modules to HostHandler, and
 * hands every other row to the inherited executor, after which a ProductSync add also syncs the
 * named component. Failures are logged, and the exception text is returned in place of "success".
 */
package com.zoho.za.ueba.server.dbsync;

import com.manageengine.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.manageengine.ads.fw.dbsync.ExecutorImpl;
import com.manageengine.ads.fw.discovery.ad.ADDiscoveryModuleHandler;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.common.domain.HostHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAExecutorImpl extends ExecutorImpl
{
	/**
	 * Static, so it is shared by all instances: at most one row is executed at a time across the
	 * JVM.
	 */
	private static final Object LOCK = new Object();

	@Override
	public String execute(JSONObject jsonRow)
	{
		synchronized(LOCK)
		{
			String result = "success";
			try
			{
				String moduleName = jsonRow.optString("MODULE_NAME", null);
				Properties params = getDetails(jsonRow,moduleName);
				String sourceStamp = params.getProperty("PRODUCT_SEQ_NUMBER");
				int operation = jsonRow.getInt("OPERATION");
				// A row stamped with this product's own sequence number is skipped and still
				// reported as "success".
				if(sourceStamp != null && ProductUniqueSeqGenerator.getCurrentSeqNumber().equals(sourceStamp))
				{
					LogWriter.DBSYNC.info("Duplicate Host Information");
					return result;
				}
				if(moduleName.equals("DomainConfiguration"))
				{
					handleDomainModule(params,operation);
					return result;
				}
				else if(isHostSyncModules(moduleName))
				{
					HostHandler.handleHostModule(params,operation);
					return result;
				}
				String returnString = super.execute(jsonRow);
				// This runs only after the inherited executor has applied the row; operation 1 is
				// the add code, as in handleDomainModule.
				if(moduleName.equalsIgnoreCase("ProductSync") && jsonRow.optInt("OPERATION") == 1)
				{
					// The product name is taken from the VALUE of the first entry in COLUMNS.
					String productName = jsonRow.optJSONArray("COLUMNS").optJSONObject(0).optString("VALUE");
					UEBAComponentsSync.syncComponent(productName);
				}
				return returnString;
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				// This text becomes the return value, falling back to toString when the exception
				// has no message.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				LogWriter.DBSYNC.info("Unable to Execute Row - Reason : "+ result);
				// the row itself may carry credentials, so only its module is logged
				LogWriter.DBSYNC.info("Test log :: Unable to Execute Row - "+jsonRow.optString("MODULE_NAME", null));
			}
			return result;
		}
	}
	
	private Properties getDetails(JSONObject row, String moduleName) throws Exception 
	{
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for(int i=0;i<columns.length();i++)
		{
			JSONObject column = columns.getJSONObject(i);
			if(column.has("NAME") && column.has("VALUE"))
			{
				properties.put(column.getString("NAME"), column.getString("VALUE"));
			}
			if(column.optString("NAME",null).equalsIgnoreCase("HOST_IPADDRESS") && ( moduleName.equalsIgnoreCase("HostAddDeleteSync") || moduleName.equalsIgnoreCase("HostUpdateSync") ) && column.has("ORIGINAL_VALUE") && column.has("NAME"))
			{
				properties.put(column.getString("NAME") +"_OLD", column.getString("ORIGINAL_VALUE"));
			}
		}
		return properties;
	}
	/**
	 * Names are matched case-insensitively, and a null name never matches.
	 */
	private boolean isHostSyncModules(String moduleName) {
		return moduleName!= null && ( moduleName.equalsIgnoreCase("MemberServerOrWorkStationAddUpdate") ||  moduleName.equalsIgnoreCase("MemberServerOrWorkStationDelete") ||  moduleName.equalsIgnoreCase("DomainController") || moduleName.equalsIgnoreCase("DomainControllerEnableDisable")
		|| moduleName.equalsIgnoreCase("ADSHostModules") || moduleName.equalsIgnoreCase("HostAddDeleteSync") || moduleName.equalsIgnoreCase("HostUpdateSync"));
	}
	/**
	 * Operations 1 and 2 both act as an upsert: a domain with non-empty stored details is updated,
	 * and otherwise it is added and its discovery modules are refreshed. Any other operation
	 * changes nothing.
	 */
	private void handleDomainModule(Properties params,int operation) throws Exception
	{ 
		Properties domainProperties = getRequiredDomainDetails(params);
		// When authentication is not required, these are empty strings rather than null, as set by
		// getRequiredDomainDetails.
		String userName = domainProperties.containsKey("USER_DISTINGUISHED_NAME") ? domainProperties.getProperty("USER_DISTINGUISHED_NAME") : null;
		String passWord = domainProperties.containsKey("PASSWORD") ? domainProperties.getProperty("PASSWORD") : null;
		if(operation == 1)// add domain
		{
			JSONObject domaindetails  = ADSDomainHandler.getDomainDetails(domainProperties.getProperty("DOMAIN_NAME"));
			if(domaindetails != null && domaindetails.length()>0)
			{
				LogWriter.DBSYNC.info("Given domain already exits going to update");
				// The controller list is null when the incoming row had no DCList.
				DomainHandler.updateDomain(domainProperties.getProperty("DOMAIN_NAME"),(List)domainProperties.get("DOMAIN_CONTROLLER_LIST"),userName,passWord,true);
			}
			else
			{
				LogWriter.DBSYNC.info("Given domain does not exits going to add new domain");
				DomainHandler.addDomain(domainProperties.getProperty("DOMAIN_NAME"),(List)domainProperties.get("DOMAIN_CONTROLLER_LIST"),userName,passWord,true);
				ADDiscoveryModuleHandler.updateDomainModules(domainProperties, false);
			}
		}
		else if(operation == 2)//update domain
		{
			JSONObject domaindetails  = ADSDomainHandler.getDomainDetails(domainProperties.getProperty("DOMAIN_NAME"));
			if(domaindetails != null && domaindetails.length()>0)
			{
				DomainHandler.updateDomain(domainProperties.getProperty("DOMAIN_NAME"),(List)domainProperties.get("DOMAIN_CONTROLLER_LIST"),userName,passWord,true);
				LogWriter.DBSYNC.info("Domain updated successfully");
			}
			else
			{
				LogWriter.DBSYNC.info("Given domain does not exits going to add new domain on update call");
				DomainHandler.addDomain(domainProperties.getProperty("DOMAIN_NAME"),(List)domainProperties.get("DOMAIN_CONTROLLER_LIST"),userName,passWord,true);
				ADDiscoveryModuleHandler.updateDomainModules(domainProperties, false);
			}
		}
	}
	
	/**
	 * Maps sender-side keys such as DomainName, UserName, Password and DCList onto local domain
	 * keys. Credentials are copied only when IsAuthRequired equals TRUE, ignoring case; otherwise
	 * they are set to empty strings. The optional keys are copied only when present.
	 */
	private Properties getRequiredDomainDetails(Properties domainProperties) 
	{
		Properties localProp = new Properties();
		// DomainName must be present: Properties rejects null values, so put would throw and
		// execute would report the failure.
		localProp.put("DOMAIN_NAME", domainProperties.get("DomainName"));

		if(domainProperties.containsKey("IsAuthRequired") && domainProperties.getProperty("IsAuthRequired").equalsIgnoreCase("TRUE"))
		{
			localProp.put("IS_AUTHENTICATION_REQUIRED", "true");
			localProp.put("USER_DISTINGUISHED_NAME", domainProperties.get("UserName"));
			localProp.put("PASSWORD", domainProperties.get("Password"));
		}
		else
		{
			localProp.put("IS_AUTHENTICATION_REQUIRED", "false");
			localProp.put("USER_DISTINGUISHED_NAME", "");
			localProp.put("PASSWORD", "");
		}
		if(domainProperties.containsKey("DomainFlatName"))
		{
			localProp.put("DOMAIN_FLAT_NAME", domainProperties.get("DomainFlatName"));
		}
		if(domainProperties.containsKey("STATUS_MESSAGE"))
		{
			localProp.put("STATUS_MESSAGE", domainProperties.get("STATUS_MESSAGE"));
		}
		if(domainProperties.containsKey("DCList"))
		{
			localProp.put("DOMAIN_CONTROLLER_LIST",  getDclist(domainProperties.get("DCList")));
		}
		return localProp;
	}
	
	/**
	 * Splits on commas without trimming, so "dc1,dc2" gives [dc1, dc2] and "dc1, dc2" keeps a
	 * leading space on the second name. A null input gives an empty list.
	 */
	private Object getDclist(Object object) 
	{
		ArrayList<String> dcList = new ArrayList<String>();
		if(object != null)
		{
			String [] dcNames = object.toString().split(",");
			dcList.addAll(Arrays.asList(dcNames));
		}
		return dcList;
	}
}

// Stand-in for the product framework's CommonUtil: hands out the persistence bean, reads the product's
// details (server.home/conf/product.conf), its rows in ADSProducts / ADSProductDetails, the product
// parameters (framework table ADSProductParams), the demo flag (server.dir/conf/demo.conf) and the
// unique value holders (UVHValues), and writes plain-text responses.
package com.manageengine.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class CommonUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static final String PRODUCT_PARAMS_TABLE = "ADSProductParams";

	private static volatile boolean productParamsTableReady = false;

	/**
	 * The persistence bean of the host. The flags (centralised request, ...) select nothing here:
	 * every caller gets the one persistence of this server.
	 */
	public static Persistence getPersistence(boolean... flags)
	{
		return (Persistence) BeanUtil.lookup("Persistence");
	}

	/**
	 * The light persistence (no cache); the same bean in this server.
	 */
	public static Persistence getPersistenceLite(boolean... flags)
	{
		return (Persistence) BeanUtil.lookup("Persistence");
	}

	/**
	 * True only when server.dir/conf/demo.conf says demo.isDemo=true.
	 */
	public static Boolean isDemo()
	{
		String serverDir = System.getProperty("server.dir", System.getProperty("server.home", "."));
		File demoFile = new File(serverDir + File.separator + "conf" + File.separator + "demo.conf");
		if (!demoFile.exists())
		{
			return Boolean.FALSE;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(demoFile))
		{
			props.load(in);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + demoFile, e);
			return Boolean.FALSE;
		}
		return Boolean.valueOf("true".equalsIgnoreCase(props.getProperty("demo.isDemo")));
	}

	/**
	 * Writes the text as the whole response body.
	 */
	public static void setResponseText(HttpServletResponse response, String text)
	{
		try
		{
			if (response.getContentType() == null)
			{
				response.setContentType("text/plain;charset=UTF-8");
			}
			response.setCharacterEncoding("UTF-8");
			PrintWriter writer = response.getWriter();
			writer.write(text == null ? "" : text);
			writer.flush();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot write the response", e);
		}
	}

	/**
	 * The product's details: the properties of server.home/conf/product.conf.
	 */
	public static Properties getProductDetails()
	{
		Properties props = new Properties();
		File file = new File(getServerHome() + File.separator + "conf" + File.separator + "product.conf");
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot read " + file, e);
			}
		}
		return props;
	}

	/**
	 * The product's full name (product.name of product.conf, e.g. "ManageEngine Log360 UEBA").
	 */
	public static String getProductName()
	{
		return getProductDetails().getProperty("product.name");
	}

	/**
	 * The domain name of the product's own (non-directory) accounts: the product name without the
	 * maker's prefix, followed by " Authentication".
	 */
	public static String getApplicationDomainName()
	{
		String productName = getProductName();
		if (productName == null)
		{
			return null;
		}
		String shortName = productName.startsWith("ManageEngine ") ? productName.substring("ManageEngine ".length()) : productName;
		return shortName + " Authentication";
	}

	/**
	 * "32" or "64": product.processor_architecture of product.conf, else the JVM's data model.
	 */
	public static String getBuildArchitecture()
	{
		String arch = getProductDetails().getProperty("product.processor_architecture");
		if (arch == null || arch.trim().isEmpty())
		{
			arch = System.getProperty("sun.arch.data.model", "64");
		}
		return arch.trim();
	}

	/**
	 * PRODUCT_ID of this product's ADSProducts row (matched by name), or null.
	 */
	public static Long getProductId()
	{
		return getProductIdByName(getProductName());
	}

	private static Long getProductIdByName(String productName)
	{
		if (productName == null)
		{
			return null;
		}
		try
		{
			DataObject dobj = getPersistence().get("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0, false));
			if (!dobj.isEmpty())
			{
				Object id = dobj.getFirstValue("ADSProducts", "PRODUCT_ID");
				return id == null ? null : Long.valueOf(id.toString());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read ADSProducts", e);
		}
		return null;
	}

	/**
	 * A peer product is integrated when ADSProductDetails holds its connection row.
	 */
	public static boolean isProductIntegrated(String productName)
	{
		return isProductIntegrated(getProductIdByName(productName));
	}

	public static boolean isProductIntegrated(Long productId)
	{
		if (productId == null)
		{
			return false;
		}
		try
		{
			DataObject dobj = getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
			return !dobj.isEmpty();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read ADSProductDetails", e);
		}
		return false;
	}

	/**
	 * protocol://host:port of the integrated product, from its ADSProductDetails row (matched by
	 * INTEGRATED_PRODUCT_NAME), or null when it is not integrated.
	 */
	public static String getProductURL(String productName)
	{
		try
		{
			DataObject dobj = getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), productName, 0, false));
			if (dobj.isEmpty())
			{
				Long productId = getProductIdByName(productName);
				if (productId != null)
				{
					dobj = getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
				}
			}
			if (!dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("ADSProductDetails");
				return String.valueOf(row.get("PROTOCOL")).toLowerCase() + "://" + row.get("HOST") + ":" + row.get("PORT");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read ADSProductDetails", e);
		}
		return null;
	}

	/**
	 * The generated value of a unique value holder. The key is "TABLE:COLUMN:PATTERN" (or
	 * "TABLE:PATTERN"); the value is GENVALUES of the UVHValues row of that table whose PATTERN is the whole key, or null.
	 */
	public static String getMappedValueFromMappingKey(String mappingKey)
	{
		if (mappingKey == null)
		{
			return null;
		}
		String[] parts = mappingKey.split(":");
		if (parts.length < 2)
		{
			return null;
		}
		String table = parts[0];
		String pattern = mappingKey;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), table, 0, false);
			criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, 0));
			DataObject dobj = getPersistence().get("UVHValues", criteria);
			if (!dobj.isEmpty())
			{
				Object value = dobj.getFirstValue("UVHValues", "GENVALUES");
				return value == null ? null : value.toString();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read UVHValues for " + mappingKey, e);
		}
		return null;
	}

	/**
	 * USER_ID of the account (AaaLogin NAME and DOMAINNAME), or null.
	 */
	public static Long getUserId(String loginName, String domainName)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
			if (domainName != null)
			{
				Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
				if (domainName.equals(getApplicationDomainName()))
				{
					// the product's own accounts may carry "-" or no domain
					domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 0));
					domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, 0));
				}
				criteria = criteria.and(domainCriteria);
			}
			DataObject dobj = getPersistence().get("AaaLogin", criteria);
			if (!dobj.isEmpty())
			{
				Object id = dobj.getFirstValue("AaaLogin", "USER_ID");
				return id == null ? null : Long.valueOf(id.toString());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read AaaLogin", e);
		}
		return null;
	}

	/**
	 * The value of this product's parameter, or null.
	 */
	public static String getProductParamValue(String paramName)
	{
		Long productId = getProductId();
		ensureProductParamsTable();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = connection.prepareStatement("SELECT PARAM_VALUE FROM " + PRODUCT_PARAMS_TABLE + " WHERE PRODUCT_ID = ? AND PARAM_NAME = ?"))
		{
			ps.setLong(1, productId == null ? -1L : productId);
			ps.setString(2, paramName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read product parameter " + paramName, e);
		}
		return null;
	}

	/**
	 * Adds or replaces a product's parameter.
	 */
	public static boolean setProductParamValue(String productId, String paramName, String paramValue)
	{
		ensureProductParamsTable();
		long id = productId == null || productId.equals("null") ? -1L : Long.parseLong(productId.trim());
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			int updated;
			try (PreparedStatement ps = connection.prepareStatement("UPDATE " + PRODUCT_PARAMS_TABLE + " SET PARAM_VALUE = ? WHERE PRODUCT_ID = ? AND PARAM_NAME = ?"))
			{
				ps.setString(1, paramValue);
				ps.setLong(2, id);
				ps.setString(3, paramName);
				updated = ps.executeUpdate();
			}
			if (updated == 0)
			{
				try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + PRODUCT_PARAMS_TABLE + " (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)"))
				{
					ps.setLong(1, id);
					ps.setString(2, paramName);
					ps.setString(3, paramValue);
					ps.executeUpdate();
				}
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot write product parameter " + paramName, e);
		}
		return false;
	}

	private static void ensureProductParamsTable()
	{
		if (productParamsTableReady)
		{
			return;
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement())
		{
			st.execute("CREATE TABLE IF NOT EXISTS " + PRODUCT_PARAMS_TABLE + " (PRODUCT_ID BIGINT NOT NULL, PARAM_NAME VARCHAR(250) NOT NULL, PARAM_VALUE VARCHAR(4000), PRIMARY KEY (PRODUCT_ID, PARAM_NAME))");
			productParamsTableReady = true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot create " + PRODUCT_PARAMS_TABLE, e);
		}
	}

	static String getServerHome()
	{
		return System.getProperty("server.home", System.getProperty("SERVER_HOME", "."));
	}
}

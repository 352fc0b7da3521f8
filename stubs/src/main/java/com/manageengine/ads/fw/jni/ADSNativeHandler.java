// Stand-in for the host framework's native (Windows ADSI) directory reader: reads Active Directory over
// LDAP with JNDI instead, from the domain controller the domain settings name. Each entry comes back as
// Properties mapping every requested attribute that the entry has, under the name it was requested
// with, to an ArrayList of String values. objectGUID comes back in the registry form
// (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx), objectSid as S-1-..., whenCreated/whenChanged as epoch
// milliseconds and isDeleted as "1"/"0". distinguishedName and name are filled from the entry's DN when
// requested and the server does not return them.
package com.manageengine.ads.fw.jni;

import com.manageengine.ads.fw.domain.ADSDomainHandler;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONObject;

public class ADSNativeHandler
{
	private static final Logger LOGGER = Logger.getLogger(ADSNativeHandler.class.getName());

	private static final int PAGE_SIZE = 500;
	private static final String TIMEOUT_MILLIS = "30000";

	private ADSNativeHandler()
	{
	}

	/**
	 * Searches the subtree under baseDN (the domain's naming context when null or empty) of the
	 * domain the settings describe (DOMAIN_NAME, USER_NAME, PASSWORD, DEFAULT_NAMING_CONTEXT and the
	 * domain controller, see getConnection).
	 */
	public static ArrayList<Properties> executeADQuery(Properties domainDetails, String[] attributes, String filter, String baseDN) throws Exception
	{
		final ArrayList<Properties> results = new ArrayList<Properties>();
		search(getConnection(domainDetails), attributes, filter, baseDN, results::add);
		return results;
	}

	/**
	 * As above, for a configured domain given by name.
	 */
	public static ArrayList<Properties> executeADQuery(String domainName, String[] attributes, String filter, String baseDN) throws Exception
	{
		return executeADQuery(getDomainSettings(domainName), attributes, filter, baseDN);
	}

	/**
	 * The settings of a configured domain (ADSDomainHandler) as the Properties the other methods
	 * take; credentials come from the domain's credential when the details do not hold them.
	 */
	public static Properties getDomainSettings(String domainName) throws Exception
	{
		JSONObject details = ADSDomainHandler.getDomainDetails(domainName);
		if (details == null || details.length() == 0)
		{
			throw new Exception("Domain " + domainName + " is not configured");
		}
		Properties settings = new Properties();
		for (String key : details.keySet())
		{
			Object value = details.get(key);
			if (value != null && value != JSONObject.NULL)
			{
				settings.put(key, value instanceof String ? value : value.toString());
			}
		}
		settings.setProperty("DOMAIN_NAME", details.optString("DOMAIN_NAME", domainName));
		if (!settings.containsKey("USER_NAME") && details.has("CREDENTIAL_ID") && !details.isNull("CREDENTIAL_ID"))
		{
			JSONObject credential = ADSDomainHandler.getCredential(details.getLong("CREDENTIAL_ID"));
			if (credential != null)
			{
				settings.setProperty("USER_NAME", credential.optString("USER_NAME", ""));
				settings.setProperty("PASSWORD", credential.optString("PASSWORD", ""));
			}
		}
		return settings;
	}

	/**
	 * Where and how to connect: the first domain controller of DOMAIN_CONTROLLER_LIST, DC_NAME or
	 * SERVER_NAME in the settings, else of the domain's configured list (ADSDomainHandler.getDCList).
	 * A controller may be given as host:port; otherwise PORT_NUMBER or LDAP_PORT, else 389 (636 when
	 * IS_SSL is true). USER_NAME may be a DN, user@domain or DOMAIN\\user; a bare name binds as
	 * name@DOMAIN_NAME; no user name binds anonymously.
	 */
	public static Connection getConnection(Properties settings) throws Exception
	{
		String domainName = settings.getProperty("DOMAIN_NAME", "");
		String dc = null;
		Object listed = settings.get("DOMAIN_CONTROLLER_LIST");
		if (listed instanceof List && !((List<?>) listed).isEmpty())
		{
			dc = String.valueOf(((List<?>) listed).get(0));
		}
		if (dc == null || dc.trim().isEmpty())
		{
			dc = settings.getProperty("DC_NAME", settings.getProperty("SERVER_NAME"));
		}
		if ((dc == null || dc.trim().isEmpty()) && !domainName.isEmpty())
		{
			List<String> dcList = ADSDomainHandler.getDCList(domainName);
			if (dcList != null && !dcList.isEmpty())
			{
				dc = dcList.get(0);
			}
		}
		if (dc == null || dc.trim().isEmpty())
		{
			throw new Exception("servers_not_operational: no domain controller configured for " + domainName);
		}
		Connection connection = new Connection();
		connection.ssl = "true".equalsIgnoreCase(settings.getProperty("IS_SSL"));
		dc = dc.trim();
		int colon = dc.lastIndexOf(':');
		if (colon > 0 && dc.indexOf(']') < colon && dc.substring(colon + 1).matches("\\d+"))
		{
			connection.host = dc.substring(0, colon);
			connection.port = Integer.parseInt(dc.substring(colon + 1));
		}
		else
		{
			connection.host = dc;
			String port = settings.getProperty("PORT_NUMBER", settings.getProperty("LDAP_PORT"));
			connection.port = port != null && port.matches("\\d+") ? Integer.parseInt(port) : (connection.ssl ? 636 : 389);
		}
		String user = settings.getProperty("USER_NAME", settings.getProperty("USER_DISTINGUISHED_NAME", "")).trim();
		if (!user.isEmpty() && user.indexOf('=') < 0 && user.indexOf('@') < 0 && user.indexOf('\\') < 0 && !domainName.isEmpty())
		{
			user = user + "@" + domainName;
		}
		connection.bindName = user;
		connection.password = settings.getProperty("PASSWORD", "");
		String base = settings.getProperty("DEFAULT_NAMING_CONTEXT", "");
		connection.defaultNamingContext = base.isEmpty() ? toDomainDN(domainName) : base;
		connection.domainName = domainName;
		return connection;
	}

	/** "corp.local" -> "DC=corp,DC=local". */
	public static String toDomainDN(String domainName)
	{
		StringBuilder dn = new StringBuilder();
		for (String part : domainName.split("\\."))
		{
			if (!part.isEmpty())
			{
				dn.append(dn.length() == 0 ? "" : ",").append("DC=").append(part);
			}
		}
		return dn.toString();
	}

	/**
	 * Runs the search page by page and hands each entry to the consumer as it arrives.
	 */
	public static void search(Connection connection, String[] attributes, String filter, String baseDN, Consumer<Properties> consumer) throws NamingException
	{
		String base = baseDN == null || baseDN.trim().isEmpty() ? connection.defaultNamingContext : baseDN;
		LdapContext context = connection.open();
		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(attributes == null || attributes.length == 0 ? null : attributes);
			byte[] cookie = null;
			do
			{
				try
				{
					context.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL) });
				}
				catch (java.io.IOException e)
				{
					NamingException error = new NamingException("Cannot encode the paged results control");
					error.setRootCause(e);
					throw error;
				}
				NamingEnumeration<SearchResult> results = context.search(base, filter == null || filter.trim().isEmpty() ? "(objectClass=*)" : filter, controls);
				try
				{
					while (results.hasMore())
					{
						SearchResult result = results.next();
						consumer.accept(toProperties(result, attributes));
					}
				}
				finally
				{
					results.close();
				}
				cookie = null;
				Control[] responseControls = context.getResponseControls();
				if (responseControls != null)
				{
					for (Control control : responseControls)
					{
						if (control instanceof PagedResultsResponseControl)
						{
							cookie = ((PagedResultsResponseControl) control).getCookie();
						}
					}
				}
			}
			while (cookie != null && cookie.length > 0);
		}
		finally
		{
			context.close();
		}
	}

	/**
	 * The RootDSE attributes (defaultNamingContext, schemaNamingContext, ...) of the controller.
	 */
	public static Properties readRootDSE(Connection connection, String[] attributes) throws NamingException
	{
		LdapContext context = connection.open();
		try
		{
			Attributes found = context.getAttributes("", attributes);
			Properties properties = new Properties();
			for (String name : attributes)
			{
				Attribute attribute = found.get(name);
				if (attribute != null)
				{
					properties.put(name, values(name, attribute));
				}
			}
			return properties;
		}
		finally
		{
			context.close();
		}
	}

	private static Properties toProperties(SearchResult result, String[] requested) throws NamingException
	{
		Properties properties = new Properties();
		Attributes attributes = result.getAttributes();
		String dn = result.getNameInNamespace();
		if (requested == null || requested.length == 0)
		{
			NamingEnumeration<? extends Attribute> all = attributes.getAll();
			while (all.hasMore())
			{
				Attribute attribute = all.next();
				properties.put(attribute.getID(), values(attribute.getID(), attribute));
			}
		}
		else
		{
			for (String name : requested)
			{
				Attribute attribute = attributes.get(name);
				if (attribute != null)
				{
					properties.put(name, values(name, attribute));
				}
				else if (name.equalsIgnoreCase("distinguishedName"))
				{
					properties.put(name, single(dn));
				}
				else if (name.equalsIgnoreCase("name"))
				{
					LdapName ldapName = new LdapName(dn);
					if (ldapName.size() > 0)
					{
						properties.put(name, single(String.valueOf(ldapName.getRdn(ldapName.size() - 1).getValue())));
					}
				}
			}
		}
		return properties;
	}

	private static ArrayList<String> single(String value)
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add(value);
		return list;
	}

	private static ArrayList<String> values(String name, Attribute attribute) throws NamingException
	{
		ArrayList<String> list = new ArrayList<String>();
		NamingEnumeration<?> all = attribute.getAll();
		while (all.hasMore())
		{
			list.add(convert(name, all.next()));
		}
		return list;
	}

	static String convert(String name, Object value)
	{
		if (name.equalsIgnoreCase("objectGUID"))
		{
			byte[] bytes = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
			return bytes.length == 16 ? guidToString(bytes) : new String(bytes, StandardCharsets.UTF_8);
		}
		if (name.equalsIgnoreCase("objectSid"))
		{
			byte[] bytes = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
			return bytes.length >= 8 && bytes[0] == 1 && bytes.length == 8 + 4 * (bytes[1] & 0xff) ? sidToString(bytes) : new String(bytes, StandardCharsets.UTF_8);
		}
		String text = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
		if (name.equalsIgnoreCase("whenCreated") || name.equalsIgnoreCase("whenChanged"))
		{
			return generalizedTimeToMillis(text);
		}
		if (name.equalsIgnoreCase("isDeleted"))
		{
			return text.equalsIgnoreCase("TRUE") ? "1" : text.equalsIgnoreCase("FALSE") ? "0" : text;
		}
		return text;
	}

	/** The 16 GUID bytes as AD shows them: the first three groups are stored little-endian. */
	static String guidToString(byte[] b)
	{
		return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
	}

	static String sidToString(byte[] b)
	{
		StringBuilder sid = new StringBuilder("S-").append(b[0] & 0xff);
		long authority = 0;
		for (int i = 2; i < 8; i++)
		{
			authority = (authority << 8) | (b[i] & 0xff);
		}
		sid.append('-').append(authority);
		int count = b[1] & 0xff;
		for (int i = 0; i < count; i++)
		{
			int offset = 8 + 4 * i;
			long sub = (b[offset] & 0xffL) | ((b[offset + 1] & 0xffL) << 8) | ((b[offset + 2] & 0xffL) << 16) | ((b[offset + 3] & 0xffL) << 24);
			sid.append('-').append(sub);
		}
		return sid.toString();
	}

	static String generalizedTimeToMillis(String text)
	{
		if (!text.matches("\\d{14}(\\.\\d+)?Z"))
		{
			return text;
		}
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return String.valueOf(format.parse(text.substring(0, 14)).getTime());
		}
		catch (Exception e)
		{
			return text;
		}
	}

	/**
	 * Where a domain controller is reached and how to bind to it.
	 */
	public static class Connection
	{
		public String host;
		public int port;
		public boolean ssl;
		public String bindName;
		public String password;
		public String defaultNamingContext;
		public String domainName;

		public String getServer()
		{
			return host + ":" + port;
		}

		LdapContext open() throws NamingException
		{
			Hashtable<String, Object> env = new Hashtable<String, Object>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + (host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port);
			env.put(Context.REFERRAL, "ignore");
			env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
			env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MILLIS);
			env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MILLIS);
			if (bindName != null && !bindName.isEmpty())
			{
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, bindName);
				env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
			}
			else
			{
				env.put(Context.SECURITY_AUTHENTICATION, "none");
			}
			LOGGER.log(Level.FINE, "LDAP connect to {0} as {1}", new Object[] { getServer(), bindName });
			return new InitialLdapContext(env, null);
		}
	}
}

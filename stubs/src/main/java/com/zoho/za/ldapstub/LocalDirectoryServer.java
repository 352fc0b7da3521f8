// Stand-in for an Active Directory domain controller: an UnboundID in-memory LDAP server on 127.0.0.1
// loaded from an LDIF file, answering the way the directory sync expects of AD:
//  - simple binds as user@domain, DOMAIN\\user or a bare name are mapped to the entry whose
//    userPrincipalName or sAMAccountName matches (DN binds work as usual; the password is the entry's
//    userPassword);
//  - (objectCategory=person) style filters also match objectCategory values written as the schema DN
//    (CN=Person,CN=Schema,CN=Configuration,<base>);
//  - the RootDSE names defaultNamingContext, configurationNamingContext, schemaNamingContext and
//    rootDomainNamingContext;
//  - no schema checking, so AD attributes (objectGUID, objectSid, sAMAccountName, memberOf, groupType,
//    primaryGroupID, whenCreated...) can be used freely; give objectGUID and objectSid as binary
//    (objectGUID:: <base64 of the 16 bytes>) like AD, or as text.
//
// Run:  java -cp <classes>:<unboundid-ldapsdk jar> com.zoho.za.ldapstub.LocalDirectoryServer \
//           --ldif directory.ldif [--port 10389] [--base DC=corp,DC=local]
// The base defaults to the DN of the LDIF's first entry. Name 127.0.0.1:<port> as the domain's
// controller in the domain settings.
package com.zoho.za.ldapstub;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class LocalDirectoryServer
{
	private final DN base;
	private InMemoryDirectoryServer server;

	public LocalDirectoryServer(DN base)
	{
		this.base = base;
	}

	public static void main(String[] args) throws Exception
	{
		String ldif = null;
		int port = 10389;
		String base = null;
		for (int i = 0; i < args.length; i++)
		{
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (args[i].equals("--ldif"))
			{
				ldif = value;
				i++;
			}
			else if (args[i].equals("--port"))
			{
				port = Integer.parseInt(value);
				i++;
			}
			else if (args[i].equals("--base"))
			{
				base = value;
				i++;
			}
			else
			{
				System.err.println("Unknown argument " + args[i]);
				ldif = null;
				break;
			}
		}
		if (ldif == null)
		{
			System.err.println("Usage: LocalDirectoryServer --ldif <file> [--port 10389] [--base DC=corp,DC=local]");
			return;
		}
		if (base == null)
		{
			try (LDIFReader reader = new LDIFReader(ldif))
			{
				base = reader.readEntry().getDN();
			}
		}
		LocalDirectoryServer directory = new LocalDirectoryServer(new DN(base));
		int count = directory.start(ldif, port);
		System.out.println("Directory stand-in on ldap://127.0.0.1:" + directory.server.getListenPort() + " base " + base + ", " + count + " entries from " + ldif);
	}

	public int start(String ldifFile, int port) throws LDAPException
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", getLoopback(), port, null));
		String configuration = "CN=Configuration," + base;
		List<Attribute> rootDSE = new ArrayList<Attribute>();
		rootDSE.add(new Attribute("defaultNamingContext", base.toString()));
		rootDSE.add(new Attribute("rootDomainNamingContext", base.toString()));
		rootDSE.add(new Attribute("configurationNamingContext", configuration));
		rootDSE.add(new Attribute("schemaNamingContext", "CN=Schema," + configuration));
		config.setCustomRootDSEAttributes(rootDSE);
		config.addInMemoryOperationInterceptor(new ADBehaviour());
		server = new InMemoryDirectoryServer(config);
		int count = server.importFromLDIF(true, ldifFile);
		server.startListening();
		return count;
	}

	public void stop()
	{
		if (server != null)
		{
			server.shutDown(true);
		}
	}

	public int getPort()
	{
		return server.getListenPort();
	}

	private static InetAddress getLoopback()
	{
		try
		{
			return InetAddress.getByName("127.0.0.1");
		}
		catch (Exception e)
		{
			return InetAddress.getLoopbackAddress();
		}
	}

	private class ADBehaviour extends InMemoryOperationInterceptor
	{
		@Override
		public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
		{
			SimpleBindRequest bind = request.getRequest();
			String name = bind.getBindDN();
			if (name == null || name.isEmpty() || DN.isValidDN(name))
			{
				return;
			}
			String account = name;
			Filter filter;
			if (name.contains("@"))
			{
				// Any text after the last @ is accepted for the sAMAccountName match, whereas AD
				// accepts name@suffix only as a user principal name or with the domain's own DNS
				// name.
				account = name.substring(0, name.lastIndexOf('@'));
				filter = Filter.createORFilter(Filter.createEqualityFilter("userPrincipalName", name), Filter.createEqualityFilter("sAMAccountName", account));
			}
			else
			{
				if (name.contains("\\"))
				{
					// The domain before the backslash is dropped and never checked, whereas AD
					// refuses a down-level name whose domain it does not know.
					account = name.substring(name.lastIndexOf('\\') + 1);
				}
				filter = Filter.createEqualityFilter("sAMAccountName", account);
			}
			List<SearchResultEntry> entries = server.search(base.toString(), SearchScope.SUB, filter, "1.1").getSearchEntries();
			if (entries.size() == 1)
			{
				request.setRequest(new SimpleBindRequest(entries.get(0).getDN(), bind.getPassword().getValue(), bind.getControls()));
			}
		}

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException
		{
			Filter filter = request.getRequest().getFilter();
			Filter rewritten = rewrite(filter);
			if (rewritten != filter)
			{
				SearchRequest copy = request.getRequest().duplicate();
				copy.setFilter(rewritten);
				request.setRequest(copy);
			}
		}

		private Filter rewrite(Filter filter)
		{
			switch (filter.getFilterType())
			{
				case Filter.FILTER_TYPE_AND:
				case Filter.FILTER_TYPE_OR:
				{
					Filter[] components = filter.getComponents();
					Filter[] changed = new Filter[components.length];
					boolean any = false;
					for (int i = 0; i < components.length; i++)
					{
						changed[i] = rewrite(components[i]);
						any |= changed[i] != components[i];
					}
					if (!any)
					{
						return filter;
					}
					return filter.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(changed) : Filter.createORFilter(changed);
				}
				case Filter.FILTER_TYPE_NOT:
				{
					Filter inner = rewrite(filter.getNOTComponent());
					return inner == filter.getNOTComponent() ? filter : Filter.createNOTFilter(inner);
				}
				case Filter.FILTER_TYPE_EQUALITY:
				{
					String value = filter.getAssertionValue();
					if (filter.getAttributeName().equalsIgnoreCase("objectCategory") && !value.contains("="))
					{
						return Filter.createORFilter(filter, Filter.createEqualityFilter("objectCategory", "CN=" + value + ",CN=Schema,CN=Configuration," + base));
					}
					return filter;
				}
				default:
					return filter;
			}
		}
	}
}

package com.zoho.za.ueba.client.api.domain;

import com.unboundid.ldap.sdk.DN;
import com.zoho.za.ldapstub.LocalDirectoryServer;
import com.zoho.za.ueba.TestServer;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The local directory server (stubs/ldap/example-ad.ldif) as a domain's controller, and the database the tests look into. */
public final class DirectoryFixture
{
	private static LocalDirectoryServer directory;
	private static int port;

	private DirectoryFixture()
	{
	}

	/**
	 * Started once per JVM. Port 0 yields a free port, and that socket is closed so the directory
	 * server can bind the same port.
	 */
	public static synchronized int start() throws Exception
	{
		if (directory == null)
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
			// The base DN must match the entries in the LDIF file.
			directory = new LocalDirectoryServer(new DN("DC=corp,DC=local"));
			directory.start("stubs/ldap/example-ad.ldif", port);
		}
		return port;
	}

	/** The addDomain form: the sync account, the directory server as the only controller, and a schedule when freq is given. */
	public static String domainReq(String password, String freq) throws Exception
	{
		// The one controller is given as host:port, so the port chosen above is used.
		JSONObject req = new JSONObject().put("DOMAIN_NAME", "corp.local").put("USERNAME", "svc-sync@corp.local").put("PASSWORD", password)
			.put("DC_LIST", new JSONArray().put("127.0.0.1:" + start()));
		if (freq != null)
		{
			// The schedule is daily at 01:30, which the Calendar row stores as 1 × 60 + 30 = 90
			// minutes.
			req.put("sync_freq", freq).put("sync_hr", "01").put("sync_min", "30");
		}
		return req.toString();
	}

	/** Adds corp.local through the settings page and waits for its first sync; answers the domain id. */
	public static long addDomain(TestServer.Browser browser) throws Exception
	{
		// A refused add throws, so callers never get an id for a domain that was not added.
		JSONObject added = new JSONObject(browser.post("/RestAPI/WC/DomainSettings?mTCall=addDomain", Map.of("req", domainReq("Passw0rd!", "daily"))).body());
		if (!added.getBoolean("isSuccess"))
		{
			throw new IllegalStateException(added.toString());
		}
		// Found by name, so only one corp.local may exist at a time. Each test deletes its own.
		long domainId = ((Number) query("SELECT DOMAIN_ID FROM UEBAConfiguredDomains WHERE DOMAIN_NAME = 'corp.local'")).longValue();
		waitForSync(domainId);
		return domainId;
	}

	/** Deletes the domain through the settings page, again while it is refused because the photo sync after a sync still runs. */
	public static JSONObject deleteDomain(TestServer.Browser browser, long domainId) throws Exception
	{
		// Retried every 300 ms for up to 60 s, but only while the refusal says a sync is in
		// progress. Any other answer returns at once. Past the deadline, the last refusal is
		// returned.
		long deadline = System.currentTimeMillis() + 60000L;
		JSONObject deleted;
		do
		{
			deleted = new JSONObject(browser.post("/RestAPI/WC/DomainSettings?mTCall=deleteDomain", Map.of("domainId", String.valueOf(domainId))).body());
			if (!"ueba.import_users.domain_deletion_failed_sync_in_progress".equals(deleted.optString("statusMsg")))
			{
				return deleted;
			}
			Thread.sleep(300L);
		}
		while (System.currentTimeMillis() < deadline);
		return deleted;
	}

	/** Waits for the photo sync that follows a domain's first sync to end; answers its status. */
	public static String waitForPhotoSync(long domainId) throws Exception
	{
		long deadline = System.currentTimeMillis() + 60000L;
		String status = null;
		while (System.currentTimeMillis() < deadline)
		{
			// A missing row reads as "null", so it keeps waiting until the deadline.
			status = String.valueOf(query("SELECT PHOTO_SYNC_STATUS FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId));
			if (status.equals("Completed") || status.equals("Failed"))
			{
				return status;
			}
			Thread.sleep(300L);
		}
		return status;
	}

	public static String waitForSync(long domainId) throws Exception
	{
		long deadline = System.currentTimeMillis() + 60000L;
		String status = null;
		while (System.currentTimeMillis() < deadline)
		{
			status = String.valueOf(query("SELECT LAST_SYNC_STATUS FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId));
			// Any status not ending in "started" is final, success or failure. Callers check
			// which.
			if (!status.endsWith("started"))
			{
				return status;
			}
			Thread.sleep(300L);
		}
		// After 60 s, the last status seen is returned, which may still be a "started" one.
		return status;
	}

	/** The first column of the first row, or null. */
	public static Object query(String sql, Object... args) throws Exception
	{
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	public static void update(String sql, Object... args) throws Exception
	{
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, args))
		{
			ps.executeUpdate();
		}
	}

	private static Connection connect() throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... args) throws Exception
	{
		// Arguments are bound in order from index 1.
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
		{
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}
}

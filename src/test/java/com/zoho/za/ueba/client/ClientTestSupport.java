package com.zoho.za.ueba.client;

import com.zoho.za.ueba.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;

import org.json.JSONObject;

/** What the web-client tests share: technicians made as a peer product makes them, and direct rows in the test database. */
public final class ClientTestSupport
{
	private ClientTestSupport()
	{
	}

	/** A local technician of the role ("Admin", "Operator", "Auditor"), created through CentralisedTechnician, signed in. */
	public static TestServer.Browser technician(String name, String password, String role) throws Exception
	{
		// Uses a session opened with empty credentials, the way a peer product calls without a
		// technician account.
		TestServer.Browser peer = TestServer.signIn("", "");
		// name and role are pasted unescaped into JSON text, so they must contain no quote.
		JSONObject created = new JSONObject(peer.post("/RestAPI/CentralisedTechnician?mTCall=createTechnician", Map.of("userName", "admin", "isProductUser", "true",
			"roles", "[\"" + role + "\"]", "userDetails", "[{\"domainName\":\"PRODUCT_AUTHENTICATION\",\"userList\":[\"" + name + "\"]}]", "PASSWORD", password, "locale", "en_US")).body());
		if (!"SUCCESS".equals(created.getString("STATUS")))
		{
			throw new IllegalStateException("Technician " + name + " not created: " + created);
		}
		return TestServer.signIn(name, password);
	}

	/** Runs one SQL statement with parameters on the test database; answers the rows changed. */
	public static int sql(String statement, Object... values) throws Exception
	{
		// Each call opens its own connection with autocommit on, the JDBC default, so the change
		// is committed at once and the server sees it.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", ""); PreparedStatement ps = c.prepareStatement(statement))
		{
			for (int i = 0; i < values.length; i++)
			{
				// JDBC parameters are numbered from 1.
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}
	}
}

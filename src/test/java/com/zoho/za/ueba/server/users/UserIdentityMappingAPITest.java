package com.zoho.za.ueba.server.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Identity-mapping configurations through the settings screen's calls. */
class UserIdentityMappingAPITest
{
	static TestServer.Browser browser;

	@BeforeAll
	static void signIn() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		// a directory domain with one user, as the directory sync (SyncImpl) leaves them
		try (Connection c = db(); java.sql.Statement st = c.createStatement())
		{
			st.execute("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME) VALUES (901, 'test.local')");
			st.execute("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, DOMAIN_NAME) VALUES (9901, 'alice', 1, 'test.local')");
			st.execute("CREATE TABLE UEBAADUserDetails_901 (LIKE UEBAADUserDetails INCLUDING ALL)");
			st.execute("INSERT INTO UEBAADUserDetails_901 (ENTITY_ID, NAME, SAMACCOUNT_NAME, IS_DELETED) VALUES (9901, 'Alice', 'alice', FALSE)");
		}
	}

	static Connection db() throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
	}

	static JSONObject post(String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(browser.post("/RestAPI/WC/UserIdentityMapping?mTCall=" + method, form).body());
	}

	/** the configuration's MAPPING_ID, IS_ENABLED and its (first) user's ENTITY_ID and identifier, or null when there is none */
	static String[] configuration(String name) throws Exception
	{
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT c.MAPPING_ID, c.IS_ENABLED, d.ENTITY_ID, d.IDENTIFIER_VALUE FROM UEBAUIMConfiguration c LEFT JOIN UEBAUIMDetails d ON d.IDENTIFIER_ID = c.MAPPING_ID WHERE c.MAPPING_NAME = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)} : null;
			}
		}
	}

	@Test
	void mappingConfigurationIsSavedRefusedTwiceDisabledAndDeleted() throws Exception
	{
		// source: the directory user's logon name; target: the Windows account's user name column
		JSONObject config = new JSONObject().put("MAPPING_NAME", "Logon names").put("domainIds", new JSONArray().put(901)).put("SOURCE_ACCOUNT_ID", 1)
			.put("TARGET_ACCOUNT_ID", 1).put("TARGET_ATTRIBUTE_COLUMN_ID", 2).put("IS_OLD_EVENTS_APPLIED", false)
			.put("SOURCE_ATTRIBUTE_KEY", new JSONArray().put(new JSONObject().put("id", 1).put("value", "SAMACCOUNT_NAME")).toString());
		assertTrue(post("saveMappingConfiguration", Map.of("mappingConfiguration", config.toString())).getBoolean("status"));
		String[] saved = configuration("Logon names");
		// enabled, and the domain's user is mapped under its logon name
		assertEquals("t", saved[1]);
		assertEquals("9901", saved[2]);
		assertEquals("alice", saved[3]);

		// the same name again (any case) is refused before anything is written
		JSONObject again = post("saveMappingConfiguration", Map.of("mappingConfiguration", config.put("MAPPING_NAME", "LOGON NAMES").toString()));
		assertFalse(again.getBoolean("status"));
		assertEquals("ueba.uim.duplicate_mapping_name", again.getString("errMsg"));
		assertEquals(null, configuration("LOGON NAMES"));

		String ids = new JSONArray().put(Long.parseLong(saved[0])).toString();
		assertTrue(post("enableDisableMappingConfiguration", Map.of("IS_ENABLED", "false", "MAPPING_ID", ids)).getBoolean("status"));
		assertEquals("f", configuration("Logon names")[1]);

		// no user was approved under it, so it goes altogether
		assertTrue(post("deleteMappingConfiguration", Map.of("MAPPING_ID", saved[0])).getBoolean("status"));
		assertEquals(null, configuration("Logon names"));
	}
}

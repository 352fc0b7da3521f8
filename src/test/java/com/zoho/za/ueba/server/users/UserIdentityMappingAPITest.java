/*
 * Drives the identity-mapping REST calls the way the settings screen does: one admin session posts
 * form fields to the UserIdentityMapping endpoint, with mTCall naming the handler method, and each
 * response body is parsed as a JSON object. Domains, users and per-domain detail tables are first
 * seeded straight into the test database. Results are then checked both in the tables, through
 * configuration and query, and in the list tables the calls return, through column. All tests
 * share one database and one signed-in browser. The tests that seed a domain each use their own
 * domain id, from 901 to 904.
 */
package com.zoho.za.ueba.server.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Identity-mapping configurations through the settings screen's calls. */
class UserIdentityMappingAPITest
{
	/**
	 * Signed in once in signIn and reused by every post, so all calls run in that admin session.
	 */
	static TestServer.Browser browser;

	@BeforeAll
	static void signIn() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		// a directory domain with one user, as the directory sync (SyncImpl) leaves them
		try (Connection c = db(); java.sql.Statement st = c.createStatement())
		{
			// Domain 901 and its user are used by the first mapping test.
			st.execute("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME) VALUES (901, 'test.local')");
			st.execute("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, DOMAIN_NAME) VALUES (9901, 'alice', 1, 'test.local')");
			// The per-domain details table is named with the domain id as suffix. It copies the
			// base table's columns, defaults, constraints and indexes.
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
		// A body that is not a JSON object makes the constructor throw, which fails the test.
		return new JSONObject(browser.post("/RestAPI/WC/UserIdentityMapping?mTCall=" + method, form).body());
	}

	/** the configuration's MAPPING_ID, IS_ENABLED and its (first) user's ENTITY_ID and identifier, or null when there is none */
	static String[] configuration(String name) throws Exception
	{
		// The LEFT JOIN keeps a configuration that has no detail rows and gives nulls for its
		// entity and identifier. A null from this method therefore means there is no configuration
		// row at all.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT c.MAPPING_ID, c.IS_ENABLED, d.ENTITY_ID, d.IDENTIFIER_VALUE FROM UEBAUIMConfiguration c LEFT JOIN UEBAUIMDetails d ON d.IDENTIFIER_ID = c.MAPPING_ID WHERE c.MAPPING_NAME = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				// Only the first row is read. The query has no ORDER BY, so with several users the
				// database decides which user comes first.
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
		// Success is reported through the boolean status field of the JSON body.
		assertTrue(post("saveMappingConfiguration", Map.of("mappingConfiguration", config.toString())).getBoolean("status"));
		String[] saved = configuration("Logon names");
		// enabled, and the domain's user is mapped under its logon name
		assertEquals("t", saved[1]);
		// The user's entity id and logon name were copied from the domain's details table into the
		// identifier row.
		assertEquals("9901", saved[2]);
		assertEquals("alice", saved[3]);

		// the same name again (any case) is refused before anything is written
		JSONObject again = post("saveMappingConfiguration", Map.of("mappingConfiguration", config.put("MAPPING_NAME", "LOGON NAMES").toString()));
		assertFalse(again.getBoolean("status"));
		assertEquals("ueba.uim.duplicate_mapping_name", again.getString("errMsg"));
		// The lookup compares names exactly, so this shows that no row was stored under the
		// upper-case name.
		assertEquals(null, configuration("LOGON NAMES"));

		// enableDisableMappingConfiguration takes MAPPING_ID as a JSON array of ids, while
		// deleteMappingConfiguration below takes a single plain id.
		String ids = new JSONArray().put(Long.parseLong(saved[0])).toString();
		assertTrue(post("enableDisableMappingConfiguration", Map.of("IS_ENABLED", "false", "MAPPING_ID", ids)).getBoolean("status"));
		// IS_ENABLED comes back as PostgreSQL boolean text, t or f.
		assertEquals("f", configuration("Logon names")[1]);

		// no user was approved under it, so it goes altogether
		assertTrue(post("deleteMappingConfiguration", Map.of("MAPPING_ID", saved[0])).getBoolean("status"));
		assertEquals(null, configuration("Logon names"));
	}

	@Test
	void configurationGoesWithTheIdentifierOfItsLastUser() throws Exception
	{
		try (Connection c = db(); java.sql.Statement st = c.createStatement())
		{
			st.execute("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME) VALUES (904, 'ops.local')");
			st.execute("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, DOMAIN_NAME) VALUES (9941, 'dave', 1, 'ops.local'), (9942, 'erin', 1, 'ops.local')");
			st.execute("CREATE TABLE UEBAADUserDetails_904 (LIKE UEBAADUserDetails INCLUDING ALL)");
			st.execute("INSERT INTO UEBAADUserDetails_904 (ENTITY_ID, NAME, SAMACCOUNT_NAME, IS_DELETED) VALUES (9941, 'Dave', 'dave', FALSE), (9942, 'Erin', 'erin', FALSE)");
		}
		JSONObject config = new JSONObject().put("MAPPING_NAME", "Ops names").put("domainIds", new JSONArray().put(904)).put("SOURCE_ACCOUNT_ID", 1)
			.put("TARGET_ACCOUNT_ID", 1).put("TARGET_ATTRIBUTE_COLUMN_ID", 2).put("IS_OLD_EVENTS_APPLIED", false)
			.put("SOURCE_ATTRIBUTE_KEY", new JSONArray().put(new JSONObject().put("id", 1).put("value", "SAMACCOUNT_NAME")).toString());
		assertTrue(post("saveMappingConfiguration", Map.of("mappingConfiguration", config.toString())).getBoolean("status"));
		String mappingId = configuration("Ops names")[0];
		// COUNT comes back as text. There is one detail row per user of domain 904, so the count
		// is two.
		assertEquals("2", query("SELECT COUNT(*) FROM UEBAUIMDetails WHERE IDENTIFIER_ID = " + mappingId));

		// erin still has it
		assertTrue(post("deleteIdentifier", Map.of("MAPPING_ID", mappingId, "ENTITY_ID", "9941")).getBoolean("status"));
		// With 9941's row gone, the only detail row left is 9942's, so the first-row lookup
		// returns 9942.
		assertEquals("9942", configuration("Ops names")[2]);
		// the last user's identifier takes the configuration with it
		assertTrue(post("deleteIdentifier", Map.of("MAPPING_ID", mappingId, "ENTITY_ID", "9942")).getBoolean("status"));
		assertEquals(null, configuration("Ops names"));
	}

	/** A table's cells of one column, by the column's alias, keyed by row id. */
	static Map<String, JSONObject> column(JSONObject table, String alias)
	{
		// Finds the column's position by scanning the headings in order. An alias that is not
		// there runs past the end, and getJSONObject throws.
		JSONArray headings = table.getJSONObject("headingdetails").getJSONArray("headinglist");
		int index = 0;
		while (!headings.getJSONObject(index).getString("columnalias").equals(alias))
		{
			index++;
		}
		Map<String, JSONObject> cells = new LinkedHashMap<>();
		// Each row's cell is taken at that same position, so rowvalues must follow heading order.
		// LinkedHashMap keeps the rows in response order.
		for (Object row : table.getJSONObject("rowdetails").getJSONArray("rowlist"))
		{
			// rowId is turned into text whether it arrives as a number or a string, so callers
			// look rows up by id as a String.
			cells.put(((JSONObject) row).get("rowId").toString(), ((JSONObject) row).getJSONArray("rowvalues").getJSONObject(index));
		}
		return cells;
	}

	static String query(String sql) throws Exception
	{
		try (Connection c = db(); java.sql.Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			// Returns the first column of the first row, or null when the query returns no rows.
			// The SQL is run exactly as given.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void directoryUserGetsAnIdentifierAndItsMatchesApprovedOrRejected() throws Exception
	{
		// a directory user bob (domain 902) and two event accounts the identity matching suggested for him
		try (Connection c = db(); java.sql.Statement st = c.createStatement())
		{
			st.execute("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME, DOMAIN_FLAT_NAME) VALUES (902, 'corp.local', 'corp.local')");
			st.execute("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, DOMAIN_NAME, SOURCE) VALUES (9902, 'bob', 0, 'corp.local', 'AD'), "
				+ "(9903, 'bob.w', 0, 'web', 'Schedule'), (9904, 'bobby', 0, 'web', 'Schedule')");
			st.execute("CREATE TABLE UEBAADUserDetails_902 (LIKE UEBAADUserDetails INCLUDING ALL)");
			st.execute("INSERT INTO UEBAADUserDetails_902 (ENTITY_ID, NAME, SAMACCOUNT_NAME, EMAIL_ID, IMAGE_PATH, IS_DELETED) VALUES (9902, 'Bob', 'bob', 'bob@corp.local', 'image_path', FALSE)");
		}
		// An empty request plus a filter to domain 902, reused for each listing below.
		Map<String, String> list = Map.of("req", "{}", "domainDetails", "[{\"id\":902}]");
		JSONObject table = post("getUIMDetails", list);
		// Three entities were inserted, but only the one in corp.local appears as a row.
		assertEquals(1, table.getJSONObject("tablenavigate").getInt("totalcount"));
		assertEquals("bob", column(table, "USER_NAME").get("9902").getString("userName"));
		assertEquals("bob@corp.local", column(table, "USER_NAME").get("9902").getString("EMAIL_ADDRESS"));
		// No identifier exists yet at this point.
		assertEquals("Configure", column(table, "CONFIGURE").get("9902").getString("columnValue"));

		// bob's own identifier: his logon name, as the Windows accounts' user name
		JSONObject identifier = new JSONObject().put("MAPPING_NAME", "Bob logon").put("ENTITY_ID", 9902).put("DOMAIN_ID", 902).put("TARGET_ACCOUNT_ID", 1)
			.put("TARGET_ATTRIBUTE_COLUMN_ID", 2).put("IS_OLD_EVENTS_APPLIED", false)
			.put("SOURCE_ATTRIBUTE_KEY", new JSONArray().put(new JSONObject().put("id", 1).put("value", "SAMACCOUNT_NAME")).toString());
		assertTrue(post("saveIdentifier", Map.of("mappingConfiguration", identifier.toString())).getBoolean("status"));
		// The identifier's IDENTIFIER_ID is the id of the configuration made for it, and it is
		// used as MAPPING_ID below.
		String mappingId = query("SELECT IDENTIFIER_ID FROM UEBAUIMDetails WHERE ENTITY_ID = 9902");
		assertEquals("bob", query("SELECT IDENTIFIER_VALUE FROM UEBAUIMDetails WHERE ENTITY_ID = 9902"));
		// The configuration created through saveIdentifier is flagged as user-specified.
		assertEquals("t", query("SELECT IS_USER_SPECIFIED_IDENTIFIER FROM UEBAUIMConfiguration WHERE MAPPING_ID = " + mappingId));

		try (Connection c = db(); java.sql.Statement st = c.createStatement())
		{
			// Two pending suggestions are inserted directly. Both are tied to the directory user
			// 9902 and to the identifier's configuration.
			st.execute("INSERT INTO UEBAUniqueEntityADEntityMapping (AD_ENTITY_ID, ENTITY_ID, IDENTIFIER_ID, IS_MAPPING_USER) VALUES (9902, 9903, " + mappingId + ", TRUE), (9902, 9904, " + mappingId + ", TRUE)");
		}
		table = post("getUIMDetails", list);
		assertEquals("Manage", column(table, "CONFIGURE").get("9902").getString("columnValue"));
		// Counts are shown as two-digit text, so two pending suggestions read 02.
		assertEquals("02", column(table, "UNVERIFIED_USERS").get("9902").getString("linkText"));

		// params is a JSON array of objects holding MAPPING_ID, AD_ENTITY_ID and ENTITY_ID; each
		// call here sends one.
		assertTrue(post("approveIdentifier", Map.of("params", new JSONArray().put(new JSONObject().put("MAPPING_ID", Long.parseLong(mappingId)).put("AD_ENTITY_ID", 9902).put("ENTITY_ID", 9903)).toString())).getBoolean("status"));
		assertTrue(post("rejectIdentifier", Map.of("params", new JSONArray().put(new JSONObject().put("MAPPING_ID", Long.parseLong(mappingId)).put("AD_ENTITY_ID", 9902).put("ENTITY_ID", 9904)).toString())).getBoolean("status"));
		// the approved account now stands for bob and leaves the entities; the rejected one stays, no longer pending
		assertEquals("t", query("SELECT IS_APPROVED FROM UEBAUniqueEntityADEntityMapping WHERE ENTITY_ID = 9903"));
		assertEquals("t", query("SELECT IS_DELETED FROM UEBAUniqueEntitiesTable WHERE ENTITY_ID = 9903"));
		assertEquals("t", query("SELECT IS_REJECTED FROM UEBAUniqueEntityADEntityMapping WHERE ENTITY_ID = 9904"));
		assertEquals("f", query("SELECT IS_DELETED FROM UEBAUniqueEntitiesTable WHERE ENTITY_ID = 9904"));
		table = post("getUIMDetails", list);
		assertEquals("01", column(table, "VERIFIED_USERS").get("9902").getString("linkText"));
		// With no pending suggestion left, the count shows as a dash rather than 00.
		assertEquals("-", column(table, "UNVERIFIED_USERS").get("9902").getString("linkText"));
	}

	@Test
	void mappingConfigurationsAreListedWithTheirAccounts() throws Exception
	{
		try (Connection c = db(); java.sql.Statement st = c.createStatement())
		{
			st.execute("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME) VALUES (903, 'lab.local')");
			st.execute("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, DOMAIN_NAME) VALUES (9931, 'carol', 1, 'lab.local')");
			st.execute("CREATE TABLE UEBAADUserDetails_903 (LIKE UEBAADUserDetails INCLUDING ALL)");
			st.execute("INSERT INTO UEBAADUserDetails_903 (ENTITY_ID, NAME, SAMACCOUNT_NAME, IS_DELETED) VALUES (9931, 'Carol', 'carol', FALSE)");
		}
		JSONObject config = new JSONObject().put("MAPPING_NAME", "Listed names").put("domainIds", new JSONArray().put(903)).put("SOURCE_ACCOUNT_ID", 1)
			.put("TARGET_ACCOUNT_ID", 1).put("TARGET_ATTRIBUTE_COLUMN_ID", 3).put("IS_OLD_EVENTS_APPLIED", false)
			.put("SOURCE_ATTRIBUTE_KEY", new JSONArray().put(new JSONObject().put("id", 1).put("value", "SAMACCOUNT_NAME")).toString());
		assertTrue(post("saveMappingConfiguration", Map.of("mappingConfiguration", config.toString())).getBoolean("status"));
		String mappingId = configuration("Listed names")[0];
		// searchData filters MAPPING_NAME by the value Listed, which narrows the list to this
		// test's configuration.
		JSONObject table = post("getMappingConfigurations", Map.of("req", new JSONObject().put("tableparams", new JSONObject()
			.put("searchData", new JSONArray().put(new JSONObject().put("searchColumn", "MAPPING_NAME").put("searchValue", "Listed")))).toString()));
		assertEquals(1, table.getJSONObject("tablenavigate").getInt("totalcount"));
		assertEquals("Listed names", column(table, "MAPPING_NAME").get(mappingId).getString("columnValue"));
		// source and target accounts by their category names
		JSONArray accounts = column(table, "sourceAccountName").get(mappingId).getJSONArray("cellDataArray");
		assertEquals("Windows", accounts.getJSONObject(0).getString("columnValue"));
		assertEquals("Windows", accounts.getJSONObject(2).getString("columnValue"));
		// carol has the identifier but no verified match yet: one unmapped user, none mapped
		JSONArray status = column(table, "mappedUsers").get(mappingId).getJSONArray("cellDataArray");
		// linkValue holds a number where there is a count and the dash text where there is none,
		// so the two positions are read with getInt and getString.
		assertEquals(1, status.getJSONObject(0).getInt("linkValue"));
		assertEquals("-", status.getJSONObject(2).getString("linkValue"));
		// enabled, so the row's enable/disable action shows the enabled icon
		assertEquals("ueba-icon icn-enable", column(table, "ACTIONS").get(mappingId).getJSONArray("actionsArray").getJSONObject(0).getString("iconClass"));
	}

	/** An alert's session is the entity's card session that spans the alert time. */
	@Test
	void theSessionSpanningTheAlertTimeIsFound() throws Exception
	{
		try (Connection c = db(); java.sql.Statement st = c.createStatement())
		{
			// One card session of entity 9941, from ENTRY_DATE 1000 to LAST_UPDATE 5000.
			st.execute("INSERT INTO UEBAUserCardHistory (ENTRY_ID, ENTITY_ID, ENTITY_TYPE, CARD_ID, ENTRY_DATE, LAST_UPDATE, IS_LATEST) VALUES (99401, 9941, 0, 1, 1000, 5000, TRUE)");
		}
		// Alert time 3000 lies between 1000 and 5000, so the stored session's ENTRY_ID 99401
		// replaces the passed 99400.
		assertEquals(99401L, UserIdentityMappingHandler.getSessionIdForEntity(99400L, 9941L, 3000L, true, 1L));
		// outside every session of the entity: the alert keeps its own entry
		assertEquals(99400L, UserIdentityMappingHandler.getSessionIdForEntity(99400L, 9941L, 6000L, true, 1L));
	}
}

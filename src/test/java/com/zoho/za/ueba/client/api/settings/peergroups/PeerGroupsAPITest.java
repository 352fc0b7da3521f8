/*
 * Exercises the peer-group settings against one directory domain that DirectoryFixture adds before
 * the tests and deletes after them. All three tests share that domain, its attribute rows and its
 * per-domain group tables. The first test turns static grouping on, selects attributes, runs a
 * directory sync and reads the resulting groups and the attribute table. The second adds, renames
 * and deletes a custom attribute taken from the directory schema. The third checks that deleting a
 * custom attribute removes its groups, their members and cluster rows while another attribute's
 * stay. Each test that adds employeeID deletes it again, and grouping ends switched off.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.domain.DirectoryFixture;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Static peer groups built by the directory sync from the users' attributes, and the custom attributes. */
class PeerGroupsAPITest
{
	/**
	 * Prefix for every PeerGroups call; the method name is appended after mTCall.
	 */
	private static final String API = "/RestAPI/WC/PeerGroups?mTCall=";
	private static TestServer.Browser browser;
	/**
	 * Id of the fixture domain; every attribute lookup filters on it and every group table name
	 * ends with it.
	 */
	private static long domainId;

	@BeforeAll
	static void addDomain() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		domainId = DirectoryFixture.addDomain(browser);
	}

	@AfterAll
	static void deleteDomain() throws Exception
	{
		DirectoryFixture.deleteDomain(browser, domainId);
	}

	private static JSONObject call(String method, JSONObject req) throws Exception
	{
		// Wraps the request object in a single req form field; addCustomAttribute and
		// editAttribute are posted with plain form fields instead.
		return new JSONObject(browser.post(API + method, Map.of("req", req.toString())).body());
	}

	private static long attributeId(String ldapName) throws Exception
	{
		// Looks an attribute up by its directory name, not its display name, so "department" finds
		// the attribute the tests select as "Department". query answers null when no row matches,
		// as the deletion checks rely on, so the cast then fails with a NullPointerException.
		return ((Number) query("SELECT ATTRIBUTE_ID FROM UEBAStaticGroupByAttributes WHERE DOMAIN_ID = ? AND ATTRIBUTE_NAME = ?", domainId, ldapName)).longValue();
	}

	@Test
	void staticGroupsFollowTheSelectedAttributesAfterASync() throws Exception
	{
		JSONObject enabled = call("enableDisablePeerGrouping", new JSONObject().put("IS_STATIC_PG_ENABLED", true));
		assertEquals("ueba.peer_groups.enable_static_pg", enabled.getString("status"));
		assertTrue(call("getPGStatus", new JSONObject().put("PG_TYPE", "IS_STATIC_PG_ENABLED")).getBoolean("IS_STATIC_PG_ENABLED"));

		// Attributes are selected by their display names.
		call("selectStaticPGAttributes", new JSONObject().put("SELECTED_ATTRIBUTES", new JSONArray().put("Department").put("Group")));
		browser.post("/RestAPI/WC/DomainSettings?mTCall=syncNow", Map.of("domainId", String.valueOf(domainId)));
		// Gives the requested sync time to start before waitForSync reports its outcome.
		Thread.sleep(500L);
		assertEquals("ueba.import_users.completed", DirectoryFixture.waitForSync(domainId));

		// The group table is filtered by attribute id, which is looked up here by directory name
		// while the selection above used display names.
		JSONObject groups = call("staticGroupsTableData", new JSONObject().put("DOMAIN_ID", domainId).put("ATTRIBUTE_ID", attributeId("department"))
			.put("tableparams", new JSONObject()).put("tablenavigate", new JSONObject()));
		JSONArray rows = groups.getJSONObject("rowdetails").getJSONArray("rowlist");
		assertEquals(1, rows.length(), groups.toString());
		// The single Department group is Engineering, and its member count appears as the string
		// "2".
		assertTrue(rows.toString().contains("Engineering") && rows.toString().contains("\"2\""), rows.toString());

		JSONObject attributes = call("getAttributesTableData", new JSONObject().put("DOMAIN_ID", domainId).put("tableparams", new JSONObject()).put("tablenavigate", new JSONObject()));
		// The total count is read from tablenavigate, falling back to tableparams when
		// tablenavigate lacks it.
		assertEquals(7, attributes.getJSONObject("tablenavigate").optInt("totalcount", attributes.getJSONObject("tableparams").optInt("totalcount")), attributes.toString());
		// Both attributes selected above are reported as selected.
		assertEquals(2, attributes.getJSONObject("tableparams").getJSONArray("selectedList").length());
		// each attribute can be edited; the default ones (all seven here) cannot be deleted
		assertEquals(7, attributes.getJSONObject("rowdetails").toString().split("disabled ueba-icon icn-delete").length - 1, attributes.toString());

		// Turning static grouping off clears the selection.
		call("enableDisablePeerGrouping", new JSONObject().put("IS_STATIC_PG_ENABLED", false));
		assertFalse(call("getPGStatus", new JSONObject().put("PG_TYPE", "IS_STATIC_PG_ENABLED")).getBoolean("IS_STATIC_PG_ENABLED"));
		// The count spans every domain, so no enabled attribute may remain anywhere after the
		// switch-off.
		assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM UEBAStaticGroupByAttributes WHERE IS_ENABLED")).longValue());
	}

	@Test
	void customAttributeFromTheDirectorySchemaIsAddedEditedAndDeleted() throws Exception
	{
		String dom = String.valueOf(domainId);
		// An LDAP name the directory schema does not have is refused with this status.
		JSONObject unknown = new JSONObject(browser.post(API + "addCustomAttribute", Map.of("DOMAIN_ID", dom, "LDAP_NAME", "noSuchAttribute", "DISPLAY_NAME", "Nothing")).body());
		assertEquals("ueba.peer_groups.custom_attribute.not_found_unsupporteddatatype", unknown.getString("status"));
		JSONObject added = new JSONObject(browser.post(API + "addCustomAttribute", Map.of("DOMAIN_ID", dom, "LDAP_NAME", "employeeID", "DISPLAY_NAME", "Employee")).body());
		assertEquals("ueba.peer_groups.custom_attribute.added_sucessfully", added.getString("status"), added.toString());
		JSONObject twice = new JSONObject(browser.post(API + "addCustomAttribute", Map.of("DOMAIN_ID", dom, "LDAP_NAME", "employeeID", "DISPLAY_NAME", "Employee 2")).body());
		// Adding the same LDAP name again, even under a new display name, finds nothing new to
		// add.
		assertEquals("ueba.peer_groups.custom_attribute.no_new_attribute", twice.getString("status"));

		String id = String.valueOf(attributeId("employeeID"));
		// Renaming to a display name another attribute of the domain already has is refused.
		JSONObject duplicate = new JSONObject(browser.post(API + "editAttribute", Map.of("DOMAIN_ID", dom, "ATTRIBUTE_ID", id, "DISPLAY_NAME", "Department")).body());
		assertEquals("ueba.peer_groups.edit_attribute.duplicate_error", duplicate.getString("status"));
		JSONObject edited = new JSONObject(browser.post(API + "editAttribute", Map.of("DOMAIN_ID", dom, "ATTRIBUTE_ID", id, "DISPLAY_NAME", "Employee number")).body());
		assertEquals("ueba.peer_groups.attribute.edited_sucessfully", edited.getString("status"));
		assertEquals("Employee number", query("SELECT DISPLAY_NAME FROM UEBAStaticGroupByAttributes WHERE ATTRIBUTE_ID = ?", Long.parseLong(id)));

		// A default attribute is not deleted; the call answers the status defaultAttribute
		// instead.
		assertEquals("defaultAttribute", call("deleteAttribute", new JSONObject().put("DOMAIN_ID", domainId).put("ATTRIBUTE_ID", attributeId("department"))).getString("status"));
		JSONObject deleted = call("deleteAttribute", new JSONObject().put("DOMAIN_ID", domainId).put("ATTRIBUTE_ID", Long.parseLong(id)));
		assertEquals("ueba.peer_groups.attribute.deleted_sucessfully", deleted.getString("status"));
		// A null result means the attribute row is gone.
		assertEquals(null, query("SELECT ATTRIBUTE_ID FROM UEBAStaticGroupByAttributes WHERE ATTRIBUTE_ID = ?", Long.parseLong(id)));
	}

	private static long count(String sql, Object... args) throws Exception
	{
		// Casts query's single value to a number; a missing row makes that value null.
		return ((Number) query(sql, args)).longValue();
	}

	@Test
	void deletingACustomAttributeRemovesItsGroupsAndTheirMembers() throws Exception
	{
		// The group, member and cluster tables are per domain, and their names end in the domain
		// id.
		String groups = "UEBAStaticGroups_" + domainId;
		String members = "UEBAStaticGroupMemberDetails_" + domainId;
		String clusters = "UEBAStaticGroupClusterIndexMapping_" + domainId;
		browser.post(API + "addCustomAttribute", Map.of("DOMAIN_ID", String.valueOf(domainId), "LDAP_NAME", "employeeID", "DISPLAY_NAME", "Badge"));
		// Read right after the add, so the attribute row exists before any sync has run.
		long attribute = attributeId("employeeID");
		call("enableDisablePeerGrouping", new JSONObject().put("IS_STATIC_PG_ENABLED", true));
		// Badge is the display name given to employeeID above.
		call("selectStaticPGAttributes", new JSONObject().put("SELECTED_ATTRIBUTES", new JSONArray().put("Badge").put("Department")));
		// the sync the new attribute starts may still hold the domain, which turns syncNow away
		long deadline = System.currentTimeMillis() + 60000L;
		// Loops until the attribute has at least two groups or a minute has passed, asking for a
		// new sync each round. If the deadline passes first, the assertions below fail on the
		// counts.
		while (count("SELECT COUNT(*) FROM " + groups + " WHERE ATTRIBUTE_ID = ?", attribute) < 2 && System.currentTimeMillis() < deadline)
		{
			browser.post("/RestAPI/WC/DomainSettings?mTCall=syncNow", Map.of("domainId", String.valueOf(domainId)));
			Thread.sleep(500L);
			DirectoryFixture.waitForSync(domainId);
		}
		// one group per employee id (E-alice, E-bob) of one member each, and Department's Engineering group
		long first = count("SELECT MIN(GROUP_ID) FROM " + groups + " WHERE ATTRIBUTE_ID = ?", attribute);
		// With exactly two groups for the attribute, the smallest and largest ids name both of
		// them.
		long last = count("SELECT MAX(GROUP_ID) FROM " + groups + " WHERE ATTRIBUTE_ID = ?", attribute);
		// Expects one Department group, Engineering; count answers the value from the query's
		// first row.
		long engineering = count("SELECT GROUP_ID FROM " + groups + " WHERE ATTRIBUTE_ID = ?", attributeId("department"));
		// One member in each of the two employee-id groups.
		assertEquals(2, count("SELECT COUNT(*) FROM " + members + " WHERE GROUP_ID IN (?, ?)", first, last));
		// the groups' clusters as a peer-group training leaves them
		DirectoryFixture.update("INSERT INTO " + clusters + " (GROUP_ID, CLUSTER_INDEX) VALUES (?, 1), (?, 2), (?, 3)", first, last, engineering);

		// Unlike the default department attribute in the other test, this custom attribute can be
		// deleted.
		assertEquals("ueba.peer_groups.attribute.deleted_sucessfully", call("deleteAttribute", new JSONObject().put("DOMAIN_ID", domainId).put("ATTRIBUTE_ID", attribute)).getString("status"));
		assertEquals(null, query("SELECT ATTRIBUTE_ID FROM UEBAStaticGroupByAttributes WHERE ATTRIBUTE_ID = ?", attribute));
		assertEquals(0, count("SELECT COUNT(*) FROM " + groups + " WHERE ATTRIBUTE_ID = ?", attribute));
		assertEquals(0, count("SELECT COUNT(*) FROM " + members + " WHERE GROUP_ID IN (?, ?)", first, last));
		assertEquals(0, count("SELECT COUNT(*) FROM " + clusters + " WHERE GROUP_ID IN (?, ?)", first, last));
		// another attribute's group, its members and clusters stay
		assertEquals(2, count("SELECT COUNT(*) FROM " + members + " WHERE GROUP_ID = ?", engineering));
		// The single cluster row inserted for Engineering, index 3, is left in place.
		assertEquals(1, count("SELECT COUNT(*) FROM " + clusters + " WHERE GROUP_ID = ?", engineering));
		// Leaves static grouping disabled, the same state the first test ends in.
		call("enableDisablePeerGrouping", new JSONObject().put("IS_STATIC_PG_ENABLED", false));
	}
}

/*
 * Starts a local peer on a free port that records what it receives under a temporary directory. It
 * points the server's dbsync module config at that port and makes sure the domain corp.local
 * exists. It then creates technician bob and polls the peer's dbsync-events.jsonl for a
 * TechnicianSync row for bob. Next it posts a HostAddDeleteSync event to /RestAPI/DBSync and
 * checks that the host row landed in HostDetails. Bob is deleted at the end.
 */
package com.zoho.za.ueba.client.api.technician;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zoho.za.peerstub.PeerProductStub;
import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.domain.DirectoryFixture;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * DB sync with a peer installation (conf/dbsync-modules.json, the peer-product stand-in as subscriber): a technician
 * made through /RestAPI/CentralisedTechnician reaches the peer as an event, and an event the peer posts to
 * /RestAPI/DBSync is applied here by UEBAExecutorImpl.
 */
class DBSyncTest
{
	@Test
	void aNewTechnicianReachesThePeerAndThePeersHostIsApplied() throws Exception
	{
		File peer = Files.createTempDirectory("dbsync-peer").toFile();
		Files.write(new File(peer, "events.jsonl").toPath(), new byte[0]);
		// start(0) binds any free port, and the real port is read back from the bound address.
		int port = new PeerProductStub(new File(peer, "events.jsonl"), new File(peer, "tickets.jsonl"), "UTC", "yyyy-MM-dd HH:mm:ss").start(0).getAddress().getPort();
		String base = TestServer.start();
		Path modules = Path.of("target", "test-server-home", "conf", "dbsync-modules.json");
		// The default peer URL on port 8410 is replaced with the stub's port in the config under
		// target/test-server-home. If the file lacks that exact URL, nothing changes.
		Files.writeString(modules, Files.readString(modules).replace("http://127.0.0.1:8410/dbsync", "http://127.0.0.1:" + port + "/dbsync"));
		// The domain is added only when the query finds no row, so repeated runs reuse it.
		if (DirectoryFixture.query("SELECT DOMAIN_ID FROM UEBAConfiguredDomains WHERE DOMAIN_NAME = 'corp.local'") == null)
		{
			DirectoryFixture.addDomain(TestServer.signIn("admin", "admin"));
		}

		JSONObject created = new JSONObject(TestServer.signIn("", "").post("/RestAPI/CentralisedTechnician?mTCall=createTechnician", Map.of("userName", "admin", "isProductUser", "true",
			"locale", "en_US", "roles", "[\"Operator\"]", "userDetails", "[{\"domainName\":\"corp.local\",\"userList\":[\"bob\"]}]")).body());
		assertEquals("SUCCESS", created.getString("STATUS"), created.toString());
		JSONObject delivered = null;
		File received = new File(peer, "dbsync-events.jsonl");
		// The test polls every 300 ms for up to 30000 ms, rereading the whole file on each pass.
		long deadline = System.currentTimeMillis() + 30000L;
		while (delivered == null && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(300L);
			// The file may not exist yet; it is then treated as empty.
			for (String line : received.isFile() ? Files.readAllLines(received.toPath()) : List.<String>of())
			{
				JSONArray rows = new JSONObject(line).getJSONArray("ROWS");
				for (int i = 0; i < rows.length(); i++)
				{
					JSONObject row = rows.getJSONObject(i);
					Map<String, Object> columns = new HashMap<>();
					// Flattens the COLUMNS array of NAME/VALUE pairs into a map; a repeated NAME
					// keeps its last value.
					row.getJSONArray("COLUMNS").forEach(c -> columns.put(((JSONObject) c).getString("NAME"), ((JSONObject) c).get("VALUE")));
					if (row.getString("MODULE_NAME").equals("TechnicianSync") && "bob".equals(columns.get("NAME")))
					{
						// OPERATION is added to the column map. If several rows match, the last
						// one read wins.
						delivered = new JSONObject(columns).put("OPERATION", row.getInt("OPERATION"));
					}
				}
			}
		}
		assertNotNull(delivered, "no TechnicianSync event for bob reached the peer");
		// Operation 1 is expected for the create.
		assertEquals(1, delivered.getInt("OPERATION"));
		assertEquals("corp.local", delivered.getString("DOMAINNAME"));
		assertEquals("[\"Operator\"]", delivered.getString("RoleDetails"));

		// HOST_NAME is sent fully qualified, yet the assertion below looks for the short name
		// ws-dbsync together with PRODUCT_SEQ_NUMBER.
		JSONObject host = new JSONObject().put("MODULE_NAME", "HostAddDeleteSync").put("OPERATION", 1).put("COLUMNS", new JSONArray()
			.put(new JSONObject().put("NAME", "HOST_NAME").put("VALUE", "ws-dbsync.corp.local"))
			.put(new JSONObject().put("NAME", "DOMAIN_NAME").put("VALUE", "corp.local"))
			.put(new JSONObject().put("NAME", "HOST_TYPE").put("VALUE", "Windows"))
			.put(new JSONObject().put("NAME", "HOST_IPADDRESS").put("VALUE", "127.0.0.42"))
			.put(new JSONObject().put("NAME", "PRODUCT_SEQ_NUMBER").put("VALUE", "ELA-peer")));
		// The body nests the events as EVENTS, then each event's ROWS, and this request carries
		// one event with one row.
		String events = new JSONObject().put("EVENTS", new JSONArray().put(new JSONObject().put("ROWS", new JSONArray().put(host)))).toString();
		// This is sent with a plain HttpClient rather than a signed-in session; the acting account
		// is named only in the query string.
		HttpResponse<String> applied = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/RestAPI/DBSync?userName=admin&isProductUser=true"))
			.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(events, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
		// The body is compared exactly: one inner result for the single row.
		assertEquals("{\"RESULTS\":[[\"success\"]]}", applied.body());
		assertEquals("127.0.0.42", DirectoryFixture.query("SELECT HOST_IPADDRESS FROM HostDetails WHERE HOST_NAME = 'ws-dbsync' AND PRODUCT_SEQ_NUMBER = 'ELA-peer'"));

		// Cleanup; the response is not checked.
		TestServer.signIn("", "").post("/RestAPI/CentralisedTechnician?mTCall=deleteTechnician", Map.of("userName", "admin", "isProductUser", "true",
			"userDetails", "[{\"domainName\":\"corp.local\",\"userList\":[\"bob\"]}]"));
	}
}

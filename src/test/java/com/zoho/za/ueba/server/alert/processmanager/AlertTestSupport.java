package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.peerstub.PeerProductStub;
import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.settings.SmtpSink;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.server.alert.alertaction.ActionProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the alert tests share: a local SMTP sink that the mail settings (saved through the server
 * settings page) point at, the ticketing tool stand-in configured through the framework's incident
 * settings, an entity, and a profile whose template mails and texts and whose alerts are
 * ticketed. raiseAlert runs the alert pipeline as the detection run does past the licence check.
 */
public final class AlertTestSupport
{
	/**
	 * The entity row start() inserts; anomaly() gives its anomalies this id, so alerts resolve to
	 * a known entity named jdoe.
	 */
	public static final long ENTITY_ID = 700001L;

	/** Each mail the sink received, as its raw DATA text. */
	/** Where the alert mails go. */
	public static SmtpSink sink;

	public static File ticketsFile;

	/** The ticketing tool's server (the peer-product stand-in) and the subject format its tickets take. */
	public static String ticketingToolServer;

	/**
	 * Sent as the tool's SUBJECT; %ENTITY_NAME% is a placeholder.
	 */
	public static final String TICKET_SUBJECT = "Alert on %ENTITY_NAME%";

	private static TestServer.Browser browser;

	private AlertTestSupport()
	{
	}

	public static synchronized TestServer.Browser start() throws Exception
	{
		// other test classes point the mail settings at their own servers: they are set on every start
		TestServer.Browser admin = browser != null ? browser : TestServer.signIn("admin", "admin");
		sink = sink != null ? sink : new SmtpSink();
		JSONObject mail = new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", String.valueOf(sink.getPort())).put("USER_NAME", "").put("PASSWORD", "")
			.put("CONNECTION_SECURITY_ID", "NONE").put("CONNECTION_SECURITY", "NONE").put("FROM_MAIL_ID", "ueba@example.com").put("ADMIN_MAIL_ID", "admin@example.com")
			.put("ENABLE_HTML_FORMAT", true).put("ENABLE_HTML_FORMAT_UEBA", true);
		String saved = admin.post("/RestAPI/WC/ServerSettings?mTCall=saveMailSettings", Map.of("req", mail.toString())).body();
		// A save that does not answer sSTATUS fails the start, with the server's answer as the
		// message.
		if (!saved.contains("sSTATUS"))
		{
			throw new IllegalStateException(saved);
		}
		// Everything below runs once per JVM: browser is set only at the end.
		if (browser != null)
		{
			return browser;
		}
		File home = Files.createTempDirectory("alert-peer").toFile();
		ticketsFile = new File(home, "tickets.jsonl");
		Files.write(new File(home, "events.jsonl").toPath(), new byte[0]);
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		new PeerProductStub(new File(home, "events.jsonl"), ticketsFile, "UTC", "yyyy-MM-dd HH:mm:ss").start(port);
		ticketingToolServer = "http://127.0.0.1:" + port;
		JSONObject tool = saveTicketingTool(admin, ticketingToolServer, null);
		if (!tool.getBoolean("status"))
		{
			throw new IllegalStateException(tool.toString());
		}
		// Runs once, guarded by browser, since a second insert would repeat the same ENTITY_ID.
		sql("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, DOMAIN_NAME) VALUES (" + ENTITY_ID + ", 'jdoe', 0, 'example.com')");
		// the alert index lives in the Elasticsearch node the service starts: wait for it
		long deadline = System.currentTimeMillis() + 180000L;
		// Polls every 500 ms for up to 180 s, until the node is neither starting nor down.
		while (ESUtil.startingElasticSearch.get() || !ESUtil.isElasticsearchStarted())
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new IllegalStateException("Elasticsearch did not start");
			}
			Thread.sleep(500L);
		}
		// Set last, so a start that throws is redone in full by the next call; the sink is kept.
		browser = admin;
		return browser;
	}

	/** Saves the ticketing tool through the framework's incident settings, with the token kept under the OAuth state when given; answers the save. */
	public static JSONObject saveTicketingTool(TestServer.Browser admin, String serverName, String oauthState) throws Exception
	{
		// With oauthState null, org.json drops OAUTH_STATE from the request.
		JSONObject tool = new JSONObject().put("TOOL_NAME", "JIRA_SERVICE_DESK_ONPREMISE").put("TOOL_DISPLAY_KEY", "Jira Service Desk").put("SERVER_NAME", serverName)
			.put("SUBJECT", TICKET_SUBJECT).put("MESSAGE", "%ENTITY_NAME% is anomalous").put("OAUTH_STATE", oauthState);
		return new JSONObject(admin.post("/RestAPI/WC/Incident?mTCall=saveConfiguration", Map.of("REQUEST", tool.toString())).body());
	}

	/** Saves a mail-and-SMS template and an entity profile on all users that uses it and is ticketed; answers the profile id. */
	public static long saveTicketedProfile(String name) throws Exception
	{
		// Uses the browser from start(), so start() must have run first.
		JSONObject template = new JSONObject().put("TEMPLATE_NAME", name + " template").put("MODE", 3).put("MODULE", 2).put("ALERT_BASED_ON", "1")
			.put("MAIL_SUBJECT", "Alert %ALERT_PROFILE_NAME% on %ENTITY_NAME%").put("MAIL_CONTENT", "Severity %ALERT_SEVERITY%").put("MAIL_SEVERITY", 2)
			.put("TO_MAIL", "soc@example.com").put("MOBILE_NO", "+1 555 0100").put("SMS_MESSAGE", "Alert %ALERT_PROFILE_NAME%");
		long templateId = new JSONObject(browser.post("/RestAPI/WC/NotificationTemplate?mTCall=saveTemplate", Map.of("TEMPLATE", template.toString())).body()).getLong("TEMPLATE_ID");
		// notificationTemplates goes as the text of a JSON array, not as an array.
		JSONObject profile = new JSONObject().put("alertProfileName", name).put("description", "").put("severity", 2).put("alertProfileType", 0)
			.put("alertMessage", "%ENTITY_NAME% is anomalous").put("isBusinessConf", false).put("usersList", new JSONArray()).put("groupsList", new JSONArray())
			.put("entitiesList", new JSONArray()).put("entityTypeList", new JSONArray().put(0)).put("isThresholdConf", false)
			.put("notificationTemplates", new JSONArray().put(templateId).toString());
		browser.post("/RestAPI/WC/ManageProfile?mTCall=saveAlertProfile", Map.of("alertProfileData", profile.toString()));
		// The id is read back by name, so profile names must differ between tests. If the save
		// stored nothing, query answers null and parseLong throws NumberFormatException.
		long profileId = Long.parseLong(query("SELECT ALERT_PROFILE_ID FROM UEBAAlertProfile WHERE ALERT_PROFILE_NAME = '" + name + "'"));
		// Ticketing is switched on for the profile only once it has an id.
		browser.post("/RestAPI/WC/TicketingTool?mTCall=saveAlertProfiles", Map.of("alertProfileIds", new JSONArray().put(profileId).toString()));
		return profileId;
	}

	/** An anomaly of the test entity, as the dumper hands it on. */
	public static JSONObject anomaly(long anomalyId)
	{
		// TIME is the current time; the entity fields match the row start() inserted.
		return new JSONObject().put("ANOMALY_ID", anomalyId).put("TIME", System.currentTimeMillis()).put("UEBA_ENTITY_ID", ENTITY_ID).put("UEBA_ENTITY_TYPE", 0)
			.put("UEBA_ENTITY_NAME", "jdoe").put("UEBA_SUB_CATEGORY_ID", 1).put("UEBA_BASE_MODEL_ID", 1).put("UEBA_ANOMALY_TYPE", 1).put("UEBA_ML_TIME_ZONE_ID", "UTC");
	}

	/** The alert part of a detection run: load profiles and actions, start, hand the anomalies over, stop (which flushes). */
	public static synchronized void raiseAlerts(JSONObject... anomalies)
	{
		// Profiles and actions are loaded before the process starts, and anomalies are handed over
		// only after it has started. Synchronized so that one call's start and stop never
		// interleave with another's.
		AlertProfileManager.getInstance().populateAlertProfileInstance();
		ActionProfileManager.getInstance().setActionProfileMap();
		AlertProcessorHandler.initiateAlertProcess();
		for (JSONObject anomaly : anomalies)
		{
			AlertAnomalyProcessor.getInstance().addAnomaly(anomaly);
		}
		AlertProcessorHandler.stopAlertProcess();
	}

	public static String query(String sql) throws Exception
	{
		try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			// The first column of the first row as text; null when there is no row, and "null"
			// when the value is SQL NULL.
			return rs.next() ? String.valueOf(rs.getObject(1)) : null;
		}
	}

	public static void sql(String... statements) throws Exception
	{
		// Runs in the given order; a statement that throws stops those after it.
		try (Connection c = connect(); Statement st = c.createStatement())
		{
			for (String statement : statements)
			{
				st.execute(statement);
			}
		}
	}

	private static Connection connect() throws Exception
	{
		// The database the server under test uses.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
	}

	/** A minimal SMTP server on a free local port that keeps every message it is sent. */
}

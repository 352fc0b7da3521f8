/*
 * Starts the child once for the whole class and waits until its log reports each server's port. It
 * then finds the three server processes among the child's descendants by their command lines; the
 * static home, child, PORTS and PROCESSES carry this state into the tests. The tests run in @Order
 * sequence because the second one ends the child. The first polls the METrack records file while
 * the child still runs; the second stops the child and waits for every server process and port to
 * go away. cleanUp force-kills whatever is left and drops the child's database.
 */
package com.zoho.za.ueba.startup.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A second copy of the program in a child JVM (its own server home and database, the test class
 * path), so that stopping it does not touch the shared one: while it runs, METrack (started by
 * UEBAService with conf/metrack.properties, here asking every minute) has METrackScheduler record
 * its statistics; when the host stops it (SIGTERM, the launcher's shutdown hook), UEBAService.stop
 * ends Elasticsearch, Redis and the ActiveMQ broker.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UEBAServiceStopTest
{
	/**
	 * A separate database named after the shared one, dropped before the start and again after the
	 * tests.
	 */
	private static final String DATABASE = TestServer.DATABASE + "_child";
	/**
	 * These names are the keys of PORTS and PROCESSES and the names matched in the startup log;
	 * every check expects all three.
	 */
	private static final String[] SERVERS = {"Elasticsearch", "Redis", "ActiveMQ"};

	private static Path home;
	private static Process child;
	/** Each server's process and port, as the child started them. */
	private static final Map<String, ProcessHandle> PROCESSES = new LinkedHashMap<>();
	private static final Map<String, Integer> PORTS = new LinkedHashMap<>();

	@BeforeAll
	public static void startChild() throws Exception
	{
		// The old home is deleted in reverse path order, so files go before the directories that
		// hold them.
		home = new File("target", "child-server-home").getAbsoluteFile().toPath();
		if (Files.exists(home))
		{
			try (Stream<Path> paths = Files.walk(home))
			{
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		dropDatabase();
		// Points the child at its own database, using the same local PostgreSQL login as the
		// tests.
		write("conf/database_params.conf", "drivername=org.postgresql.Driver\nurl=jdbc:postgresql://127.0.0.1:5432/" + DATABASE + "\nusername=postgres\npassword=\n");
		write("conf/metrack.properties", "handler=com.zoho.za.ueba.metracker.METrackScheduler\ninterval.minutes=1\n");
		// ports apart from the shared program's: a node of the cluster answering on the configured
		// port would be reused, and the broker's JMX port is fixed in activemq.xml
		String yml = new String(Files.readAllBytes(Paths.get("src/main/server-home/elasticsearch/config/elasticsearch.yml")), StandardCharsets.UTF_8);
		// Each port is the first free one in its range; for example, http.port becomes 9230 if
		// nothing listens there.
		write("elasticsearch/config/elasticsearch.yml", yml.replaceAll("http\\.port: \\d+", "http.port: " + freePort(9230, 9290)));
		String activemq = new String(Files.readAllBytes(Paths.get("src/main/server-home/activemq/conf/activemq.xml")), StandardCharsets.UTF_8);
		write("activemq/conf/activemq.xml", activemq.replaceAll("connectorPort=\"\\d+\"", "connectorPort=\"" + freePort(20000, 30000) + "\""));

		// --add-exports opens the JDK's internal sun.management package to class-path code in the
		// child.
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.management/sun.management=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-Dhttp.port=" + freePort(30000, 40000), "-Dservice.stop.timeout=120", "com.adventnet.mfw.Starter", home.toString());
		// The home's bin directory comes first on PATH, so commands the child starts by name are
		// looked up there first.
		builder.environment().put("PATH", home.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
		builder.redirectErrorStream(true);
		// Output goes next to the home rather than into it, so a later wipe of the home leaves it
		// in place.
		builder.redirectOutput(home.resolveSibling("child-server.out").toFile());
		child = builder.start();

		// each server logs its port once it answers
		Pattern started = Pattern.compile("(Elasticsearch|Redis|ActiveMQ) (?:started|already running) at http port: (\\d+)");
		// Polling ends after five minutes, when all three servers are found, or when the child
		// exits. The assertion after the loop then shows which ports were seen.
		long deadline = System.currentTimeMillis() + 300000L;
		while (PORTS.size() < SERVERS.length && child.isAlive() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(1000L);
			Path log = home.resolve("logs/server0.log");
			if (Files.exists(log))
			{
				// The whole log is read again every second. A server reported twice keeps the port
				// from its last line.
				Matcher m = started.matcher(new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
				while (m.find())
				{
					PORTS.put(m.group(1), Integer.valueOf(m.group(2)));
				}
			}
		}
		assertEquals(SERVERS.length, PORTS.size(), "servers up in the child " + PORTS);
		// The descendants are a snapshot taken after every server has logged its port.
		for (ProcessHandle process : child.toHandle().descendants().toArray(ProcessHandle[]::new))
		{
			String commandLine = commandLine(process);
			if (commandLine.contains("host.servers.ElasticsearchNode"))
			{
				PROCESSES.put("Elasticsearch", process);
			}
			else if (commandLine.contains("redis-server"))
			{
				PROCESSES.put("Redis", process);
			}
			else if (commandLine.contains("host.servers.ActiveMQBroker") && commandLine.contains(" start"))
			{
				// Only a broker command line that also contains " start" is taken as the ActiveMQ
				// process.
				PROCESSES.put("ActiveMQ", process);
			}
		}
		assertEquals(SERVERS.length, PROCESSES.size(), "server processes of the child " + PROCESSES);
	}

	@Test
	@Order(1)
	public void meTrackRecordsTheStatistics() throws Exception
	{
		// as on a running install, the Analyze and Training schedules have run once (their durations
		// are part of the statistics)
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "");
				PreparedStatement ps = c.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME IN ('AnalyzeSchedule', 'TrainingSchedule'))"))
		{
			// Sets both schedules' SCHEDULE_TIME one second in the past. An update count of 2
			// confirms that both rows exist in the child's database.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000L));
			assertEquals(2, ps.executeUpdate());
		}
		Path records = home.resolve("conf/metrack/records.json");
		// Three minutes of polling every two seconds spans several runs at the one-minute interval
		// set in metrack.properties.
		long deadline = System.currentTimeMillis() + 180000L;
		JSONObject all = new JSONObject();
		while (!(all.has("UEBAStatistics") && all.has("input_UEBAUsageStatistics")) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(2000L);
			// A missing records file reads as an empty object, so the loop keeps waiting.
			all = Files.exists(records) ? new JSONObject(new String(Files.readAllBytes(records), StandardCharsets.UTF_8)) : new JSONObject();
		}
		assertTrue(all.has("InstallationDetails"), "records " + all.keySet());
		assertEquals("2", all.getJSONObject("InstallationDetails").getJSONObject("data").getString("Deployment"));
		assertTrue(all.has("UEBAStatistics"), "records " + all.keySet());
		JSONObject statistics = all.getJSONObject("UEBAStatistics").getJSONObject("data");
		// the seeded sub categories, with no anomalies yet
		JSONArray categories = new JSONArray(statistics.getString("CategoryVsAnomalies"));
		assertFalse(categories.isEmpty(), statistics.toString());
		// Durations are text in two-digit hours, minutes and seconds.
		assertTrue(statistics.getString("AnalyzeDuration").matches("\\d\\d:\\d\\d:\\d\\d"), statistics.toString());
		assertTrue(statistics.getString("TrainDuration").matches("\\d\\d:\\d\\d:\\d\\d"), statistics.toString());
		assertTrue(all.has("input_UEBAUsageStatistics"), "records " + all.keySet());
		assertEquals("0", all.getJSONObject("input_UEBAUsageStatistics").getJSONObject("data").getString("UsersCount"));
	}

	@Test
	@Order(2)
	public void stopEndsTheThreeServers() throws Exception
	{
		for (String server : SERVERS)
		{
			// A server counts as running only when its process is alive and its port accepts a
			// connection.
			assertTrue(PROCESSES.get(server).isAlive() && listening(PORTS.get(server)), server + " runs before the stop");
		}
		child.destroy();
		// waitFor returns false if the child is still alive after 200 seconds.
		assertTrue(child.waitFor(200, TimeUnit.SECONDS), "the child stopped");
		List<String> running = new ArrayList<>();
		// One 30-second deadline covers all three servers together, not each server in turn.
		long deadline = System.currentTimeMillis() + 30000L;
		for (String server : SERVERS)
		{
			while ((PROCESSES.get(server).isAlive() || listening(PORTS.get(server))) && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(500L);
			}
			// Servers still alive or listening after the deadline are collected, so the failure
			// message names them all.
			if (PROCESSES.get(server).isAlive() || listening(PORTS.get(server)))
			{
				running.add(server);
			}
		}
		assertEquals(List.of(), running, "servers left running");
	}

	@AfterAll
	public static void cleanUp() throws Exception
	{
		// only the processes this test started, by their handles
		List<ProcessHandle> started = new ArrayList<>(PROCESSES.values());
		if (child != null && child.isAlive())
		{
			// Descendants are gathered before the child is killed, because once it exits its
			// children are no longer found as its descendants.
			child.toHandle().descendants().forEach(started::add);
			child.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		}
		for (ProcessHandle process : started)
		{
			if (process.isAlive())
			{
				process.destroyForcibly();
			}
		}
		dropDatabase();
	}

	/** The process's arguments (Linux's /proc, as ProcessHandle.Info leaves out long ones). */
	private static String commandLine(ProcessHandle process)
	{
		try
		{
			// /proc's cmdline separates arguments with NUL bytes, which are turned into spaces
			// here. If the read fails, the JDK's own command line, or an empty string, is used
			// instead.
			return new String(Files.readAllBytes(Paths.get("/proc", String.valueOf(process.pid()), "cmdline")), StandardCharsets.UTF_8).replace('\0', ' ');
		}
		catch (IOException e)
		{
			return process.info().commandLine().orElse("");
		}
	}

	private static boolean listening(int port)
	{
		// A completed connection means something listens on that loopback port; the socket is
		// closed at once.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static int freePort(int from, int to) throws IOException
	{
		// Returns the first port in the range that nothing answers on and that can be bound on
		// loopback. The socket is closed again right away, so the port is not held for the child.
		for (int port = from; port <= to; port++)
		{
			if (!listening(port))
			{
				try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
				{
					return port;
				}
				catch (IOException e)
				{
					// taken
				}
			}
		}
		throw new IOException("no free port in " + from + "-" + to);
	}

	private static void write(String path, String content) throws IOException
	{
		Path file = home.resolve(path);
		Files.createDirectories(file.getParent());
		// Replaces any existing file with the given content.
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	private static void dropDatabase() throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = c.createStatement())
		{
			// FORCE ends other sessions still connected to the database, so they do not block the
			// drop.
			st.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
		}
	}
}

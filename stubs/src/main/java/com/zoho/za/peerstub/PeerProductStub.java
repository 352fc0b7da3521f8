// Stand-in for a peer product (a log or audit product the application pulls events from) and for a
// ticketing tool: a small HTTP server on 127.0.0.1 that answers the REST calls the application makes
// through RestAPI.execute, from an events file it is given, and records the tickets it is sent.
//
// Run:  java -cp <classes>:<org.json jar> com.zoho.za.peerstub.PeerProductStub \
//           --events events.jsonl [--port 8410] [--tickets tickets.jsonl] [--time-zone UTC] \
//           [--date-format "yyyy-MM-dd HH:mm:ss"]
// Point the product's ADSProductDetails row at it (PROTOCOL http, HOST 127.0.0.1, PORT the port), and
// the ticketing tool's SERVER_NAME at http://127.0.0.1:<port>.
//
// Events file: JSON lines (one object per line; blank lines and lines starting with # are skipped) or
// one JSON array of objects. It is read again whenever it changes. Each event is a flat object; these
// fields have a meaning here, all others are event columns:
//   TIME         event time, epoch milliseconds (or an ISO-8601 date-time text)
//   CATEGORY     report category name (top level of the report tree), default "Events"
//   REPORT_NAME  report name (a leaf of the report tree), default "All Events"
//   REPORT_ID    optional fixed report id; otherwise 1000 and up, in order of first appearance
//   HOSTNAME / HOST_NAME, HOST_IPADDRESS, DOMAIN / DOMAIN_NAME, CLOUD_DOMAIN   host and domain fields
//   "Audit ID"   record number for the audit-trail style of UEBA_FETCH (auditType/lastAuditId)
// A category gets an id from 100 up in order of first appearance; an id, once given, stays while the
// stand-in runs, so a category or report added later leaves the others' ids as they are.
//
// Calls served (POST or GET, form parameters, at /RestAPI/<name>):
//   UEBA_FETCH                        events of the report in params (REPORT_ID, REPORT_NAME,
//                                     reportCategory, DOMAIN_NAME) within startTime..endTime, matching
//                                     addCriteria (FIELD:"v" terms with AND/OR/NOT and parentheses, or
//                                     {"columnName","columnValue"}), sorted by time (isAsc), from
//                                     fromValue, at most size: {"count":n,"eventsArray":[...]}. With
//                                     auditType instead of params: {"operation":{"Details":[...]}},
//                                     isCount=true gives Details [{"COUNT":n}], lastAuditId pages.
//   UEBA_FETCH_COMPONENT_DETAILS      {"dateTimeFormat","timeZone","ADCloudDomains":[...]}
//   UEBA_FETCH_COMPONENT_REPORTS      the category/report tree of the events, names per localeList
//   UEBA_FETCH_COMPONENT_COLUMNS      {reportId:[{COLUMN_NAME, COLUMN_DISPLAY_NAME_<locale>...}]}
//   UEBA_FETCH_REPORT_ID_FROM_UNIQUE_DATA, UEBA_FETCH_REPORT_ID_FROM_UVH
//                                     queryMappings with PARAMS.REPORT_ID set to the matching report
//                                     (0 when none matches)
//   UEBA_ADD_REAL_TIME_ML, UEBA_REMOVE_REAL_TIME_ML   register or drop a real-time parser id
//   UEBA_FETCH_HOST_DETAILS           EVENT_COUNT, HOST_STATUS, LAST_MESSAGE_TIME of a host in a window
// Tickets: POST /api/v3/requests (form field input_data, or a JSON body) appends one JSON line to the
// tickets file and answers the new request id.
// DB sync: POST /dbsync ({"EVENTS":[...]}, as the application's DB synchronizer delivers them to its
// subscribers) appends each event as one JSON line to dbsync-events.jsonl beside the tickets file.
package com.zoho.za.peerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reloads the events file at the start of every REST call, but only when its modification time or
 * length differs from the last load. A load fills in the default category and report, turns TIME
 * into epoch milliseconds, and rebuilds the case-insensitive report tree. Ids already handed out
 * stay in categoryIds and reportIds across reloads. Handlers read the current list through
 * snapshot. Ticket and DB-sync writes append to their files under the object's lock. An unknown
 * API name answers 404, and any exception answers 400 with its message.
 */
public class PeerProductStub
{
	private static final Logger LOGGER = Logger.getLogger(PeerProductStub.class.getName());

	private static final Set<String> META_FIELDS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	static
	{
		META_FIELDS.add("CATEGORY");
		META_FIELDS.add("REPORT_NAME");
		META_FIELDS.add("REPORT_ID");
	}

	private final File eventsFile;
	private final File ticketsFile;
	private final String timeZone;
	private final String dateFormat;

	private long loadedModified = -1;
	private long loadedLength = -1;
	private List<JSONObject> events = new ArrayList<JSONObject>();
	/** category name -> (report name -> report id), both in name order */
	private Map<String, Map<String, Long>> reportTree = new TreeMap<String, Map<String, Long>>(String.CASE_INSENSITIVE_ORDER);
	/** ids given so far: category name -> id, and category name + "\n" + report name -> report id */
	private final Map<String, Long> categoryIds = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Long> reportIds = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);

	private final Map<Long, JSONObject> realTimeParsers = new LinkedHashMap<Long, JSONObject>();
	private final AtomicLong nextParserId = new AtomicLong(1);
	private final AtomicLong nextTicketId = new AtomicLong(1);

	public PeerProductStub(File eventsFile, File ticketsFile, String timeZone, String dateFormat)
	{
		this.eventsFile = eventsFile;
		this.ticketsFile = ticketsFile;
		this.timeZone = timeZone;
		this.dateFormat = dateFormat;
	}

	public static void main(String[] args) throws Exception
	{
		int port = 8410;
		String events = null;
		String tickets = "tickets.jsonl";
		String timeZone = ZoneId.systemDefault().getId();
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		for (int i = 0; i < args.length; i++)
		{
			String value = i + 1 < args.length ? args[i + 1] : null;
			switch (args[i])
			{
				case "--port":
					port = Integer.parseInt(value);
					i++;
					break;
				case "--events":
					events = value;
					i++;
					break;
				case "--tickets":
					tickets = value;
					i++;
					break;
				case "--time-zone":
					timeZone = value;
					i++;
					break;
				case "--date-format":
					dateFormat = value;
					i++;
					break;
				default:
					System.err.println("Unknown argument " + args[i]);
					usage();
					return;
			}
		}
		if (events == null)
		{
			usage();
			return;
		}
		PeerProductStub stub = new PeerProductStub(new File(events), new File(tickets), timeZone, dateFormat);
		HttpServer server = stub.start(port);
		System.out.println("Peer product stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + events + ", tickets to " + tickets);
	}

	private static void usage()
	{
		System.err.println("Usage: PeerProductStub --events <file> [--port 8410] [--tickets tickets.jsonl] [--time-zone zone] [--date-format pattern]");
	}

	public HttpServer start(int port) throws IOException
	{
		loadEventsIfChanged();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/RestAPI/", this::handleApi);
		server.createContext("/api/v3/requests", this::handleTicket);
		server.createContext("/dbsync", this::handleDBSync);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		return server;
	}

	// ---------------------------------------------------------------- HTTP

	private void handleApi(HttpExchange exchange) throws IOException
	{
		String apiName = exchange.getRequestURI().getPath().substring("/RestAPI/".length());
		try
		{
			Map<String, String> params = readParams(exchange);
			loadEventsIfChanged();
			Object answer;
			switch (apiName)
			{
				case "UEBA_FETCH":
					answer = fetch(params);
					break;
				case "UEBA_FETCH_COMPONENT_DETAILS":
					answer = componentDetails(params);
					break;
				case "UEBA_FETCH_COMPONENT_REPORTS":
					answer = componentReports(params);
					break;
				case "UEBA_FETCH_COMPONENT_COLUMNS":
					answer = componentColumns(params);
					break;
				case "UEBA_FETCH_REPORT_ID_FROM_UNIQUE_DATA":
				case "UEBA_FETCH_REPORT_ID_FROM_UVH":
					answer = reportIds(params);
					break;
				case "UEBA_ADD_REAL_TIME_ML":
					answer = addRealTime(params);
					break;
				case "UEBA_REMOVE_REAL_TIME_ML":
					answer = removeRealTime(params);
					break;
				case "UEBA_FETCH_HOST_DETAILS":
					answer = hostDetails(params);
					break;
				default:
					send(exchange, 404, new JSONObject().put("error", "Unknown API " + apiName).toString());
					return;
			}
			LOGGER.log(Level.INFO, "{0} {1} -> {2} chars", new Object[] { apiName, params.keySet(), answer.toString().length() });
			send(exchange, 200, answer.toString());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Call " + apiName + " failed", e);
			send(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
		}
	}

	private void handleTicket(HttpExchange exchange) throws IOException
	{
		try
		{
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()))
			{
				send(exchange, 405, new JSONObject().put("error", "POST only").toString());
				return;
			}
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = readAll(exchange.getRequestBody());
			JSONObject input;
			if (contentType.toLowerCase(Locale.ROOT).contains("json"))
			{
				input = new JSONObject(new String(body, StandardCharsets.UTF_8));
			}
			else
			{
				Map<String, String> params = parseForm(new String(body, StandardCharsets.UTF_8));
				params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
				String inputData = params.get("input_data");
				if (inputData == null)
				{
					send(exchange, 400, new JSONObject().put("error", "input_data is required").toString());
					return;
				}
				input = new JSONObject(inputData);
			}
			JSONObject request = input.optJSONObject("request");
			if (request == null || request.optString("subject", "").trim().isEmpty())
			{
				send(exchange, 400, new JSONObject().put("error", "request.subject is required").toString());
				return;
			}
			long id = nextTicketId.getAndIncrement();
			JSONObject record = new JSONObject();
			record.put("id", id);
			record.put("receivedAt", OffsetDateTime.now().toString());
			record.put("request", request);
			String authToken = exchange.getRequestHeaders().getFirst("authtoken");
			record.put("hasAuthToken", authToken != null && !authToken.isEmpty());
			synchronized (this)
			{
				File parent = ticketsFile.getAbsoluteFile().getParentFile();
				if (parent != null)
				{
					parent.mkdirs();
				}
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(ticketsFile, true), StandardCharsets.UTF_8))
				{
					writer.write(record.toString() + System.lineSeparator());
				}
			}
			LOGGER.log(Level.INFO, "Ticket {0} recorded: {1}", new Object[] { id, request.optString("subject") });
			JSONObject answer = new JSONObject();
			answer.put("request", new JSONObject().put("id", String.valueOf(id)).put("subject", request.optString("subject")));
			answer.put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"));
			send(exchange, 201, answer.toString());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Ticket failed", e);
			send(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
		}
	}

	private void handleDBSync(HttpExchange exchange) throws IOException
	{
		try
		{
			JSONArray received = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getJSONArray("EVENTS");
			File dbSyncFile = new File(ticketsFile.getAbsoluteFile().getParentFile(), "dbsync-events.jsonl");
			synchronized (this)
			{
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(dbSyncFile, true), StandardCharsets.UTF_8))
				{
					for (int i = 0; i < received.length(); i++)
					{
						writer.write(received.getJSONObject(i).toString() + System.lineSeparator());
					}
				}
			}
			LOGGER.log(Level.INFO, "{0} DB-sync events recorded", received.length());
			send(exchange, 200, new JSONObject().put("received", received.length()).toString());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "DB-sync events refused", e);
			send(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
		}
	}

	private static Map<String, String> readParams(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
		{
			params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		}
		return params;
	}

	private static Map<String, String> parseForm(String form)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty())
		{
			return params;
		}
		for (String pair : form.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key), decode(value));
		}
		return params;
	}

	private static String decode(String text)
	{
		try
		{
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (Exception e)
		{
			return text;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int count;
		while ((count = in.read(chunk)) != -1)
		{
			buffer.write(chunk, 0, count);
		}
		return buffer.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	// ---------------------------------------------------------------- events

	private synchronized void loadEventsIfChanged() throws IOException
	{
		if (!eventsFile.isFile())
		{
			throw new IOException("Events file not found: " + eventsFile);
		}
		if (eventsFile.lastModified() == loadedModified && eventsFile.length() == loadedLength)
		{
			return;
		}
		String text = new String(Files.readAllBytes(eventsFile.toPath()), StandardCharsets.UTF_8);
		List<JSONObject> loaded = new ArrayList<JSONObject>();
		String trimmed = text.trim();
		if (trimmed.startsWith("["))
		{
			JSONArray array = new JSONArray(trimmed);
			for (int i = 0; i < array.length(); i++)
			{
				loaded.add(array.getJSONObject(i));
			}
		}
		else
		{
			int lineNumber = 0;
			for (String line : text.split("\r?\n"))
			{
				lineNumber++;
				String content = line.trim();
				if (content.isEmpty() || content.startsWith("#"))
				{
					continue;
				}
				try
				{
					loaded.add(new JSONObject(content));
				}
				catch (Exception e)
				{
					throw new IOException("Line " + lineNumber + " of " + eventsFile + " is not a JSON object: " + e.getMessage());
				}
			}
		}
		Map<String, Map<String, Long>> tree = new TreeMap<String, Map<String, Long>>(String.CASE_INSENSITIVE_ORDER);
		Set<Long> fixedIds = new TreeSet<Long>();
		for (JSONObject event : loaded)
		{
			if (!event.has("CATEGORY"))
			{
				event.put("CATEGORY", "Events");
			}
			if (!event.has("REPORT_NAME"))
			{
				event.put("REPORT_NAME", "All Events");
			}
			event.put("TIME", parseTime(event.opt("TIME")));
			tree.computeIfAbsent(event.getString("CATEGORY"), k -> new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER)).putIfAbsent(event.getString("REPORT_NAME"), null);
			if (event.has("REPORT_ID"))
			{
				tree.get(event.getString("CATEGORY")).put(event.getString("REPORT_NAME"), event.getLong("REPORT_ID"));
				fixedIds.add(event.getLong("REPORT_ID"));
			}
		}
		long next = 1000;
		for (JSONObject event : loaded)
		{
			String category = event.getString("CATEGORY");
			if (!categoryIds.containsKey(category))
			{
				categoryIds.put(category, 100L + categoryIds.size());
			}
			Map<String, Long> reports = tree.get(category);
			String key = category + "\n" + event.getString("REPORT_NAME");
			Long id = reports.get(event.getString("REPORT_NAME"));
			if (id == null)
			{
				// the id given earlier, unless the file now fixes it for another report
				id = reportIds.get(key);
				if (id == null || fixedIds.contains(id))
				{
					while (fixedIds.contains(next) || reportIds.containsValue(next))
					{
						next++;
					}
					id = next++;
				}
				reports.put(event.getString("REPORT_NAME"), id);
			}
			reportIds.put(key, id);
			event.put("REPORT_ID", id);
		}
		events = loaded;
		reportTree = tree;
		loadedModified = eventsFile.lastModified();
		loadedLength = eventsFile.length();
		LOGGER.log(Level.INFO, "Loaded {0} events in {1} reports from {2}", new Object[] { loaded.size(), countReports(tree), eventsFile });
	}

	private static int countReports(Map<String, Map<String, Long>> tree)
	{
		int count = 0;
		for (Map<String, Long> reports : tree.values())
		{
			count += reports.size();
		}
		return count;
	}

	private static long parseTime(Object value)
	{
		if (value == null || value == JSONObject.NULL)
		{
			return 0L;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		String text = value.toString().trim();
		if (text.matches("-?\\d+"))
		{
			return Long.parseLong(text);
		}
		try
		{
			return OffsetDateTime.parse(text).toInstant().toEpochMilli();
		}
		catch (Exception e)
		{
			return Instant.parse(text).toEpochMilli();
		}
	}

	private synchronized List<JSONObject> snapshot()
	{
		return events;
	}

	// ---------------------------------------------------------------- UEBA_FETCH

	private JSONObject fetch(Map<String, String> params) throws Exception
	{
		long start = params.containsKey("startTime") && !params.get("startTime").isEmpty() ? Long.parseLong(params.get("startTime")) : Long.MIN_VALUE;
		long end = params.containsKey("endTime") && !params.get("endTime").isEmpty() ? Long.parseLong(params.get("endTime")) : Long.MAX_VALUE;
		int size = params.containsKey("size") && !params.get("size").isEmpty() ? Integer.parseInt(params.get("size")) : 0;
		if (params.containsKey("auditType"))
		{
			return fetchAudit(params, start, end, size);
		}
		JSONObject reportParams = params.containsKey("params") && !params.get("params").isEmpty() ? new JSONObject(params.get("params")) : new JSONObject();
		Criterion criterion = Criterion.parse(params.get("addCriteria"));
		boolean ascending = !"false".equalsIgnoreCase(params.get("isAsc"));
		int from = params.containsKey("fromValue") && !params.get("fromValue").isEmpty() ? Integer.parseInt(params.get("fromValue")) : 0;

		List<JSONObject> matched = new ArrayList<JSONObject>();
		for (JSONObject event : snapshot())
		{
			long time = event.getLong("TIME");
			if (time >= start && time <= end && matchesReport(event, reportParams) && criterion.matches(event))
			{
				matched.add(event);
			}
		}
		Comparator<JSONObject> byTime = Comparator.comparingLong(e -> e.getLong("TIME"));
		matched.sort(ascending ? byTime : byTime.reversed());
		JSONArray page = new JSONArray();
		for (int i = Math.max(from, 0); i < matched.size() && page.length() < size; i++)
		{
			page.put(publicCopy(matched.get(i)));
		}
		return new JSONObject().put("count", matched.size()).put("eventsArray", page);
	}

	private JSONObject fetchAudit(Map<String, String> params, long start, long end, int size)
	{
		String auditType = params.get("auditType");
		boolean isCount = "true".equalsIgnoreCase(params.get("isCount"));
		long lastAuditId = params.containsKey("lastAuditId") && !params.get("lastAuditId").isEmpty() ? Long.parseLong(params.get("lastAuditId")) : 0L;
		List<JSONObject> matched = new ArrayList<JSONObject>();
		for (JSONObject event : snapshot())
		{
			long time = event.getLong("TIME");
			boolean ofType = auditType.equalsIgnoreCase(event.optString("REPORT_NAME")) || auditType.equalsIgnoreCase(event.optString("CATEGORY"));
			if (ofType && time >= start && time <= end)
			{
				matched.add(event);
			}
		}
		matched.sort(Comparator.comparingLong(e -> e.getLong("TIME")));
		JSONArray details = new JSONArray();
		if (isCount)
		{
			details.put(new JSONObject().put("COUNT", matched.size()));
		}
		else
		{
			for (JSONObject event : matched)
			{
				if (details.length() >= size)
				{
					break;
				}
				if (lastAuditId > 0 && parseLongOr(event.opt("Audit ID"), Long.MAX_VALUE) <= lastAuditId)
				{
					continue;
				}
				details.put(publicCopy(event));
			}
		}
		return new JSONObject().put("operation", new JSONObject().put("Details", details));
	}

	private static long parseLongOr(Object value, long fallback)
	{
		try
		{
			return value == null ? fallback : Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	/**
	 * The event as sent: its columns with TIME, without the report bookkeeping.
	 */
	private static JSONObject publicCopy(JSONObject event)
	{
		JSONObject copy = new JSONObject();
		for (String key : event.keySet())
		{
			if (!META_FIELDS.contains(key))
			{
				copy.put(key, event.get(key));
			}
		}
		return copy;
	}

	private static boolean matchesReport(JSONObject event, JSONObject reportParams)
	{
		long reportId = reportParams.optLong("REPORT_ID", -1);
		if (reportId > 0 && reportId != event.getLong("REPORT_ID"))
		{
			return false;
		}
		String reportName = reportParams.optString("REPORT_NAME", "");
		if (!reportName.isEmpty() && !reportName.equalsIgnoreCase(event.optString("REPORT_NAME")))
		{
			return false;
		}
		String category = reportParams.optString("reportCategory", "");
		if (!category.isEmpty() && !category.equalsIgnoreCase(event.optString("CATEGORY")))
		{
			return false;
		}
		String domain = reportParams.optString("DOMAIN_NAME", "");
		if (!domain.isEmpty())
		{
			String eventDomain = field(event, "DOMAIN_NAME");
			if (eventDomain == null)
			{
				eventDomain = field(event, "DOMAIN");
			}
			if (eventDomain != null && !eventDomain.equalsIgnoreCase(domain))
			{
				return false;
			}
		}
		return true;
	}

	/** An event field by name, ignoring case; null when absent. */
	static String field(JSONObject event, String name)
	{
		if (event.has(name))
		{
			return String.valueOf(event.get(name));
		}
		for (String key : event.keySet())
		{
			if (key.equalsIgnoreCase(name))
			{
				return String.valueOf(event.get(key));
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- component data

	private JSONObject componentDetails(Map<String, String> params)
	{
		JSONObject details = new JSONObject();
		details.put("dateTimeFormat", dateFormat);
		details.put("timeZone", timeZone);
		if (!"true".equalsIgnoreCase(params.get("fetchBasicDetail")))
		{
			Set<String> cloudDomains = new LinkedHashSet<String>();
			for (JSONObject event : snapshot())
			{
				String cloudDomain = field(event, "CLOUD_DOMAIN");
				if (cloudDomain != null && !cloudDomain.isEmpty())
				{
					cloudDomains.add(cloudDomain);
				}
			}
			JSONArray domains = new JSONArray();
			for (String cloudDomain : cloudDomains)
			{
				domains.put(new JSONObject().put("cloudDomainName", cloudDomain).put("cloudDomainTypeID", 1).put("domainNames", cloudDomain));
			}
			details.put("ADCloudDomains", domains);
		}
		return details;
	}

	private static List<String> locales(Map<String, String> params)
	{
		Set<String> locales = new LinkedHashSet<String>();
		locales.add("en_US");
		String list = params.get("localeList");
		if (list != null && !list.isEmpty())
		{
			JSONArray array = new JSONArray(list);
			for (int i = 0; i < array.length(); i++)
			{
				locales.add(array.getString(i));
			}
		}
		return new ArrayList<String>(locales);
	}

	private synchronized JSONArray componentReports(Map<String, String> params)
	{
		List<String> locales = locales(params);
		JSONArray tree = new JSONArray();
		for (Map.Entry<String, Map<String, Long>> category : reportTree.entrySet())
		{
			JSONObject node = new JSONObject();
			node.put("CATEGORY_ID", categoryIds.get(category.getKey()));
			putNames(node, "DISPLAY_NAME_", category.getKey(), locales);
			node.put("IS_REPORT", false);
			JSONArray reports = new JSONArray();
			for (Map.Entry<String, Long> report : category.getValue().entrySet())
			{
				JSONObject leaf = new JSONObject();
				leaf.put("CATEGORY_ID", report.getValue());
				putNames(leaf, "DISPLAY_NAME_", report.getKey(), locales);
				leaf.put("IS_REPORT", true);
				leaf.put("PARAMS", new JSONObject().put("REPORT_ID", report.getValue()).put("REPORT_NAME", report.getKey()).put("reportCategory", category.getKey()));
				reports.put(leaf);
			}
			node.put("list", reports);
			tree.put(node);
		}
		return tree;
	}

	private static void putNames(JSONObject node, String prefix, String name, List<String> locales)
	{
		for (String locale : locales)
		{
			node.put(prefix + locale, name);
		}
	}

	private JSONObject componentColumns(Map<String, String> params)
	{
		List<String> locales = locales(params);
		Map<Long, Map<String, Boolean>> columns = new TreeMap<Long, Map<String, Boolean>>();
		for (JSONObject event : snapshot())
		{
			Map<String, Boolean> reportColumns = columns.computeIfAbsent(event.getLong("REPORT_ID"), k -> new LinkedHashMap<String, Boolean>());
			for (String key : event.keySet())
			{
				if (META_FIELDS.contains(key))
				{
					continue;
				}
				boolean numeric = event.get(key) instanceof Number;
				Boolean known = reportColumns.get(key);
				reportColumns.put(key, known == null ? numeric : known && numeric);
			}
		}
		JSONObject answer = new JSONObject();
		for (Map.Entry<Long, Map<String, Boolean>> report : columns.entrySet())
		{
			JSONArray array = new JSONArray();
			for (Map.Entry<String, Boolean> column : report.getValue().entrySet())
			{
				JSONObject entry = new JSONObject();
				entry.put("COLUMN_NAME", column.getKey());
				putNames(entry, "COLUMN_DISPLAY_NAME_", column.getKey(), locales);
				entry.put("COLUMN_DATA_TYPE", column.getValue() ? "number" : "string");
				array.put(entry);
			}
			answer.put(String.valueOf(report.getKey()), array);
		}
		return answer;
	}

	private synchronized JSONArray reportIds(Map<String, String> params)
	{
		JSONArray mappings = new JSONArray(params.getOrDefault("queryMappings", "[]"));
		for (int i = 0; i < mappings.length(); i++)
		{
			JSONObject mapping = mappings.getJSONObject(i);
			JSONObject queryParams = mapping.optJSONObject("PARAMS");
			if (queryParams == null)
			{
				queryParams = new JSONObject();
				mapping.put("PARAMS", queryParams);
			}
			queryParams.put("REPORT_ID", findReportId(queryParams));
		}
		return mappings;
	}

	/** The id of the report the params name (REPORT_ID kept when known), or 0. */
	private long findReportId(JSONObject queryParams)
	{
		long given = queryParams.optLong("REPORT_ID", -1);
		String reportName = queryParams.optString("REPORT_NAME", "");
		String category = queryParams.optString("reportCategory", "");
		for (Map.Entry<String, Map<String, Long>> entry : reportTree.entrySet())
		{
			if (!category.isEmpty() && !category.equalsIgnoreCase(entry.getKey()))
			{
				continue;
			}
			for (Map.Entry<String, Long> report : entry.getValue().entrySet())
			{
				if ((given > 0 && given == report.getValue()) || (!reportName.isEmpty() && reportName.equalsIgnoreCase(report.getKey())))
				{
					return report.getValue();
				}
			}
		}
		return 0L;
	}

	private JSONObject addRealTime(Map<String, String> params)
	{
		long parserId = parseLongOr(params.get("componentParserId"), -1);
		JSONObject answer = new JSONObject().put("status", true);
		synchronized (realTimeParsers)
		{
			if (parserId <= 0 || !realTimeParsers.containsKey(parserId))
			{
				long newId = nextParserId.getAndIncrement();
				while (realTimeParsers.containsKey(newId))
				{
					newId = nextParserId.getAndIncrement();
				}
				parserId = newId;
				answer.put("updateParserId", true);
			}
			realTimeParsers.put(parserId, new JSONObject().put("params", params.getOrDefault("params", "")).put("uebaUniqueId", params.getOrDefault("uebaUniqueId", "")));
		}
		return answer.put("componentParserId", parserId);
	}

	private JSONObject removeRealTime(Map<String, String> params)
	{
		long parserId = parseLongOr(params.get("componentParserId"), -1);
		synchronized (realTimeParsers)
		{
			return new JSONObject().put("status", realTimeParsers.remove(parserId) != null);
		}
	}

	private JSONObject hostDetails(Map<String, String> params)
	{
		long start = parseLongOr(params.get("startTime"), Long.MIN_VALUE);
		long end = parseLongOr(params.get("endTime"), Long.MAX_VALUE);
		String hostName = params.getOrDefault("hostName", "");
		String hostIp = params.getOrDefault("hostIPaddress", "");
		int count = 0;
		long last = Long.MIN_VALUE;
		boolean known = false;
		for (JSONObject event : snapshot())
		{
			String name = field(event, "HOSTNAME");
			if (name == null)
			{
				name = field(event, "HOST_NAME");
			}
			String ip = field(event, "HOST_IPADDRESS");
			boolean isHost = (!hostName.isEmpty() && hostName.equalsIgnoreCase(name)) || (!hostIp.isEmpty() && hostIp.equalsIgnoreCase(ip));
			if (!isHost)
			{
				continue;
			}
			known = true;
			long time = event.getLong("TIME");
			last = Math.max(last, time);
			if (time >= start && time <= end)
			{
				count++;
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("EVENT_COUNT", count);
		answer.put("HOST_STATUS", known ? new JSONObject().put("STATUS_MSG", count > 0 ? "Active" : "No events in range") : new JSONObject());
		answer.put("LAST_MESSAGE_TIME", known ? String.valueOf(last) : "-");
		return answer;
	}

	// ---------------------------------------------------------------- addCriteria

	/**
	 * A filter over events from the addCriteria text: FIELD:"value" or FIELD:value or
	 * FIELD:("a" OR "b") terms joined with AND, OR and NOT and grouped with parentheses (values match
	 * ignoring case, * is a wildcard); or a JSON object {"columnName","columnValue"}; empty: all.
	 */
	abstract static class Criterion
	{
		abstract boolean matches(JSONObject event);

		static Criterion parse(String text)
		{
			if (text == null || text.trim().isEmpty())
			{
				return ALL;
			}
			String trimmed = text.trim();
			if (trimmed.startsWith("{"))
			{
				JSONObject json = new JSONObject(trimmed);
				if (!json.has("columnName"))
				{
					return ALL;
				}
				return new Term(json.getString("columnName"), java.util.Collections.singletonList(json.optString("columnValue", "").replace("\\\\", "\\")));
			}
			Parser parser = new Parser(trimmed);
			Criterion criterion = parser.parseOr();
			if (parser.peek() != null)
			{
				throw new IllegalArgumentException("Unexpected '" + parser.peek() + "' in criteria " + text);
			}
			return criterion;
		}

		static final Criterion ALL = new Criterion()
		{
			@Override
			boolean matches(JSONObject event)
			{
				return true;
			}
		};
	}

	static final class Term extends Criterion
	{
		private final String fieldName;
		private final List<String> values;

		Term(String fieldName, List<String> values)
		{
			this.fieldName = fieldName;
			this.values = values;
		}

		@Override
		boolean matches(JSONObject event)
		{
			String actual = field(event, fieldName);
			if (actual == null)
			{
				return false;
			}
			for (String value : values)
			{
				if (value.contains("*"))
				{
					String regex = "(?i)" + java.util.regex.Pattern.quote(value).replace("*", "\\E.*\\Q");
					if (actual.matches(regex))
					{
						return true;
					}
				}
				else if (actual.equalsIgnoreCase(value))
				{
					return true;
				}
			}
			return false;
		}
	}

	static final class Join extends Criterion
	{
		private final boolean and;
		private final Criterion left;
		private final Criterion right;

		Join(boolean and, Criterion left, Criterion right)
		{
			this.and = and;
			this.left = left;
			this.right = right;
		}

		@Override
		boolean matches(JSONObject event)
		{
			return and ? left.matches(event) && right.matches(event) : left.matches(event) || right.matches(event);
		}
	}

	static final class Not extends Criterion
	{
		private final Criterion inner;

		Not(Criterion inner)
		{
			this.inner = inner;
		}

		@Override
		boolean matches(JSONObject event)
		{
			return !inner.matches(event);
		}
	}

	static final class Parser
	{
		private final List<String> tokens = new ArrayList<String>();
		private int position;

		Parser(String text)
		{
			int i = 0;
			while (i < text.length())
			{
				char c = text.charAt(i);
				if (Character.isWhitespace(c))
				{
					i++;
				}
				else if (c == '(' || c == ')' || c == ':')
				{
					tokens.add(String.valueOf(c));
					i++;
				}
				else if (c == '"')
				{
					StringBuilder value = new StringBuilder("\"");
					i++;
					while (i < text.length() && text.charAt(i) != '"')
					{
						if (text.charAt(i) == '\\' && i + 1 < text.length())
						{
							i++;
						}
						value.append(text.charAt(i));
						i++;
					}
					i++;
					tokens.add(value.toString());
				}
				else
				{
					int begin = i;
					while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "():\"".indexOf(text.charAt(i)) < 0)
					{
						i++;
					}
					tokens.add(text.substring(begin, i));
				}
			}
		}

		String peek()
		{
			return position < tokens.size() ? tokens.get(position) : null;
		}

		String next()
		{
			if (position >= tokens.size())
			{
				throw new IllegalArgumentException("Criteria ends too early");
			}
			return tokens.get(position++);
		}

		Criterion parseOr()
		{
			Criterion left = parseAnd();
			while ("OR".equalsIgnoreCase(peek()))
			{
				next();
				left = new Join(false, left, parseAnd());
			}
			return left;
		}

		Criterion parseAnd()
		{
			Criterion left = parseUnary();
			while ("AND".equalsIgnoreCase(peek()))
			{
				next();
				left = new Join(true, left, parseUnary());
			}
			return left;
		}

		Criterion parseUnary()
		{
			if ("NOT".equalsIgnoreCase(peek()))
			{
				next();
				return new Not(parseUnary());
			}
			String token = next();
			if (token.equals("("))
			{
				Criterion inner = parseOr();
				expect(")");
				return inner;
			}
			expect(":");
			List<String> values = new ArrayList<String>();
			if ("(".equals(peek()))
			{
				next();
				values.add(value(next()));
				while ("OR".equalsIgnoreCase(peek()))
				{
					next();
					values.add(value(next()));
				}
				expect(")");
			}
			else
			{
				values.add(value(next()));
			}
			return new Term(token, values);
		}

		private static String value(String token)
		{
			return token.startsWith("\"") ? token.substring(1) : token;
		}

		private void expect(String token)
		{
			String actual = next();
			if (!token.equals(actual))
			{
				throw new IllegalArgumentException("Expected '" + token + "' but found '" + actual + "'");
			}
		}
	}
}

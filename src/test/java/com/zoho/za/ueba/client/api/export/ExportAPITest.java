/*
 * Integration tests that start report exports through the export endpoint with one signed-in
 * session, then poll the export history until the new entries are marked complete. Setup indexes
 * two anomalies whose user and host names the tests later search for in the produced files.
 * exportAndWait records the REPORT_IDs already in the history before exporting, so entries left by
 * other tests are ignored. text turns each file format into plain text so that one substring check
 * works for all of them.
 */
package com.zoho.za.ueba.client.api.export;

import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.anomaly;
import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.dayStart;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.reports.ReportTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Exports through ExportAPI: the queue writes the report's rows with Jasper to a file under
 * ReportHistory/, the history lists it, downLoadFile serves it and ExportActionServlet clears it.
 */
class ExportAPITest
{
	/**
	 * Start of the report window sent with every export; the tests expect both anomalies indexed
	 * in setup, at one hour past dayStart(21) and dayStart(22), to fall inside it.
	 */
	private static final long FROM = dayStart(22);

	/**
	 * End of the window, 1000 ms before dayStart(20).
	 */
	private static final long TO = dayStart(20) - 1000L;

	/**
	 * Session shared by every request helper, so setup must run before any of them.
	 */
	private static TestServer.Browser browser;

	@BeforeAll
	static void anomaliesOfTheReport() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		// Two anomalies with distinct users and hosts; the sort test relies on their timestamps
		// being a dayStart step apart.
		ReportTestSupport.index(List.of(
			anomaly(dayStart(21) + 3600000L, "exp-alice", "exp-host1"),
			anomaly(dayStart(22) + 3600000L, "exp-bob", "exp-host2")));
	}

	private static String export(String type, long reportId) throws Exception
	{
		return export(type, reportId, ReportTestSupport.tabInputParams());
	}

	private static String export(String type, long reportId, JSONObject tabInputParams) throws Exception
	{
		// The report input params carry the window plus the reportId, and the tab params carry
		// sort settings; an accepted export answers "{}".
		JSONObject req = new JSONObject().put("exportType", type).put("inputParams", ReportTestSupport.reportInputParams(FROM, TO).put("reportId", reportId))
			.put("tabInputParams", tabInputParams);
		return browser.post("/RestAPI/WC/Export?mTCall=exportData", Map.of("req", req.toString())).body();
	}

	private static JSONArray history() throws Exception
	{
		// Only the latest 50 entries are read, so lookups in exportAndWait and entry see nothing
		// beyond them.
		return new JSONObject(browser.get("/RestAPI/WC/Export?mTCall=exportHistory&LIMIT=50").body()).getJSONArray("exportedHistory");
	}

	/** Exports the report in each format and waits for the history to list the new exports as done; type -> entry. */
	private static Map<String, JSONObject> exportAndWait(String... types) throws Exception
	{
		return exportAndWait(() -> {
			for (String type : types)
			{
				// "{}" only means the export was queued; the file is written later, which is why
				// completion is awaited through the history.
				assertEquals("{}", export(type, ReportTestSupport.REPORT_ID).trim());
			}
		}, types);
	}

	/** Runs the exports and waits for the history to list the new exports of the formats as done; type -> entry. */
	private static Map<String, JSONObject> exportAndWait(Executable exports, String... types) throws Exception
	{
		// Snapshot of existing ids so that completed entries from earlier exports in the same
		// history are not taken for new ones.
		Set<Long> before = new HashSet<>();
		history().forEach(entry -> before.add(((JSONObject) entry).getLong("REPORT_ID")));
		try
		{
			exports.execute();
		}
		catch (Throwable t)
		{
			// Executable may throw any Throwable; wrapping it lets checked exceptions and failed
			// assertions inside the exports surface as a test failure.
			throw new AssertionError(t);
		}
		// Polls every 500 ms for up to two minutes.
		long deadline = System.currentTimeMillis() + 120000L;
		while (true)
		{
			Map<String, JSONObject> done = new HashMap<>();
			for (Object o : history())
			{
				JSONObject entry = (JSONObject) o;
				if (entry.optBoolean("IS_COMPLETED") && !before.contains(entry.getLong("REPORT_ID")))
				{
					// Keyed by upper-cased type, so two new exports of the same format would count
					// once; callers pass distinct formats.
					done.put(entry.getString("REPORT_TYPE").toUpperCase(), entry);
				}
			}
			if (done.size() == types.length || System.currentTimeMillis() > deadline)
			{
				// On timeout this fails, with the current history as the message.
				assertEquals(types.length, done.size(), history().toString());
				return done;
			}
			Thread.sleep(500L);
		}
	}

	/**
	 * PDF text is pulled page by page, from page 1 through the last page; the XLS output is read
	 * as a zip archive whose entries are all decoded as UTF-8 and joined, so cell strings inside
	 * its XML parts become searchable; CSV and HTML are decoded directly.
	 */
	private static String text(String type, File file) throws Exception
	{
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (type.equals("PDF"))
		{
			PdfReader reader = new PdfReader(bytes);
			StringBuilder text = new StringBuilder();
			for (int page = 1; page <= reader.getNumberOfPages(); page++)
			{
				text.append(new PdfTextExtractor(reader).getTextFromPage(page));
			}
			return text.toString();
		}
		if (type.equals("XLS"))
		{
			StringBuilder text = new StringBuilder();
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes)))
			{
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
				{
					// On a ZipInputStream this reads only to the end of the current entry.
					text.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			return text.toString();
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	void exportsTheReportRowsToEachFormat() throws Exception
	{
		Map<String, JSONObject> done = exportAndWait("PDF", "CSV", "XLS", "HTML");
		for (Map.Entry<String, JSONObject> entry : done.entrySet())
		{
			File file = new File(entry.getValue().getString("FILE_PATH"));
			// Every export file must sit in a ReportHistory directory.
			assertTrue(file.getPath().contains(File.separator + "ReportHistory" + File.separator), file.toString());
			String text = text(entry.getKey(), file);
			assertTrue(text.contains("exp-alice") && text.contains("exp-bob") && text.contains("exp-host2"), entry.getKey() + ": " + text);
		}

		// the download serves the file itself
		JSONObject csv = done.get("CSV");
		HttpResponse<String> download = browser.get("/RestAPI/WC/Export?mTCall=downLoadFile&reportid=" + csv.getLong("REPORT_ID"));
		// The download body must equal the file's contents, and the response must be sent as an
		// attachment.
		assertEquals(Files.readString(new File(csv.getString("FILE_PATH")).toPath()), download.body());
		assertTrue(download.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
		// Report id 1 is expected to match no history entry.
		assertEquals("no_data_found", browser.get("/RestAPI/WC/Export?mTCall=downLoadFile&reportid=1").body());
	}

	@Test
	void concurrentExportsEachHeadTheirOwnSortOrder() throws Exception
	{
		// two exports at once, on two queue threads: the HTML one sorted ascending, the XLS one descending
		Map<String, JSONObject> done = exportAndWait(() -> {
			// supplyAsync runs both requests on the common pool, so the two exports are in flight
			// together; sorted wraps checked exceptions because a Supplier cannot throw them.
			CompletableFuture<String> asc = CompletableFuture.supplyAsync(() -> sorted("HTML", "ASC"));
			CompletableFuture<String> desc = CompletableFuture.supplyAsync(() -> sorted("XLS", "DESC"));
			assertEquals("{}{}", asc.get().trim() + desc.get().trim());
		}, "HTML", "XLS");
		String html = text("HTML", new File(done.get("HTML").getString("FILE_PATH")));
		String xls = text("XLS", new File(done.get("XLS").getString("FILE_PATH")));
		// Ascending by TIME puts exp-bob before exp-alice, so the test expects the dayStart(22)
		// anomaly to be the earlier one, and the descending XLS to reverse that order.
		assertTrue(html.indexOf("exp-bob") < html.indexOf("exp-alice") && html.contains("Sort order - Ascending"), html);
		assertTrue(xls.indexOf("exp-alice") < xls.indexOf("exp-bob") && xls.contains("Sort order - Descending"), xls);
	}

	private static String sorted(String type, String order)
	{
		try
		{
			return export(type, ReportTestSupport.REPORT_ID, ReportTestSupport.tabInputParams().put("sortColumn", "TIME").put("sortOrder", order));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Test
	void refusesUnknownFormatsAndReports() throws Exception
	{
		// An unknown format (DOC) and an unknown report id (999) both answer with STATUS FAILURE.
		assertEquals("FAILURE", new JSONObject(export("DOC", ReportTestSupport.REPORT_ID)).getString("STATUS"));
		assertEquals("FAILURE", new JSONObject(export("CSV", 999L)).getString("STATUS"));
	}

	@Test
	void actionServletCancelsAndClearsHistoryEntries() throws Exception
	{
		// Separate waits give each format its own new entry and id.
		long first = exportAndWait("CSV").get("CSV").getLong("REPORT_ID");
		long second = exportAndWait("HTML").get("HTML").getLong("REPORT_ID");

		action("CANCEL_EXPORT", first);
		// Cancelling an already completed entry is still expected to set FORCE_STOPPED.
		assertTrue(entry(first).optBoolean("FORCE_STOPPED"));
		action("CLEAR_ENTRY", first);
		assertEquals(null, entry(first));
		assertTrue(entry(second) != null);
		// CLEAR_ALL is sent with REPORT_ID 0 and must empty the whole history.
		action("CLEAR_ALL", 0);
		assertEquals(0, history().length());
	}

	/**
	 * Returns null when the id is not among the latest 50 entries.
	 */
	private static JSONObject entry(long id) throws Exception
	{
		for (Object o : history())
		{
			if (((JSONObject) o).getLong("REPORT_ID") == id)
			{
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static void action(String operation, long reportId) throws Exception
	{
		// Every action must answer 200 with a "{}" body.
		HttpResponse<String> response = browser.post("/servlet/ExportActionServlet", Map.of("OPERATION", operation, "REPORT_ID", String.valueOf(reportId)));
		assertEquals(200, response.statusCode());
		assertEquals("{}", response.body().trim());
	}
}

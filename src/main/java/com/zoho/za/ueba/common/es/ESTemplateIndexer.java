package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.UebaPaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

/**
 * Keeps the index templates (settings and mappings of the ueba_* indices) in the node: every
 * TEMPLATE_NAME.json under ES_CONF_PATH/templates that the node does not hold yet, or holds in
 * an older version, is put as index template TEMPLATE_NAME.
 */
public class ESTemplateIndexer {

	private static final Logger LOGGER = LogWriter.ES;

	private ESTemplateIndexer() {
	}

	public static final String TEMPLATES_DIR = UebaPaths.ES_CONF_PATH + File.separator + "templates";

	/**
	 * Waits for the node, then puts the templates it misses. Runs on its own thread at start-up;
	 * every failure is only logged.
	 */
	public static void checkForUnindexedTemplates() {
		try {
			// listFiles gives null when the folder is missing or unreadable; that case and an
			// empty folder both end the run before waiting on the node.
			File[] files = new File(TEMPLATES_DIR).listFiles((dir, name) -> name.endsWith(".json"));
			if (files == null || files.length == 0) {
				LOGGER.info("ESTemplateIndexer: no templates in " + TEMPLATES_DIR);
				return;
			}
			Arrays.sort(files);
			ESUtil.waitForElasticsearchToGetStarted();
			RestClient client = ESUtil.getRestHighLevelClient().getLowLevelClient();
			for (File file : files) {
				String name = file.getName().substring(0, file.getName().length() - ".json".length());
				try {
					JSONObject template = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
					// A file with version 3 is put when the node holds version 2 or no copy, and
					// skipped at 3 or higher; without a version in the file, a stored copy is
					// never replaced.
					if (isIndexed(client, name, template.optInt("version", -1))) {
						continue;
					}
					Request request = new Request("PUT", "/_template/" + name);
					request.setJsonEntity(template.toString());
					client.performRequest(request);
					LOGGER.info("ESTemplateIndexer: template " + name + " indexed");
				} catch (Exception e) {
					// One bad file or failed put is logged, and the next template is still tried.
					LOGGER.severe("ESTemplateIndexer: template " + name + ": " + LogWriter.getStackTrace(e));
				}
			}
		} catch (Exception e) {
			LOGGER.severe("ESTemplateIndexer.checkForUnindexedTemplates: " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * True when the node holds the template with at least the file's version (any version when
	 * the file has none).
	 */
	private static boolean isIndexed(RestClient client, String name, int version) throws Exception {
		try {
			Request request = new Request("GET", "/_template/" + name);
			String body = org.apache.http.util.EntityUtils.toString(client.performRequest(request).getEntity());
			JSONObject stored = new JSONObject(body).optJSONObject(name);
			return stored != null && (version < 0 || stored.optInt("version", -1) >= version);
		} catch (ResponseException e) {
			// 404 means the template is not there; any other error status goes up to the
			// per-template catch.
			if (e.getResponse().getStatusLine().getStatusCode() == 404) {
				return false;
			}
			throw e;
		}
	}
}

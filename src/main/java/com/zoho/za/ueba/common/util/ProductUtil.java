package com.zoho.za.ueba.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.constants.ProductStatus;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The peer products as the UI and the analytics see them: their rows in ADSProducts and
 * ADSProductDetails, whether their servers answer, their builds, the initial-setup checks, the
 * on-demand training start and the downtime mail. getInstance also refreshes every product's
 * state once, which the component sync relies on.
 */
public class ProductUtil {

	/**
	 * volatile, so the double-checked getInstance never hands out a partly built instance.
	 */
	private static volatile ProductUtil instance = null;

	/**
	 * Products whose downtime mail went out; cleared when the product answers again, so one mail
	 * is sent per outage.
	 */
	private static final Set<String> DOWN_TIME_MAIL_SENT = Collections.synchronizedSet(new HashSet<String>());

	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private ProductUtil() {
		// This runs once, under the class lock. The first callers of getInstance wait for every
		// product's status refresh.
		ProductsManager.updateProductsStatus();
	}

	public static ProductUtil getInstance() {
		if (instance == null) {
			synchronized (ProductUtil.class) {
				// Checked again under the lock, so two first callers build only one instance.
				if (instance == null) {
					instance = new ProductUtil();
				}
			}
		}
		return instance;
	}

	// ---------------------------------------------------------------------------------------
	// Product rows
	// ---------------------------------------------------------------------------------------

	/**
	 * The ADSProducts rows of the named products, each as an object of all its columns (values
	 * as stored, so PRODUCT_ID is a Long).
	 */
	public static JSONArray getProducts(List<String> productNames) {
		JSONArray products = new JSONArray();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts",
					new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productNames.toArray(new String[0]), 8, false));
			Iterator rows = dataObject.getRows("ADSProducts");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject product = new JSONObject();
				for (Object column : row.getColumns()) {
					Object value = row.get(column.toString());
					// Null columns are put as JSONObject.NULL, because put with null would drop
					// the key.
					product.put(column.toString(), value == null ? JSONObject.NULL : value);
				}
				products.put(product);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return products;
	}

	/**
	 * Like getProducts, keeping only the products the framework reports as integrated.
	 */
	public static JSONArray getIntegratedProducts(List<String> productNames) {
		JSONArray integrated = new JSONArray();
		JSONArray products = getProducts(productNames);
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if (CommonUtil.isProductIntegrated(product.optString("PRODUCT_NAME"))) {
				integrated.put(product);
			}
		}
		return integrated;
	}

	public static List<Long> getIntegratedProductIds(List<String> productNames) {
		List<Long> ids = new ArrayList<>();
		JSONArray products = getIntegratedProducts(productNames);
		for (int i = 0; i < products.length(); i++) {
			ids.add(products.getJSONObject(i).getLong("PRODUCT_ID"));
		}
		return ids;
	}

	private static Row getProductDetails(int productId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails",
				new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), (long) productId, 0));
		if (dataObject == null || dataObject.isEmpty()) {
			return null;
		}
		return dataObject.getFirstRow("ADSProductDetails");
	}

	/**
	 * The build number the integrated product registered in ADSProductDetails.BUILD_NUMBER, or -1
	 * when it is not known.
	 */
	static long getIntegratedBuildNumber(int productId) {
		try {
			Row details = getProductDetails(productId);
			if (details != null && details.get("BUILD_NUMBER") != null) {
				// Text such as "6500" gives 6500. Non-numeric text is logged and gives -1.
				return Long.parseLong(details.get("BUILD_NUMBER").toString().trim());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return -1L;
	}

	/**
	 * True when the product's server accepts a connection on the HOST and PORT registered for it
	 * in ADSProductDetails (within five seconds).
	 */
	public static boolean checkifProductRunning(String productName) {
		Product product = ProductsManager.getProduct(productName);
		if (product == null) {
			return false;
		}
		try {
			Row details = getProductDetails(product.getProductId());
			// Without a registered HOST or PORT the product counts as not running, and no
			// connection is tried.
			if (details == null || details.get("HOST") == null || details.get("PORT") == null) {
				return false;
			}
			String host = details.get("HOST").toString().trim();
			int port = Integer.parseInt(details.get("PORT").toString().trim());
			try (Socket socket = new Socket()) {
				// Only the TCP connect is tested. Refusal, timeout and an unresolvable host all
				// give false.
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
				return true;
			}
		} catch (Exception e) {
			LogWriter.GENERAL.info("ProductUtil.checkifProductRunning " + productName + " not reachable: " + e);
		}
		return false;
	}

	private static void updateRunStatus(Product product) {
		// A product that is not integrated is stored as not running, and && skips the connection
		// attempt.
		boolean running = CommonUtil.isProductIntegrated(product.getProductName()) && checkifProductRunning(product.getProductName());
		product.setRunStatus(running);
		// The result is kept both on the Product and in its run-status system parameter, which
		// getStatusMessage reads.
		GeneralUtil.updateSystemParams(product.getRunStatusParamName(), String.valueOf(running));
	}

	public static void updateADAPRunStatus() {
		updateRunStatus(Product.AD_AUDIT_PLUS);
	}

	public static void updatePAM360RunStatus() {
		updateRunStatus(Product.PAM360);
	}

	// ---------------------------------------------------------------------------------------
	// Status for the UI
	// ---------------------------------------------------------------------------------------

	/**
	 * Refreshes every product and returns, per integrated product (by its full name), whether its
	 * build is recent enough.
	 */
	public static JSONObject checkUpgradeStatus() {
		JSONObject upgradeStatus = new JSONObject();
		// Refreshed first, so the upgrade statuses read below are current.
		ProductsManager.updateProductsStatus();
		for (Product product : Product.values()) {
			if (product.isIntegrated()) {
				upgradeStatus.put(product.getProductName(), product.getUpgradeStatus());
			}
		}
		return upgradeStatus;
	}

	/**
	 * Adds, per integrated product whose stored run status is false, an entry (keyed by the
	 * product's full name) saying it is not running.
	 */
	public static void getStatusMessage(JSONObject statusMessages, JSONObject systemParams) {
		for (Product product : Product.values()) {
			// A missing parameter defaults to "true", so only a stored "false" (any case) adds a
			// message.
			if (product.isIntegrated() && "false".equalsIgnoreCase(systemParams.optString(product.getRunStatusParamName(), "true"))) {
				statusMessages.put(product.getProductName(), new JSONObject().put("status", ProductStatus.Running.statusName).put("value", false));
			}
		}
	}

	/**
	 * Adds, per integrated product whose stored upgrade status is false, an entry saying its build
	 * must be upgraded. An entry already present for the product is kept and extended.
	 */
	public static void getUpgradeStatus(JSONObject statusMessages, JSONObject systemParams) {
		for (Product product : Product.values()) {
			if (product.isIntegrated() && "false".equalsIgnoreCase(systemParams.optString(product.getUpgradeStatusParamName(), "true"))) {
				// getStatusMessage may already have added an entry. Reusing it lets one message
				// carry both the not-running and the upgrade flags.
				JSONObject message = statusMessages.optJSONObject(product.getProductName());
				if (message == null) {
					message = new JSONObject().put("status", ProductStatus.BuildNumber.statusName).put("value", false);
					statusMessages.put(product.getProductName(), message);
				}
				message.put("upgradeRequired", true).put("requiredBuild", product.getBuildNumber());
			}
		}
	}

	/**
	 * One product's state for the status named as in ProductStatus (integration, running,
	 * buildNumber, complete); install is answered from integration, as an integrated product is
	 * installed. The product is refreshed first.
	 */
	public static JSONObject checkProductStatus(String productName, String status) {
		JSONObject result = new JSONObject();
		Product product = ProductsManager.getProduct(productName);
		result.put("product", productName);
		result.put("status", status);
		if (product == null) {
			result.put("value", false);
			return result;
		}
		// Only this product is refreshed, not all of them.
		ProductsManager.updateProductsStatus(product);
		result.put("value", hasStatus(product, status));
		return result;
	}

	private static boolean hasStatus(Product product, String status) {
		// Status names are compared ignoring case. An unknown name gives false.
		if (ProductStatus.Install.statusName.equalsIgnoreCase(status) || ProductStatus.Integration.statusName.equalsIgnoreCase(status)) {
			return product.isIntegrated();
		} else if (ProductStatus.Running.statusName.equalsIgnoreCase(status)) {
			return product.isIntegrated() && product.isRunning();
		} else if (ProductStatus.BuildNumber.statusName.equalsIgnoreCase(status)) {
			return product.isIntegrated() && product.getUpgradeStatus();
		} else if (ProductStatus.Complete.statusName.equalsIgnoreCase(status)) {
			return product.isIntegrated() && product.isRunning() && product.getUpgradeStatus();
		}
		return false;
	}

	/**
	 * Full names of the component products (children of a parent product) that have the status.
	 */
	public static ArrayList<String> getComponentStatus(String status) {
		ArrayList<String> components = new ArrayList<>();
		for (Product product : ProductsManager.getChildList()) {
			ProductsManager.updateProductsStatus(product);
			if (hasStatus(product, status)) {
				components.add(product.getProductName());
			}
		}
		return components;
	}

	/**
	 * The first-run checks the UI walks through before anomalies can show: a component product
	 * integrated, one running, users imported, events ingested, and the initial training done
	 * (CHECK_CASES false).
	 */
	public static JSONObject getInitialCases() {
		JSONObject cases = new JSONObject();
		try {
			// Each getComponentStatus call refreshes every component product in turn.
			boolean integrated = !getComponentStatus(ProductStatus.Integration.statusName).isEmpty();
			boolean running = !getComponentStatus(ProductStatus.Running.statusName).isEmpty();
			String usersImported = AppData.getInstance().isUsersImported;
			// CHECK_CASES absent, or anything but "true", counts as training done.
			boolean trainingComplete = !Boolean.parseBoolean(GeneralUtil.getSysParams("CHECK_CASES"));
			long events = injestedEventsCount();
			cases.put("isComponentIntegrated", integrated);
			cases.put("isComponentRunning", running);
			cases.put("isUsersImported", Boolean.parseBoolean(usersImported));
			cases.put("isEventsIngested", events > 0);
			cases.put("IngestedEvents", events);
			cases.put("isTrainingRunning", isAnalyticsScheduleRunning("Training"));
			// Users imported and events ingested are reported, but isInitialSetupComplete does not
			// require them.
			cases.put("isInitialSetupComplete", integrated && running && trainingComplete);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cases;
	}

	// ---------------------------------------------------------------------------------------
	// Training
	// ---------------------------------------------------------------------------------------

	/**
	 * Events read from the products by the analytics run in progress or last finished.
	 */
	public static long injestedEventsCount() {
		Long count = AnalyticsTask.getInstance().getAnalyticsInfo().getEventsCount();
		// A run with no count yet reads as 0.
		return count == null ? 0L : count;
	}

	/**
	 * True while an Analyze or Training run (as named) holds the analytics lock.
	 */
	public static boolean isAnalyticsScheduleRunning(String operation) {
		AnalyticsTask task = AnalyticsTask.getInstance();
		// The operation name is compared ignoring case, and only while the lock is held.
		return task.isLocked() && operation != null && operation.equalsIgnoreCase(task.getOperation());
	}

	/**
	 * True when the log-analysis product is integrated and running and the current run has read
	 * events from it.
	 */
	public static boolean getELAFetchStatus() {
		Product product = Product.EVENT_LOG_ANALYZER;
		return product.isIntegrated() && product.isRunning() && injestedEventsCount() > 0;
	}

	/**
	 * Starts a Training run on its own thread; the run waits for the analytics lock.
	 * lastTrainingCount is the LAST_TRAINING_COUNT it starts from, for the log.
	 */
	public static void startTraining(int lastTrainingCount) {
		LogWriter.ML.info("ProductUtil.startTraining from LAST_TRAINING_COUNT " + lastTrainingCount);
		Thread trainingThread = new Thread(() -> {
			AnalyticsTask task = AnalyticsTask.getInstance();
			// The lock check and the run both happen on the new thread, so startTraining returns
			// without waiting for either.
			task.lockCheck();
			task.executeTask("Training", false);
		}, "UEBA-OnDemandTraining");
		trainingThread.start();
	}

	/**
	 * After a licence change: when the initial training is still pending (CHECK_CASES true) and
	 * no training runs, one is started.
	 */
	public static void checkTrainingStatus() {
		try {
			if (Boolean.parseBoolean(GeneralUtil.getSysParams("CHECK_CASES")) && !isAnalyticsScheduleRunning("Training")) {
				String count = GeneralUtil.getSysParams("LAST_TRAINING_COUNT");
				// An empty LAST_TRAINING_COUNT starts from 0. Non-numeric text is logged, and no
				// training starts.
				startTraining(count.trim().isEmpty() ? 0 : Integer.parseInt(count.trim()));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// ---------------------------------------------------------------------------------------
	// Mail
	// ---------------------------------------------------------------------------------------

	/**
	 * The administrator address of the mail server settings, or null when none is set.
	 */
	public static String getAdminMailAdress() {
		try {
			JSONObject mailSettings = MailHandler.getMailSettings();
			if (mailSettings != null) {
				String address = mailSettings.optString("ADMIN_MAIL_ID", null);
				// A blank address counts as none. A set address is returned trimmed.
				return address == null || address.trim().isEmpty() ? null : address.trim();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Mails the administrator that the product is down, once per outage, when the downtime
	 * notifier is on (IS_DOWNTIME_NOTIFIER_ENABLED) and an administrator address is set.
	 */
	public void sendProductDownTimeMail(String productName) {
		try {
			// Nothing is sent when the notifier is off or this outage was already mailed.
			if (!GeneralUtil.getSystemParam("IS_DOWNTIME_NOTIFIER_ENABLED") || DOWN_TIME_MAIL_SENT.contains(productName)) {
				return;
			}
			String adminAddress = getAdminMailAdress();
			if (adminAddress == null) {
				LogWriter.GENERAL.info("ProductUtil.sendProductDownTimeMail: no administrator address for " + productName);
				return;
			}
			JSONObject mail = new JSONObject();
			mail.put("TO_ADDRESSES", adminAddress);
			mail.put("SUBJECT", productName + " is not reachable");
			mail.put("MESSAGE", productName + " did not answer at " + GeneralUtil.millisToTime(System.currentTimeMillis(), java.util.Locale.ENGLISH)
					+ ". Events from it are not analysed until it runs again.");
			MailAction.sendMail(mail, MailHandler.getMailSettings());
			// The name is recorded only after sendMail returns, so a failed send is tried again on
			// the next call.
			DOWN_TIME_MAIL_SENT.add(productName);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	static void clearDownTimeMail(String productName) {
		// Removing the name lets the product's next outage send a mail again.
		DOWN_TIME_MAIL_SENT.remove(productName);
	}
}

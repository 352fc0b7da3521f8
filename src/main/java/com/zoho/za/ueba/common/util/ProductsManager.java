package com.zoho.za.ueba.common.util;

import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the peer products (the Product constants) and refreshes their integration, run and
 * build state. The state lives on the shared Product constants; the run and upgrade states are
 * also kept in their SystemParams entries (Product.getRunStatusParamName and
 * getUpgradeStatusParamName) for the status messages.
 */
public class ProductsManager {

	private ProductsManager() {
	}

	/**
	 * The product with this id, or null.
	 */
	public static Product getProduct(int productId) {
		// The first constant whose id matches wins.
		for (Product product : Product.values()) {
			if (product.getProductId() == productId) {
				return product;
			}
		}
		return null;
	}

	/**
	 * The product by its full name ("ManageEngine EventLog Analyzer"), its JSON name ("log360") or
	 * its constant name (EVENT_LOG_ANALYZER), ignoring case; null when none matches.
	 */
	public static Product getProduct(String productName) {
		if (productName == null) {
			return null;
		}
		for (Product product : Product.values()) {
			if (productName.equalsIgnoreCase(product.getProductName()) || productName.equalsIgnoreCase(product.name())
					|| (!product.getJsonName().isEmpty() && productName.equalsIgnoreCase(product.getJsonName()))) {
				return product;
			}
		}
		return null;
	}

	/**
	 * The top-level products (those other products are components of).
	 */
	public static List<Product> getParentList() {
		List<Product> parents = new ArrayList<>();
		for (Product product : Product.values()) {
			// A null from isParentComponent counts as not a parent.
			if (Boolean.TRUE.equals(product.isParentComponent())) {
				parents.add(product);
			}
		}
		return parents;
	}

	/**
	 * The component products, each naming its parent in getParentName.
	 */
	public static List<Product> getChildList() {
		List<Product> children = new ArrayList<>();
		for (Product product : Product.values()) {
			if (!product.getParentName().isEmpty()) {
				children.add(product);
			}
		}
		return children;
	}

	public static void updateProductsStatus() {
		for (Product product : Product.values()) {
			updateProductsStatus(product);
		}
	}

	/**
	 * Refreshes one product: integrated as the framework reports it; when integrated, running
	 * when its server answers on the registered host and port, and up to date when its build is
	 * at least the one this server needs. A product that is integrated but not running is marked
	 * down. Changed states are written to the product's system parameters.
	 */
	public static void updateProductsStatus(Product product) {
		if (product == null) {
			return;
		}
		try {
			boolean integrated = CommonUtil.isProductIntegrated(product.getProductName());
			product.setIntegrated(integrated);
			// The short-circuit means a product that is not integrated is never probed, and it
			// counts as not running.
			boolean running = integrated && ProductUtil.checkifProductRunning(product.getProductName());
			// The build lookup runs only for integrated products; otherwise upToDate is false. For
			// example, an integrated build of 5200 against a required 5100 is up to date.
			boolean upToDate = integrated && ProductUtil.getIntegratedBuildNumber(product.getProductId()) >= product.getBuildNumber();
			product.setRunStatus(running);
			product.setUpgradeStatus(upToDate);
			// A product that is not integrated is never marked down, only one that is integrated
			// but does not answer.
			product.setProductDown(integrated && !running);
			if (running) {
				ProductUtil.clearDownTimeMail(product.getProductName());
			}
			// Both parameters are written even for a product that is not integrated, as "false".
			storeStatus(product.getRunStatusParamName(), running);
			storeStatus(product.getUpgradeStatusParamName(), upToDate);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static void storeStatus(String paramName, boolean status) {
		if (paramName == null) {
			return;
		}
		String stored = GeneralUtil.getSysParams(paramName);
		// The values are compared as text, ignoring case, so a stored "TRUE" counts as unchanged.
		// A missing (null) value always differs and is written.
		if (!String.valueOf(status).equalsIgnoreCase(stored)) {
			GeneralUtil.updateSystemParams(paramName, String.valueOf(status));
		}
	}

	/**
	 * Marks exactly the products with these ids (numbers or their text) as timed out; the others
	 * are cleared.
	 */
	public static void setTimedOutProducts(List<Object> productIds) {
		List<String> ids = new ArrayList<>();
		if (productIds != null) {
			for (Object id : productIds) {
				ids.add(String.valueOf(id).trim());
			}
		}
		for (Product product : Product.values()) {
			// Ids are compared as trimmed text, so Integer 5, Long 5 and " 5 " all match product
			// 5. A null element becomes "null" and matches nothing. A null or empty list clears
			// every product.
			product.setTimedOut(ids.contains(String.valueOf(product.getProductId())));
		}
	}

	/**
	 * Ids of the products now marked as timed out; its toString is the JSON array stored in
	 * RESTAPI_TIMED_OUT_PRODUCTS.
	 */
	public static List<Integer> getTimedOutProductIds() {
		List<Integer> ids = new ArrayList<>();
		for (Product product : Product.values()) {
			if (product.isTimedOut()) {
				ids.add(product.getProductId());
			}
		}
		return ids;
	}
}

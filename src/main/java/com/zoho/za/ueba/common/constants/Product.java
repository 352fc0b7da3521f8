/*
 * Describes each monitored product as an enum constant that carries fixed metadata (display name,
 * numeric id, Windows uninstall registry path, build number, names of its run and upgrade status
 * parameters) alongside mutable runtime flags. Two constructors split the constants into top-level
 * products, which get a JSON name and a parent-component flag, and child products, which get a
 * parent name instead. Because each enum constant is a single instance, the flags and timeout
 * count changed through the setters are shared by every caller using that constant. Product ids
 * are read from ProductConstants, so loading this enum also initialises that class.
 */
package com.zoho.za.ueba.common.constants;

public enum Product {

	/**
	 * Top-level products use the first constructor: the Boolean fills isParentComponent and the
	 * first string becomes the JSON name.
	 */
	LOG360("log360", Boolean.TRUE, "ManageEngine Log360", ProductConstants.PRODUCT_ID_ME_LOG360,
			"HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{97F3C037-03D3-4CE7-840C-75550519F475}",
			5280L, "LOG360_RUN_STATUS", "LOG360_UPGRADE_STATUS", false),

	PAM360("pam360", Boolean.TRUE, "ManageEngine PAM360", ProductConstants.PRODUCT_ID_ME_PAM360,
			"HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{6797B7AB-4F00-4C7B-9A2B-B4FA02B50D84}",
			5800L, "PAM360_RUN_STATUS", "PAM360_UPGRADE_STATUS", true),

	/**
	 * Child products pass the Log360 display name as parentName, which equals LOG360's
	 * productName, so a child's parent can be matched by comparing parentName with getProductName.
	 */
	EVENT_LOG_ANALYZER(ProductConstants.PRODUCT_NAME_ME_LOG360, "ManageEngine EventLog Analyzer", ProductConstants.PRODUCT_ID_ME_ELA,
			"HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{BB2EC963-6E6D-4106-A310-5AE3B31937A9}",
			12436L, "ELA_RUN_STATUS", "ELA_UPGRADE_STATUS", true),

	AD_AUDIT_PLUS(ProductConstants.PRODUCT_NAME_ME_LOG360, "ManageEngine ADAudit Plus", ProductConstants.PRODUCT_ID_ME_ADAP,
			"HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{B4E87CC6-F195-4CFE-92A2-8439FC3716C9}",
			7203L, "ADAP_RUN_STATUS", "ADAP_UPGRADE_STATUS", true),

	CSP(ProductConstants.PRODUCT_NAME_ME_LOG360, "ManageEngine Cloud Security Plus", ProductConstants.PRODUCT_ID_ME_CSP,
			"HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{79D8FF64-89C8-4DB9-94F6-12CCE93E71EC}",
			4162L, "CSP_RUN_STATUS", "CSP_UPGRADE_STATUS", true);

	/**
	 * parentName and jsonName default to an empty string and isParentComponent to FALSE because
	 * each constructor sets only one side; these initialisers run before the constructor body.
	 */
	private String parentName = "";
	private Boolean isParentComponent = Boolean.FALSE;
	private String registryPath;
	private String productName;
	private int productId;
	private long buildNumber;
	private String runStatusParam;
	private String jsonName = "";
	private String upgradeStatusParam;

	/**
	 * Runtime state below starts false or zero and changes only through the setters; logCollection
	 * alone is seeded by the constructor.
	 */
	private boolean isIntegrated = false;
	private boolean runStatus = false;
	private boolean upgradeStatus = false;
	private boolean logCollection;
	private boolean isProductDown = false;
	private int timedOutCount = 0;
	private boolean isTimedOut = false;

	/**
	 * The build number arrives as a boxed Long from the long literals above and is unboxed into
	 * the primitive field.
	 */
	private Product(String jsonName, Boolean isParentComponent, String productName, int productId, String registryPath,
			Long buildNumber, String runStatusParam, String upgradeStatusParam, boolean logCollection) {
		this.productName = productName;
		this.productId = productId;
		this.registryPath = registryPath;
		this.buildNumber = buildNumber;
		this.isParentComponent = isParentComponent;
		this.jsonName = jsonName;
		this.runStatusParam = runStatusParam;
		this.upgradeStatusParam = upgradeStatusParam;
		this.logCollection = logCollection;
	}

	private Product(String parentName, String productName, int productId, String registryPath, Long buildNumber,
			String runStatusParam, String upgradeStatusParam, boolean logCollection) {
		this.productName = productName;
		this.productId = productId;
		this.registryPath = registryPath;
		this.buildNumber = buildNumber;
		this.parentName = parentName;
		this.runStatusParam = runStatusParam;
		this.upgradeStatusParam = upgradeStatusParam;
		this.logCollection = logCollection;
	}

	public String getParentName() {
		return parentName;
	}

	public Boolean isParentComponent() {
		return isParentComponent;
	}

	public String getRegistryPath() {
		return registryPath;
	}

	public String getProductName() {
		return productName;
	}

	public int getProductId() {
		return productId;
	}

	public long getBuildNumber() {
		return buildNumber;
	}

	public String getRunStatusParamName() {
		return runStatusParam;
	}

	public String getJsonName() {
		return jsonName;
	}

	public String getUpgradeStatusParamName() {
		return upgradeStatusParam;
	}

	public boolean isIntegrated() {
		return isIntegrated;
	}

	public void setIntegrated(boolean integrated) {
		isIntegrated = integrated;
	}

	public boolean isRunning() {
		return runStatus;
	}

	public void setRunStatus(boolean runStatus) {
		this.runStatus = runStatus;
	}

	public boolean getUpgradeStatus() {
		return upgradeStatus;
	}

	public void setUpgradeStatus(boolean upgradeStatus) {
		this.upgradeStatus = upgradeStatus;
	}

	public boolean isLogCollection() {
		return logCollection;
	}

	public void setLogCollection(boolean logCollection) {
		this.logCollection = logCollection;
	}

	public int getTimedOutCount() {
		return timedOutCount;
	}

	public void setTimedOutCount(int timedOutCount) {
		this.timedOutCount = timedOutCount;
	}

	/**
	 * Adds one to the count, which goes back down only through setTimedOutCount; isTimedOut is not
	 * changed here.
	 */
	public void incrementTimedOutCount() {
		this.timedOutCount++;
	}

	public boolean isTimedOut() {
		return isTimedOut;
	}

	public void setTimedOut(boolean timedOut) {
		isTimedOut = timedOut;
	}

	public boolean isProductDown() {
		return isProductDown;
	}

	public void setProductDown(boolean productDown) {
		isProductDown = productDown;
	}
}

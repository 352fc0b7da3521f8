/*
 * Prepares a server installation and its database for FIPS mode. init loads the DB properties and
 * DB name into fields, initializes persistence and rejects unsupported setups; the configuration
 * methods that follow read those fields, so init has to run first. loadColdStartConfiguration and
 * updatePasswordHash set SHA-256 as the default password algorithm, and configureJRE copies FIPS
 * security files into conf. configureDB reads the superuser password from DBCredentialsAudit,
 * switches the bundled Postgres system users to scram-sha-256, and replaces any password shorter
 * than 16 characters.
 */
package com.zoho.mickey.fips;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.tools.ChangePassword;
import com.zoho.mickey.tools.postgres.ModifyPostgresAlgorithm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Default implementation of {@link FIPSHandler}.
 */
public class DefaultFIPSHandler implements FIPSHandler {

	/**
	 * Static, so it is shared by every instance and set only by init; until init runs it is null
	 * and every postgres check below is false.
	 */
	private static String dbName = null;
	private static final Logger LOG = Logger.getLogger(DefaultFIPSHandler.class.getName());
	protected String serverHome = AppResources.SERVER_HOME;
	/**
	 * Filled by init; configureDB and changePasswordForUser dereference it, so calling them before
	 * init fails.
	 */
	protected Properties dbProps = null;
	private String password_algo = "scram-sha-256";
	private String superUserName = "postgres";
	/**
	 * Set only by configureDB, so modifyPostgresUserAlgorithm passes null unless configureDB has
	 * already run.
	 */
	private String superUserPassword = null;
	/**
	 * this method is used for initializing the DB before server start
	 * @param isColdStart {@code true} for cold Start
	 * @throws Exception Exception while initializing the db, or if the superuser password is too short on cold start
	 */
	@Override
	public void init(boolean isColdStart) throws Exception {
		Starter.loadSystemProperties();
		try {
			dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
			dbName = PersistenceInitializer.getConfigurationValue("DBName");
			// Persistence initialization is skipped only for a cold start on postgres; every other
			// combination initializes.
			if(!isColdStart || !"postgres".equals(dbName)) {
				PersistenceInitializer.initialize(serverHome + File.separator + "conf");
			}
			if ("mssql".equals(dbName)) {
				String version = RelationalAPI.getInstance().getDBAdapter().getDBInitializer().getVersion();
				// The version string is parsed as a float, e.g. "12.0" gives 12 < 13 and throws,
				// while "13.0" passes.
				if (dbName.equals("mssql") && Float.parseFloat(version) < 13) {
					throw new IllegalArgumentException("MsSQL version 2014 and below are not supported on FIPS mode");
				}
			}
		} catch (Exception e) {
			// Rethrowing means the superuser password check below is never reached after a
			// failure.
			LOG.severe("Exception while initialize db : " + e.getMessage());
			throw e;
		}
		// Checked only on cold start and only if the property exists: a 15-character password
		// throws, 16 passes.
		if (isColdStart && dbProps.containsKey("superuser_pass")) {
			if (dbProps.getProperty("superuser_pass").length() < 16) {
				throw new Exception("SuperUser password length should be more than 15 characters to enable FIPS mode.");
			}
		}
	}

	/**
	 * this method is used for customizing the binaries during cold start
	 */
	@Override
	public void loadColdStartConfiguration() {
		appendFile(serverHome + "/conf/Authentication/extended_dd.attr","\nAaaPassword.ALGORITHM.defaultvalue = SHA-256");
		if ("postgres".equals(dbName)) {
			appendFile(PersistenceInitializer.getDBParamsFilePath(), "db.default.authmode = scram-sha-256");
		}
		// Runs configureJRE last, so the file appends above still happen if the JRE copy throws.
		configureJRE();
	}

	/**
	 * this method changes the default value of AaaPassword.ALGORITHM to SHA-256
	 */
	@Override
	public void updatePasswordHash(){
		appendFile(serverHome + "/conf/Authentication/extended_dd.attr","\nAaaPassword.ALGORITHM.defaultvalue = SHA-256");
		ColumnDefinition cd = null;
		try {
			PersistenceInitializer.loadModule("Authentication");
			AlterTableQuery atq = new AlterTableQueryImpl("AaaPassword");
			// The altered default is applied through an AlterTableQuery on a cloned definition
			// rather than by editing the fetched one.
			cd = (ColumnDefinition) MetaDataUtil.getTableDefinitionByName("AaaPassword").getColumnDefinitionByName("ALGORITHM").clone();
			cd.setDefaultValue("SHA-256");
			atq.modifyColumn("ALGORITHM", cd);
			DataAccess.alterTable(atq);
		} catch (Exception e) {
			LOG.severe("Exception while changing default value of AaaPassword.ALGORITHM colum to SHA-256 : " + e.getMessage());
			// Only the message is kept; the original exception is not attached as a cause.
			throw new RuntimeException("Exception while changing default value of AaaPassword.ALGORITHM colum to SHA-256 : " + e.getMessage());
		}
	}

	/**
	 * does nothing by default
	 */
	@Override
	public void preHandle() {
	}

	/**
	 * this method is used for customizing the datastore
	 */
	@Override
	public void configureDB() {
		// Does nothing for any database other than the bundled postgres.
		if ("postgres".equals(dbName) && RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
			try {
				Criteria criteria = new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL);
				// Takes the PASSWORD of the first DBCredentialsAudit row whose USERNAME is
				// "postgres".
				superUserPassword=(String)DataAccess.get(QueryConstructor.get("DBCredentialsAudit", criteria,new String[] { "USERNAME", "PASSWORD" })).getFirstValue("DBCredentialsAudit", "PASSWORD");
				PostgresDBAdapter dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
				ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers(superUserName, superUserPassword, password_algo);
				// Set before changePasswordForUser clones dbProps, so the properties handed to the
				// "fips" password provider carry fips=true.
				dbProps.setProperty("fips", "true");
				changePasswordForUser(dbProps.getProperty("username"), dbProps.getProperty("password"), dbAdapter);
				changePasswordForUser(superUserName, superUserPassword, dbAdapter);
				/*
				 With DB HA enabled, the replication user's password is changed too
				 */
				String replUserinDBHA = dbProps.getProperty("repl.username");
				// The replication user is handled only with database HA on and a non-empty
				// repl.username; its stored password is resolved through the "postgres" password
				// provider first.
				if(HAHelper.isDataBaseHAEnabled() && StringUtils.isNotEmpty(replUserinDBHA)){
					changePasswordForUser(replUserinDBHA, PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("repl.password")), dbAdapter);
				}
			} catch (Throwable e) {
				LOG.severe("Exception occured while configuring FIPS for DB: " + e.getMessage());
				throw new RuntimeException("Exception occured while configuring FIPS for DB: " + e.getMessage());
			}
		}
	}

	/**
	 * Passwords of 16 or more characters are left untouched. A shorter one, e.g. 12 characters, is
	 * sent with the user name in a cloned property set to the "fips" provider; if that returns
	 * fewer than 16 characters the method throws instead of changing the password.
	 */
	private void changePasswordForUser(String userName, String password, PostgresDBAdapter dbAdapter) throws Exception {
		if (password.length() < 16) {
			Properties dbProperties=(Properties)dbProps.clone();
			dbProperties.setProperty("username", userName);
			dbProperties.setProperty("password", password);
			String newPassword = PersistenceUtil.getDBPasswordProvider("fips").getPassword(dbProperties);
			if (newPassword.isEmpty() || newPassword.length() < 16) {
				throw new Exception("postgres User [" + userName + "] password is less than 16 characters. Please provide password with more than 15 characters to enabled FIPS mode");
			}
			ChangePassword.changePassword(dbAdapter, userName, password, newPassword);
		}
	}

	/**
	 * Failures are only logged, never propagated to the caller.
	 */
	protected void modifyPostgresUserAlgorithm(String userName, String password) {
		try {
			ModifyPostgresAlgorithm.modifyAlgorithmForUser(superUserName, superUserPassword, userName, password,password_algo);
		} catch (Throwable e) {
			LOG.log(Level.SEVERE, "exception occured while changing password algorithm for the user : {0}", new String[] { userName });
		}

	}

	/**
	 * this method copies the FIPS JRE configuration into conf when a bundled jre is present
	 */
	@Override
	public void configureJRE() {
		String osName = System.getProperty("os.name");
		// The urandom entry is appended to the source file before the copy below, so the copied
		// fips.security contains it.
		if (osName.contains("Linux")) {
			appendFile(serverHome + File.separator + "tools/fips/conf/fips.security", "securerandom.source=file:/dev/urandom");
		}
		Path path = Paths.get(serverHome + File.separator + "jre");
		// Copies happen only when a bundled jre directory exists; Files.copy without
		// REPLACE_EXISTING throws if a target already exists, which surfaces here as a
		// RuntimeException.
		if (Files.exists(path)) {
			try {
				Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/fips.security"), Paths.get(serverHome + File.separator + "conf/fips.security"));
				Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/fips_wrapper.conf"), Paths.get(serverHome + File.separator + "conf/fips_wrapper.conf"));
			} catch (IOException e) {
				LOG.severe(e.getMessage());
				throw new RuntimeException("Exception occured while configuring FIPS jre configuration : " + e.getMessage());
			}
		}
	}

	/**
	 * not implemented; only logs
	 */
	@Override
	public void configureTomcat() {
		// Only logs at SEVERE; no Tomcat configuration takes place.
		LOG.severe("yet to implement");
	}

	/**
	 * not implemented; only logs
	 */
	@Override
	public void configureSecureConnection() {
		// Only logs at SEVERE; no connection settings are changed.
		LOG.severe("yet to implement");
	}

	/**
	 * does nothing by default
	 */
	@Override
	public void postHandle() {
	}
	/**
	 * this method appends content to an existing file
	 */
	private static void appendFile(String fileName, String data) {
		Path file = Paths.get(fileName);
		// APPEND without CREATE means a missing file raises an IOException, which is logged as a
		// warning and swallowed, so callers never learn the append failed.
		try (BufferedWriter writer = Files.newBufferedWriter(file, StandardOpenOption.APPEND)) {
			writer.write(data);
		} catch (IOException ioe) {
			LOG.log(Level.WARNING, "IOException while appending content to a file:", ioe);
		}
	}
}

/*
 * Reads and rewrites the database settings used when the application is moved between MySQL,
 * PostgreSQL and SQL Server, the last called "mssql" throughout. A lazily created singleton loads
 * conf/database_params.conf under the server.home system property once, and the static helpers
 * read that snapshot to find the active database, split its url into host, port and name, and
 * choose the authentication mode. Other helpers build JDBC URLs to probe a target server or run a
 * statement, and assemble a replacement property set that updateDBConfigFile writes back along
 * with the persistence configuration. For SQL Server the bcp command-line tool is checked as well.
 * Outcomes come back as strings: a fixed success text, a message key or an exception message.
 */
package com.zoho.za.ueba.common.db.dbmanager;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.zoho.mickey.crypto.DefaultDBPasswordProvider;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.db.dbmanager.dbchange.ChangeDBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeDBServer {
	static Logger logging = Logger.getLogger("changeDB");
	
    /**
     * Filled only by loadDBProps from the constructor; if the file cannot be read it stays empty
     * and every lookup returns null.
     */
    private Properties dbProps = new Properties();
    private static ChangeDBServer cdbInstance = null;
    /**
     * Appended verbatim to every SQL Server URL built in this class; because it is public and
     * mutable, an assignment changes only URLs built after it.
     */
    public static String mssql_ssl_require="";
    
    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing first callers from each building one.
     */
    public static ChangeDBServer getInstance() {
		if (cdbInstance == null) {
			synchronized (ChangeDBServer.class) {
				if (cdbInstance == null) {
					cdbInstance = new ChangeDBServer();
				}
			}
		}
		return cdbInstance;
    }
    /**
     * Private, so the properties are loaded once per instance; later writes by updateDBConfigFile
     * do not refresh dbProps.
     */
    private ChangeDBServer()
    {
    	loadDBProps();
    }
   
    
	/**
	 * The URL carries no database, so the statement runs at server level, e.g. dbName "analytics"
	 * sends "create database analytics"; errors come back as the returned message, not as an
	 * exception.
	 */
	public static String createDB(String stype, String server, String port, String dbName,
			boolean isWinAuthType, String user, String pword, String instanceName) throws Exception
	{
		String conUrl = getConnectionURL(stype, server, port, isWinAuthType, instanceName);
		return executeQuery(conUrl, user, pword, "create database " + dbName, isWinAuthType);
	}

	/**
	 * Any driver other than the two matched names, including a jTDS one, is reported as "mssql"; a
	 * missing drivername key makes the equals call throw NullPointerException.
	 */
	public static String getActiveDB() throws Exception
	{
		String dbName = "mssql";
		String driverName = getPropertyValue("drivername");
		if (driverName.equals("org.gjt.mm.mysql.Driver")) {
			dbName = "mysql";
		} else if (driverName.equals("org.postgresql.Driver")) {
			dbName = "postgres";
		}
		return dbName;
	}

	/**
	 * Returns null for a key absent from the loaded file.
	 */
	public static String getPropertyValue(String key) throws Exception {
		return getInstance().dbProps.getProperty(key);
	}
	
	/**
	 * Read failures are logged and swallowed, leaving dbProps empty instead of stopping
	 * construction.
	 */
	private void loadDBProps() {
		FileInputStream fis = null;
		String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
		try {
			fis = new FileInputStream(new File(dbfile));
			dbProps.load(fis);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e1) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e1));
			}
		}
	}
	
	/**
	 * Only the absence of the username key means Windows authentication; a key present with an
	 * empty value still counts as user and password login.
	 */
	public static boolean isWinAuthType() throws Exception
	{
		String userName = getPropertyValue("username");
		if (userName == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Host, port and name come from the loaded url only when selectedServer matches the active
	 * database; otherwise the defaults remain: localhost, empty port and empty name. INSTANCENAME
	 * is always empty, and the LinkedHashMap keeps the put order.
	 */
	public static HashMap getDBDetails(String selectedServer) throws Exception
	{
		HashMap hash = new LinkedHashMap();
		String activeDB = getActiveDB();
		String connectionURL = getPropertyValue("url");
		String userName = getPropertyValue("username");
	    String dbName = "";
	    String dbServer = "localhost";
	    String port = "";
	    String instanceName = "";
	    try
	    {
	      if ((("mysql".equals(activeDB)) && (selectedServer.equals("mysql"))) || 
	        (("postgres".equals(activeDB)) && (selectedServer.equals("postgres"))))
	      {
	        URI uri = new URI(connectionURL.substring(5));
	        if ((uri.getHost() == null) || (uri.getPort() == -1)) {
	          throw new Exception("URI parsing fails.going to parse manually");
	        }
	        dbServer = uri.getHost();
	        port = Integer.toString(uri.getPort());
	        dbName = uri.getPath().substring(1);
	      }
	      else if (("mssql".equals(activeDB)) && (selectedServer.equals("mssql")))
	      {
	        URI uri = new URI(connectionURL.substring(10));
	        if ((uri.getHost() == null) || (uri.getPort() == -1)) {
	          throw new Exception("URI parsing fails.going to parse manually");
	        }
	        dbServer = uri.getHost();
	        port = Integer.toString(uri.getPort());
	        dbName = uri.getPath().substring(1);
	        if (dbName.contains(";")) {
	          dbName = dbName.substring(0, dbName.indexOf(";"));
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	      dbServer = connectionURL.substring(connectionURL.indexOf("://") + 3);
	      dbName = dbServer.substring(dbServer.indexOf("/") + 1);
	      if ((dbName.contains(";")) && ("mssql".equals(activeDB))) {
	        dbName = dbName.substring(0, dbName.indexOf(";"));
	      }	     
	      if (dbServer.indexOf(":") != -1)
	      {
	        port = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf("/"));
	        dbServer = dbServer.substring(0, dbServer.indexOf(":"));
	      }
	      else
	      {
	        dbServer = dbServer.substring(0, dbServer.indexOf("/"));
	      }
	    }
		hash.put("HOST",dbServer);
		hash.put("PORT",port);
		hash.put("DATABASE",dbName);
		hash.put("USERNAME",userName);
		hash.put("INSTANCENAME",instanceName);
		
		return hash;
	}
	
	/**
	 * For mssql a named instance wins over the port; with neither given the result is empty. MySQL
	 * and PostgreSQL URLs end at "/" with no database, and an unknown type also yields an empty
	 * string.
	 */
	public static String getConnectionURL(String stype, String server,
			String port, boolean isWinAuthType, String instanceName)
			throws Exception {
		String dbUrl = "";
		if ("mssql".equals(stype)) {
			if (instanceName != null && !instanceName.equals("")) {
				dbUrl = "jdbc:jtds:sqlserver://" + server + ";instance="
						+ instanceName + mssql_ssl_require;
			} else if (port != null && !port.equals("")) {
				dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port
						+ mssql_ssl_require;
			}
		} else if ("mysql".equals(stype)) {
			dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
		} else if ("postgres".equals(stype)) {
			dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
		}
		return dbUrl;
	}
	
	/**
	 * Connection and statement errors are both caught, so the caller gets either the success text
	 * or the exception message, which can be null; the statement and connection are closed in
	 * every case.
	 */
	public static String executeQuery(String conUrl, String user, String pword, String query, Boolean isWinAuthType) throws Exception
	{
		String message = "Successfully Executed !!!";
		String dbUrl = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			if (isWinAuthType) {
				conn = DriverManager.getConnection(conUrl);
			} else {
				conn = DriverManager.getConnection(conUrl, user, pword);
			}
			stmt  = conn.createStatement();
			stmt.executeUpdate(query);
		} catch(Exception e) {
			message =e.getMessage();
		} finally {
			DBUtil.closeStmtAndConnection(stmt, conn);
		}
		return message;
	}
	
	/**
	 * The URL rules repeat those of getConnectionURL, but only the mssql and mysql branches load a
	 * driver class explicitly; a missing driver class throws out of this method rather than
	 * becoming a message.
	 */
	public static String isDBServerRunning(String stype, String server, String port, boolean isWinAuthType, String user, String pword, String instanceName) throws Exception
	{
		// "yes" means the server is reachable, otherwise an error message or message key is returned.
		String isRunning = "yes";
		String dbUrl = null;
		if ("mssql".equals(stype)) {
			if (instanceName != null && !instanceName.equals("")) {
				dbUrl = "jdbc:jtds:sqlserver://" + server + ";instance="
						+ instanceName + mssql_ssl_require;
			} else if (port != null && !port.equals("")) {
				dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port
						+ mssql_ssl_require;
			}
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} else if ("mysql".equals(stype)) {
			dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
			Class.forName("org.gjt.mm.mysql.Driver");
		} else if ("postgres".equals(stype)) {
			dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
		}
		Connection conn = null;
		try {
			if (isWinAuthType) {
				conn = DriverManager.getConnection(dbUrl);
			} else {
				conn = DriverManager.getConnection(dbUrl, user, pword);
			}
		} catch (Exception e) {
			// Checks run in order and the first match wins; "refused" is matched case-sensitively
			// and gives the mysql key for every non-mssql type, postgres included, while the later
			// checks are case-insensitive, e.g. "Access denied for user" yields the access-denied
			// key.
			if (e.getMessage().indexOf("refused") > 0) {
				if ("mssql".equals(stype)) {
					isRunning = "ueba.changedb.alert.mssql_server_not_running_reasons";
				} else {
					isRunning = "ueba.changedb.alert.mysql_server_not_running_reasons";
				}
			} else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
				isRunning = "ueba.changedb.alert.access_denied_check_username_password";
			} else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
				isRunning = "ueba.changedb.alert.invalid_port_number";
			} else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
				isRunning = "Unknown Host " + server + " : Please check the server name you have entered";
			} else {
				isRunning =e.getMessage();
			}
		} finally {
			DBUtil.closeConnection(conn);
		}
		
		return isRunning;
	}
	
	public static Properties getUpdatedDBParams(String server, String host,
			String port, String dbName, boolean isWinAuthType, String user,
			String pwd, String instanceName) throws Exception {
		Properties updatedDBConfig = new Properties();
		String connectionUrl = null;
		String driverName = null;
		String userName = user;
		String passWord = pwd;
		String dbAdapter = null;
		String sqlGenerator = null;
		String portNumber = port;

		String dbParamsFile = System.getProperty("SERVER_HOME")
				+ File.separator + "conf" + File.separator
				+ "database_params.conf";
		String dbPersistenceConfFile = System.getProperty("SERVER_HOME")
				+ File.separator + "conf" + File.separator
				+ "product-config.xml";
		if ("mysql".equals(server)) {
			connectionUrl = "jdbc:mysql://" + host + ":" + portNumber + "/"
					+ dbName + "?useUnicode=true&characterEncoding=UTF-8";
			driverName = "org.gjt.mm.mysql.Driver";
			dbAdapter = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
			sqlGenerator = "com.adventnet.db.adapter.mysql.MysqlSQLGenerator";
			// The password key is written only when a non-empty password was given; username is
			// always written.
			if (pwd != null && !pwd.equals("")) {
				updatedDBConfig.setProperty("password", passWord);
			}
			updatedDBConfig.setProperty("username", userName);

		} else if ("mssql".equals(server)) {
			connectionUrl = "jdbc:jtds:sqlserver://" + host;
			if (port != null && !port.equalsIgnoreCase("")) {
				connectionUrl += ":" + port;
			}
			connectionUrl += "/" + dbName + mssql_ssl_require;
			driverName = "net.sourceforge.jtds.jdbc.Driver";
			dbAdapter = ("com.adventnet.db.adapter.mssql.MssqlDBAdapter");
			sqlGenerator = ("com.adventnet.db.adapter.mssql.MssqlSQLGenerator");
			// Credentials are stored only for SQL Server login, and on this path alone the
			// password goes through DefaultDBPasswordProvider encryption before being saved.
			if (isWinAuthType != true) {
				updatedDBConfig.setProperty("password", new DefaultDBPasswordProvider().getEncryptedPassword(passWord));
				updatedDBConfig.setProperty("username", userName);
			}
			updatedDBConfig.setProperty("exceptionsorterclassname",
					"com.adventnet.db.adapter.mssql.MssqlExceptionSorter");

		} else if ("postgres".equals(server)) {
			connectionUrl = "jdbc:postgresql://" + host + ":" + portNumber
					+ "/" + dbName
					+ "?useUnicode=true&characterEncoding=UTF-8";
			driverName = "org.postgresql.Driver";
			dbAdapter = "com.adventnet.db.adapter.postgres.PostgresDBAdapter";
			sqlGenerator = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
			if (pwd != null && !pwd.equals("")) {
				updatedDBConfig.setProperty("password", passWord);
			}
			updatedDBConfig.setProperty("username", userName);
			updatedDBConfig.setProperty("exceptionsorterclassname",
					"com.adventnet.db.adapter.postgres.PostgresExceptionSorter");

		}

		// Pool bounds and isolation level are the same for every database type.
		updatedDBConfig.setProperty("minsize", "1");
		updatedDBConfig.setProperty("maxsize", "20");
		updatedDBConfig.setProperty("transaction_isolation",
				"TRANSACTION_READ_COMMITTED");

		updatedDBConfig.setProperty("url", connectionUrl);
		updatedDBConfig.setProperty("drivername", driverName);

		updatedDBConfig.setProperty("dbadapter", dbAdapter);
		updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);

		return updatedDBConfig;
	}
	
	/**
	 * With no prepared properties the set is built from the arguments. The persistence XML is
	 * updated first, so an exception there leaves database_params.conf untouched.
	 */
	public void updateDBConfigFile(String server, String host, String port,
			String dbName, boolean isWinAuthType, String user, String pwd,
			Properties updatedDBConfig, String instanceName) throws Exception {
		if (updatedDBConfig == null) {
			updatedDBConfig = getUpdatedDBParams(server, host, port, dbName,
					isWinAuthType, user, pwd, instanceName);
		}
		String dbParamsFile = System.getProperty("SERVER_HOME")
				+ File.separator + "conf" + File.separator
				+ "database_params.conf";
		String dbPersistenceConfFile = System.getProperty("SERVER_HOME")
				+ File.separator + "conf" + File.separator + "Persistence"
				+ File.separator + "persistence-configurations.xml";
		String dbProductConfFile = System.getProperty("SERVER_HOME")
				+ File.separator + "conf" + File.separator
				+ "product-config.xml";
		updateXMLFile(server, dbPersistenceConfFile, dbProductConfFile);
		// Overwrites the whole file with one "key = value" line per entry, in the Properties hash
		// order rather than a fixed order, encoded with the platform default charset.
		OutputStream out = new FileOutputStream(dbParamsFile);
		Enumeration e = updatedDBConfig.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String configLine = key + " = " + updatedDBConfig.getProperty(key)
					+ "\n";
			byte[] buf = configLine.getBytes();
			out.write(buf);
		}
		out.close();
	}
	
	/**
	 * StartDBServer is written as "false" for mssql and "true" for every other value, while DBName
	 * and DSAdapter both take the server name. The ConfigurationParser constructor is called for
	 * its side effects only, and the static write that follows takes no file path.
	 */
	private void updateXMLFile(String newDBServer,String persistenceConfigFile, String productConfigFile)
	        throws Exception
	    {
		        String value = "true";
		        if ("mssql".equals(newDBServer)) {
		          value = "false";
		        }
		        new ConfigurationParser(persistenceConfigFile);
		        HashMap<String, String> configurations=new HashMap<>();
		        configurations.put("DBName", newDBServer);
		        configurations.put("StartDBServer", value);
		        configurations.put("DSAdapter", newDBServer);
		        ConfigurationParser.writeExtendedPersistenceConfFile(
		        		configurations, 
		        		new HashMap<>(), 
		        		new HashMap<>(), 
		        		new ArrayList<>()
		        );
	    }

	/**
	 * DOM-based variant: external general and parameter entities are switched off and entity
	 * references are not expanded before parsing. The value attribute of each configuration
	 * element named DBName, StartDBServer or DSAdapter is replaced, and the document is written
	 * back, indented, to the same path.
	 */
	private void updateXMLFile(String newDBServer, String serverdir) throws Exception {
	        String value = "true";
	        if ("mssql".equals(newDBServer)) {
	          value = "false";
	        }
			String separator = File.separator;
			String xmlpath = serverdir;
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new FileInputStream(xmlpath));
			NodeList attributes = doc.getElementsByTagName("configuration");

			for (int i = 0; i < attributes.getLength(); i++) {
				Element ele = (Element) attributes.item(i);
				String attributeName = ele.getAttribute("name");
				if ("DBName".equals(attributeName)) {
					ele.setAttribute("value", newDBServer);
				}
				if ("StartDBServer".equals(attributeName)) {
					ele.setAttribute("value", value);
				}
			     if ("DSAdapter".equals(attributeName)) {
			    	  ele.setAttribute("value", newDBServer);
			     }
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("indent", "yes");
			
			StreamResult result = new StreamResult(new File(xmlpath));
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
	}

	/**
	 * Both bcp.exe and bcp.rll must exist in bin. The tool is then run through cmd without a
	 * working directory, so it is resolved from the JVM's current directory or PATH. An empty
	 * first output line yields the native-client message key, while an exception is only logged
	 * and "BCP OK" is still returned.
	 */
	public static String checkBCPFiles() {
		String bcpError = "BCP OK";
		String binDir = System.getProperty("server.home") + File.separator + "bin" + File.separator;
		File bcpexe = new File(binDir + "bcp.exe");
		File bcprll = new File(binDir + "bcp.rll");
		if (bcpexe.exists() && bcprll.exists()) {
			BufferedReader bReader = null;
			try {
				Process process = Runtime.getRuntime().exec("cmd /c bcp.exe -?");
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String bcpOut = bReader.readLine();
				if (bcpOut == null) {
					bcpError = "ueba.changedb.alert.install_sql_native_client";
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				ChangeDBUtil.logger(e.getMessage());
			}finally {
				if (bReader != null) {
					try {
						bReader.close();
					} catch (Exception ex) {
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
					}
				}
			}
		} else {
			bcpError = "ueba.changedb.alert.copy_paste_bcp_files";
		}
		return bcpError;
	}

	/**
	 * Each argument is a separate ProcessBuilder element, so no shell parses the query. A call
	 * with server "db1", instance "SQL", user and password gives: bcp.exe <query> queryout
	 * query.out -S db1\SQL -c -U <user> -P <pwd>. Standard output lines are joined without
	 * separators, and a failure leaves empty or partial output.
	 */
	private static String executeBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String query, String instanceName)  {
		String output = "";
		ArrayList<String> commandToExecute = new ArrayList<>();
		commandToExecute.add("bcp.exe");
		commandToExecute.add(query);
		commandToExecute.add("queryout");
		commandToExecute.add("query.out");
		commandToExecute.add("-S");
		commandToExecute.add(serverName + "\\" + instanceName);
		commandToExecute.add("-c");
		if (isWinAuthType) {
			commandToExecute.add("-T");
		} else {
			commandToExecute.add("-U");
			commandToExecute.add(userName);
			commandToExecute.add("-P");
			commandToExecute.add(pwd);
		}
		BufferedReader bReader = null;
		try {
			Process process = new ProcessBuilder(commandToExecute).start();
			
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = "";
			while ((line = bReader.readLine()) != null) {
				output += line;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (Exception ex) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
				}
			}
		}
		return output;
	}

	public static String checkBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String instanceName) {
		// A failed run returns empty output, which contains no "Named Pipes" text and is therefore
		// also reported as "BCP OK".
		String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd, "select * from INFORMATION_SCHEMA.Tables", instanceName);
		String checkBCPQuery = queryOut.indexOf("Named Pipes") != -1 ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK" : "BCP OK";		
		return checkBCPQuery;
	}
	
	public static HashMap getInbuildDBDetails() throws Exception
	{
		String activeDBName = getActiveDB();
		
		return getInbuildDBDetails(activeDBName);
	}
	
	/**
	 * "mssql" in any case is replaced by the bundled server from getDBName. Any remaining value
	 * other than exactly "mysql" gets the PostgreSQL details. PORT is stored as a Long while the
	 * other values are strings, and DB_SERVER_NAME records the name after that substitution.
	 */
	public static HashMap getInbuildDBDetails(String dbServer) throws Exception
	{
		HashMap dbDetails = new HashMap();
		if(dbServer.equalsIgnoreCase("mssql")){
			// MSSQL is not bundled, so fall back to the bundled database server.
			dbServer = getDBName();
	    }
		if(dbServer.equals("mysql"))
		{
			dbDetails.put("DB_SERVER_TYPE","MySQL Server");
			dbDetails.put("USERNAME","root");
		}
		else
		{
			dbDetails.put("DB_SERVER_TYPE","PostgreSQL Server");
			dbDetails.put("USERNAME","postgres");
		}
		
		dbDetails.put("DB_SERVER_NAME",dbServer);
		dbDetails.put("DB_NAME","analytics");
		dbDetails.put("HOST_NAME","localhost");
		dbDetails.put("PORT",new Long(33337));
		
		ChangeDBUtil.logger(dbDetails.toString());
		return dbDetails;
	}
	
	// The bundled server is MySQL when a mysql directory exists under server.home, otherwise PostgreSQL.
	private static String getDBName() {
		String dbName = "postgres";
		String dbHome = System.getProperty("server.home") + File.separator + "mysql";
		File file = new File(dbHome);
		if (file.exists()) {
			dbName = "mysql";
		}
		return dbName;
	}
	
	/**
	 * Failures to get the destination connection or create the statement are logged, not rethrown,
	 * and both are closed in the finally block whether or not they were opened.
	 */
	public void postMigrationTasks() {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = DBMigrationUtil.getDestConnection();
			statement = connection.createStatement();
		} catch(Exception e) {
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeStmtAndConnection(statement, connection);
		}
	}
}

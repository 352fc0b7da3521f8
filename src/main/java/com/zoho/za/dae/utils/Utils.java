package com.zoho.za.dae.utils;

import com.manageengine.ads.fw.common.security.ProcessBuilderWrapper;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * The class Utils is having common methods and variables used
 */
public class Utils
{

	private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

	/**
	 * This resolves to the parent of the current working directory, so it depends on where the JVM
	 * is started.
	 */
	public static final String PRODUCT_FOLDER_PATH = new File(Paths.get(".").normalize().toString()).getAbsoluteFile().getParent();
	public static final String ES_PID_FILE = "espid.txt";

	public static final String STRING_STORAGE = "storage";
	public static final String STRING_TRANSPORT = "transport";

	public static final String PROPERTIES_NODE_TYPE 							= "node.type";
	public static final String PROPERTIES_NODE_PORT 							= "node.port";
	public static final String PROPERTIES_NODE_IP 							= "node.ip";
	public static final String PROPERTIES_NODE_TIMEOUT 						= "node.timeout";
	public static final String PROPERTIES_ENDPOINT_PORT 						= "endpoint.port";
	public static final String PROPERTIES_ENDPOINT_HOST 						= "endpoint.host";
	public static final String PROPERTIES_INDEX_TEMPFOLDER 					= "index.temp.path";
	public static final String PROPERTIES_INDEX_TEMP_MAXCOUNT 				= "index.temp.event.maxcount";
	public static final String PROPERTIES_INDEX_ARCHIVE_DAYS 				= "index.archive.days";
	public static final String PROPERTIES_COLLECTORPORT 						= "collector.port";
	public static final String ENDPOINT_TRANSPORTKEY 						= "query";
	public static final String STRING_PERSISTENCE							= "Persistence";
	public static final String STRING_SCHEDULER							= "Scheduler";
	public static final String STRING_DAILY								= "Daily";
	public static final String INDEXNAME 									= "logs";
	
	public static final String EXPORT_NEW_LINE								="\r\n";
	public static final String EXPORT_REPORT_COVER_MAIN_JRXML_PATH			="com/zoho/za/log360/resource/LOG360ReportCoverMain.jrxml";
	public static final String EXPORT_REPORT_COVER_DETAILS_JRXML_PATH		="com/zoho/za/log360/resource/LOG360ReportCoverDetails.jrxml";
	public static final String APPLICATION_CONTENT_OCTET_STREAM 			= "application/octet-stream";
	public static final String APPLICATION_CONTENT_JSON 					= "application/json";
	
	public static final String ES_REPO_PATH = "../DAERepository/";
	public static final String ES_REPO_NAME = "DAERepository";
	public static final int BULKINDEXBUFFER = 10000;
	public static final String INDEXTYPE = "logs";
	public static String propertiesFilePath;
	public static Properties productProperties;
	public static int tempIndexMaxEventPerFile;
	/**
	 * The pool is shared and has one thread per available processor, fixed when the class loads.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Utils.class.getName());
	
	/**
	 * Method to get executor service for this web module
	 * 
	 * @return executorService
	 */
	public static ExecutorService getExecutorService()
	{
		return executorService;
	}
	
	private static String webAppFolderPath = null;
	public static void setWebAppFolderPath(String folderPath)
	{
		webAppFolderPath = folderPath;
	}

	/**
	 * method to get web app realpath
	 * 
	 * @param relativePath path relative to the web app folder
	 * @return full path inside the web app folder
	 */
	public static String getWebAppRealPath(String relativePath)
	{
		// Until setWebAppFolderPath is called, the result starts with the text "null".
		return webAppFolderPath + File.separator + relativePath;
	}

	private static String tempFolderPath;

	public static String getTempFolderPath()
	{
		// The folder is worked out once and cached; if the first attempt fails it stays null and
		// is tried again on the next call.
		if (tempFolderPath != null) {
			return tempFolderPath;
		}
		try {
			// A throwaway temp file is created only to learn the default temp directory, and it is
			// deleted right away.
			File temp = File.createTempFile("temp-file-name", ".tmp");
			String absolutePath = temp.getAbsolutePath();
			tempFolderPath = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
			deleteFile(absolutePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempFolderPath;
	}
	
	/**
	 * SimpleDateFormat is not thread safe, so every caller is handed its own copy of this
	 * instance.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Method to common date format, which should be used across this module
	 * 
	 * @return common date format
	 */
	public static DateFormat getCommonDateFormat()
	{
		return (DateFormat) dateFormat.clone();
	}
	
	/**
	 * This shared formatter is also not thread safe. The "HH:mma" pattern gives the 24 hour clock
	 * followed by an AM/PM marker.
	 */
	private static DateFormat exportDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mma zz");
	public static String getExportFileName(String responseFileFormat)
	{
		return "LOG360 Export "+((DateFormat) exportDateFormat.clone()).format(new Date())+"."+responseFileFormat;
	}

	/**
	 * Method to set product properties
	 * 
	 * @param productProperties
	 */
	public static void setProductProperties(Properties productProperties)
	{
		Utils.productProperties = productProperties;
	}

	/**
	 * Method to set properties file path
	 * 
	 * @param propertiesFile
	 */
	public static void setPropertiesFilePath(String propertiesFile)
	{
		Utils.propertiesFilePath = propertiesFile;
	}
	
	/**
	 * gets the current year
	 * 
	 * @return current year
	 */
	public static int getCurrentYear()
	{
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR);
	}

	/**
	 * gets the current month
	 * 
	 * @return current month, starting from 1
	 */
	public static int getCurrentMonth()
	{
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so one is added to make January 1.
		return now.get(Calendar.MONTH) + 1;
	}

	/**
	 * gets the current day
	 * 
	 * @return current day of month
	 */
	public static int getCurrentDay()
	{
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.DATE);
	}
	
	/**
	 * deletes the specified file. if file does not exists no issues.if folder means deletes only empty folder.
	 * 
	 * @param path
	 */
	public static void deleteFile(String path)
	{
		try {
			// This removes only a file or an empty directory; a missing path or a non empty folder
			// is logged as a warning and nothing is thrown.
			Files.delete(Paths.get(path));
		} catch (NoSuchFileException x) {
			LOGGER.log(Level.WARNING, path + "  ---  file or directory not exist");
		} catch (DirectoryNotEmptyException x) {
			LOGGER.log(Level.WARNING, path + "  ---  directory not empty");
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "Exception : " + ex);
		}
	}

	/**
     * Method to create new system process for external executable file
     *
     * @param args string array args to execute process
     * @return Process			object
     */
    public static Process startProcess(String... args) {
    		
    	File executableFile = new File(args[0]);
        // Unlike the ProcessUtils version, no environment map is given, and the log goes under
        // this class's PRODUCT_FOLDER_PATH.
        File outputFile = new File(PRODUCT_FOLDER_PATH + File.separator + "logs" + File.separator + "output_" + executableFile.getName() +".log");
        Process process = null;
        try {
            ArrayList<String> arguments = new ArrayList<String>(Arrays.asList(args));
            String command = arguments.remove(0);
			process = ProcessBuilderWrapper.executeCommand(command, arguments, null, executableFile.getParentFile(), true, outputFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error : ", e);
        }
        return process;
    }

    /**
     * Method to kill an external process with process id
     *
     * @param pid external system pid, which is needed to shutdown
     */
	public static void endProcess(int pid) {
		if (pid > 0) {
			// The arguments are passed as separate list items, so the pid is never split out of a
			// command string.
			ArrayList<String> list = new ArrayList<>();
			if (SystemUtils.IS_OS_WINDOWS) {
				list.add("cmd");
				list.add("/c");
				list.add("taskkill");
				list.add("/F");
				list.add("/PID");
				list.add(pid + "");
			} else {
				list.add("kill");
				list.add(pid + "");
			}
			executeCmd(list);

		}
	}
    
    /**
     * Method to execute a command
     *
     * @param cmd string command to execute
     * @return Process process
     */
    public static Process executeCmd(String cmd)
    {
    	try {
    		// The whole string is handed over as the command with no arguments.
    		return ProcessBuilderWrapper.executeCommand(cmd, new ArrayList<String>());
		} catch (Exception e) {
			logger.severe("Exception in executeCmd "+e.getMessage());
			return null;
		}
    }
    
    /**
     * Method to execute a command
     *
     * @param arguments command followed by its arguments
     * @return Process process, or null on failure
     */
    public static  Process executeCmd(ArrayList<String> arguments)
    {
    	try {
    		// This removes the first element, so the caller's list is changed. An empty list
    		// throws inside the try block and the method returns null.
    		String command = arguments.remove(0);
    		return ProcessBuilderWrapper.executeCommand(command, arguments);
		} catch (Exception e) {
			logger.severe("Exception in executeCmd "+e.getMessage());
			return null;
		}
    }
	
	public static boolean zipFile(String srcFolder, String outputZip) throws IOException {
		boolean success = false;
		List<String> fileList = new ArrayList<String>();
		// Entry names are relative to srcFolder, so srcFolder must be written the same way as the
		// absolute paths that generateFileList produces.
		fileList = generateFileList(new File(srcFolder), srcFolder);
		success = zipIt(fileList, srcFolder,outputZip);
		return success;
	}

	/**
	 * Method to zip provided file and all of it's sub files or sub folders
	 *
	 * @param fileList list of files which is going to zip
	 * @param sourceFolder source folder to zip
	 * @param outputZipFile output file path to which should zipped
	 * @return true, if success else false
	 */
	private static boolean zipIt(List<String> fileList, String sourceFolder, String outputZipFile) throws IOException {
		boolean success = false;
		byte[] buffer = new byte[1024];
		long start = System.currentTimeMillis();
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			fos = new FileOutputStream(outputZipFile);
			zos = new ZipOutputStream(fos);
			for (String file : fileList) {
				ZipEntry ze = new ZipEntry(file);
				// The entry is added before its file is opened; a file that cannot be read fails
				// the whole zip.
				zos.putNextEntry(ze);
				FileInputStream in = null;
				try {
					in = new FileInputStream(sourceFolder + File.separator + file);
					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					throw ex;
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
			success = true;
			LOGGER.log(Level.INFO, "zipping Done in : " + (System.currentTimeMillis() - start));
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "zipping Exception : " + ex);
			return success;
		} finally {
			if (zos != null) {
				// closeEntry runs even when no entry was ever opened. fos is closed again after
				// zos.close, which has already closed it.
				zos.closeEntry();
				zos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return success;
	}

	/**
	 * Method to generate file list from the source folder
	 *
	 * @param node source folder file object
	 * @param srcFolder source folder absolute path
	 * @return list of files to be added in the zip file
	 */
	private static ArrayList<String> generateFileList(File node, String srcFolder) {
		ArrayList<String> fileList = new ArrayList<String>();
		if (node.isFile()) {
			fileList.add(generateZipEntry(node.getAbsoluteFile().toString(), srcFolder));
		}
		if (node.isDirectory()) {
			// list() returns null for a folder that cannot be read, and the loop would then throw
			// a NullPointerException.
			String subNote[] = node.list();
			for (String filename : subNote) {
				fileList.addAll(generateFileList(new File(node, filename), srcFolder));
			}
		}
		return fileList;
	}

	/**
	 * Method to generate zip entry from the folder
	 *
	 * @param file file for which zip entry needs to generate
	 * @param sourceFolder source folder of the file
	 * @return zip entry as string
	 */
	private static String generateZipEntry(String file, String sourceFolder) {
		// One extra character is cut for the separator, for example "/src/a/b.txt" with "/src"
		// gives "a/b.txt".
		return file.substring(sourceFolder.length() + 1, file.length());
	}
	

	/**
	 * Method to unzip the file to specific source folder
	 *
	 * @param zipFile zip file path
	 * @param outputFolder output folder path
	 * @return true, if success else false
	 */
	public static boolean unzipFile(String zipFile, String outputFolder) throws IOException {
		boolean success = false;
		byte[] buffer = new byte[1024];
		ZipInputStreamWrapper zis = null;
		try {
			File folder = new File(outputFolder);
			if (!folder.exists()) {
				// Only the last folder level is created here; mkdirs for each entry creates any
				// deeper parents.
				folder.mkdir();
			}
			// ZipSanitizerRule is applied to the entries as they are read from the stream.
			zis = new ZipInputStreamWrapper(new FileInputStream(zipFile), new ZipSanitizerRule());
			ZSecZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator + fileName);
				new File(newFile.getParent()).mkdirs();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(newFile);
					int len;
					// A write error on one entry is printed and skipped, and the remaining entries
					// are still extracted.
					while ((len = zis.read(buffer, 0, 1024)) > 0) {
						fos.write(buffer, 0, len);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
				ze = zis.getNextEntry();
			}
			success = true;
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "upzipping Exception : " + ex);
			return success;
		} finally {
			if (zis != null) {
				zis.close();
			}
		}
		return success;
	}
	
	/**
	 * This function finds the free port from the given startport(portNum).<br>
	 * It finds until found a free port or totally it tries for 65535 ports available(which is the maximum port). <br>
	 * If no port available then returns -1. <br>
	 * The socket opened for testing port is closed after testing.
	 *
	 * @param portNum port to start checking from
	 * @return free port number or -1
	 */
	public static int getFreePortFrom(int portNum)
	{
		// Here an out of range start returns -1 instead of throwing. Only TCP is checked, unlike
		// isPortAvailable.
		if (portNum < 0 || portNum > 65535) {
			return -1;
		}
		ServerSocket socket = null;
		while (true) {
			try {
				socket = new ServerSocket(portNum);
				socket.close();
				LOGGER.log(Level.INFO, "port " + portNum + " available");
				return portNum;
			} catch (IOException e) {
				LOGGER.log(Level.INFO, "port " + portNum + " not available. trying next port");
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ex) {
						LOGGER.log(Level.WARNING, "socket closing error");
					}
				}
				// The check uses >=, so port 65535 itself is never tried after stepping up, for
				// example a start of 65534 that is busy returns -1.
				if (++portNum >= 65535) {
					return -1;
				}
			}
		}
	}
	
	/**
	 * Method to get criteria map object from the query
	 *
	 * @param query query object to convert to critera map
	 * @return search criteria map
	 */
	public static Map<String, String> getCriteriaMapFromQuery(Query query)
	{
		try 
		{
			Map<String, String> queryMap = new HashMap<String, String>() ;
			processQuery(query, queryMap);
			return queryMap;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		catch(Throwable t) {
			return null;
		}
	}
	
	/**
	 * method to process and get the key value pair in the query
	 *
	 * @param query Query object
	 * @param queryMap search query map object
	 */
	private static void processQuery(Query query, Map<String, String> queryMap) 
	{
		if (query instanceof BooleanQuery) 
		{
			for (BooleanClause booleanClause : ((BooleanQuery) query).clauses()) 
			{
				// MUST_NOT clauses are skipped, so excluded terms never show up as criteria.
				if(booleanClause.getOccur() != BooleanClause.Occur.MUST_NOT)
				{
					Query booleanQuery = booleanClause.getQuery();
					processQuery(booleanQuery, queryMap);
				}
			}
		} 
		else if (query instanceof TermQuery)
		{
			Term term = ((TermQuery) query).getTerm();
			// A field that appears more than once keeps only the text seen last.
			queryMap.put(term.field(), term.text());
		}
	}	
	
	/**
	 * This function finds the free port from the given low and high port number.
	 * If no port available in given range returns -1.
	 * 
	 * @param transportHost transport layer host
	 * @param low  Starting port for range check
	 * @param high  Ending port for range check
	 * 
	 * @return FreePort returns the free port in the given range
	 */
	public static int getFreeTCPPortInRange(String transportHost, int low, int high)
	{
		//Loops untill free port available 
		for(int tcpPort = low; tcpPort <= high; tcpPort++)
		{
			if(ESClusterUtil.isPortAvailable(transportHost, tcpPort))
			{
				return tcpPort;
			}
		}
		
		return -1;
	}

	/**
	 * Method to check given host name as localhost
	 * @param hostName
	 */

	public static Boolean isLocalHost(String hostName)
	{
		boolean isLocalHost = false;
		try {
			// A null hostName throws a NullPointerException, which this catch does not handle.
			isLocalHost = hostName.equalsIgnoreCase("localhost") || verifyHostname(InetAddress.getLocalHost(), hostName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		LOGGER.log(Level.INFO, "Returning isLocalHost " + isLocalHost + " for hostName " + hostName);

		return isLocalHost;
	}

	/**
	 * Method to verify host address and name
	 *
	 * @param addr host address
	 * @param hostname name of host
	 * 
	 * @return is host name matches or not
	 */
	public static boolean verifyHostname(InetAddress addr, String hostname)
	{
		boolean result = false;
		if (addr == null) {
			return false;
		}
		String address = addr.getHostAddress();
		String name = addr.getHostName();
		String dnsName = addr.getCanonicalHostName();
		// The match ignores case and accepts the textual IP, the host name, or the canonical DNS
		// name.
		if (address.equalsIgnoreCase(hostname) || name.equalsIgnoreCase(hostname) || dnsName.equalsIgnoreCase(hostname)) {
			result = true;
		}
		return result;
	}
}

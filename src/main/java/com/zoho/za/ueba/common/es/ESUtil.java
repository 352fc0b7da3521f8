/*
 * Runs and manages a local Elasticsearch node for the application and moves anomaly indices
 * between the live cluster and zip archives. Startup picks HTTP and transport ports, launches the
 * batch script, and polls until the node answers with the expected cluster name. It then builds
 * the shared low-level and high-level clients, while startingElasticSearch and ELASTICSEARCH_LOCK
 * make other threads wait for those clients until startup finishes. Retry helpers hand out
 * short-lived clients with longer timeouts, and closeClient closes only those, never the current
 * shared pair. Archiving snapshots an index into a filesystem repository, zips the repository and
 * records the index in the UEBAESArchive table; restoring unzips, restores and flips that table's
 * flags.
 */
package com.zoho.za.ueba.common.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.onpremise.util.FileUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.UebaPaths;
import com.zoho.za.ueba.server.analytics.MLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONArray;
import org.json.JSONObject;

import sun.management.ManagementFactoryHelper;

public class ESUtil {

    static final String HOST_NAME = "localhost";

    /**
     * Passed to the launch script as -Enode.name.
     */
    static final String NODE_NAME = "UEBA-NODE1";

    /**
     * Compared with the cluster name the node reports, so a node on the port that belongs to
     * another cluster counts as not started; it also names the log file watched during a slow
     * startup.
     */
    static final String CLUSTER_NAME = "UEBA-CLUSTER";

    private ESUtil() {

    }

    /**
     * Current HTTP port of the node. It starts at the low end of the range getESPorts searches,
     * and startES replaces it with either the configured port or a newly picked one. Every client
     * builder reads it at call time.
     */
    static int esHttpPort = 9230;

    /**
     * Written only by getESPorts, together with esHttpPort, once both ports are chosen and the
     * config file is updated.
     */
    static int esTcpPort = 9330;

    /**
     * Non-null only between initializeRestClients and closeRestClients; initializeRestClients
     * treats it as the sign that restClient and restHighLevelClient hold live clients that must be
     * closed after they are replaced.
     */
    private static RestClientBuilder restClientBuilder = null;

    private static RestHighLevelClient restHighLevelClient = null;

    private static RestClient restClient = null;

    /**
     * Starts true, so any caller of checkForElasticsearchLock before the first startES returns
     * waits; startES clears it on success and on failure alike before notifying waiters.
     */
    public static AtomicBoolean startingElasticSearch = new AtomicBoolean(true);

    /**
     * Serializes starts and restarts and is the monitor that waiters wait on; startES calls
     * notifyAll on it, so startES must run while this monitor is held, which holds for all three
     * of its callers.
     */
    private static final Object ELASTICSEARCH_LOCK = new Object();

    /**
     * Number of extra attempts the retry helpers and the health check make after the first
     * failure, giving four tries in all.
     */
    public static final int RETRY_COUNT = 3;

    /**
     * Base timeout in seconds: the shared clients get 60000 ms for connect, socket and retry
     * timeouts, and retry clients add another 60 seconds per retryCount.
     */
    public static final int TIMEOUT_SECS = 60;

    /**
     * Pause before a retry client is built when waiting is requested, and before falling back to
     * the shared client.
     */
    private static final int WAIT_TIME_MILLI_SECS = 6000;

    private static final Logger LOGGER = LogWriter.ES;

    /**
     * Launches a script in workingDirectory without waiting for it, returning the Process or null
     * if the launch fails. The script's full path is inserted at the head of the caller's
     * arguments list, which is changed in place. ES_PATH_CONF and ES_JAVA_OPTS tell the script
     * where its config lives and what heap to use. With writeLog, stdout and stderr are merged and
     * appended to a per-script text file under the logs path, so output from earlier runs is kept.
     */
    private static Process execute(String workingDirectory, String fileName, ArrayList<String> arguments, boolean writeLog) {
        try {
            arguments.add(0, workingDirectory + File.separator + fileName);
            ProcessBuilder processBuilder = new ProcessBuilder(arguments);
            processBuilder.directory(new File(workingDirectory));
            // JAVA_HOME is re-set as an absolute path taken from the parent environment; if it is
            // unset, getenv returns null and the File constructor throws, so the launch is
            // abandoned and null returned.
            processBuilder.environment().put("JAVA_HOME", new File(System.getenv("JAVA_HOME")).getAbsolutePath());
            processBuilder.environment().put("ES_PATH_CONF", UebaPaths.ES_CONF_PATH);
            processBuilder.environment().put("ES_JAVA_OPTS", getESJAVAOpts());
            if (writeLog) {
                // The logs directory and its log subfolder are created one level at a time with
                // mkdir, so the parent of the logs path must already exist or createNewFile below
                // throws and the launch returns null.
                File esDataDir = new File(UebaPaths.ES_LOGS_PATH);
                if (!esDataDir.exists()) {
                    esDataDir.mkdir();
                }
                File esLogDir = new File(UebaPaths.ES_LOGS_PATH + File.separator + "log");
                if (!esLogDir.exists()) {
                    esLogDir.mkdir();
                }
                File log = new File(UebaPaths.ES_LOGS_PATH + File.separator + "log" + File.separator + fileName + ".txt");
                log.createNewFile();
                processBuilder.redirectErrorStream(true);
                processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            }
            Process process = processBuilder.start();
            return process;
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.executeWithRetry: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns a heap size in MB: a third of physical RAM, capped at max and raised to at least
     * 1024. With 16384 MB of RAM and max 2048, a third is 5461, which is capped to 2048. With 2048
     * MB of RAM the third is 682, which is raised to 1024. A 32-bit process always gets 1024.
     */
    private static int getHeapSize(int max) {
        if (GeneralUtil.is32BitProcess()) {
            return 1024;
        }
        double systemRAMInMB = (((OperatingSystemMXBean) ManagementFactoryHelper.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024.0) / 1024.0;
        int heapSize = ((int) (systemRAMInMB / 3));
        if (heapSize > max) {
            heapSize = max;
        }
        if (heapSize < 1024) {
            LOGGER.info("ESUtil.getHeapSize(): heapSize less than 1GB. Hence setting default size 1GB.");
            heapSize = 1024;
        }
        return heapSize;
    }

    /**
     * Picks the heap options string. A stored ES_JAVA_OPTS system parameter wins. Otherwise the
     * first line of the JVM options file starting with -Xms is joined with the line after it. If
     * neither source yields a value, or the file cannot be read, the 1024 MB default is returned.
     */
    private static String getESJAVAOptsFromFile() {
        String esJavaOpts = "-Xms1024m -Xmx1024m";
        String esJavaOptsDB = GeneralUtil.getSysParams("ES_JAVA_OPTS");
        if (!esJavaOptsDB.equals("")) {
            esJavaOpts = esJavaOptsDB;
        } else {
            FileReader reader = null;
            BufferedReader textReader = null;
            try {
                reader = new FileReader(UebaPaths.ES_JVM_OPTIONS_PATH);
                textReader = new BufferedReader(reader);
                String line;
                while ((line = textReader.readLine()) != null) {
                    if (line.startsWith("-Xms")) {
                        // Reading the next line consumes it, so the -Xmx setting must sit directly
                        // under -Xms in the file for later parsing to find the "m -Xmx" or "g
                        // -Xmx" separator.
                        esJavaOpts = line + " " + textReader.readLine();
                        break;
                    }
                }
                LOGGER.info("ESUtil.getESJAVAOptsFromFile(): Using " + esJavaOpts);
            } catch (Exception ex) {
                LOGGER.severe("Exception in ESUtil.getESJAVAOptsFromFile: " + LogWriter.getStackTrace(ex));
            } finally {
                try {
                    if (textReader != null) {
                        textReader.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ex) {
                    LOGGER.severe("Exception in ESUtil.getESJAVAOptsFromFile: " + LogWriter.getStackTrace(ex));
                }
            }
        }
        return esJavaOpts;
    }

    /**
     * Stores equal -Xms and -Xmx values in whole gigabytes; 4 gives "-Xms4g -Xmx4g".
     * getESJAVAOptsFromFile then returns this value in place of the file's on the next start.
     */
    public static boolean setEsJavaOpts(int uebaEsMemory) {
        boolean status = false;
        try {
            String esJavaOpts = "-Xms" + uebaEsMemory + "g" + " -Xmx" + uebaEsMemory + "g";
            GeneralUtil.updateSystemParams("ES_JAVA_OPTS", esJavaOpts);
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe("Unable to set ES JAVA Option : " + uebaEsMemory);
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return status;
    }

    /**
     * Produces the ES_JAVA_OPTS value for the launch. A stored value is used as is; without one,
     * the heap is sized from RAM with the file's -Xmx as the cap, and the result is stored.
     */
    private static String getESJAVAOpts() {
        String esJavaOpts = getESJAVAOptsFromFile();
        try {
            String valueFromSystemParams = GeneralUtil.getSysParams("ES_JAVA_OPTS");
            // getESJAVAOptsFromFile already returns the stored value whenever one exists, so this
            // comparison succeeds in that case and the else branch runs only when the value came
            // from the file or the default.
            if (!valueFromSystemParams.equals("") && valueFromSystemParams.equalsIgnoreCase(esJavaOpts)) {
                esJavaOpts = valueFromSystemParams;
            } else {
                int heapSizeFromFile = 1024;
                // Parsing splits on the text between the -Xms unit and -Xmx and drops the trailing
                // unit letter. "-Xms2g -Xmx2g" gives "2g", then 2, then 2048 MB; "-Xms1024m
                // -Xmx1024m" gives "1024m", then 1024. Any "g" anywhere in the string selects the
                // gigabyte branch.
                if (esJavaOpts.contains("g")) {
                    heapSizeFromFile = Integer.parseInt(esJavaOpts.split("g -Xmx")[1].substring(0, esJavaOpts.split("g -Xmx")[1].length() - 1));
                    heapSizeFromFile = heapSizeFromFile * 1024;
                } else {
                    heapSizeFromFile = Integer.parseInt(esJavaOpts.split("m -Xmx")[1].substring(0, esJavaOpts.split("m -Xmx")[1].length() - 1));
                }
                LOGGER.info("ESUtil.getESJAVAOpts(): heapSizeFromFile " + heapSizeFromFile);
                // The file's -Xmx acts only as an upper bound. The heap comes from getHeapSize and
                // is saved in MB, so later starts reuse it without recomputing.
                int heapSize = getHeapSize(heapSizeFromFile);
                esJavaOpts = "-Xms" + heapSize + "m" + " -Xmx" + heapSize + "m";
                GeneralUtil.updateSystemParams("ES_JAVA_OPTS", esJavaOpts);
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.getESJAVAOpts: " + LogWriter.getStackTrace(e));
        }
        LOGGER.info("ESUtil.getESJAVAOpts(): Using " + esJavaOpts);
        Long uebaEsMemory = 1000L;
        if (esJavaOpts.contains("g")) {
            uebaEsMemory = Long.parseLong(esJavaOpts.split("g -Xmx")[1].substring(0, esJavaOpts.split("g -Xmx")[1].length() - 1));
            uebaEsMemory = uebaEsMemory * 1024;
        } else {
            uebaEsMemory = Long.parseLong(esJavaOpts.split("m -Xmx")[1].substring(0, esJavaOpts.split("m -Xmx")[1].length() - 1));
        }
        return esJavaOpts;
    }

    /**
     * Returns the configured heap in whole gigabytes, parsed as in getESJAVAOpts. "-Xms4g -Xmx4g"
     * gives 4 and "-Xms2048m -Xmx2048m" gives 2. MB values are integer-divided, so 1536m gives 1.
     * If parsing fails, the default of 1 is returned.
     */
    public static int getUebaEsMemory() {
        int uebaEsMemory = 1;
        String esJavaOpts = getESJAVAOptsFromFile();
        try {
            String valueFromSystemParams = GeneralUtil.getSysParams("ES_JAVA_OPTS");
            LOGGER.info("ESUtil.getUebaEsMemory() valueFromSystemParams: " + valueFromSystemParams);
            if (esJavaOpts.contains("g")) {
                uebaEsMemory = Integer.parseInt(esJavaOpts.split("g -Xmx")[1].substring(0, esJavaOpts.split("g -Xmx")[1].length() - 1));
            } else {
                uebaEsMemory = Integer.parseInt(esJavaOpts.split("m -Xmx")[1].substring(0, esJavaOpts.split("m -Xmx")[1].length() - 1));
                uebaEsMemory = uebaEsMemory / 1024;
            }
            LOGGER.info("UebaEsMemory : " + uebaEsMemory);
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.getUebaEsMemory: " + LogWriter.getStackTrace(e));
        }
        return uebaEsMemory;
    }

    public static int getEsHttpPort() {
        return esHttpPort;
    }

    /**
     * Chooses HTTP and transport ports from their ranges and rewrites elasticsearch.yml only for
     * the lines whose value changes, keyed by the "name: " prefix. A returned port of 0 is treated
     * as none available. The static ports are updated only after every step succeeds. On any
     * failure the error is logged and esHttpPort and esTcpPort keep their previous values, and
     * startup goes on with those.
     */
    private static void getESPorts(int prevPort) { // No I18N
        try {
            HashMap<String, String> propertiesToBeUpdated = new HashMap<>();
            int httpPort = GeneralUtil.getPort(9230, 9290, 0);
            if (httpPort == 0) {
                throw new Exception("No port available in the range 9230 - 9290");
            }
            if (httpPort != prevPort) {
                propertiesToBeUpdated.put("http.port: ", "http.port: " + httpPort); // No I18N
            }
            // The previous transport port is read from the config file so that an unchanged port
            // causes no edit.
            Integer prevTCPPort = Integer.parseInt(ESFileUtil.readConfFile("transport.tcp.port")); // No I18N
            int tcpPort = GeneralUtil.getPort(9330, 9400, 0);
            if (tcpPort == 0) {
                throw new Exception("No transport tcp port available in the range 9300 - 9400");
            }
            if (prevTCPPort != tcpPort) {
                propertiesToBeUpdated.put("transport.tcp.port: ", "transport.tcp.port: " + tcpPort); // No I18N
            }
            if (!propertiesToBeUpdated.isEmpty()) {
                if (!FileUtils.editFile(UebaPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", propertiesToBeUpdated)) { // No I18N
                    throw new Exception("Unable to edit elasticsearch.yml file");
                }
            }
            esHttpPort = httpPort;
            esTcpPort = tcpPort;
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.checkElasticsearchSetup: " + e);
        }
    }

    /**
     * Public start that shares the monitor with restartES and the failure listener, so at most one
     * start runs at a time.
     */
    public static void startElasticsearch() {
        synchronized (ELASTICSEARCH_LOCK) {
            startES();
        }
    }

    /**
     * Returns true at once when a start is in progress or the node answers with the expected
     * cluster, and starts a node only otherwise. A call arriving during another thread's start
     * blocks on the monitor until that start ends, then checks the node itself.
     */
    public static boolean restartES() {
        synchronized (ELASTICSEARCH_LOCK) {
            LOGGER.severe("Inside ESUtil.restartES()");
            if (isElasticsearchStartedOrBeingStarted()) {
                return true;
            }
            LOGGER.info("ESUtil.restartES() :: Restarting Elasticsearch..."); // No I18N
            return startES();
        }
    }

    /**
     * Adopts a node already running or starts a new one, then rebuilds the shared clients. Every
     * exit, including the failure path, clears startingElasticSearch and calls notifyAll, so
     * threads waiting in checkForElasticsearchLock always resume.
     */
    private static boolean startES() {
        try {
            // The http.port in the config file is probed first; if a node of this cluster already
            // answers there, it is reused without launching a second process.
            Integer prevPort = Integer.parseInt(ESFileUtil.readConfFile("http.port"));
            if (prevPort != null && isElasticsearchStarted(prevPort)) {
                esHttpPort = prevPort;
                LOGGER.info("Elasticsearch already running at http port: " + esHttpPort);
                initializeRestClients();
                startingElasticSearch.set(false);
                ELASTICSEARCH_LOCK.notifyAll();
                return true;
            }
            // Ports are picked and written to the config before launching, so the script starts
            // the node on the new values.
            getESPorts(prevPort);
            startingElasticSearch.set(true);
            File pluginsDir = new File(UebaPaths.ES_PATH + File.separator + "plugins");
            if (!pluginsDir.exists()) {
                pluginsDir.mkdir();
            }
            LOGGER.info("Starting Elasticsearch...");
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add("-Enode.name=" + NODE_NAME); // No I18N
            // Makes the node write its process id to elasticsearch-pid.txt, the file
            // stopElasticsearch reads to kill it.
            arguments.add("-pelasticsearch-pid.txt"); // No I18N
            execute(UebaPaths.ES_BIN, "elasticsearch.bat", arguments, true); // No I18N
            // Blocks this thread for up to ten minutes while it still holds the monitor, so every
            // other lock user waits for the outcome.
            waitForElasticsearchToGetStartedInternal();
            initializeRestClients();
            startingElasticSearch.set(false);
            ELASTICSEARCH_LOCK.notifyAll();
            return true;
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.startES: " + LogWriter.getStackTrace(e));
            startingElasticSearch.set(false);
            ELASTICSEARCH_LOCK.notifyAll();
            return false;
        }
    }

    /**
     * Closes the indexer's bulk processor and the shared clients, then force-kills the process
     * whose id the node wrote at startup; missing pid information is only logged. It takes no lock
     * and leaves startingElasticSearch alone, so getRestClient and getRestHighLevelClient return
     * null without waiting until the next start.
     */
    public static void stopElasticsearch() {
        try {
            ESIndexer.closeBulkProcessor();
            closeRestClients();
            if (!new File(UebaPaths.ES_PATH + File.separator + "elasticsearch-pid.txt").exists()) {
                LOGGER.severe("ESUtil.stopElasticsearch: pid unavailable"); // No I18N
                return;
            }
            String fileContent = FileUtil.getFileContent(UebaPaths.ES_PATH + File.separator + "elasticsearch-pid.txt", ""); // No I18N
            if (fileContent == null) {
                LOGGER.severe("ESUtil.stopElasticsearch: pid unavailable"); // No I18N
                return;
            }
            // The file must hold only the numeric id; anything else makes parseLong throw, and the
            // catch logs it without sending the kill.
            long processId = Long.parseLong(fileContent);
            // taskkill /f ends the process at once, with no graceful node shutdown.
            Runtime.getRuntime().exec("taskkill /f /pid " + processId); // No I18N
            LOGGER.info("ESUtil.stopElasticsearch: Stop signal sent to Elasticsearch. pid: " + processId); // No I18N
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.stopElasticsearch: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Probes a port with a throwaway high-level client and returns true only if ping succeeds and
     * the node reports CLUSTER_NAME. Any exception, including a refused connection, yields false.
     * The probe client is closed on every path.
     */
    private static boolean isElasticsearchStarted(int esHttpPort) {
        RestHighLevelClient client = null;
        try {
            client = new RestHighLevelClient(RestClient.builder(new HttpHost(HOST_NAME, esHttpPort)));
            if (client.ping()) {
                MainResponse response = client.info();
                return response.getClusterName().value().equals(CLUSTER_NAME);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }

    public static boolean isElasticsearchStarted() {
        return isElasticsearchStarted(esHttpPort);
    }

    /**
     * Polls once a second until the node answers. After two minutes it keeps waiting only while
     * the cluster log exists and has been written since the wait began, and it gives up at ten
     * minutes. If the log check fails at the two-minute mark, it gives up at once. If at 150
     * seconds the log was last written before startTime, the wait ends immediately. Either failure
     * is logged and returns false.
     */
    private static boolean waitForElasticsearchToGetStartedInternal() {
        try {
            long startTime = System.currentTimeMillis();
            LOGGER.info("Waiting for Elasticsearch to start...");
            while (true) {
                Thread.sleep(1000);
                if (isElasticsearchStarted()) {
                    LOGGER.info("Elasticsearch started at http port: " + esHttpPort);
                    return true;
                }
                if (System.currentTimeMillis() - startTime > 2 * 60 * 1000) {
                    File uebaClusterLog = new File(UebaPaths.ES_LOGS_PATH + File.separator + CLUSTER_NAME + ".log");
                    Long uebaClusterLogLastModifiedTime = uebaClusterLog.lastModified();
                    // File.lastModified returns 0 when the time cannot be read, so that value is
                    // accepted as activity; a missing file is already rejected by exists().
                    if (uebaClusterLog.exists() && (uebaClusterLogLastModifiedTime.compareTo(0L) == 0 || uebaClusterLogLastModifiedTime - startTime >= 0)) {
                        if (System.currentTimeMillis() - startTime > 10 * 60 * 1000) {
                            throw new Exception("Waited for more than 10 minutes for Elasticsearch to start...");
                        }
                    } else {
                        throw new Exception("The log file hasn't been created or modified in last 2 minutes...");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.waitForElasticsearchToGetStartedInternal: " + e);
            return false;
        }
    }

    /**
     * Blocks the caller until any in-progress start completes, using the same wait as the client
     * getters.
     */
    public static void waitForElasticsearchToGetStarted() {
        checkForElasticsearchLock();
    }

    /**
     * Waits only if the flag is set on entry; before the first start, a caller waits here until
     * startES calls notifyAll. While another thread runs a start, callers block on entering the
     * synchronized block, because startES holds the monitor throughout, and find the flag already
     * cleared once inside. An interrupt ends the wait early and is only logged.
     */
    private static void checkForElasticsearchLock() {
        synchronized (ELASTICSEARCH_LOCK) {
            if (startingElasticSearch.get()) {
                LOGGER.info("Elasticsearch operations locked...");
                try {
                    ELASTICSEARCH_LOCK.wait();
                } catch (Exception e) {
                    LOGGER.severe("Exception in ESUtil.checkForElasticsearchLock: " + LogWriter.getStackTrace(e));
                }
                LOGGER.info("Elasticsearch operations lock released...");
            }
        }
    }

    /**
     * Builds a new builder and shared client pair for the current port and passes the previous
     * pair, if any, to background threads for closing, so this method returns without waiting on
     * the close. The old pair is captured only when restClientBuilder is non-null, which is never
     * the case right after closeRestClients.
     */
    private static void initializeRestClients() {
        LOGGER.info("Initializing RestClients...");
        final RestClient tempRestClient;
        final RestHighLevelClient tempRestHighLevelClient;
        if (restClientBuilder != null) {
            tempRestClient = restClient;
            tempRestHighLevelClient = restHighLevelClient;
        } else {
            tempRestClient = null;
            tempRestHighLevelClient = null;
        }
        // Each shared client gets 60-second connect, socket and overall retry timeouts, and
        // reports node failures to ElasticsearchFailureListener, which can restart the node.
        restClientBuilder = RestClient.builder(new HttpHost(HOST_NAME, esHttpPort))
            .setRequestConfigCallback(builder -> builder.setConnectTimeout(TIMEOUT_SECS * 1000).setSocketTimeout(TIMEOUT_SECS * 1000))
            .setMaxRetryTimeoutMillis(TIMEOUT_SECS * 1000)
            .setFailureListener(new ElasticsearchFailureListener());
        restClient = restClientBuilder.build();
        // The high-level client builds its own low-level client from the same builder, so
        // restClient and restHighLevelClient are separate underlying clients with separate
        // lifecycles.
        restHighLevelClient = new RestHighLevelClient(restClientBuilder);
        // The outer thread starts the closing thread, sleeps two minutes, then interrupts it.
        // closeClient skips only the current shared clients, and the fields were reassigned above,
        // so the captured old clients are the ones closed.
        new Thread() {

            @Override
            public void run() {
                Thread thread = null;
                try {
                    if (tempRestClient != null) {
                        thread = new Thread() {

                            @Override
                            public void run() {
                                LOGGER.info("Closing tempClients...");
                                closeClient(tempRestClient);
                                closeClient(tempRestHighLevelClient);
                                LOGGER.info("TempClients closed...");
                            }
                        };
                        thread.start();
                        Thread.sleep(2 * 60 * 1000);
                    }
                } catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                } finally {
                    if (thread != null) {
                        thread.interrupt();
                    }
                }
            }
        }.start();
        LOGGER.info("RestClients initialized...");
    }

    /**
     * Closes both shared clients, each in its own try so that a failure on one still closes the
     * other. It then nulls the fields and the builder so initializeRestClients will not try to
     * close them again.
     */
    private static void closeRestClients() {
        LOGGER.info("Closing RestClients...");
        try {
            if (restClient != null) {
                restClient.close();
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.closeRestClients 1: " + LogWriter.getStackTrace(e));
        } finally {
            restClient = null;
        }
        try {
            if (restHighLevelClient != null) {
                restHighLevelClient.close();
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.closeRestClients 2: " + LogWriter.getStackTrace(e));
        } finally {
            restHighLevelClient = null;
        }
        restClientBuilder = null;
    }

    /**
     * Returns the shared low-level client after any pending start. Callers must not close it, and
     * it is null after stopElasticsearch until the next start.
     */
    public static RestClient getRestClient() {
        checkForElasticsearchLock();
        return restClient;
    }

    public static RestClient getRestClientForRetry(int retryCount, boolean wait) {
        return getRestClientForRetry(retryCount, wait, WAIT_TIME_MILLI_SECS, 0);
    }

    /**
     * Returns a new low-level client whose timeouts grow with retryCount: (60 + 60 × retryCount) ×
     * 1000 ms, so retryCount 2 gives 180000 ms. Unlike the shared client it has no failure
     * listener, so its failures never trigger a restart. The caller owns it and should release it
     * through closeClient. If building throws, it retries up to RETRY_COUNT times, pausing 6
     * seconds each time. After that it sleeps waitTime and falls back to the shared client, which
     * closeClient leaves open.
     */
    public static RestClient getRestClientForRetry(int retryCount, boolean wait, int waitTime, int retriedCount) {
        final RestClientBuilder restClientBuilder;
        try {
            if (wait) {
                try {
                    Thread.sleep(waitTime);
                } catch (Exception ex) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
                }
            }
            final int timeoutInMilliSec = (TIMEOUT_SECS + (TIMEOUT_SECS * retryCount)) * 1000;
            checkForElasticsearchLock();
            restClientBuilder = RestClient.builder(
                new HttpHost(HOST_NAME, esHttpPort))
                .setRequestConfigCallback(builder -> builder.setConnectTimeout(timeoutInMilliSec).setSocketTimeout(timeoutInMilliSec)
                ).setMaxRetryTimeoutMillis(timeoutInMilliSec);
            return restClientBuilder.build();
        } catch (Exception e) {
            if (retriedCount < RETRY_COUNT) {
                LOGGER.severe("Retrying to get RestClientForRetry");
                return getRestClientForRetry(retryCount, true, WAIT_TIME_MILLI_SECS, retriedCount + 1);
            }
            try {
                Thread.sleep(waitTime);
            } catch (Exception ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            LOGGER.severe("Unable to get RestClientForRetry. Returning restClient.");
            return getRestClient();
        }
    }

    /**
     * Closes a client unless it is the current shared one, so code that may have received the
     * shared client from a retry fallback can close its client unconditionally. A null argument
     * while a shared client exists makes close throw, which is only logged.
     */
    public static void closeClient(RestClient restClient) {
        if (restClient == ESUtil.restClient) {
            return;
        }
        try {
            restClient.close();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the shared high-level client after any pending start; the same ownership rule
     * applies as for getRestClient.
     */
    public static RestHighLevelClient getRestHighLevelClient() {
        checkForElasticsearchLock();
        return restHighLevelClient;
    }

    public static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean wait) {
        return getRestHighLevelClientForRetry(retryCount, wait, WAIT_TIME_MILLI_SECS, 0);
    }

    /**
     * Same timeout growth and retry rules as the low-level variant, but returns a new high-level
     * client and falls back to the shared high-level client once retries run out.
     */
    private static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean wait, int waitTime, int retriedCount) {
        final RestClientBuilder restClientBuilder;
        try {
            if (wait) {
                try {
                    Thread.sleep(waitTime);
                } catch (Exception ex) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
                }
            }
            final int timeoutInMilliSec = (TIMEOUT_SECS + (TIMEOUT_SECS * retryCount)) * 1000;
            checkForElasticsearchLock();
            restClientBuilder = RestClient.builder(
                new HttpHost(HOST_NAME, esHttpPort))
                .setRequestConfigCallback(builder -> builder.setConnectTimeout(timeoutInMilliSec).setSocketTimeout(timeoutInMilliSec)
                ).setMaxRetryTimeoutMillis(timeoutInMilliSec);
            return new RestHighLevelClient(restClientBuilder);
        } catch (Exception e) {
            if (retriedCount < RETRY_COUNT) {
                LOGGER.severe("Retrying to get RestHighLevelClientForRetry");
                return getRestHighLevelClientForRetry(retryCount, true, WAIT_TIME_MILLI_SECS, retriedCount + 1);
            }
            try {
                Thread.sleep(waitTime);
            } catch (Exception ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            LOGGER.severe("Unable to get RestHighLevelClientForRetry. Returning restHighLevelClient.");
            return getRestHighLevelClient();
        }
    }

    /**
     * Same identity check as the low-level overload, protecting the current shared high-level
     * client from being closed.
     */
    public static void closeClient(RestHighLevelClient restHighLevelClient) {
        if (restHighLevelClient == ESUtil.restHighLevelClient) {
            return;
        }
        try {
            restHighLevelClient.close();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Wraps the recursive check so that a null exception message, which makes contains throw,
     * counts as not retryable instead of propagating.
     */
    public static boolean isRetryableException(Throwable exception) {
        try {
            return isRetryableException(exception, 0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks the cause chain over at most four throwables, levels 0 to 3. A message mentioning
     * timeout makes the exception retryable. A "no such index" reason stops the walk as not
     * retryable, even if a deeper cause timed out. An exception without those words whose cause
     * says "Timeout" returns true at level 1. Called directly, a null message throws
     * NullPointerException.
     */
    public static boolean isRetryableException(Throwable exception, int level) {
        if (level > 3) {
            return false;
        } else if (exception.getMessage().contains("timeout") // No I18N
            || exception.getMessage().contains("Timeout")) { // No I18N
            return true;
        } else if (exception.getMessage().contains("\"reason\":\"no such index\"")) { // No I18N
            return false;
        } else if (exception.getCause() != null) {
            return isRetryableException(exception.getCause(), level + 1);
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the indexer's health check returns 0; retryHealthCheck selects its
     * retrying variant.
     */
    public static boolean checkHealthAndStopRetrying(boolean retryHealthCheck, String... indices) {
        int healthResponse = retryHealthCheck ? ESIndexer.checkIndicesHealthWithRetry(indices) : ESIndexer.checkIndicesHealth(indices);
        if (healthResponse == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the volume of the working directory has under 2 GB free. Otherwise, if any
     * index exists, it sets index.blocks.read_only_allow_delete to false on all indices so writes
     * can resume, then returns false; an exception also yields false.
     */
    public static boolean spaceCheck() {
        try {
            // less than 2 GB of free disk space
            if (new File("./").getFreeSpace() < 2147483648L) {
                return true;
            } else {
                Set indices = ESIndexer.getIndicesSetWithRetry(""); // No I18N
                if (indices == null || indices.isEmpty()) {
                    return false;
                }
                ESIndexer.updateSettingsWithRetry("*", new JSONObject().put("index.blocks.read_only_allow_delete", "false")); // No I18N
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.spaceCheck: " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Lets restartES avoid launching a second node while one is starting or already answering.
     */
    public static boolean isElasticsearchStartedOrBeingStarted() {
        return startingElasticSearch.get() || isElasticsearchStarted();
    }

    /**
     * Registered on the shared client builder: each node failure the shared clients report takes
     * the monitor and starts the node again unless a start is running or the node still answers.
     * Because startES holds the same monitor, a failure reported during a start blocks the
     * reporting thread until that start ends, which can take up to ten minutes.
     */
    private static class ElasticsearchFailureListener extends RestClient.FailureListener {

        @Override
        public void onFailure(Node node) {
            synchronized (ELASTICSEARCH_LOCK) {
                LOGGER.severe("API called: ElasticsearchFailureListener.onFailure");
                if (startingElasticSearch.get() || isElasticsearchStarted()) {
                    return;
                }
                LOGGER.info("Restarting Elasticsearch...");
                startES();
            }
        }
    }

    //Zip the Index
    public static void zipFile(String indexName, String outputZipPath, String srcPath) throws IOException {
        // Zips the paths FileUtils.generateFileList returns for srcPath into outputZipPath, naming
        // the zip after the last path component of indexName plus .zip. Each entry name is the
        // path with srcPath and one separator removed, so listed paths must start with srcPath;
        // with srcPath "./../repo", a file "./../repo/indices/x" becomes entry "indices/x". A read
        // error is logged and rethrown after its input is closed, and the zip stream is always
        // closed.
        List<String> fileList = FileUtils.generateFileList(new File(srcPath));
        File outputZip = new File(outputZipPath);
        if (!outputZip.exists()) {
            outputZip.mkdirs();
        }
        byte[] buffer = new byte[1024];
        long start = System.currentTimeMillis();
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        File firstFile = new File(indexName);
        // outputZipPath is created with mkdirs above, so it may be nested; indexName contributes
        // only its last component to the file name.
        String outputZipFile = outputZipPath + "/" + (firstFile.getName()).concat(".zip");
        try {
            fos = new FileOutputStream(outputZipFile);
            zos = new ZipOutputStream(fos);
            for (String file : fileList) {
                ZipEntry ze = new ZipEntry(file.substring(srcPath.length() + 1));
                zos.putNextEntry(ze);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (IOException ex) {
                    LOGGER.severe("Exception in zipfile class: " + LogWriter.getStackTrace(ex)); // No I18N
                    throw ex;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            LOGGER.info("zipping Done in : " + (System.currentTimeMillis() - start) + "ms"); // No I18N
        } finally {
            if (zos != null) {
                try {
                    zos.closeEntry();
                } catch (IOException e) {
                    LOGGER.severe("Exception in zos: " + LogWriter.getStackTrace(e));
                }
                try {
                    zos.close();
                } catch (IOException e) {
                    LOGGER.severe("Exception in zos close entry: " + LogWriter.getStackTrace(e));
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LOGGER.severe("Exception in fos: " + LogWriter.getStackTrace(e));
                }
            }
        }
    }

    //To check Repository Exists
    private static boolean isRepositoryExist(String repositoryFullName, String repositoryName) {
        // Fetches the repository endpoint and checks that the reply has a key equal to
        // repositoryName. An error status makes the low-level client throw, and the outer catch
        // returns false; a missing shared client also yields false.
        boolean result = false;
        try {
            if (restHighLevelClient != null) {
                Response response = restHighLevelClient.getLowLevelClient()
                    .performRequest("GET", repositoryFullName, Collections.emptyMap());
                LOGGER.info(repositoryFullName);
                try (InputStream inputStream = response.getEntity().getContent()) {
                    Map<String, Object> map = XContentHelper.convertToMap(XContentType.JSON.xContent(), inputStream, true);
                    result = map.containsKey(repositoryName);
                } catch (Exception ex) {
                    LOGGER.severe("Exception in Inputstream class: " + LogWriter.getStackTrace(ex)); // No I18N
                }
            }
        } catch (Exception ex) {
            LOGGER.severe("No such repository Exists"); // No I18N
        }
        return result;
    }

    //To create Repository
    public static void createRepository(String repositoryPath, String repositoryFullName) {
        // Registers a shared-filesystem snapshot repository at repositoryPath, with compression
        // on, by sending a PUT whose body is type "fs" plus those settings. Failures are only
        // logged, and archiveIndex goes on to the snapshot step either way.
        try {
            Settings settings = Settings.builder()
                .put("location", repositoryPath) // No I18N
                .put("compress", true) // No I18N
                .build();
            String newRepository = Strings.toString(XContentFactory.jsonBuilder().startObject().field("type", "fs") // No I18N
                .startObject("settings").value(settings) // No I18N
                .endObject()
                .endObject());
            HttpEntity entity = new NStringEntity(newRepository, ContentType.APPLICATION_JSON);
            restHighLevelClient.getLowLevelClient()
                .performRequest("PUT", repositoryFullName, Collections.emptyMap(), entity);
            LOGGER.info(repositoryFullName + " repository was created.");
        } catch (Exception ex) {
            LOGGER.severe("Exception in createRepository method: " + LogWriter.getStackTrace(ex));
        }
    }

    //to Check Snapshot Exists
    private static boolean isSnapshotExist(String snapshotFullName) {
        // Fetching an existing snapshot returns a body with a "snapshots" key; a missing one
        // yields an error status, which throws and returns false.
        boolean result = false;
        try {
            if (restHighLevelClient != null) {
                Response response = restHighLevelClient.getLowLevelClient()
                    .performRequest("GET", snapshotFullName, Collections.emptyMap());
                try (InputStream inputStream = response.getEntity().getContent()) {
                    Map<String, Object> map = XContentHelper.convertToMap(XContentType.JSON.xContent(), inputStream, true);
                    result = map.containsKey("snapshots"); // No I18N
                } catch (Exception ex) {
                    LOGGER.severe("Exception in Inputstream class: " + LogWriter.getStackTrace(ex)); // No I18N
                }
            }
        } catch (Exception ex) {
            LOGGER.severe("No Such snapshot exists"); // No I18N
        }
        return result;
    }

    //to Create Snapshot
    public static boolean createSnapshot(String indexName, String repositoryFullName) {
        // Snapshots only indexName, without global cluster state and skipping unavailable indices.
        // wait_for_completion keeps the PUT open until the snapshot ends. If that request times
        // out the snapshot may still be running, so the method returns true and leaves completion
        // to the status polling in archiveIndex; any other error returns false.
        repositoryFullName = repositoryFullName + "?wait_for_completion=true";
        try {
            String newSnapshot = Strings.toString(XContentFactory.jsonBuilder().startObject().field("indices", indexName)
                .field("ignore_unavailable", true) // No I18N
                .field("include_global_state", false) // No I18N
                .endObject());
            HttpEntity entity = new NStringEntity(newSnapshot, ContentType.APPLICATION_JSON);
            restHighLevelClient.getLowLevelClient()
                .performRequest("PUT", repositoryFullName, Collections.emptyMap(), entity);
        } catch(Exception ex) {
            if(ex.getMessage().contains("timeout") || ex.getMessage().contains("Timeout")) {
                LOGGER.severe("Exception in Create Snapshot " + indexName + "->" + ex.getMessage());
            } else {
                LOGGER.severe("Exception in Create Snapshot " + indexName + "->" + LogWriter.getStackTrace(ex));
                return false;
            }

        }
        return true;
    }

    //to check snapshot status 
    private static JSONObject checkSnapShotStatus(String snapshotFullName) {
        // Returns result true when the stringified snapshots list mentions SUCCESS, which is
        // tested first. It returns isExceptionOccurs true on FAILED, PARTIAL or any error.
        // Otherwise it returns an empty object, and the archive loop keeps polling.
        JSONObject resultObject = new JSONObject();
        String statusFullName = snapshotFullName + "/_status";
        try {
            if (restHighLevelClient != null) {
                Response response = restHighLevelClient.getLowLevelClient()
                    .performRequest("GET", statusFullName, Collections.emptyMap());
                try (InputStream inputStream = response.getEntity().getContent()) {
                    Map<String, Object> map = XContentHelper.convertToMap(XContentType.JSON.xContent(), inputStream, true);
                    String value = map.get("snapshots").toString(); // No I18N
                    if(value.contains("SUCCESS")){
                        resultObject.put("result", true); // No I18N
                    } else if(value.contains("FAILED") || value.contains("PARTIAL")) { // No I18N
                        resultObject.put("isExceptionOccurs", true); // No I18N
                    }
                } catch (Exception ex) {
                    resultObject.put("isExceptionOccurs", true); // No I18N
                    LOGGER.severe("Exception in Inputstream class: " + LogWriter.getStackTrace(ex)); // No I18N
                }
            }
        } catch (Exception ex) {
            resultObject.put("isExceptionOccurs", true); // No I18N
            LOGGER.severe("check status" + LogWriter.getStackTrace(ex)); // No I18N
        }
        return resultObject;
    }

    //to check the recovery status of the Index
    private static JSONObject recoveryStatus(String indexName) {
        // Returns recovered true once the recovery entry for indexName contains DONE. A failure
        // reading or parsing the body, including a missing entry for the index, is logged and
        // gives an empty object, so the caller keeps polling. Only a failed request sets
        // isExceptionOccurs.
        JSONObject resultObject = new JSONObject();
        try {
            if (restHighLevelClient != null) {
                Response response = restHighLevelClient.getLowLevelClient()
                    .performRequest("GET", indexName + "/_recovery", Collections.emptyMap()); // No I18N
                try (InputStream inputStream = response.getEntity().getContent()) {
                    Map<String, Object> map = XContentHelper.convertToMap(XContentType.JSON.xContent(), inputStream, true);
                    String value = map.get(indexName).toString(); // No I18N
                    if(value.contains("DONE")){
                        resultObject.put("recovered", true); // No I18N
                    }
                } catch (Exception ex) {
                    LOGGER.severe("Exception in Inputstream class: " + LogWriter.getStackTrace(ex)); // No I18N
                }
            }
        }catch(Exception ex){
            resultObject.put("isExceptionOccurs", true); // No I18N
            LOGGER.severe("recovery Status" + LogWriter.getStackTrace(ex)); // No I18N
        }
        return resultObject;
    }

    //to get the Index Names to restore
    public static List<String> indexNameList(Long startDateValue, Long endDateValue, String columnName) throws IOException {
        // Collects UEBA_INDEXNAME from UEBAESArchive rows whose TIMESTAMP_VALUE meets both
        // criteria built from the two bounds and whose boolean flag in columnName is set. For
        // IS_RESTORE_DATA_MASK the flag is inverted, so rows not yet restored to the data-mask
        // indices are picked. Errors, including a null flag that fails unboxing, are logged and
        // the names gathered so far are returned.
        List<String> list = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAESArchive"));
            query.addSelectColumn(Column.getColumn("UEBAESArchive", "*")); // No I18N
            Criteria criteria = new Criteria(Column.getColumn("UEBAESArchive", "TIMESTAMP_VALUE"), startDateValue, 4);
            criteria = criteria.and(Column.getColumn("UEBAESArchive", "TIMESTAMP_VALUE"), endDateValue, 6);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("UEBAESArchive"); // No I18N
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    boolean isRestore = (Boolean) row.get(columnName);     
                    if(columnName.equalsIgnoreCase("IS_RESTORE_DATA_MASK")) {
                        isRestore = !isRestore;
                    }             
                    if (isRestore) {
                        list.add((String) row.get("UEBA_INDEXNAME")); // No I18N
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return list;
    }

    //To get Indexes from Elastic search
    public static JSONObject getIndexes(String checkIndexDate) throws IOException {
        // Sorts ueba_anomalies_ indices into two groups. Those dated on or before checkIndexDate
        // and not yet archived go under "indices" as archive candidates. Any index already in
        // UEBAESArchive is deleted from the cluster and the index map and listed under
        // "deletedIndices". Unarchived indices dated after checkIndexDate appear in neither list.
        // A failure part way returns an object with neither key.
        JSONObject indicesObject = new JSONObject();
        List<String> indices = new ArrayList<>();
        List<String> deletedIndices = new ArrayList<>();
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
            Date checkDate = format.parse(checkIndexDate);
            Response response = restHighLevelClient.getLowLevelClient().performRequest("GET", "/_cat/indices?v&format=json");
            if (response != null) {
                String indexValue = EntityUtils.toString(response.getEntity());
                List<String> archivingIndexName = getArchivingIndexName();
                JSONArray jsonArray = new JSONArray(indexValue);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String indexName = jsonObject.optString("index");
                    if (indexName.contains("ueba_anomalies_")) {
                        // The prefix "ueba_anomalies_" is 15 characters and the MM-dd-yyyy date
                        // after it is 10, so characters 15 to 24 are exactly the date.
                        Date indexDate = format.parse(indexName.substring(15, 25));
                        if ((!indexDate.before(checkDate) && !indexDate.equals(checkDate)) || archivingIndexName.contains(indexName)) {
                            if (archivingIndexName.contains(indexName)) {
                                ESIndexer.deleteIndex(indexName);
                                LogIndexer.removeIndexInIndicesMap(indexName);
                                deletedIndices.add(indexName);
                            }
                        } else {
                            indices.add(indexName);
                        }
                    }
                }
            }
            indicesObject.putOpt("indices", indices); // No I18N
            indicesObject.putOpt("deletedIndices", deletedIndices); // No I18N
        } catch (Exception ex) {
            LOGGER.severe(LogWriter.getStackTrace(ex));
        }
        return indicesObject;
    }

    //To archive Index
    public static void archiveIndex(String indexName, DataObject dataObject){
        // Archives one index. It ensures the "esarchive" repository exists and snapshots the
        // index. Once the snapshot succeeds, it zips the repository into the archive path, empties
        // ./../repo and deletes the live index. It then adds a UEBAESArchive row with the index
        // name and its date as epoch time to the caller's dataObject, which the caller must
        // persist. If the snapshot already exists, none of these later steps run.
        LogWriter.ES.info("Archiving started for the Index " + indexName);
        String snapshotFullName = "/_snapshot/esarchive/" + indexName;
        File directory = new File("./../repo"); // No I18N
        if(!directory.exists()) {
            directory.mkdirs();
        }
        try{
            if(!isRepositoryExist("/_snapshot/esarchive", "esarchive")) {
                ESUtil.createRepository("./../repo", "/_snapshot/esarchive"); // No I18N
                LOGGER.info("./../repo");
            } else {
                LOGGER.info("esarchive repository already exists");
            }
            if(isSnapshotExist(snapshotFullName)) {
                LOGGER.info(indexName + " snapshot already exists");
            } else {
                boolean status = createSnapshot(indexName, snapshotFullName);
                // Polls once a second until the snapshot reports SUCCESS, fails, or the status call fails,
                // with no upper time limit. If createSnapshot returned false, no polling happens
                // and no row is added.
                while(status) {
                    Thread.sleep(1000);
                    JSONObject resultObject = checkSnapShotStatus(snapshotFullName);
                    if(resultObject.has("result")) { // No I18N
                        // The repository contents are zipped and then deleted, so ./../repo holds
                        // one index's snapshot at a time; restoreIndex later unzips the archive
                        // back into ./../repo for the restore.
                        zipFile(indexName, ESUtil.getArchivePath(), "./../repo");
                        FileUtils.cleanDirectory("./../repo");
                        // Same span as in getIndexes: the MM-dd-yyyy date after the 15-character
                        // prefix.
                        String indexDate = indexName.substring(15, 25);
                        if(ESIndexer.indexExits(indexName)) {
                            ESIndexer.deleteIndex(indexName);
                            LogIndexer.removeIndexInIndicesMap(indexName);
                        } else {
                            LOGGER.info(indexName + "already deleted");
                        }
                        long epochTime = DateTimeUtil.findTimeStampValue(indexDate, "MM-dd-yyyy"); // No I18N
                        Row row = new Row("UEBAESArchive"); // No I18N
                        row.set("TIMESTAMP_VALUE", epochTime); // No I18N
                        row.set("UEBA_INDEXNAME", indexName); // No I18N
                        dataObject.addRow(row);
                        status =false;
                    } else if(resultObject.has("isExceptionOccurs")) { // No I18N
                        status = false;
                    }
                }
            }
            LogWriter.ES.info("Archiving completed for the Index " + indexName);
        } catch (Exception ex) {
            LOGGER.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Serialized on the class monitor and gated by the archiver's lock. For each index marked
     * IS_RESTORE in the range, it unzips the archive into ./../repo and restores the index. On
     * success it re-registers the index in the index map and clears IS_RESTORE in a loaded copy of
     * the table, which is written back once after the loop. Data-mask restoration follows after
     * that, even when the list is empty.
     */
    public static synchronized void restoreIndex(Long startDate, Long endDate) {
        ESArchiver esArchive = ESArchiver.getInstance();
        try {
            if (esArchive.lockCheck()) {
                //get the list of the index names
                List<String> list = ESUtil.indexNameList(startDate, endDate, "IS_RESTORE");
                if (!list.isEmpty()) {
                    ListIterator<String> iterator = list.listIterator();
                    SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAESArchive"));
                    query.addSelectColumn(Column.getColumn("UEBAESArchive", "*")); // No I18N
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    File outputZip = new File("./../ES/archive");
                    if (!outputZip.exists()) {
                        outputZip.mkdir();
                    }
                    while (iterator.hasNext()) {
                        String indexName = iterator.next();
                        unZip(getArchivePath(), "./../repo", indexName);
                        if (restoreIndexValue(indexName)) {
                            LogIndexer.addIndexNameInIndicesMap(indexName);
                            if (!dataObject.isEmpty()) {
                                Criteria criteria = new Criteria(Column.getColumn("UEBAESArchive", "UEBA_INDEXNAME"), indexName, 0); // No I18N
                                Row row = dataObject.getRow("UEBAESArchive", criteria); // No I18N
                                row.set("IS_RESTORE", false); // No I18N
                                dataObject.updateRow(row);
                            }
                        }
                        // Emptying the repository after every index, whether or not the restore
                        // worked, means the next unzip starts from a clean folder.
                        FileUtils.cleanDirectory("./../repo");
                    }
                    CommonUtil.getPersistence().update(dataObject); // No I18N
                }
                ESUtil.restoreDataMaskIndices(startDate, endDate);
            }
        } catch (Exception ex) {
            LOGGER.severe(LogWriter.getStackTrace(ex));
        } finally {
            esArchive.lockRelease();
        }
    }

    /**
     * Returns the configured archive folder, creating it if needed. It falls back to
     * ./../ES/archive when no folder is configured, creation fails or an error occurs. The
     * fallback folder itself is not created here.
     */
    private static String getArchivePath() {

        String archivePath = UebaPaths.ES_ARCHIVE_PATH;
        try {
            if (archivePath == null || archivePath.isEmpty()) {
                archivePath = "./../ES/archive";
            } else {
                File outputZip = new File(Paths.get(archivePath).toString());
                if (!outputZip.exists()) {
                    if (!outputZip.mkdirs()) {
                        archivePath = "./../ES/archive";
                    }
                }
            }
        } catch (Exception e) {
            archivePath = "./../ES/archive";
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return archivePath;
    }

    /**
     * Extracts indexName.zip from source into destination through the zip sanitizer with the rule
     * built here. Any failure is only logged, so the caller goes on to the restore attempt.
     */
    private static void unZip(String source, String destination, String indexName) {
        try {
            ZipSanitizerRule esZipRule = new ZipSanitizerRule(
                "indexExtraction", // No I18N
                "sanitize", // No I18N
                -1L, // No I18N
                -1, // No I18N
                -1, // No I18N
                Arrays.asList("File folder", "File", "latest", "dat", "txt", ""), // No I18N
                null, // No I18N
                null, // No I18N
                null // No I18N
            );
            File sourceFile = new File(source + File.separator + indexName.concat(".zip"));
            File destFile = new File(destination);
            ZSecZipSanitizer.extract(esZipRule, sourceFile, destFile);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Restores indexName from the esarchive repository and returns true only if the index was
     * absent beforehand and recovery reached DONE. An index that already exists is left alone and
     * yields false, so restoreIndex does not clear its IS_RESTORE flag. The restore includes
     * global state and leaves out aliases.
     */
    private static boolean restoreIndexValue(String indexName) throws IOException {
        boolean status = false;
        boolean isExceptionOccurs = false;
        if (!ESIndexer.indexExits(indexName)) {
            String restoreFullName = "/_snapshot/esarchive/" + indexName + "/_restore?wait_for_completion=true";
            String restore = Strings.toString(XContentFactory.jsonBuilder().startObject().field("indices", indexName)
                .field("ignore_unavailable", true) // No I18N
                .field("include_global_state", true) // No I18N
                .field("include_aliases", false) // No I18N
                .endObject());
            //Restore Index
            try {
                HttpEntity entity = new NStringEntity(restore, ContentType.APPLICATION_JSON);
                restHighLevelClient.getLowLevelClient()
                    .performRequest("POST", restoreFullName, Collections.emptyMap(), entity);                
            } catch(Exception ex) {
                // A timeout of the waiting POST is not fatal, because the restore may still be
                // running; the recovery poll below decides the outcome.
                if(ex.getMessage().contains("timeout") || ex.getMessage().contains("Timeout")) {
                    LOGGER.severe("Exception in restore Index " + indexName + "->" + ex.getMessage());
                } else {
                    LOGGER.severe("Exception in restore Index " + indexName + "->" + LogWriter.getStackTrace(ex));
                }               

            }
            //Checking the Recovery of Index
            while (!status) {
                JSONObject resultObject = recoveryStatus(indexName);
                isExceptionOccurs = resultObject.has("isExceptionOccurs"); // No I18N
                if (resultObject.has("recovered") || isExceptionOccurs) { // No I18N
                    status = true;
                }
            }
        }
        return !isExceptionOccurs && status;
    }

    // to fetch the Already Archived Index
    public static List<String> getArchivingIndexName() {
        // Returns every UEBA_INDEXNAME in UEBAESArchive regardless of flags; on error, the names
        // gathered so far.
        List<String> archivingIndexName = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAESArchive"));
            query.addSelectColumn(Column.getColumn("UEBAESArchive", "*")); // No I18N
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("UEBAESArchive"); // No I18N
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    archivingIndexName.add(row.get("UEBA_INDEXNAME").toString()); // No I18N
                }
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return archivingIndexName;
    }

    //to mark the deleted indices as restorable in UEBAESArchive Table
    public static void updateEsArchiveValues(List<String> deletedIndices) {
        // Sets IS_RESTORE to true on the UEBAESArchive rows matched by the criteria built from
        // deletedIndices and writes them back in one update; names with no row are skipped.
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAESArchive", "UEBA_INDEXNAME"), deletedIndices.toArray(), 8); // No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAESArchive", criteria); // No I18N
            if(!dataObject.isEmpty()) {
                Iterator iter = dataObject.getRows("UEBAESArchive");
                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    row.set("IS_RESTORE", true);
                    dataObject.updateRow(row);
                }
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } 
    }

    public static boolean checkClusterHealthStatus() {
        try {
            // Checks health over the shared low-level client with alwaysRetry set, so any failure,
            // retryable or not, is retried.
            return checkClusterHealthStatusWithRetry(restClient, true, 0);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return false;
    }

    private static boolean checkClusterHealthStatusWithRetry(RestClient restClient, boolean alwaysRetry, int retriedCount) {
        try {
            // Asks the node to wait up to 360 seconds for at least yellow. The method returns true
            // unless the reported status is red, and a red status returns false without retrying.
            Response response = restClient.performRequest("GET", "/_cluster/health/?wait_for_status=yellow&timeout=360s");
            String healthStatus = new JSONObject(EntityUtils.toString(response.getEntity())).get("status").toString();
            LOGGER.info("ElasticSearch Cluster Health Status is " + healthStatus); // No I18N
            if (!healthStatus.equalsIgnoreCase("red")) { // No I18N
                return true;
            }
        } catch (Exception e) {
            boolean isRetryableException = isRetryableException(e);
            // On an exception it retries up to RETRY_COUNT times, each time on a fresh client with
            // a longer timeout that is closed afterwards. A first failure gives retriedCount 1 and
            // a client with a 120000 ms timeout, built after a 6-second pause only when the
            // failure looked retryable. The fourth failure in a row returns false. With
            // alwaysRetry false, only retryable failures are retried.
            if ((!isRetryableException && !alwaysRetry) || retriedCount >= RETRY_COUNT) {
                LOGGER.severe("Exception in checkClusterHealthStatus: " + e); // No I18N
                return false;
            } else {
                LOGGER.severe("Retryable Exception in checkClusterHealthStatus:  " + isRetryableException); // No I18N
                retriedCount++;
                RestClient restClient1 = getRestClientForRetry(retriedCount, isRetryableException);
                boolean returnValue = checkClusterHealthStatusWithRetry(restClient1, alwaysRetry, retriedCount);
                closeClient(restClient1);
                return returnValue;
            }
        }
        return false;
    }

    /**
     * Removes the UEBAESArchive row for indexName only while its IS_RESTORE is false, then deletes
     * its zip from the archive path; a row marked for restore, and its zip, are kept.
     */
    public static void deleteArchivedIndexRow(String indexName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAESArchive"));
            query.addSelectColumn(Column.getColumn("UEBAESArchive", "*")); // No I18N
            Criteria criteria = new Criteria(Column.getColumn("UEBAESArchive", "UEBA_INDEXNAME"), indexName, 0); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAESArchive", "IS_RESTORE"), false, 0));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) {
                dataObject.deleteRows("UEBAESArchive", criteria);
                CommonUtil.getPersistence().update(dataObject);
                File zipArchive = new File(getArchivePath() + "/" + indexName + ".zip");
                if(zipArchive.exists()) {
                    FileUtils.deleteFile(zipArchive);
                }
            }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Runs only when masked fields are configured. It picks indices in range whose
     * IS_RESTORE_DATA_MASK is false and calls MLUtil.restoreDataMaskIndices(false) once for all of
     * them. It then sets the flag to true on each row and persists them in one update, so the same
     * rows are not picked on the next restore.
     */
    private static void restoreDataMaskIndices(Long startDate, Long endDate) {
        try {
            if(DataMaskUtil.maskedFields.isEmpty() ) {
                return;
            }
            List<String> list = ESUtil.indexNameList(startDate, endDate, "IS_RESTORE_DATA_MASK");
            if (!list.isEmpty()) {
                MLUtil.restoreDataMaskIndices(false);
                SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAESArchive"));
                query.addSelectColumn(Column.getColumn("UEBAESArchive", "*")); // No I18N
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                ListIterator<String> iterator = list.listIterator();
                while (iterator.hasNext()) {
                    String indexName = iterator.next();
                    if (!dataObject.isEmpty()) {
                        Criteria criteria = new Criteria(Column.getColumn("UEBAESArchive", "UEBA_INDEXNAME"), indexName, 0); // No I18N
                        Row row = dataObject.getRow("UEBAESArchive", criteria); // No I18N
                        row.set("IS_RESTORE_DATA_MASK", true); // No I18N
                        dataObject.updateRow(row);
                    }
                }
                CommonUtil.getPersistence().update(dataObject); 
                LogWriter.SERVEROUT.info("Successfully Restored archive events of " + list.toString() + " to data_mask indices");   
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Treats the text after the last underscore of each index returned for indexName as its date,
     * and requests asynchronous deletion of every index whose suffix differs from today's
     * MM-dd-yyyy string. The comparison is by string, so indices dated after today, or with a
     * suffix that is not a date, are deleted too.
     */
    public static void deleteIndicesBeforeCurrentDate(String indexName) {
        try {
            final Set<String> indices = ESIndexer.getIndicesSet(indexName);
            final String currentDate = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
            for(String index : indices) {
                final String[] indexString = index.split("_");
                final String indexDate = indexString[indexString.length - 1];
                if(!indexDate.equals(currentDate)) {
                    ESIndexer.deleteIndexAsync(index);
                }
            }
            LogWriter.GENERAL.info("Indices before current date deleted successfully");                
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}

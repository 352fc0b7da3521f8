/*
 * Starts, stops, restarts and connects to a local Elasticsearch node, and keeps the one shared
 * TransportClient that the rest of the program gets through getClient or getTransportClient.
 * Startup writes node settings to the YAML file through updateElasticConfig, launches the command
 * list from getCommandsToStartES, then polls isESRunnig until the node answers a cluster-state
 * request. The static fields configuration, client, restartingES and elasticserchLock tie the
 * methods together: restartWrapper raises the flag and holds the lock while it flushes, drops the
 * client, stops the process and reinitialises, and getClient and connectTransportClient wait on
 * that flag meanwhile. Stopping prefers deleting the wrapper anchor file and waiting for
 * wrapper.status to vanish, then falls back to killing by PID. Windows share and permission
 * command lists and the child product's TCP port are handled here too.
 */
package com.zoho.za.dae.elastic;

import com.floragunn.searchguard.SearchGuardPlugin;
import com.manageengine.ads.fw.agent.installation.CreateProcessHandler;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.manageengine.ads.fw.common.security.ProcessBuilderWrapper;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.elastic.security.ESSecurity;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.dae.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.transaction.file.ResourceManagerException;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.close.CloseIndexRequest;
import org.elasticsearch.action.admin.indices.close.CloseIndexResponse;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequest;
import org.elasticsearch.action.admin.indices.open.OpenIndexResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Elasticsearch {

    private static Logger logger = Logger.getLogger(Elasticsearch.class.getName());
    
    /**
     * True only while a restart is in progress. restartWrapper sets it before taking
     * elasticserchLock, and getClient and connectTransportClient poll it every 2 s so callers wait
     * out the restart.
     */
    public static AtomicBoolean restartingES = new AtomicBoolean(false);
    /**
     * Only read and written through setKillingES and isKillingES in this class.
     */
    public static AtomicBoolean killingES    = new AtomicBoolean(false);
    
    /**
     * Shared settings for every no-argument helper here. They are set by start, setConfiguration
     * and updateElasticConfig(), and by isESRunnig when the passed configuration has isUpdateConf
     * true.
     */
    private static ESConfiguration configuration;
    /**
     * The single client used for flushes, index open and close, and LogIndexer.
     * connectTransportClient and init replace it, and setTransportClient(null) clears it during a
     * restart.
     */
    private static TransportClient client = null;
    
    /**
     * Held by restartWrapper for the whole stop and reinit sequence. getClient reads client under
     * it, so a reader that got past the flag still waits for the restart body to finish.
     */
    public static Object   elasticserchLock      = new Object();
    
    
    /**
     * Plugin list for clients built with security on, so they load SearchGuardPlugin. The list is
     * unmodifiable, so it can be shared across clients.
     */
    private static final Collection<Class<? extends Plugin>> PLUGINS_TO_INSTALL = Collections.unmodifiableList(Arrays.asList(SearchGuardPlugin.class));
    
    /**
     * Returns true only if the node answers within DAEUtils.ELASTICSEARCH_SERVICE_WAITING after
     * launch. A launch call that throws is only logged, so the status poll alone decides the
     * result.
     */
    public static boolean start(ESConfiguration esconfig) throws Exception {
        File esactionFile = new File(esconfig.getElasticsearchActionFile());
        // The canonical paths are written back into esconfig, so later commands and stopES use
        // absolute paths whatever the working directory.
        esconfig.setElasticsearchActionFile(esactionFile.getCanonicalPath());
        File esWrapperFile = new File(esconfig.getElasticsearchWrapperFile());
        esconfig.setElasticsearchWrapperFile(esWrapperFile.getCanonicalPath());
        File esWrapperAnchorFile = new File(esconfig.getElasticsearchWrapperAnchorFile());
        esconfig.setElasticsearchWrapperAnchorFile(esWrapperAnchorFile.getCanonicalPath());
        // Only the action file must exist. The wrapper and anchor paths are canonicalised but not
        // checked.
        if (!esactionFile.exists()) {
            logger.info("File doesn't Exists File:" + esconfig.getElasticsearchActionFile());
            throw new IOException("Configuration File not found");
        }
        // Stored before setup because getCommandsRunInitES reads the data path from this static
        // field, not from esconfig.
        configuration=esconfig;
            // A parent node that is down is only logged. Startup carries on regardless.
            if (esconfig.isIntegrated() && !DAEUtils.isBundled && ESClusterUtil.isParentESRunning(esconfig) == false) {
                logger.severe("Elasticsearch is not Running on Parent Product");
            }
        ArrayList<String> list = null;
        try {
            // The YAML file is rewritten before launch so the node starts with the current port,
            // paths and security keys.
            updateElasticConfig(esconfig);
            if(!DAEUtils.getIsWindows()) {
                // As root, initES.sh is run on every start. Non-root users need the
                // bin/initialized marker, which that script run is expected to leave behind.
                if(esconfig.getIsRootUser()) {
                    setupES();
                }
                else {
                    String esBin = esconfig.getESPath() + File.separator + "bin";
                    Path initialized = Paths.get(esconfig.getESPath() + File.separator + "bin" + File.separator + "initialized");
                    
                    // Without the marker the error goes to syslog as well as the exception, so the
                    // reason is visible even if this process's own log is not read.
                    if(Files.exists(initialized) == false) {
                        String error = "INIT_ERROR:: EventLogAnalyzer was started as non-root user; ES is not initialized. "+ 
                                "Please manually initialize ES by running (./initES.sh) or (bash initES.sh) from "+ 
                                esBin + " directory. " +
                                "Alternatively you can also start EventLogAnalyzer as root user, which will automatically initialize ES. "+
                                "Troubleshoot: https://help.example/products/eventlog/help/StandaloneManagedServer-UserGuide/help-questions-tips/eventlog-tips.html";
                        logToSysLog(error);
                        throw new IOException(error);
                    }
                    logger.info("Started as non-root user, expects ES to be initialized");
                }
            }
            // Passing true builds the wrapper command, which takes the wrapper config as its
            // argument rather than running the action file directly.
            list = getCommandsToStartES(esconfig, true);
            String[] cmd = new String[list.size()];
            list.toArray(cmd);

            logger.info("Starting ES with commands : " + list);

            // remove(0) splits off the executable for ProcessBuilderWrapper. The list logged after
            // this point no longer contains that first element.
            String command = list.remove(0);
            try {
                ProcessBuilderWrapper.executeCommand(command, list);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error : ", e);
            }
        } catch (Exception e) {
            logger.severe("Elasticsearch did'nt start with the following paramaters\n" + list);
            throw e;
        }
        // checkESStatus() polls every 5 s until the node answers or the service wait limit runs
        // out.
        if (checkESStatus()) {
            logger.fine("Elasticsearch is up and running with the following paramaters\n" + list);
            return true;
        }
        logger.severe("Elasticsearch did'nt start with the following paramaters\n" + list);

        return false;
    }
    private static void logToSysLog(String str) {
        // Runs "logger -s" with the message wrapped in literal quote characters, so the syslog
        // entry carries the quotes. -s also echoes the message to stderr.
        String resp = executeLinuxCommand(new String[] { "logger", "-s", "\"" + str + "\""});
        logger.info("Response :: "+ resp);
    }
    /**
     * Returns the combined stdout lines, each ending in the platform line separator. Any exception
     * is printed and whatever output was read so far is returned, so the caller never sees a
     * failure.
     */
    private static String executeLinuxCommand(String[] commands) {

        String outputStream = "";
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        Process process = null;
        try {
            ArrayList<String> arguments = new ArrayList<String>(Arrays.asList(commands));
            String command = arguments.remove(0);
            process = ProcessBuilderWrapper.executeCommand(command, arguments);

            // All output is read before waitFor, so the child cannot block on a full output pipe
            // while this thread waits for it to exit.
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                outputStream = outputStream + line + System.lineSeparator();
            }
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputStream;
    }
    
    /**
     * Output of initES.sh is only logged. A failing script does not stop start(), which later
     * relies on the status poll.
     */
    private static void setupES() {
        try {
            String response = executeLinuxCommand(getCommandsRunInitES());
            logger.info(response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds "bash <ESPath>/bin/initES.sh <first data path> Y". Only the first entry of the
     * configured data paths is passed. An empty collection makes toArray()[0] throw, which setupES
     * catches and prints.
     */
    private static String[] getCommandsRunInitES() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("bash");
        list.add(DAEUtils.getESPath() + File.separator + "bin" + File.separator + "initES.sh");
        list.add(configuration.getDataPath().toArray()[0].toString());
        list.add("Y");
        String[] cmd = new String[list.size()];
        list.toArray(cmd);
        return cmd;
    }
    /**
     * Kills the node by PID. It returns true at once when the product runs ES as a separate
     * process and no override is given. It returns false when no PID is found, so on non-Windows a
     * missing PID file means false.
     */
    public static Boolean stop(ESConfiguration configuration, boolean overrideBundlecheck) {
        if(configuration.isStartSeparateProcess() && !overrideBundlecheck) {
            logger.info("ES process not destroyed as the product is bundled");
            return true;
        }
        String pid = getElasticsearchPID(configuration);
        logger.info("PID for elasticsearch process :" + pid);
        if(pid != null && !pid.isEmpty()) {
            if (DAEUtils.getIsWindows()) {
                ProcessResponse resp;
                ArrayList<String> list = new ArrayList<String>();
                list.add("TASKKILL");
                // "/PID " and the pid travel as one argument string, so the pid follows the switch
                // after a single space.
                list.add("/PID " + pid);
                list.add("/F");
                String[] cmd = new String[list.size()];
                list.toArray(cmd);
                try {
                    logger.info("Killing Elasticsearch Process with pid:" + pid);
                    resp = new CreateProcessHandler(cmd, true, true).execute();
                    // When taskkill's output lacks "SUCCESS", tskill is tried with the bare pid.
                    // The method returns true after that second attempt whatever its output says.
                    if (!resp.toString().contains("SUCCESS")) {
                        logger.info("Killing Elasticsearch Process with pid:" + pid +" with taskkill failed.Trying tskill");
                        list = new ArrayList<String>();
                        list.add("TSKILL");
                        list.add(pid);
                        cmd = new String[list.size()];
                        list.toArray(cmd);
                        resp = new CreateProcessHandler(cmd, true, true).execute();
                        
                    }
                    logger.info("response " + resp.toString());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } 
            // Non-Windows path: "kill -9 <pid>" with no graceful shutdown. Only an exception from
            // Utils.executeCmd yields false.
            ArrayList<String> list = new ArrayList<String>();
            list.add("kill");
            list.add("-9");
            list.add(""+pid);
            try {
                Utils.executeCmd(list);
                return true;
            } catch (Exception e) {
                logger.severe("Exception while stopping " + e.getMessage());
                return false;
            }
        }
        else {
            return false;
        }
    }
    /**
     * During a restart this blocks, sleeping 2 s per check, until restartingES clears, then
     * returns the client the restart installed. Otherwise it first checks for a host IP change and
     * sends or resets the IP-change notification before returning the current client.
     */
    public static Client getClient() {
        
        if (restartingES.get()) {
            boolean isExceptionPrinted = false;
            // The log line is written only once per wait, however many 2 s sleeps follow.
            do {
                if(isExceptionPrinted == false) {
                    logger.info("Elasticserch actions are locked for restarting");
                    isExceptionPrinted = true;
                }
                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while(restartingES.get());

            TransportClient currentClient;
            // restartWrapper clears the flag inside its own synchronized block, so entering this
            // block waits until that block has exited and client is settled.
            synchronized (elasticserchLock) {
                logger.info("Returning Client");
                currentClient = client;
            }
            return currentClient;
        }
        else {
            if(ESClusterUtil.checkForIpchange()) {
                NodeConnectionHandler.sendNotification(false);
            }
            else {
                NodeConnectionHandler.setNotifiedForIPChange(false);
            }
        }
        return client;
    }
    public static void setKillingES(boolean status) {
        killingES.set(status);
    }
    
    public static boolean isKillingES() {
        return killingES.get();
    }
    
    /**
     * restartES() is restartES(false), which always restarts with overrideBundleCheck false and
     * the search-guard index deleted.
     */
    public static synchronized JSONObject restartES() throws Exception {
        return restartES(false);
    }
    /**
     * With testConnectionBeforeRestart true, a client that answers a cluster-state request means
     * no restart and a "Success" response. Only a failed probe leads to restartES(false, true).
     */
    public static synchronized JSONObject restartES(boolean testConnectionBeforeRestart) throws Exception {
        if(testConnectionBeforeRestart) {
            try {
                logger.info("Checking connection before restarting");
                    testTransportClientConnection();
            } catch (Exception e) {
                logger.info("connection Failed before restarting");
                return restartES(false,true);
            }
            logger.info("ES is already running. Returning without restarting");
            return ESClusterUtil.responseBuilder("Success");
        }
        return restartES(false, true);
    }
    public static synchronized JSONObject restartES(boolean overrideBundleCheck, boolean deleteSearchguardIndex) throws Exception {
        return restartWrapper(overrideBundleCheck, deleteSearchguardIndex);
    }
    /**
     * The sequence is: flag and lock, flush translogs, optional search-guard index delete,
     * LogIndexer teardown, client close, stop process, Node.init and init(false). Being
     * synchronized on the class, it never overlaps the other synchronized restart or connect
     * methods. The result is "Success" unless both the restart and the recovery init() fail.
     */
    public static synchronized JSONObject restartWrapper(boolean overrideBundleCheck, boolean deleteSearchguardIndex) throws Exception {
        // Only a bundled parent product shows the "restarting" status key for the local node.
        if(DAEUtils.isBundled && !DAEUtils.isChildProduct()) {
            NodeConfiguration.updateStatusByNodename(ESClusterUtil.getLocalhostNodeName(), "ads.admin.serchenginemgmt.display.loading.restarting");
        }
        // The flag is raised before the lock is taken, so new getClient callers start waiting even
        // while this thread still waits for elasticserchLock.
        restartingES.compareAndSet(false, true);
        logger.info("Setting lock on elasticsearch related actions. Restart wrapper called");
        synchronized (elasticserchLock) {
            // Flushing runs first because it needs the live client, which is closed a few steps
            // later.
            flushShards();
            try {
                try {
                    if(deleteSearchguardIndex) {
                        // Deleting the search-guard index also needs the still-open client. A
                        // failure here is printed and the restart continues.
                        ESSecurity.deleteSearchGuardIndex(client);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // LogIndexer is torn down before the client closes, so it does not keep indexing
                // through a closed client.
                LogIndexer.destroy();
                try {
                    closeClient();
                    // setTransportClient(null) closes the client again and clears the field.
                    // Anything reading client from here until init sees null.
                    setTransportClient(null);
                    stopES(overrideBundleCheck,true);
                    ElasticUtils.resetESRecoveryFlags();
                    ElasticUtils.sendPushNotification();
                    // checkESStatus(false) polls until the node stops answering. A node still up
                    // when the wait runs out is only logged.
                    if(overrideBundleCheck == false && checkESStatus(false) == false) {
                        logger.info("ES process Was not destroyed");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                Node.init();
                // init(false) builds no new transport client here. It only reinitialises
                // LogIndexer with the current client and runs ESSecurity.postStartElasticsearch.
                init(false);
            } 
            catch (Exception e) {
                e.printStackTrace();
                // Recovery path: a full init() that builds a new client. If that also fails, the
                // node status becomes "Failed" and the error message is returned, and the finally
                // block still runs.
                try {
                    init();
                    restartingES.set(false);
                    elasticserchLock.notifyAll();
                }
                catch (Exception exc) {
                    NodeConfiguration.updateStatusByNodename(ESClusterUtil.getLocalhostNodeName(), "Failed");
                    return ESClusterUtil.responseBuilder("Failed", e.getMessage());
                }
            }
            finally {
                // The finally block always clears the flag and wakes waiters, even after the
                // "Failed" return. notifyAll is legal here because the thread still holds
                // elasticserchLock. Exceptions in this block are swallowed.
                try {
                    logger.info("Removing lock from elasticsearch actions");
                    restartingES.set(false);
                    elasticserchLock.notifyAll();
                    logger.info("Requesting to restart child");
                    ESClusterUtil.requestChildToRestartESIfRequired();
                }
                catch (Exception e) {
                }
            }
        }
        return ESClusterUtil.responseBuilder("Success");
    }
    
    
    /**
     * Uses the ES install path from DAEUtils as the base for temp/wrapper.status.
     */
    public static void waitForStatusFileToDisappear(long filePollInterval, long maxWaitDelay) throws Exception {
        waitForStatusFileToDisappear(filePollInterval, maxWaitDelay,DAEUtils.getESPath());
    }
    /**
     * Polls every filePollInterval ms and throws FileExistsException once the total sleep exceeds
     * maxWaitDelay. With 3000 and 600000, timeLeft reaches 0 after 200 polls, which is not below
     * 0, so the 201st poll (-3000) throws after about 603 s of sleeping. A file already absent
     * returns at once.
     */
    public static void waitForStatusFileToDisappear(long filePollInterval, long maxWaitDelay, String eslocation) throws Exception {
        logger.info("waitForStatusFileToDisappear() :: Waiting for status to disappear");
        long waitInterval = filePollInterval;
        long timeLeft = maxWaitDelay;
        Path wrapperStatusFile = Paths.get(eslocation + File.separator + "temp" + File.separator + "wrapper.status");
        while(Files.exists(wrapperStatusFile)) {
            Thread.sleep(waitInterval);
            timeLeft -= waitInterval;
            if (timeLeft < 0) {
                throw new FileExistsException(wrapperStatusFile.toString() + " still exists after waiting for " + TimeValue.timeValueMillis(maxWaitDelay));
            }
        }
        logger.info("waitForStatusFileToDisappear() :: Status file gone. Wrapper is down now");
    }
    
    /**
     * Example, on non-Windows with startWithWrapper true: sh, DAEUtils.setPreRequisitesStartES,
     * the wrapper path, then ../config/wrapper.conf. On Windows the sh prefix is absent. When
     * ESSecurity.spChar matches the path, the path is wrapped in quotes and Windows also gets cmd
     * /C CALL in front of it.
     */
    public static ArrayList<String> getCommandsToStartES(ESConfiguration esconfig, boolean startWithWrapper) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        if(!DAEUtils.getIsWindows()) {
            list.add("sh");
            list.add(DAEUtils.setPreRequisitesStartES);
        }
        String filePath = startWithWrapper ? esconfig.getElasticsearchWrapperFile() : esconfig.getElasticsearchActionFile();
        String quotes = "\"";
        if(ESSecurity.spChar.matcher(filePath).find()) {
            filePath = quotes + filePath + quotes;
            if(DAEUtils.getIsWindows()) {
                list.add("cmd");
                list.add("/C");
                list.add("CALL");
            }
        }
        list.add(filePath);
        if (startWithWrapper) {
            // The config path is relative ("../config/wrapper.conf"), so it resolves against the
            // working directory the launched process gets.
            list.add(".." + File.separator + "config" + File.separator + "wrapper.conf");
        }
        return list;
    }

    /**
     * Uses the stored static configuration. If that is null, the port falls back to 9300.
     */
    public static boolean isESRunnig() {
        return isESRunnig(configuration);
    }
    /**
     * Builds a throwaway client, sends a cluster-state request and returns true only if it
     * completes. Any exception gives false, including one from a missing node.type property. On
     * success, a configuration flagged isUpdateConf replaces the static one.
     */
    public static boolean isESRunnig(ESConfiguration configuration) {
        Client testClient = null;
        logger.info("Security Enabled :" + ESSecurity.isSecurityEnabled());
        try {
            Properties props = Node.getDaeProperties();
            boolean isTransport = props.getProperty("node.type").equals("transport");
            InetAddress host = InetAddress.getLoopbackAddress();
            
            int tcpPort = configuration != null ? configuration.getTcpport() : 9300;
            
            // A transport-type node probes the host and port from node.transport.host and
            // node.transport.port instead of loopback and the configured port.
            if (isTransport) {
                tcpPort = Integer.parseInt(props.getProperty("node.transport.port"));
                host = InetAddress.getByName(props.getProperty("node.transport.host"));
            }
            if (ESSecurity.isSecurityEnabled()) {
                Settings transportSettings = ESSecurity.getSettingsWithCertConfiguration();
                testClient = new PreBuiltTransportClient(transportSettings, SearchGuardPlugin.class).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
            }
            else {
                Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                testClient = new PreBuiltTransportClient(transportSettings).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
            }
            testClient.admin().cluster().prepareState().execute().get();
            testClient.close();
            if(configuration != null && configuration.isUpdateConf()) {
                Elasticsearch.configuration = configuration;
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if(testClient != null) {
                testClient.close();
            }
        }
    }
    
    /**
     * Checks the PID file first, then on Windows the netstat lookup.
     */
    public static String getElasticsearchPID(ESConfiguration esConfig) {
        return getElasticsearchPID(esConfig, true);
    }
    /**
     * Returns the PID file's full contents when it can be read. Otherwise it returns "" on
     * non-Windows, and on Windows the netstat lookup result ("" when nothing is listening) or null
     * if the lookup throws.
     */
    public static String getElasticsearchPID(ESConfiguration esConfig, boolean checkPidFile) {
        if (checkPidFile) {
            try {
                String pid = getPidFromFile(esConfig);
                if (pid != null) {
                    return pid;
                }
            } catch (Exception e) {
                logger.info("es Pid file not present");
            }
        }
        try {
            if (! System.getProperty("os.name").contains("Windows")) {
                return "";
            }
            ArrayList<String> list = new ArrayList<String>();
            list.add("NETSTAT");
            list.add("-noa");
            list.add("|");
            // findstr's \< and \> word anchors keep, for example, port 9300 from matching 93001.
            list.add("findstr \"\\<:" + esConfig.getTcpport() + "\\>\"");
            String[] cmd = new String[list.size()];
            list.toArray(cmd);
            CreateProcessHandler remobj = new CreateProcessHandler(cmd, true);
            ProcessResponse response = remobj.execute();
            String pid = "";
            if (response.getProcessStatus() == 0) {
                String outputStream = response.toString();
                if(outputStream.indexOf("LISTENING") != -1) {
                    // The PID is taken from a fixed 16 characters past the first "LISTENING" up to
                    // the next newline, so it relies on netstat's column layout.
                    pid = outputStream.substring(outputStream.indexOf("LISTENING") + 16, outputStream.indexOf("\n",outputStream.indexOf("LISTENING")+16));
                }
            }
            return pid;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns the whole file as text, decoded with the platform default charset, including any
     * trailing newline. Read errors are rethrown and the stream is always closed.
     */
    private static String getPidFromFile(ESConfiguration esConfig) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(esConfig.getPidFileLocation());
            String response = IOUtils.toString(inputStream);
            return response;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception e) {
            }
        }
    }
    
    /**
     * Flushes LogIndexer, then asks the cluster to flush every logs_* index, repeating while any
     * shard fails and less than 180000 ms (3 minutes) have passed since start. It returns quietly
     * without flushing when the client cannot reach the cluster.
     */
    public static void flushShards() {
        try {
            LogIndexer.flush();
            int failedShards = 0;
            long st = System.currentTimeMillis();
            try {
                testTransportClientConnection();
            } catch (Exception e) {
                logger.severe("Flushing Translogs cannot be complete as Client is not connected");
                return;
            }
            do {
                logger.info("Flushing Translogs");
                ActionFuture<FlushResponse> f = client.admin().indices().flush(new FlushRequest("logs_*"));
                // actionGet blocks for each flush, so every retry waits for the previous response.
                // A cluster that keeps reporting failed shards keeps this loop busy up to the
                // 3-minute limit.
                failedShards = ((FlushResponse)f.actionGet()).getFailedShards();
            }
            while(failedShards > 0 && System.currentTimeMillis() - st < 180000L);
        }
        catch (Exception e) {
            logger.info("Exception while flushing" + e.getMessage());
        }
    }
    
    /**
     * Flushes, then closes every index whose name the ElasticUtils lookup returns for the "logs_"
     * and "corr_" prefixes, in one request. It returns the acknowledgement, or false on any
     * exception.
     */
    public static boolean closeIndices() {
        try {
            // LogIndexer is flushed here and again inside flushShards.
            LogIndexer.flush();
            flushShards();
            HashSet<String> indices = ElasticUtils.getIndicesSet(client, "logs_");
            HashSet<String> corrIndices = ElasticUtils.getIndicesSet(client, "corr_");
            ArrayList<String> list = new ArrayList<String>();
            for(String index : indices) {
                list.add(index);
            }
            for(String index : corrIndices) {
                list.add(index);
            }
            ActionFuture<CloseIndexResponse> f = client.admin().indices().close(new CloseIndexRequest(list.toArray(new String[list.size()])) {});
            return ((CloseIndexResponse)f.actionGet()).isAcknowledged();
        }
        catch (Exception e) {
            logger.info("Exception while closeIndices" + e.getMessage());
            return false;
        }
    }
    
    /**
     * Reopens the same "logs_" and "corr_" index sets in one request. It returns true without a
     * request when the lookup finds none, and false on any exception.
     */
    public static boolean openIndices() {
        try {
            HashSet<String> indices = ElasticUtils.getIndicesSet(client, "logs_");
            HashSet<String> corrIndices = ElasticUtils.getIndicesSet(client, "corr_");
            ArrayList<String> list = new ArrayList<String>();
            for(String index : indices) {
                list.add(index);
            }
            for(String index : corrIndices) {
                list.add(index);
            }
            if(list.size() <= 0) {
                return true;
            }
            ActionFuture<OpenIndexResponse> f = client.admin().indices().open(new OpenIndexRequest(list.toArray(new String[list.size()])) {});
            return ((OpenIndexResponse)f.actionGet()).isAcknowledged();
        }
        catch (Exception e) {
            logger.info("Exception in openIndices" + e.getMessage());
            return false;
        }
    }
    
    
    /**
     * When a restart is running, this only waits for it and builds no client of its own, relying
     * on the restart's init. Otherwise it builds a probe client on loopback (or the transport host
     * and port for a transport-type node), tests it, then replaces it through the three-argument
     * overload, which attaches NodeConnectionHandler.
     */
    public static synchronized void connectTransportClient() throws Exception {
        if (restartingES.get()) {
            do {
                logger.info("Elasticserch actions are locked for restarting");
                Thread.sleep(2000);
            }
            while(restartingES.get());
            // Entering the lock waits until restartWrapper has left its synchronized block.
            synchronized (elasticserchLock) {
                logger.info("Unlocked");
            }
            logger.info("Restart complete");
        }
        else {
            closeClient();
            InetAddress host = InetAddress.getLoopbackAddress();
            int tcpPort = configuration.getTcpport();
            String nodeType =  Node.getDaeProperties().getProperty("node.type");
            if(nodeType.equalsIgnoreCase("transport")) {
                tcpPort = Integer.valueOf(Node.getDaeProperties().getProperty("node.transport.port"));
                host = InetAddress.getByName(Node.getDaeProperties().getProperty("node.transport.host"));
            }
            if (ESSecurity.isSecurityEnabled()) {
                Settings transportSettings =  ESSecurity.getSettingsWithCertConfiguration();
                client =  new PreBuiltTransportClient(transportSettings,PLUGINS_TO_INSTALL).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
            }
            else {
                Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                // Without security, an inline Collection is passed where PLUGINS_TO_INSTALL would
                // go, so SearchGuardPlugin is not added, and the settings come from
                // getSettingsWithOutCertConfiguration.
                client = new PreBuiltTransportClient(transportSettings, new Collection<Class<? extends Plugin>>() {
                    @Override
                    public int size() {
                        return 0;
                    }
                    @Override
                    public boolean isEmpty() {
                        return false;
                    }
                    @Override
                    public boolean contains(Object o) {
                        return false;
                    }
                    @Override
                    public Iterator<Class<? extends Plugin>> iterator() {
                        return null;
                    }
                    @Override
                    public Object[] toArray() {
                        return new Object[0];
                    }
                    @Override
                    public <T> T[] toArray(T[] a) {
                        return null;
                    }
                    @Override
                    public boolean add(Class<? extends Plugin> aClass) {
                        return false;
                    }
                    @Override
                    public boolean remove(Object o) {
                        return false;
                    }
                    @Override
                    public boolean containsAll(Collection<?> c) {
                        return false;
                    }
                    @Override
                    public boolean addAll(Collection<? extends Class<? extends Plugin>> c) {
                        return false;
                    }
                    @Override
                    public boolean removeAll(Collection<?> c) {
                        return false;
                    }
                    @Override
                    public boolean retainAll(Collection<?> c) {
                        return false;
                    }
                    @Override
                    public void clear() {
                    }
                }).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
            }
            // This test must pass before the final client is built. A refused connection throws
            // here and leaves the probe client in the field.
            testTransportClientConnection(client);
            // host.getHostName() is passed and resolved again by InetAddress.getByName in the
            // overload.
            connectTransportClient(host.getHostName(), configuration.getClusterName(), tcpPort);
            NodeConnectionHandler.setNotifiedForStatus(false);
        }
    }
    
    /**
     * Connects to loopback by its IP address string.
     */
    public static void connectTransportClient(String clusterName, int tcpport) throws Exception {
        connectTransportClient(InetAddress.getLoopbackAddress().getHostAddress(), clusterName, tcpport);
    }
    /**
     * Closes the current client and replaces it with one whose NodeConnectionHandler receives
     * connection events, then tests it with a cluster-state request. Failures are printed and
     * rethrown, leaving the failed client in the field.
     */
    public static void connectTransportClient(String hostName, String clusterName, int tcpport) throws Exception {
        try { 
            closeClient();
            logger.info("Building new ES Node with transport client settings host " + hostName + "\tclusterName:" + clusterName + " Port=" + tcpport);
            if (ESSecurity.isSecurityEnabled())  {
                    Settings transportSettings = ESSecurity.getSettingsWithCertConfiguration();
                    client = new PreBuiltTransportClient(transportSettings, PLUGINS_TO_INSTALL, new NodeConnectionHandler()).addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(hostName), tcpport));
            }
            else {
                Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                // Same inline plugin Collection as the unsecured probe client, with
                // NodeConnectionHandler added as the listener.
                client = new PreBuiltTransportClient(transportSettings, new Collection<Class<? extends Plugin>>() {
                    @Override
                    public int size() {
                        return 0;
                    }
                    @Override
                    public boolean isEmpty() {
                        return false;
                    }
                    @Override
                    public boolean contains(Object o) {
                        return false;
                    }
                    @Override
                    public Iterator<Class<? extends Plugin>> iterator() {
                        return null;
                    }
                    @Override
                    public Object[] toArray() {
                        return new Object[0];
                    }
                    @Override
                    public <T> T[] toArray(T[] a) {
                        return null;
                    }
                    @Override
                    public boolean add(Class<? extends Plugin> aClass) {
                        return false;
                    }
                    @Override
                    public boolean remove(Object o) {
                        return false;
                    }
                    @Override
                    public boolean containsAll(Collection<?> c) {
                        return false;
                    }
                    @Override
                    public boolean addAll(Collection<? extends Class<? extends Plugin>> c) {
                        return false;
                    }
                    @Override
                    public boolean removeAll(Collection<?> c) {
                        return false;
                    }
                    @Override
                    public boolean retainAll(Collection<?> c) {
                        return false;
                    }
                    @Override
                    public void clear() {
                    }
                }, new NodeConnectionHandler()).addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(hostName), tcpport));
            }
            testTransportClientConnection(client);
            logger.info("Transport client created");
            // Resets the status-notification flag once a working connection exists.
            NodeConnectionHandler.setNotifiedForStatus(false);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Closes without clearing the field, so client still references the closed instance until it
     * is replaced. Errors are printed, not thrown.
     */
    public static void closeClient() {
        try {
            if(client != null) {
                client.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static boolean testTransportClientConnection() throws Exception {
        return testTransportClientConnection(client);
    }
    
    /**
     * Throws whatever the cluster-state request throws, so callers treat any exception as "not
     * connected". It never returns false.
     */
    public static boolean testTransportClientConnection(Client client) throws Exception {
        client.admin().cluster().prepareState().execute().get();
        return true;
    }
    
    public static TransportClient getTransportClient() {
        return client;
    }
    
    /**
     * Closes the previous client before storing the new one. A failed close is logged and the
     * replacement still happens.
     */
    public static void setTransportClient(TransportClient tranportClient) {
        if (Elasticsearch.client != null) {
            try {
                client.close();
            }
            catch (Exception e) {
                logger.info("Failed to close the client");
            }
        }
        Elasticsearch.client = tranportClient;
    }

    public static ESConfiguration getConfiguration() {
        return Elasticsearch.configuration;
    }
    public static void setConfiguration(ESConfiguration config) {
        Elasticsearch.configuration = config;
    }
    /**
     * Windows only, otherwise an empty list. Example: folder D:\snap, share esrepo, account svc
     * gives net share esrepo="D:\snap" /GRANT:svc,FULL.
     */
    public static ArrayList<String> getCommandsToShareFolder(String folderlocation, String shareName, String account) {
        ArrayList<String> list = new ArrayList<String>();
        String quotes = "\"";
        if(DAEUtils.getIsWindows()) {
            list.add("net");
            list.add("share");
            list.add(shareName + "=" +  quotes + folderlocation + quotes);
            list.add("/GRANT:" + account + ",FULL");
        }
        return list;
    }
    /**
     * Both parameters are unused. On Windows this always activates the built-in guest account.
     */
    public static ArrayList<String> getCommandsToEnableGuestAccess(String folderlocation, String shareName) {
        ArrayList<String> list = new ArrayList<String>();
        if(DAEUtils.getIsWindows()) {
            list.add("net");
            list.add("user");
            list.add("guest");
            list.add("/active:yes");
        }
        return list;
    }
    /**
     * icacls grant of full access (F) inherited by files (OI) and subfolders (CI), applied to the
     * whole tree with /T. shareName is unused, and non-Windows gets an empty list.
     */
    public static ArrayList<String> getCommandsToGrantPermissionForGuest(String folderlocation, String user, String shareName) {
        ArrayList<String> list = new ArrayList<String>();
        String quotes = "\"";
        if(DAEUtils.getIsWindows()) {
            list.add("Icacls");
            list.add(quotes + folderlocation + quotes);
            list.add("/grant[:r]");
            list.add(user+":(OI)(CI)F");
            list.add("/inheritance:e");
            list.add("/T");
        }
        return list;
    }
    /**
     * Deletes the named share with /Y answering any confirmation prompt. Non-Windows gets an empty
     * list.
     */
    public static ArrayList<String> getCommandsToRemoveShare(String shareName) {
        ArrayList<String> list = new ArrayList<String>();
        if(DAEUtils.getIsWindows()) {
            list.add("net");
            list.add("share");
            list.add(shareName);
            list.add("/Y");
            list.add("/DELETE");
        }
        return list;
    }
    
    /**
     * Reloads the properties file on every call. A missing or empty node.child.tcpPort gives 9300,
     * and a non-numeric value throws NumberFormatException.
     */
    public static int getChildProductTCPPort() {
        Node.reloadDaeProperties();
        String tcpPort = Node.getDaeProperties().getProperty("node.child.tcpPort");
        logger.info("tcpPort response :" + tcpPort);
        if(tcpPort == null || tcpPort.equalsIgnoreCase("")) {
            return 9300;
        }
        else {
            logger.info("returning  :" + tcpPort);
            return Integer.parseInt(tcpPort);
        }
    }
    /**
     * A null or empty port is not saved but still returns true. Only an IOException while writing
     * gives false.
     */
    public static boolean setChildProductTCPPort(String tcpPort) {
        try {
            if(tcpPort != null && !tcpPort.isEmpty()) {
                ElasticUtils.savePropertiesToFile(DAEUtils.daePropertiesFilePath, "node.child.tcpPort", tcpPort);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    
    /**
     * Uses the static configuration and waits for the node to go down.
     */
    public static boolean stopES(boolean overrideBundleCheck, boolean stopWrapper) {
        return stopES(configuration, overrideBundleCheck, stopWrapper);
    }
    public static boolean stopES(ESConfiguration configuration, boolean overrideBundleCheck, boolean stopWrapper) {
        return stopES(configuration, overrideBundleCheck, stopWrapper, true);
    }
    /**
     * Only a node.type of "esprocess" is stopped. Other types, and a separate-process product
     * without override, return true untouched. With stopWrapper set and the anchor file present,
     * the anchor is deleted. Otherwise the process is killed by PID.
     */
    public static boolean stopES(ESConfiguration configuration, boolean overrideBundleCheck, boolean stopWrapper, boolean ensureESDown) {
        try {
            String nodeType =  Node.getDaeProperties().getProperty("node.type");
            if(!nodeType.equalsIgnoreCase("esprocess")) {
                logger.info("ES process not destroyed as the process type is not esprocess");
                return true;
            }
            String anchorFilePath = configuration.getElasticsearchWrapperAnchorFile();
            File anchorFile = new File(anchorFilePath);
            if(configuration.isStartSeparateProcess() && !overrideBundleCheck) {
                logger.info("ES process not destroyed as the product is bundled");
                return true;
            }
            boolean success;
            if(stopWrapper && anchorFile.exists()) {
                logger.info("Stopping ES by deleting the anchor file, File: " + configuration.getElasticsearchWrapperAnchorFile());
                success = anchorFile.delete();
            } else {
                success = stop(configuration, overrideBundleCheck);
            }
            if(!success) {
                logger.severe("Failed to stop ES");
                return false;
            }
        	// After a successful stop request, this waits up to 600000 ms, polling every 3000 ms,
        	// for wrapper.status to vanish. A timeout falls back to a PID kill and returns that
        	// result, and an interruption or other error returns false.
        	if (ensureESDown) {
	            try {
	                waitForStatusFileToDisappear(3000, 600000,configuration.getESPath());
	            } catch (InterruptedException e) {
	                logger.severe("Interrupted while waiting for status file to disappear");
	                success = false;
	            } catch (FileExistsException e) {
	                logger.severe("ES fails to stop within requested time. Proceeding to kill with PID");
	                success = stop(configuration, overrideBundleCheck);
	            } catch (Exception e) {
	                logger.severe("Failed waiting for wrapper status file to disappear:: "+e.getMessage());
	                success = false;
	            }
        	}
            return success;
        }
        catch (Exception e) {
            logger.severe("Exception occurred while stopping ES " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Polls until the node answers.
     */
    public static boolean checkESStatus() {
    	return checkESStatus(true);
    }
    
    /**
     * With checkStart true it returns true as soon as the node answers and sleeps 5 s between
     * misses. With false it returns true as soon as the node stops answering and sleeps while it
     * still answers. Either way it returns false when DAEUtils.ELASTICSEARCH_SERVICE_WAITING ms
     * pass without the wanted state.
     */
    public static boolean checkESStatus(boolean checkStart) {
        long startTime = System.currentTimeMillis();
        boolean flag = false;
        boolean isESRunning = false;
        while (System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
            logger.info("Checking if elasticearch status with checkStart as" + checkStart +" " + (System.currentTimeMillis() - startTime));
            isESRunning = isESRunnig();
            if (isESRunning && checkStart) {
                flag = true;
                break;
            } else if(isESRunning || checkStart) {
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                flag = true;
                break;
            }
        }
        return flag;
    }

    
    /**
     * Refreshes the static configuration from the properties file and the environment, saves host
     * IP and port to their files, then rewrites the YAML. A prior start or setConfiguration must
     * have set configuration, because it is modified in place.
     */
    public static void updateElasticConfig() throws IOException, ResourceManagerException {
        ESConfiguration esConfiguration = configuration;

        esConfiguration.setIsBundled(DAEUtils.isBundled);
        esConfiguration.setNodeName(ESClusterUtil.getLocalhostNodeName());
        
        Node.reloadDaeProperties();

        // A bundled product takes its port from node.integrated.tcp.port unchecked. Otherwise
        // node.transport.local.port is used if free, else the first free port from 9300 to 9400,
        // and IOException if none is free (-1).
        if (DAEUtils.isBundled) {
            esConfiguration.setTcpport(Integer.parseInt(Node.getDaeProperties().getProperty("node.integrated.tcp.port")));
        }
        else {
            int tcpPort = Integer.valueOf(Node.getDaeProperties().getProperty("node.transport.local.port"));

            if(!ESClusterUtil.isPortAvailable(esConfiguration.getHostName(), tcpPort)){
                logger.severe("Previous port is not available");
                tcpPort = Utils.getFreeTCPPortInRange(esConfiguration.getHostName(), 9300, 9400);
                if (tcpPort == -1) {
                    logger.severe("Couldn't Start Elasticsearch. No port available for ES");
                    throw new IOException("No port available for ES");
                }
                esConfiguration.setTcpport(tcpPort);
            }
            else {
                esConfiguration.setTcpport(tcpPort);
            }
        }
        esConfiguration.setHostIP(ElasticUtils.getLocalhostIP());
        esConfiguration.setDataPath(DAEUtils.getESdataPaths());
        esConfiguration.setESPath(DAEUtils.getESPath());
        esConfiguration.setSnapshotPath(Node.getDaeProperties().getProperty("node.repo.sharedlocation"));
        // Integration with a parent product is only checked on Windows. Other platforms always
        // store false.
        esConfiguration.setIsIntegrated(DAEUtils.getIsWindows() ? ESClusterUtil.isIntegratedWithParentProduct() : false);
        esConfiguration.setUnicastHosts(ElasticUtils.getUnicastHosts(DAEUtils.isBundled,configuration));
        esConfiguration.setStartSeparateProcess(DAEUtils.isBundled);

        // A failed canonicalisation is printed and leaves that path as it was, so the later paths
        // in this block are not updated either.
        try {
            esConfiguration.setElasticsearchWrapperAnchorFile(new File(DAEUtils.elasticsearchWrapperAnchorFile).getCanonicalPath());
            esConfiguration.setElasticsearchWrapperFile(new File(DAEUtils.elasticsearchWrapperFile).getCanonicalPath());
            esConfiguration.setElasticsearchActionFile(new File(DAEUtils.elasticsearchActionFile).getCanonicalPath());
            esConfiguration.setPidFileLocation(new File(DAEUtils.esPidFile).getCanonicalPath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        setConfiguration(esConfiguration);
        
        ElasticUtils.savehostNameToFile(esConfiguration.getHostIP());
        ElasticUtils.saveTcpPortToFile(esConfiguration.getTcpport());
        updateElasticConfig(esConfiguration, Paths.get(DAEUtils.elasticsearchYMLFilePath));
    }
    
    public static void updateElasticConfig(ESConfiguration esconfig) throws JSONException, IOException, ResourceManagerException {
        updateElasticConfig(esconfig, Paths.get(DAEUtils.elasticsearchYMLFilePath));
    }
    /**
     * Builds the keys to set and the keys to delete, then hands both to FileUtils.updateYMLFile.
     * With security off, every search-guard key except searchguard.disabled goes into the delete
     * set, so values from an earlier secured run do not stay in the file.
     */
    public static void updateElasticConfig(ESConfiguration esconfig, Path ymlFileLocation) throws JSONException, IOException, ResourceManagerException {
        Map<String,Object> paramsMap = new HashMap<String,Object>();
        Set<String> keysToRemove = new HashSet<String>();
        paramsMap.put("cluster.name", esconfig.getClusterName());
        paramsMap.put("node.name", esconfig.getNodeName());
        paramsMap.put("transport.tcp.port", esconfig.getTcpport());
        paramsMap.put("network.bind_host", "0.0.0.0");
        paramsMap.put("network.publish_host", esconfig.getHostIP());
        paramsMap.put("path.logs", esconfig.getESPath() + File.separator + "logs");
        paramsMap.put("path.data", esconfig.getDataPath());
        paramsMap.put("path.repo", esconfig.getSnapshotPath());
        
        if(ESSecurity.isSecurityEnabled()) {
            paramsMap.put("searchguard.disabled", false);
            paramsMap.put("searchguard.nodes_dn", new String[] {esconfig.getNodeDN()});
            paramsMap.put("searchguard.authcz.admin_dn", new String[] {esconfig.getHostDN()});
            paramsMap.put("searchguard.ssl.http.pemtrustedcas_filepath", "certificates/root_ca.pem");
            paramsMap.put("searchguard.ssl.transport.pemcert_filepath", "certificates/localnode.pem");
            paramsMap.put("searchguard.ssl.transport.pemkey_filepath", "certificates/localnode.key");
            paramsMap.put("searchguard.ssl.transport.pemtrustedcas_filepath", "certificates/root_ca.pem");
            paramsMap.put("searchguard.ssl.transport.enforce_hostname_verification", "false"); //No I18N
            paramsMap.put("searchguard.ssl.transport.resolve_hostname", "false"); //No I18N
            paramsMap.put("searchguard.ssl.http.enabled", false);
            paramsMap.put("searchguard.ssl.http.pemcert_filepath", "certificates/localnode.pem");
            paramsMap.put("searchguard.ssl.http.pemkey_filepath", "certificates/localnode.key");
        }
        else {
            paramsMap.put("searchguard.disabled", true);
            keysToRemove.add("searchguard.nodes_dn");
            keysToRemove.add("searchguard.authcz.admin_dn");
            keysToRemove.add("searchguard.ssl.http.pemtrustedcas_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemcert_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemkey_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemtrustedcas_filepath");
            keysToRemove.add("searchguard.ssl.transport.enforce_hostname_verification"); //No I18N
            keysToRemove.add("searchguard.ssl.transport.resolve_hostname"); //No I18N
            keysToRemove.add("searchguard.ssl.http.enabled");
            keysToRemove.add("searchguard.ssl.http.pemcert_filepath");
            keysToRemove.add("searchguard.ssl.http.pemkey_filepath");
        }
        
        // Each attribute becomes a node.attr.<key> entry. For example, {"zone":"a"} gives
        // node.attr.zone = a.
        if(esconfig.getAttributes().length() > 0)
        {
            JSONObject attributes = esconfig.getAttributes();
            Iterator itr = attributes.keys();
            while(itr.hasNext()) {
                String key = (String) itr.next();
                paramsMap.put("node.attr." + key, attributes.get(key));
            }
        }
        // A null or empty unicast list deletes the discovery key instead of writing an empty
        // value.
        if(esconfig.getUnicastHosts() != null && ! esconfig.getUnicastHosts().isEmpty()) {
            paramsMap.put("discovery.zen.ping.unicast.hosts", esconfig.getUnicastHosts());
        }
        else
        {
            keysToRemove.add("discovery.zen.ping.unicast.hosts");
        }
        FileUtils.updateYMLFile(ymlFileLocation, paramsMap, keysToRemove);
    }

    public static void init() throws Exception {
        Elasticsearch.init(true);
    }
    /**
     * With connectTransportClient true, this builds and tests a probe client, then the final
     * NodeConnectionHandler client as connectTransportClient does. In every case it then
     * initialises LogIndexer with the current client and runs the search-guard post-start step.
     * Any failure closes the client and rethrows.
     */
    public static void init(boolean connectTransportClient) throws Exception {
        try {
            logger.info("Init Elasticsearch with connectTransportClient " + connectTransportClient);
            if(connectTransportClient) {
                closeClient();
                InetAddress host = InetAddress.getLoopbackAddress();
                int tcpPort = configuration.getTcpport();
                String nodeType =  Node.getDaeProperties().getProperty("node.type");
                if(nodeType.equalsIgnoreCase("transport")) {
                    tcpPort = Integer.valueOf(Node.getDaeProperties().getProperty("node.transport.port"));
                    host = InetAddress.getByName(Node.getDaeProperties().getProperty("node.transport.host"));
                }
                if (ESSecurity.isSecurityEnabled()) {
                    Settings transportSettings =  ESSecurity.getSettingsWithCertConfiguration();
                    client =  new PreBuiltTransportClient(transportSettings,PLUGINS_TO_INSTALL).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
                }
                else {
                    Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                    client = new PreBuiltTransportClient(transportSettings, new Collection<Class<? extends Plugin>>() {
                        @Override
                        public int size() {
                            return 0;
                        }
                        @Override
                        public boolean isEmpty() {
                            return false;
                        }
                        @Override
                        public boolean contains(Object o) {
                            return false;
                        }
                        @Override
                        public Iterator<Class<? extends Plugin>> iterator() {
                            return null;
                        }
                        @Override
                        public Object[] toArray() {
                            return new Object[0];
                        }
                        @Override
                        public <T> T[] toArray(T[] a) {
                            return null;
                        }
                        @Override
                        public boolean add(Class<? extends Plugin> aClass) {
                            return false;
                        }
                        @Override
                        public boolean remove(Object o) {
                            return false;
                        }
                        @Override
                        public boolean containsAll(Collection<?> c) {
                            return false;
                        }
                        @Override
                        public boolean addAll(Collection<? extends Class<? extends Plugin>> c) {
                            return false;
                        }
                        @Override
                        public boolean removeAll(Collection<?> c) {
                            return false;
                        }
                        @Override
                        public boolean retainAll(Collection<?> c) {
                            return false;
                        }
                        @Override
                        public void clear() {
                        }
                    }).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
                }
                testTransportClientConnection(client);
                connectTransportClient(host.getHostName(), configuration.getClusterName(), tcpPort);
                logger.info("Transport client connected ");
            }
            // With false passed, this uses whatever client is already in the field.
            LogIndexer.init(client);
            ESSecurity.postStartElasticsearch();
            logger.info("Log indexer init done");
            
        }
        catch (Exception e) {
            closeClient();
            logger.severe("Exception while init Elasticsearch" + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Returns false on any exception from the cluster-state request, including when client is
     * null.
     */
    public static boolean isClientConnected() {
        try {
            client.admin().cluster().prepareState().get();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}

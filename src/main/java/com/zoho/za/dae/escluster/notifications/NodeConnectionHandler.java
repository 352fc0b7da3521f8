/*
 * Recovers the Elasticsearch connection when the transport client reports a lost node. The public
 * handleConnection lets only one recovery run at a time through processingNodeDisconnectRequest.
 * It ignores disconnects while ES is restarting or being killed, and otherwise queues a
 * ConnectionHandler on a single-thread executor. That task reconnects or restarts depending on
 * node.type, ES state and IP-change settings, and always releases the gate in its finally block.
 * sendNotification mails each kind of failure at most once, until the matching flag is reset
 * through its setter.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.zoho.framework.utils.FileUtils;
import com.zoho.za.dae.elastic.ESErrorCodes;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.schedule.ESHealthCheck;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.json.JSONObject;

public class NodeConnectionHandler implements TransportClient.HostFailureListener{
      
   public static Logger logger=Logger.getLogger(NodeConnectionHandler.class.getName());
   
   /**
    * Once true, further IP-change mails are suppressed until setNotifiedForIPChange(false) is
    * called.
    */
   public static AtomicBoolean notifiedForIPChange=new AtomicBoolean(false);
   /**
    * Once true, further not-connected or data-path mails are suppressed until
    * setNotifiedForStatus(false) is called.
    */
   public static AtomicBoolean notifiedForStatus=new AtomicBoolean(false);
   /**
    * Set when a recovery is accepted. It is cleared right away if no action is needed, or
    * otherwise in the finally block of the private handleConnection.
    */
   public static AtomicBoolean processingNodeDisconnectRequest=new AtomicBoolean(false);
   
   /**
    * A single thread, so queued recovery tasks never run at the same time.
    */
   public static ExecutorService restartExecutor=Executors.newSingleThreadExecutor();
   
    @Override
    public void onNodeDisconnected(DiscoveryNode node, Exception ex) {
       handleConnection(node.getName(), ex);
    }
    
    public static void handleConnection(String nodeName,Exception ex) {
        // Only the caller that flips the flag from false to true proceeds. Disconnect callbacks
        // arriving during a recovery return at once.
        if (!processingNodeDisconnectRequest.compareAndSet(false, true)) {
            logger.info("Already Processing Node Connection Failed request");
            return;
        }
        logger.severe("Node Disconnected .Node name: " + nodeName + " :: " + ex.getMessage());
        // A plain ConnectException is logged without its stack trace.
        boolean knownException = (ex instanceof ConnectException);
        if (!knownException) {
            logger.log(Level.SEVERE, "Printing Stacktrace: ", ex);
        }
        if(Elasticsearch.restartingES.get() || Elasticsearch.isKillingES() ) {
            logger.severe("No action required. Restarting : " + Elasticsearch.restartingES.get() + " Killing ES: " + Elasticsearch.isKillingES());
            // No task will run to release the gate, so it is released here.
            processingNodeDisconnectRequest.compareAndSet(true, false);
        } else {
            restartExecutor.execute(new ConnectionHandler());
        }
    }
    
   
    public static class ConnectionHandler implements Runnable {

        @Override
        public void run() {
            logger.info("Started Processing Node Connection Failed request");
            handleConnection();
            logger.info("Processing Node Connection Failed request Done");
        }
    }

    private static void handleConnection() {
        try {
            // Cleared first. sendNotification sets it again if the error file still reports a
            // non-accessible data path.
            ElasticUtils.isEsDataFolderNonAccessible.set(false);
            String nodeType = Node.getDaeProperties().getProperty("node.type");
            // A missing node.type throws here and falls to the catch block, which attempts a
            // restart.
            if (!nodeType.equalsIgnoreCase("esprocess")) {
                if (Elasticsearch.isESRunnig()) {
                    logger.info("ES is Running. Connecting transport client");
                    // Marking ES as restarting makes the public handleConnection ignore
                    // disconnects raised while the client is closed and reopened.
                    Elasticsearch.restartingES.compareAndSet(false, true);
                    Elasticsearch.closeClient();
                    LogIndexer.destroy();
                    Elasticsearch.init();
                    Elasticsearch.restartingES.set(false);
                } else {
                    logger.severe("ES Not running .Process type is not 'esprocess' so can't proceed");
                    // For this node type, ES is not started from here. Indexing is stopped, the
                    // client is closed, and a not-connected notification is sent.
                    LogIndexer.setIsReadyToIndex(false);
                    logger.severe("Not ready for indexing. Sending notification for es not connected");
                    Elasticsearch.closeClient();
                    LogIndexer.destroy();
                    sendNotification(true);
                }
            } else {
                String restartAllowed = Node.getDaeProperties().getProperty("allow_restart_on_ip_change");
                // IP-change mail is sent only when the IP changed, allow_restart_on_ip_change is
                // missing or not exactly "true", and ES is still running. Otherwise the code waits
                // for ES or restarts it. For example, a changed IP with the property set to "true"
                // takes the restart path.
                if(ESClusterUtil.checkForIpchange() && ( (restartAllowed == null || !restartAllowed.equals("true")) && Elasticsearch.isESRunnig()) ) {
                    sendNotification(false);
                } else {
                    long startTime = System.currentTimeMillis();
                    // compareAndSet(false, …) latches this to true as soon as ES is seen running
                    // once.
                    AtomicBoolean isESRunnig = new AtomicBoolean(false);
                    Elasticsearch.restartingES.compareAndSet(false, true);
                    LogIndexer.destroy(); //make as soon as possible
                    // Keeps closing the client and polling until ES is running, the anchor file
                    // disappears, or ELASTICSEARCH_SERVICE_WAITING milliseconds have passed.
                    do {
                        try {
                            Elasticsearch.closeClient();
                            isESRunnig.compareAndSet(false, Elasticsearch.isESRunnig());
                        } catch (Exception ex) {
                            logger.info("Exception while checking ESstatus " + ex.getMessage());
                        }
                    } while (Elasticsearch.getConfiguration().anchorFileExists() && (System.currentTimeMillis() - startTime) < DAEUtils.ELASTICSEARCH_SERVICE_WAITING && !isESRunnig.get());
                    if (isESRunnig.get()) {
                        logger.info("ES Started. Connecting transport client");
                        Elasticsearch.init();
                        logger.info("Removing lock from actions");
                        Elasticsearch.restartingES.set(false);  //Make the element accessible.
                    } else {
                        try {
                            // ES did not come up within the wait, so a restart is attempted. A
                            // non-"Success" status sends a not-connected notification. The
                            // restart-allowed value is then updated to "false" in either case.
                            JSONObject response = Elasticsearch.restartWrapper(true, true);
                            if (!response.getString("Status").equalsIgnoreCase("Success")) {
                                sendNotification(true);
                            }
                            ElasticUtils.updateRestartAllowedValue("false");
                        } catch (Exception ex) {
                            logger.severe("Failed Restart Elasticsearch " + ex.getMessage());
                        }

                    }
                }
            }

        } catch (Exception ex) {
            // Any unexpected failure in the checks above leads to the same restart-and-notify
            // attempt.
            logger.log(Level.SEVERE, "exception occurred in handleConnection " + ex.getMessage(), ex);
                try {
                    JSONObject response = Elasticsearch.restartWrapper(true, true);
                    if (!response.getString("Status").equalsIgnoreCase("Success")) {
                        sendNotification(true);
                    }
                    ElasticUtils.updateRestartAllowedValue("false");
                } catch (Exception ex1) {
                    logger.severe("Failed Restart Elasticsearch " + ex1.getMessage());
                }
        } finally {
            // Reopens the gate so the next disconnect can start a new recovery.
            processingNodeDisconnectRequest.compareAndSet(true, false);
            logger.info("ConnectionHandling Done");
        }
    }

    
    public static void sendNotification() {
            // The no-argument form sends the IP-change kind of notification.
            sendNotification(false);
        }
    
    public static void sendNotification(boolean esnotConnected) {
    	// code and comment default to "" when the error file or its keys are missing.
    	Properties errProperties = getErrorPropertiesIfExists();
		String errCode = "";
		String comment = "";
		if (errProperties != null) {
			errCode = errProperties.getProperty("code", "").trim();
			comment = errProperties.getProperty("comment", "").trim();
		}
        // The data-path flag is set before the mail check, so it is set even when no mail server
        // is configured.
        if(errCode.equalsIgnoreCase(ESErrorCodes.getErrorMessage(ESErrorCodes.ErrorCode.DATA_PATH_NON_ACCESSIBLE))) {
        	ElasticUtils.isEsDataFolderNonAccessible.set(true);
        }
        //if mail server not configured no worries. Leave it
        try
        {
            // Returning here also skips the ESHealthCheck notification below. If the mail check
            // itself throws, processing continues.
            if(!MailHandler.isMailConfigured())
            {
                logger.severe("Mail server is not configured");
                return;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    	// An IP-change mail is skipped when the product is not integrated with a parent and the
    	// error file gives no code.
    	if(!esnotConnected && !notifiedForIPChange.get() && !DAEUtils.isIsIntegratedWithParent() && errCode.equals("")) {
    		logger.info("Not integrated with parent product");
    		return ;
    	}
        // Sends only if the flag for the requested kind is still false.
        if( (esnotConnected && !notifiedForStatus.get()) || (!esnotConnected && !notifiedForIPChange.get() )) {
            try {
                logger.severe("Sending  notifications ");
                ADSResourceBundle rb = I18N.getInstance().getBundle();
	            JSONObject mailprops = new JSONObject();
                    if (esnotConnected) {
                            if (errCode.equalsIgnoreCase(ESErrorCodes.getErrorMessage(ESErrorCodes.ErrorCode.DATA_PATH_NON_ACCESSIBLE))) {
                                // A data-path failure registers an empty JSON object with
                                // ESHealthCheck, and its mail body is filled with the comment from
                                // the error file.
                                ESHealthCheck.setESNotification(new JSONObject());
                                mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.display.esdatanonaccessible.subject"));
				mailprops.put("MESSAGE", MessageFormat.format(rb.getString("ads.admin.serchenginemgmt.display.esdatanonaccessible.body"), comment));
                            } else {
				ESHealthCheck.setESNotification("ES_NOT_CONNECTED");
				mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.subject"));
				mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.body"));
                            }
                            // The flag is set before sendMail runs, so a failed send is not
                            // repeated until the flag is reset.
                            notifiedForStatus.set(true);
                    } else {
                        ESHealthCheck.setESNotification("ES_IP_CHANGED");
			mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.display.esipchange.subject"));
			mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.display.esipchange.body"));
			notifiedForIPChange.set(true);
                    }
	            MailAction.sendMail(mailprops);
            } catch (Exception ex) {
                logger.severe("Failed to send notification "+ex.getMessage());
            }
        } else {
            logger.severe("Already notified");
        }
    }
    
    /**
     * Resetting a flag lets the next event of that kind send mail again.
     */
    public static synchronized void setNotifiedForIPChange(boolean value) {
        notifiedForIPChange.set(value);
    }
             
    public static synchronized void setNotifiedForStatus(boolean value) {
        notifiedForStatus.set(value);
    }
    
    /**
     * Returns null when the error file is absent or cannot be read.
     */
    public static Properties getErrorPropertiesIfExists() {
		File errFile = new File(DAEUtils.esErrorFilePath);
		if (errFile.exists()) {
			try {
				return FileUtils.readPropertyFile(errFile);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Can't read error properties file", ex);
			}
		} else {
			logger.fine("No err.txt file present");
		}
		return null;
    }
}

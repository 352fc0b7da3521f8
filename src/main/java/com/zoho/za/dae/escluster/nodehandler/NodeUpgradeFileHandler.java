/*
 * On a parent product, schedules a one-shot task five minutes out that copies the ES library jar
 * to each non-master node whose IS_ES_JAR_UPDATED is "false". Each node whose copy succeeds is
 * marked updated and then restarted. The executor is shut down after the single run.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterActions;
import com.zoho.za.dae.escluster.clusterhandler.RequestHandler;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeUpgradeFileHandler {

    public static final Logger LOGGER = Logger.getLogger(NodeUpgradeFileHandler.class.getName());

    /**
     * Kept in a field so the scheduled task can shut its own executor down when it finishes.
     */
    private static ScheduledExecutorService updateRemoteNodesService = null;

    public static void startRemoteNodesUpdate() {
        if(DAEUtils.isParentProduct) {
            updateRemoteNodesService = Executors.newSingleThreadScheduledExecutor();
            updateRemoteNodesService.schedule(NodeUpgradeFileHandler::updateRemoteNodes, 5, TimeUnit.MINUTES);
        }
    }

    private static void updateRemoteNodes() {
        try {
            ArrayList<NodeConfiguration> props = NodeConfiguration.getRemoteNodesProperties("IS_ES_JAR_UPDATED", "false");
            String src = DAEUtils.daEfolderPath +File.separator+"lib" + File.separator + "elasticsearch-5.6.4.jar";    //No I18N
            for(NodeConfiguration prop : props) {
                LOGGER.info("Started updating ES Jars in node " + prop.getNodeName());
                replaceESJars(src, prop);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while Upgrading ES Remote nodes " +e.getMessage(),e);
        } finally {
            // Runs even when the lookup or a copy throws, so the executor thread always ends after
            // one pass.
            updateRemoteNodesService.shutdown();
        }
    }

    private static void replaceESJars( String src, NodeConfiguration prop) {
        // The match on "WINDOWS" is exact and case-sensitive. Any other OS value is handled as
        // Linux.
        boolean isWinServer = prop.getOS().equals("WINDOWS");
        BaseESOSHandler esHandler = isWinServer ? new WindowsESHandler() : new LinuxESHandler();

        try {
            String dest = isWinServer ? prop.getDirectory()+ File.separator+"ES" + File.separator+"lib": prop.getDirectory() + "/"+"ES" + "/" + "lib";
            // The flag is set only after a successful copy, so nodes whose copy fails keep "false"
            // and stay selectable by a later pass. The restart follows the flag write.
            if(esHandler.copyFile(prop, src, dest)) {
                NodeConfiguration.updateColoumnByNodeName(prop.getNodeName(),"IS_ES_JAR_UPDATED", "true");
                ESClusterActions.executeAction(RequestHandler.Action.RESTART , prop);
            } else {
                prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_UPGRADING_SERVICE));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while upgrading ES jars in node "+prop.getNodeName(),e);
        }
    }
}

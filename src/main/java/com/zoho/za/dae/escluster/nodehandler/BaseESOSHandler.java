package com.zoho.za.dae.escluster.nodehandler;

import org.json.JSONObject;

/**
 * Each call takes the NodeConfiguration of the node it acts on and reports its outcome as a
 * JSONObject.
 */
public interface BaseESOSHandler {
    /**
     * Delete the node from cluster.
     */
    JSONObject deleteNode(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * Install and add node to cluster.
     *
     * @param nodeConfiguration instance of {@link NodeConfiguration}
     */
    JSONObject addNode(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * Start ES server
     *
     * @param nodeConfiguration instance of {@link NodeConfiguration}
     */
    JSONObject startServerFun(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * Stop ES server
     *
     * @param nodeConfiguration instance of {@link NodeConfiguration}
     */
    JSONObject stopServerFun(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * this method used to edit node configuration.
     *
     * @param nodeConfiguration instance of {@link NodeConfiguration}
     */
    JSONObject editConfiguration(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * verify credentials and IPs of node while installation.
     *
     * @param nodeConfiguration instance of {@link NodeConfiguration}
     */
    JSONObject verifyCredentials(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * this method used to update static setting .
     */
    JSONObject updateStaticSettings(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * this method used to retry the current installation.
     */
    JSONObject retryInstallation(NodeConfiguration nodeConfiguration) throws Exception;
    /**
     * this method used to update JVM options in current ES installation node.
     *
     * @param jsonObject        which includes options and values which need to override current ES JVM options in installation node.
     */
    JSONObject updateJVMOptions(NodeConfiguration nodeConfiguration, JSONObject jsonObject) throws Exception;
    /**
     * Decides whether the node's Java can run ES and may throw on failure to run the check.
     */
    boolean javaCompatibilityCheck(NodeConfiguration nodeConfiguration)throws Exception;
    /**
     * Unlike the check above, this one declares no checked exception.
     */
    boolean checkProductJRECompatibility(NodeConfiguration nodeConfiguration);
    /**
     * Reports whether the folders named in the configuration have the needed permissions.
     */
    JSONObject checkFolderPermission(NodeConfiguration nodeConfiguration);
    /**
     * Checks the node's IP settings before or during installation.
     */
    JSONObject checkIPconfig(NodeConfiguration nodeConfiguration) throws Exception;

    /**
     * Declares no checked exception, so failures must come back in the returned JSONObject.
     */
    JSONObject revert(NodeConfiguration nodeConfiguration);

    /**
     * Copies sourcePath to targetPath for the node and returns whether the copy worked.
     */
    boolean copyFile(NodeConfiguration nodeConfiguration,String sourcePath,String targetPath) throws Exception;
}

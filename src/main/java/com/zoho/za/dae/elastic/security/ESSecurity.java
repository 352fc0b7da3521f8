/*
 * Prepares and completes Search Guard security around an Elasticsearch node start. When security
 * is on, preStartElasticsearch rereads the DAE properties and obtains certificates, either from
 * the parent product or by running the generate script and setting a random admin password hash.
 * It validates them, stores the node and client DNs on the ESConfiguration and writes the client
 * DN into the Search Guard YAML files. postStartElasticsearch later runs sgadmin on a background
 * thread to push that configuration, reading the flag preStart last refreshed. Transport client
 * Settings can be built with or without the certificate paths.
 */
package com.zoho.za.dae.elastic.security;

import com.floragunn.searchguard.tools.Hasher;
import com.manageengine.ads.fw.agent.installation.CreateProcessHandler;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.elastic.ESConfiguration;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.dae.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;

public class ESSecurity{

	/**
	 * For logging the message.
	 */
	private static Logger logger=Logger.getLogger(ESSecurity.class.getName());

    /**
     * Type keys that select a rewrite rule in replaceDNsInFile; ADMIN is used for both the
     * role-mapping and the internal-users files.
     */
    private static final String NODE= "node";

    private static final String ADMIN ="admin";
    private static final String PASSWORD = "password";

    /**
     * Set when the class loads and refreshed by each preStartElasticsearch; Boolean.valueOf gives
     * false when the property is missing.
     */
    private static Boolean securityEnabled = Boolean.valueOf(Node.getDaeProperties().getProperty("node.security.enabled"));

    /**
     * Matches a space or any of these shell-special characters; paths containing one are quoted
     * when command lines are built.
     */
    public static Pattern spChar = Pattern.compile("[`~!@#$%^& '(){}\\[\\];]");

	/**
	 * Returns true without touching certificates when security is off. Returns false only when the
	 * final validation or the DN write-up fails; failures inside the regeneration branch are
	 * thrown instead.
	 */
	public static Boolean preStartElasticsearch(ESConfiguration configuration) throws Exception {

		logger.info("ES Security PreStart Called");

        System.setProperty("sg.display_lic_none", "true");
        // Makes the JDK refuse client-initiated TLS renegotiation for this process.
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
        Node.reloadDaeProperties();
        securityEnabled = Boolean.valueOf(Node.getDaeProperties().getProperty("node.security.enabled"));
        if (securityEnabled) {
            Properties daeprops = Node.getDaeProperties();
            String useCustomCert = daeprops.getProperty("use_custom_certificates");

            // With use_custom_certificates=true, fetching and generation are skipped and the
            // existing files go straight to the final validation below.
            if(useCustomCert == null || !useCustomCert.equalsIgnoreCase("true")) {
                // Only an unbundled, integrated install fetches from the parent product; a failed
                // fetch is only logged, and the validation that follows then falls back to
                // generation.
                if(!DAEUtils.isBundled && configuration.isIntegrated()){
                    logger.info("Getting the certificates from log360");
                    boolean getCertificates = ESCertificatesUtil.setupCertificatesFromParentProduct();
                    if(!getCertificates){
                        logger.severe("ES Security: Failed to get the certificates from ParentProduct");
                    }
                }
                // Any validation failure or exception leads to regeneration: delete the set,
                // launch the generate script without waiting for its output, wait for all six
                // files, then write a new random admin password hash.
                try {
                    if (!ESCertificatesUtil.validateCertificates()) {
                        throw new Exception("Failed to validate Certificates ");
                    }
                } catch (Exception e) {
                    logger.severe("ES Security: Failed to Verify certificates");
                    ESCertificatesUtil.deleteCertificates();
                    boolean generateCertificates = executeBatchFile(ESCertificatesUtil.getCommandsToGenerateCertificates(),false);
                    if (!generateCertificates) {
                        throw new Exception("unable to generateCertificates");
                    }
                    // Deadline of 60,000 ms; since the script was started with checkForResponse
                    // false, file presence is the only completion signal available here.
                    long endTimeMillis = System.currentTimeMillis() + 60_000;
                    while (!ESCertificatesUtil.certificateFilesExists()) {
                        if (System.currentTimeMillis() > endTimeMillis) {
                            throw new Exception("Unable to generate Certificates. Timeout while checking for certificates");
                        }
                    }
                    if (!setDynamicPassword()) {
                        throw new Exception("Unable to set Dynamic Password");
                    }

                }
            }
				// Runs for fetched, generated and custom certificates alike.
				try {
					if (!ESCertificatesUtil.validateCertificates()) {
                        logger.severe("Failed to validate Certificates ");
                        throw new Exception("Failed to validate Certificates ");
                    }
                    String nodeDN = ESCertificatesUtil.getNodeCertificateDN();
                    String hostDN = ESCertificatesUtil.getHostCertificateDN();
                    configuration.setNodeDN(nodeDN);
                    configuration.setHostDN(hostDN);

                    // The client DN goes into the role mapping as a YAML list item ("    - " plus
                    // DN) and into the internal users file as a user key (DN plus colon); each
                    // call returns true when a CN= line was replaced, so the negations mean "not
                    // updated".
                    Boolean nodeFileUpdated = !uploadRolesAndMappingInFile("    - " + hostDN, null);
                    Boolean userFileUpdated = !updateUserInfoInFiles(hostDN + ":", null);

                    // Non-short-circuit OR; both updates already ran above, and this only decides
                    // whether to log.
                    if (nodeFileUpdated | userFileUpdated) {
                        logger.info("Some Files not updated");
                    }
				} catch (Exception e) {
					e.printStackTrace();
					logger.severe("Certificate Validation Failed"+e.getMessage());
					return false;
				}
		}
		return true;
	}

	/**
	 * When enabled, the sgadmin load runs on its own thread, so the returned true does not mean
	 * the configuration has been loaded.
	 */
	public static Boolean postStartElasticsearch() throws Exception {
		logger.info("ES Security postStart Called");

        if(securityEnabled) {
            loadConfiguration();
            return true;
        }
        return true;
	}

	/**
	 * Draws 15 characters from upper-case, lower-case, digit and symbol sets with SecureRandom,
	 * hashes them with Search Guard's Hasher and writes "  hash: " plus the hash over the first
	 * hash line of the internal users file. The plain password is neither stored nor returned;
	 * false means no hash line was found.
	 */
	private static boolean setDynamicPassword() throws IOException {
		String charsUpper = "ABCDEFGHIJKLMNOPQUSTUVWXYZ";
		String characters = charsUpper + charsUpper.toLowerCase() + "1234567890" + "!@#$%^&*()";
		String dynamicPassword = RandomStringUtils.random(15, 0, 0, false, false, characters.toCharArray(), new SecureRandom());

		byte[] password = dynamicPassword.getBytes();
		String hashedPass = Hasher.hash(password);

		StringBuilder hashEntry = new StringBuilder();
		hashEntry.append("  hash: ");
		hashEntry.append(hashedPass);


		if(!updateUserInfoPasswordInFile(hashEntry.toString(), null)){
			return false;
		}
		return true;
	}

	/**
	 * Starts a new thread that runs sgadmin with response checking; the outcome is only logged,
	 * never returned to the caller.
	 */
	public static void loadConfiguration() // searchguard configuration load
	{
		new Thread() {
			@Override
			public void run(){
				logger.info("Trying to load configuration");
				ArrayList<String> commandsToLoad = getCommandsToLoad();
				boolean started = executeBatchFile(commandsToLoad,true);
				if(!started)
				{
					logger.severe("Configuration Failed to load");
				}
				else
				{
					logger.info("Configuration loaded");
				}
			}
		}.start();
	}

	/**
	 * On Windows, CreateProcessHandler runs the command; with checkForResponse set, success
	 * requires the output text to contain "Done with success", otherwise true is returned once
	 * execute completes without throwing. Elsewhere the process is started through
	 * Utils.executeCmd and waited for. Any exception gives false.
	 */
	private static Boolean executeBatchFile(ArrayList commandsToLoad, boolean checkForResponse) {
		String[] cmd = new String[commandsToLoad.size()];
		commandsToLoad.toArray(cmd);
		try
		{
			logger.info("executing bat file "+commandsToLoad);
			if(DAEUtils.getIsWindows())
			{
				ProcessResponse resp = new CreateProcessHandler(cmd,checkForResponse).execute();
				if(checkForResponse)
				{
					logger.info(resp.toString());
					return resp.toString().contains("Done with success");
				}
			}
			else
			{
				Process process = Utils.executeCmd(commandsToLoad);
				process.waitFor();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Assembles the sgadmin call: the sgconfig directory after -cd, the -icl and -nhnv flags, the
	 * root CA, client certificate and key paths, then the host and transport port of the running
	 * configuration, -ff and --accept-red-cluster. One quoting decision, made from daeFolderPath,
	 * applies to every path in the list.
	 */
	private static ArrayList<String> getCommandsToLoad() {
		ArrayList<String> list = new ArrayList<>();
		String daeFolderPath = DAEUtils.daEfolderPath;
		String quotes = "";
		if(spChar.matcher(daeFolderPath).find())
		{
			quotes = "\"";
			if(DAEUtils.getIsWindows())
			{
				list.add("CALL");
			}
		}
		if(DAEUtils.getIsWindows()) {
			list.add(quotes + daeFolderPath + File.separator + "plugins" + File.separator + "search-guard-5"
					+ File.separator + "tools" + File.separator + "sgadmin.bat" + quotes);
		}
		else
		{
			list.add(quotes + daeFolderPath + File.separator + "plugins" + File.separator + "search-guard-5"
					+ File.separator + "tools" + File.separator + "sgadmin.sh" + quotes);
		}

		list.add("-cd");
		list.add(quotes + daeFolderPath + File.separator + "plugins" + File.separator + "search-guard-5"
				+ File.separator + "sgconfig" +quotes);
		list.add("-icl");
		list.add("-nhnv");

		list.add("-cacert");
		list.add(quotes + ESCertificatesUtil.rootCACertPath + quotes);
		list.add("-cert");
		list.add(quotes + ESCertificatesUtil.clientCertPath + quotes);
		list.add("-key");
		list.add(quotes + ESCertificatesUtil.clientKeyPath + quotes);
		list.add("-h");
		list.add(String.valueOf(Elasticsearch.getConfiguration().getHostIP()));
		list.add("-p");
		list.add(String.valueOf(Elasticsearch.getConfiguration().getTcpport()));
		list.add("-ff");
		list.add("--accept-red-cluster");

		return list;
	}

	/**
	 * Uses the NODE rule on elasticsearch.yml, appending DN entries under the nodes_dn and
	 * admin_dn keys.
	 */
	private static Boolean updateYMLConfig(String hostDN, String nodeDN) throws IOException {
	    String oldFileName =DAEUtils.daEfolderPath+File.separator+"config"+File.separator+"elasticsearch.yml";
		return replaceDNsInFile(hostDN, nodeDN, oldFileName,NODE);
	}

	/**
	 * ADMIN rule on sg_internal_users.yml: every line containing CN= is replaced by the given
	 * text.
	 */
	private static Boolean updateUserInfoInFiles(String hostDN, String nodeDN) throws IOException {
	    String oldFileName =DAEUtils.daEfolderPath+File.separator+"plugins"+File.separator+"search-guard-5"
				+File.separator+"sgconfig"+File.separator+"sg_internal_users.yml";
		return replaceDNsInFile(hostDN, nodeDN, oldFileName,ADMIN);
	}

	/**
	 * Same internal users file, but the PASSWORD rule replaces only the first line containing
	 * "hash".
	 */
	private static Boolean updateUserInfoPasswordInFile(String hostDN, String nodeDN) throws IOException {
		String oldFileName =DAEUtils.daEfolderPath+File.separator+"plugins"+File.separator+"search-guard-5"
				+File.separator+"sgconfig"+File.separator+"sg_internal_users.yml";
		return replaceDNsInFile(hostDN, nodeDN, oldFileName,PASSWORD);
	}

	/**
	 * ADMIN rule on sg_roles_mapping.yml.
	 */
	private static Boolean uploadRolesAndMappingInFile(String hostDN, String nodeDN) throws IOException {
	    String oldFileName =DAEUtils.daEfolderPath+File.separator+"plugins"+File.separator+"search-guard-5"
				+File.separator+"sgconfig"+File.separator+"sg_roles_mapping.yml";
		return replaceDNsInFile(hostDN, nodeDN, oldFileName,ADMIN);
	}

    /**
     * Rewrites a file in place while holding a file lock: reads all lines through the locked
     * channel, applies the type's rule to each line, then truncates the file and writes the
     * rebuilt text. Returns true if any line matched, and false if none did or the lock could not
     * be taken. Lines are rejoined with \n, so the output ends with a newline whatever the
     * original line endings were.
     */
    private static Boolean replaceDNsInFile(String toReplace, String nodeDN, String fileName, String type) throws IOException {
		boolean flag = false;

		BufferedReader br = null;
		BufferedWriter bw = null;
		RandomAccessFile file = new RandomAccessFile(fileName, "rw");
		FileChannel channel = file.getChannel();
		FileLock	lock = FileUtils.getLockForFile(channel, fileName);
				// Without the lock nothing is read or written.
				if (lock == null) {
					logger.severe("Failed to get the lock for file "+fileName);
					return false;
				}
		InputStream inputStream = Channels.newInputStream(channel);
		OutputStream outputStream = Channels.newOutputStream(channel);
		String line;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			bw = new BufferedWriter(new OutputStreamWriter(outputStream));
			while ((line = br.readLine()) != null) {
				switch (type) {

					// Example: with toReplace "    - CN=host,OU=x", a line "  - CN=old" becomes
					// exactly that text; lines without CN= pass through unchanged.
					case ADMIN:
						if(line.contains("CN=")){
							line = toReplace;
							flag = true;
						}
						break;
					// At each marker line the following input line is consumed and a "- DN" entry
					// is appended after the marker, so each marker is expected to be followed by
					// exactly one list item.
					case NODE:
						if (line.contains("searchguard.nodes_dn:")) {
							line +="\n";
							br.readLine();
							line +="- "+nodeDN;
							flag=true;
						}
                        if (line.contains("searchguard.authcz.admin_dn:")) {
							line +="\n";
							br.readLine();
							line +="- "+toReplace;
							flag=true;
						}
						break;
					case PASSWORD:
						// flag limits replacement to the first hash line; this case falls through
						// to default, which only breaks.
						if (line.contains("hash") && !flag ) {
							line = toReplace;          // update the config
							flag=true;
						}
                    default:
                        break;
				}
				stringBuilder.append(line + "\n");
			}

			// Reading moved the channel to the end; rewinding and truncating first makes the new
			// text replace the old content completely.
			channel.position(0);
			file.setLength(0);
			bw.write(stringBuilder.toString());
			bw.flush();
		} catch (Exception e) {
			throw e;
		}
		finally {
			FileUtils.releaseLock(lock, channel, fileName);
			try {
				br.close();
			} catch (IOException e) {
			}
			try {
				bw.close();
			} catch (IOException e) {
			}
		}
		return flag;
	}

	/**
	 * Secured client Settings: the cluster name from the properties plus the current root CA,
	 * client certificate and key paths, with hostname resolution and verification turned off.
	 */
	public static Settings getSettingsWithCertConfiguration() {
	    return getSettingsWithCertConfiguration(Node.getDaeProperties().getProperty("node.transport.clustername"),
				ESCertificatesUtil.rootCACertPath, ESCertificatesUtil.clientCertPath, ESCertificatesUtil.clientKeyPath
				);
	}

	private static Settings getSettingsWithCertConfiguration(String clusterName, String rootCACertPath,
															 String clientCertPath, String clientKeyPath) {
		Settings settings=Settings.builder()
				.put("cluster.name", clusterName)
				.put("searchguard.ssl.transport.pemcert_filepath", clientCertPath)
				.put("searchguard.ssl.transport.pemtrustedcas_filepath", rootCACertPath)
				.put("searchguard.ssl.transport.resolve_hostname", false)
				.put("searchguard.ssl.transport.enforce_hostname_verification", false)
				.put("searchguard.ssl.transport.pemkey_filepath", clientKeyPath)
				.build();
		return settings;
	}

	/**
	 * Settings carrying only the cluster name, for use when security is off.
	 */
	public static Settings getSettingsWithOutCertConfiguration() {
		return getSettingsWithOutCertConfiguration(Node.getDaeProperties().getProperty("node.transport.clustername"));
	}
	public static Settings getSettingsWithOutCertConfiguration(String clusterName){
		Settings settings=Settings.builder()
				.put("cluster.name", clusterName)
				.build();
		return settings;
	}


	/**
	 * Reflects the value read at class load or by the last preStartElasticsearch, not what
	 * setSecurityEnabled later writes.
	 */
	public static Boolean isSecurityEnabled() {
		return securityEnabled;
	}

	/**
	 * Persists the setting through ElasticUtils but leaves the in-memory flag unchanged until the
	 * next preStart; an IOException gives false.
	 */
	public static Boolean setSecurityEnabled(Boolean securityEnabled) {
		try {
			return ElasticUtils.setSecurityEnableDisableToFile(securityEnabled);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks the connection through Elasticsearch.testTransportClientConnection, not through the
	 * given client, then deletes the searchguard index; any failure is logged and swallowed.
	 */
	public static void deleteSearchGuardIndex(Client client) {
		try
		{
			Elasticsearch.testTransportClientConnection();
		}
		catch(Exception e)
		{
			logger.severe("deleteSearchGuardIndex cannot be complete as Client is not connected");
			return;
		}
		try {
			DeleteIndexResponse delete1 = client.admin().indices().delete(new DeleteIndexRequest("searchguard")).actionGet();
			logger.info("Deleting the searchguard Index. Response :"+delete1.isAcknowledged());
		}
		catch (Exception e)
		{
			logger.info("Exception while Deleting the searchguard Index. :"+e.getMessage());
		}
	}
}

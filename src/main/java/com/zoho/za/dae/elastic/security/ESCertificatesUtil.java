/*
 * Locates, validates, reads and replaces the six PEM certificate and key files (root CA, node,
 * client) kept under the DAE config/certificates folder. Paths are built from the DAE folder when
 * the class loads, and validateCertificates rebuilds the strings before handing the root, client
 * and node paths to CertificateValidator. Certificates come either from the parent product, which
 * returns them over RestAPI as a zip that is unpacked into the folder, or from a generate script
 * whose command line is assembled here for the caller to run. The subject DNs of the node and
 * client certificates are read back for callers.
 */
package com.zoho.za.dae.elastic.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.manageengine.ads.fw.api.RestAPI;
import com.manageengine.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONException;

public class ESCertificatesUtil {
		
	public static final String CERTIFICATE_TYPE_ROOT ="ROOT";
	public static final String CERTIFICATE_TYPE_NODE ="NODE";
	public static final String CERTIFICATE_TYPE_CLIENT ="CLIENT";
	public static final String ROOT_SIGNING_NAME ="SELFSIGNED";
	/**
	 * File names inside the certificates folder; the path fields below and validateCertificates
	 * join each one to the same config/certificates prefix.
	 */
	public static final String CLIENT_CERT_NAME = "client.pem" ;
	public static final String CLIENT_KEY_NAME = "client.key";
	public static final String ROOT_CERT_NAME = "root_ca.pem";
	public static final String ROOT_KEY_NAME = "root_ca.key";
	public static final String NODE_CERT_NAME = "localnode.pem";
	public static final String NODE_KEY_NAME = "localnode.key";


	/**
	 * For logging the message.
	 */
	private static Logger logger=Logger.getLogger(ESCertificatesUtil.class.getName());
	
	/**
	 * Copied from DAEUtils when the class initializes; every path field below is derived from this
	 * value at that moment.
	 */
	public static String daeFolderPath = DAEUtils.daEfolderPath;
	
	
	/**
	 * These strings are public and mutable: validateCertificates reassigns them, and ESSecurity
	 * passes them to sgadmin and to the transport client settings.
	 */
	public static String clientCertPath = ESCertificatesUtil.daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+CLIENT_CERT_NAME ;
	public static String clientKeyPath = ESCertificatesUtil.daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+CLIENT_KEY_NAME ;
	public static String rootCACertPath = ESCertificatesUtil.daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+ROOT_CERT_NAME ;
	public static String rootCAKeyPath = ESCertificatesUtil.daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+ROOT_KEY_NAME ;
	public static String nodeCertPath = ESCertificatesUtil.daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+ NODE_CERT_NAME;
	public static String nodeKeyPath = ESCertificatesUtil.daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+NODE_KEY_NAME;
	
	/**
	 * Built from the initial path strings; validateCertificates reassigns the strings but not
	 * these File objects, so existence checks and deletes use the load-time locations.
	 */
	public static File clientCertPathFile = new File(clientCertPath);
	public static File clientKeyPathFile  = new File(clientKeyPath);
	public static File rootCACertPathFile  = new File(rootCACertPath);
	public static File rootCAKeyPathFile   = new File(rootCAKeyPath);
	public static File nodeCertPathFile  = new File(nodeCertPath);
	public static File nodeKeyPathFile   = new File(nodeKeyPath);

	
	/**
	 * True only when all six files are present; ESSecurity polls this after launching the generate
	 * script to detect when its output exists.
	 */
	static boolean certificateFilesExists() {
		return clientCertPathFile.exists()  && clientKeyPathFile.exists() && rootCACertPathFile.exists() && rootCAKeyPathFile.exists() && nodeCertPathFile.exists() && nodeKeyPathFile.exists();	
	}
	
	/**
	 * The result is the AND of all six deletes, so it is false whenever any file was already
	 * absent; the callers in this document ignore it.
	 */
	public static boolean deleteCertificates()
	{
		// non-short-circuit so every file is attempted even if one is missing
		return clientCertPathFile.delete()  & clientKeyPathFile.delete() & rootCACertPathFile.delete() & rootCAKeyPathFile.delete() & nodeCertPathFile.delete() & nodeKeyPathFile.delete();
	}

	/**
	 * Reads through a fresh File built from the current nodeCertPath string, so it follows any
	 * reassignment made by validateCertificates, unlike nodeCertPathFile.
	 */
	public static String getNodeCertificateDN() throws CertificateException
	{
		X509Certificate nodeCert = CertificateValidator.readX509Certificate(new File(nodeCertPath));
		return getCertificateDN(nodeCert).toString();
	}
	
	/**
	 * Same as the node DN but for the client certificate, whose DN ESSecurity writes into the
	 * Search Guard admin entries.
	 */
	public static String getHostCertificateDN() throws CertificateException
	{
		X509Certificate hostCert = CertificateValidator.readX509Certificate(new File(clientCertPath));
		return getCertificateDN(hostCert).toString();
	}
	
	/**
	 * The subject principal's toString is the DN text that callers store on the configuration and
	 * write into YAML.
	 */
	private static  Principal  getCertificateDN(X509Certificate cert) {
		return cert.getSubjectDN();   
	}
	
	/**
	 * Rebuilds all six path strings from the current daeFolderPath so a changed folder is picked
	 * up, then validates the root, client and node certificates; the key paths are rebuilt but not
	 * passed to the validator.
	 */
	static boolean validateCertificates() throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, NoSuchProviderException, InvalidKeyException, SignatureException
	{
		clientCertPath = daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+CLIENT_CERT_NAME ;
		clientKeyPath = daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+CLIENT_KEY_NAME ;
		rootCACertPath = daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+ROOT_CERT_NAME ;
		rootCAKeyPath = daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+ROOT_KEY_NAME ;
		nodeCertPath = daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+NODE_CERT_NAME;
		nodeKeyPath = daeFolderPath+File.separator+"config"+File.separator+"certificates"+File.separator+NODE_KEY_NAME;
		return CertificateValidator.validateCertificates(rootCACertPath ,clientCertPath ,nodeCertPath );
	}
	
	/**
	 * Builds the argument list for the certificate-generation script, with the product folder as
	 * its one argument. On Windows the list starts with start, /B and an empty title so the batch
	 * runs without a new window; elsewhere it begins with the .sh path. Example on Windows with a
	 * space in the path: start, /B, "", CALL, then the quoted .bat path and the product path.
	 */
	static ArrayList<String> getCommandsToGenerateCertificates()throws JSONException, IOException
	{
		ArrayList<String> list = new ArrayList<>();
		String quotes = "\"";
		String filePath;
		
		filePath = (daeFolderPath+File.separator+"bin"+File.separator+"generateCertificates.bat");
		if(DAEUtils.getIsWindows())
		{
			list.add("start");
			list.add("/B");
			list.add("\"\""); // start takes the first quoted argument as the title, so pass a blank one.
		}
		else
		{
			filePath = (daeFolderPath+File.separator+"bin"+File.separator+"generateCertificates.sh");
		}
		filePath = new File(filePath).getCanonicalPath().toString(); // canonical form expands Windows 8.3 short names.
		// Paths containing a space or a character from ESSecurity.spChar are wrapped in double
		// quotes, and on Windows CALL is placed before a quoted batch path.
		if(ESSecurity.spChar.matcher(filePath).find())
		{
			filePath = quotes+filePath+quotes;
			if(DAEUtils.getIsWindows())
			{
				list.add("CALL");
			}
		}
		list.add(filePath);
		String productPath = DAEUtils.PRODUCT_FOLDER_PATH;
		if(ESSecurity.spChar.matcher(productPath).find())
		{
			productPath = quotes + productPath + quotes;
		}
		list.add(productPath);
		return list;
	}
	
	/**
	 * Finds the parent product's row by its sequence number, then asks that product over RestAPI
	 * for its ES certificates, sending this product's name and sequence number. Returns false if
	 * no row matches or anything throws. True means the zip was received and unpacked without
	 * error, not that the certificates are valid.
	 */
	public static boolean setupCertificatesFromParentProduct()
    {
        Object parentProduct = null;
        try
        {
            parentProduct=ESClusterUtil.getParentProductSeqNumber();
            Criteria crit = new Criteria(Column.getColumn("ADSProductDetails","SEQUENCE_ID"),parentProduct,QueryConstants.EQUAL);
            Persistence persistenceLite = CommonUtil.getPersistence(new boolean[] { true });

            DataObject dobj = persistenceLite.get("ADSProductDetails", crit);
            if(dobj.isEmpty())
            {
                return false;
            }
            Properties params = new Properties();
            params.setProperty("PRODUCT_NAME",CommonUtil.getProductName());
            params.setProperty("ACTION","GET_ES_CERTIFICATES");
            params.setProperty("PRODUCT_SEQ_NO",ProductUniqueSeqGenerator.getCurrentSeqNumber());
            RestAPI api = new RestAPI();
            // PRODUCT_ID is cast to Long, so the column must hold a Long; the response bytes are
            // treated as a zip archive by extractCertificates.
            byte[] connectionData = api.getConnectionData((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), "PRODUCT_INTEGRATION_INFO", params);
                extractCertificates(connectionData);
            return true;
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

	
	/**
	 * Deletes the six known files, makes sure the folder exists, then writes each zip entry under
	 * its own name, copying 2048 bytes at a time. createNewFile returns false for an existing
	 * file, so a duplicate entry name or a leftover file outside the six aborts with an
	 * IOException, possibly after earlier entries were written.
	 */
	private static void extractCertificates(byte[] response) throws Exception
	{
		deleteCertificates();
	    final int BUF_SIZE = 2048;
		File certFolder= new File(DAEUtils.daEfolderPath+File.separator+"config"+File.separator+"certificates");
		if(!certFolder.exists())
		{
			certFolder.mkdirs();
		}
		 ZipInputStreamWrapper zipInputStream = null;
	        try {
	            zipInputStream = new ZipInputStreamWrapper(new BufferedInputStream(new ByteArrayInputStream(response)),new ZipSanitizerRule());
	            ZSecZipEntry zipEntry;
	            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
	            	File certificateFile = new File(DAEUtils.daEfolderPath+ File.separator + "config" + File.separator + "certificates", zipEntry.getName());
	                if (certificateFile.createNewFile()) {
	                	logger.info("Got the certificate from log360 :" + zipEntry.getName());
	                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(certificateFile))) {
	                        final byte[] buffer = new byte[BUF_SIZE];
	                        for (int len = 0; (len = zipInputStream.read(buffer, 0, BUF_SIZE)) > 0; ) {
	                            bufferedOutputStream.write(buffer, 0, len);
	                        }
	                    }
	                }
	                else {
	                    throw new IOException("Can't create file");
	                }
	            }

	        } finally {
	            // Close failures are swallowed so they cannot replace an exception thrown from the
	            // loop.
	            if (zipInputStream != null) {
	                try {
	                	zipInputStream.close();
	                } catch (IOException e) {
	                }
	            }
	        }
	
	}
}

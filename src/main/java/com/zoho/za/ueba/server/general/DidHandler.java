/*
 * Keeps the RMP_DID value in the SYSTEMPARAMS table and caches it in the uebaDid field of one
 * lazily created instance. insertDidToDb is the public entry point. When neither the cache nor the
 * database holds a value, it reads the "did" property from the customer info file. If that value
 * is non-empty, it adds it as a new SYSTEMPARAMS row and caches it. Failures are logged and
 * swallowed, and the cache stays as it was.
 */
package com.zoho.za.ueba.server.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DidHandler {

    private DidHandler() {
    }
    private static DidHandler instance = null;

    /**
     * Creates the instance on the first call and returns it afterwards, so the cached DID lives on
     * that one object.
     */
    public static DidHandler getInstance() {
        if (instance == null) {
            instance = new DidHandler();
        }
        return instance;
    }
	/**
	 * Cached DID, where an empty string means not yet known.
	 */
	public String uebaDid = "";
    private static final String PARAM_NAME = "RMP_DID";
	public static final String CUSTOMER_INFO_FILE_NAME = "..\\logs\\customerInfo.txt";
    /**
     * Method to get Did Value
     * @return did value
     */
    private String getDid() {
        try {
			LogWriter.GENERAL.info("Reading Did from DB");
			// comparator 0 is an equality match
			Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), PARAM_NAME, 0, false);
			// Fetches the SYSTEMPARAMS rows whose PARAM_NAME equals RMP_DID, and the first row's
			// PARAM_VALUE becomes the cache.
			DataObject dataObject = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
			if (!dataObject.isEmpty()) {
				uebaDid = dataObject.getFirstValue("SYSTEMPARAMS", "PARAM_VALUE").toString();
			}
		} catch (Exception e) {
            LogWriter.GENERAL.severe("Exception in getDid "+ LogWriter.getStackTrace(e));
        }
        // If no row matches or the query throws, the cached value is returned unchanged, which is
        // "" when nothing was cached before.
        return uebaDid;
    }

	/**
	 * Method to get did saved in customerinfo.txt or empty string
	 * @return did if present, else empty string
	 */
	private String getDidFromFile() {

		// This local shadows the field, so reading the file never changes the cache by itself.
		String uebaDid = "";

		try {
			Properties prop = new Properties();
			InputStream input = new FileInputStream(CUSTOMER_INFO_FILE_NAME);

			// load a properties file
			prop.load(input);

			uebaDid = prop.getProperty("did");
			// getProperty gives null when the key is absent, and mapping it to "" lets the caller
			// test with equals("") alone.
			uebaDid = uebaDid == null ? "" : uebaDid;
			input.close();
		} catch (Exception e) {
			LogWriter.GENERAL.severe("Exception in getDidFromFile "+ LogWriter.getStackTrace(e));
		}

		return uebaDid;
	}

    /**
    * Method to get did value and insert it into db
    */
    public void insertDidToDb() {
        try {
            
            LogWriter.GENERAL.info("rmpDid "+uebaDid);
            
            // getDid runs only when the cache is empty, and it fills the cache as a side effect. A
            // DID already in the database therefore skips the file read and the insert.
            if(uebaDid.equals("") && getDid().equals("")){

				String rmpDidFromFile = getDidFromFile();

				if (!rmpDidFromFile.equals("")) {
					LogWriter.GENERAL.info("Inserting DID into system params " + uebaDid);
                    Row row = new Row("SYSTEMPARAMS");
				    row.set("PARAM_NAME", PARAM_NAME);
				    row.set("PARAM_VALUE", rmpDidFromFile);
				    DataObject dataObject = new WritableDataObject();
				    dataObject.addRow(row);
				    CommonUtil.getPersistence().add(dataObject);
				    // The cache is set only after add succeeds, so a failed insert leaves it empty
				    // and a later call tries again.
				    uebaDid = rmpDidFromFile;
				}
            }
        } catch (Exception e) {
            LogWriter.GENERAL.severe("Exception in insertDid "+ LogWriter.getStackTrace(e));
        }
    }
}

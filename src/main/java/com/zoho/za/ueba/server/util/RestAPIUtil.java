/*
 * Wraps RestAPI calls in retry logic, creating a fresh RestAPI for each attempt and returning its
 * response text. executeWithRetry rethrows the last failure, while executeWithRetryCatch logs it
 * and returns null.
 */
package com.zoho.za.ueba.server.util;

import com.manageengine.ads.fw.api.RestAPI;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Properties;

public class RestAPIUtil {

	private RestAPIUtil() {

	}

	/**
	 * Two attempts at most: count becomes 1 after the first failure (1 < 2, retry) and 2 after the
	 * second (not < 2, give up).
	 */
	public static String executeWithRetry(int productId, String apiName, Properties properties) throws Exception {
		return executeWithRetry(productId, apiName, properties, 2, 0);
	}

	public static String executeWithRetry(long productId, String apiName, Properties properties, int maxRetry, int count) throws Exception {
		RestAPI cntAPI = new RestAPI();
		try {
			cntAPI.execute(productId, apiName, properties);
			return cntAPI.getResponseText();
		} catch (Exception ex) {
			// A refused connection or a read timeout is not retried and goes straight to logging
			// and rethrow.
			if ((++count < maxRetry) && !ex.getMessage().contains("Connection refused: connect") && !ex.getMessage().contains("Read timed out")) {
				return executeWithRetry(productId, apiName, properties, maxRetry, count);
			}
			LogWriter.EXCEPTION.info("Exception in RestAPI excute, Message : " + ex.getMessage());
			LogWriter.EXCEPTION.severe("Exception in RestAPI excute StackTrace : " + LogWriter.getStackTrace(ex));
			throw ex;
		}
	}

	public static String executeWithRetryCatch(int productId, String apiName, Properties properties) throws Exception {
		return executeWithRetryCatch(productId, apiName, properties, 2, 0);
	}

	public static String executeWithRetryCatch(long productId, String apiName, Properties properties, int maxRetry, int count) throws Exception {
		RestAPI cntAPI = new RestAPI();
		try {
			cntAPI.execute(productId, apiName, properties);
			return cntAPI.getResponseText();
		} catch (Exception ex) {
			// Unlike executeWithRetry, a read timeout is retried here; only a refused connection
			// stops at once.
			if ((++count < maxRetry) && !ex.getMessage().contains("Connection refused: connect")) {
				return executeWithRetryCatch(productId, apiName, properties, maxRetry, count);
			}
			LogWriter.EXCEPTION.info("Exception in RestAPI excute, Message : " + ex.getMessage());
			LogWriter.EXCEPTION.severe("Exception in RestAPI excute StackTrace : " + LogWriter.getStackTrace(ex));
			return null;
		}
	}
}

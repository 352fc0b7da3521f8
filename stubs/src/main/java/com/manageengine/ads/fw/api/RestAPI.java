// Stand-in for the host framework's client of peer products' REST APIs: execute(productId, apiName,
// properties) looks up the product's row in ADSProductDetails (PROTOCOL, HOST, PORT) and POSTs the
// properties as a form to <PROTOCOL>://<HOST>:<PORT>/RestAPI/<apiName>. Values go as given: the
// callers URL-encode them before putting them in. The reply body is kept for getResponseText().
package com.manageengine.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestAPI
{
	private static final Logger LOGGER = Logger.getLogger(RestAPI.class.getName());

	private static final int CONNECT_TIMEOUT_MILLIS = 30000;
	private static final int READ_TIMEOUT_MILLIS = 300000;

	private String responseText;
	private int responseCode = -1;

	public void execute(long productId, String apiName, Properties properties) throws Exception
	{
		responseText = null;
		responseCode = -1;
		String baseURL = getProductURL(productId);
		URL url = new URL(baseURL + "/RestAPI/" + apiName);
		StringBuilder form = new StringBuilder();
		if (properties != null)
		{
			for (Map.Entry<Object, Object> entry : properties.entrySet())
			{
				if (form.length() > 0)
				{
					form.append('&');
				}
				form.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
			}
		}
		byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body);
			}
			responseCode = connection.getResponseCode();
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = in == null ? "" : read(in);
			if (responseCode < 200 || responseCode >= 300)
			{
				throw new Exception("HTTP " + responseCode + " from " + url + (text.isEmpty() ? "" : ": " + text));
			}
			responseText = text;
			LOGGER.log(Level.FINE, "RestAPI {0} of product {1}: HTTP {2}, {3} chars", new Object[] { apiName, productId, responseCode, text.length() });
		}
		catch (java.io.IOException e)
		{
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			throw new Exception(message + " (" + url + ")", e);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	public String getResponseText()
	{
		return responseText;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * <PROTOCOL>://<HOST>:<PORT> of the product's ADSProductDetails row (PROTOCOL defaults to http).
	 */
	static String getProductURL(long productId) throws Exception
	{
		DataObject dataObject = DataAccess.get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
		if (dataObject.isEmpty())
		{
			throw new Exception("Product " + productId + " is not integrated: no ADSProductDetails row");
		}
		Row row = dataObject.getFirstRow("ADSProductDetails");
		Object host = row.get("HOST");
		Object port = row.get("PORT");
		if (host == null || port == null || host.toString().trim().isEmpty())
		{
			throw new Exception("Product " + productId + " has no host or port");
		}
		Object protocol = row.get("PROTOCOL");
		String scheme = protocol == null || protocol.toString().trim().isEmpty() ? "http" : protocol.toString().trim().toLowerCase();
		return scheme + "://" + host.toString().trim() + ":" + port.toString().trim();
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		try (InputStream stream = in)
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = stream.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, count);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}

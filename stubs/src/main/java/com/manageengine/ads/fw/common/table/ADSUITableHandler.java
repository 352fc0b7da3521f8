// Stand-in for the product framework's UI table request entry (registered in the REST registry): answers
// a table's structure and its rows. The table is named by the request JSON ("req" parameter,
// TABLE_NAME); its ADSUITableDetails row names the data model (MODEL_CLASS, an ADSUITableModel) and may
// name a structure provider (STRUCTURE_CLASS).
package com.manageengine.ads.fw.common.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.manageengine.ads.fw.common.table.model.ADSUITableModel;
import com.manageengine.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.manageengine.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSUITableHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static volatile ADSUITableHandler instance = null;

	public static ADSUITableHandler getInstance()
	{
		if (instance == null)
		{
			synchronized (ADSUITableHandler.class)
			{
				if (instance == null)
				{
					instance = new ADSUITableHandler();
				}
			}
		}
		return instance;
	}

	private static JSONObject readRequest(HttpServletRequest request)
	{
		String text = request.getParameter("req");
		if (text == null)
		{
			text = request.getParameter("request");
		}
		return text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	/**
	 * The ADSUITableModel of the table (ADSUITableDetails.MODEL_CLASS).
	 */
	public static ADSUITableModel getTableModel(String tableName) throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().get("ADSUITableDetails", new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0));
		if (dobj.isEmpty())
		{
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.FAILURE);
		}
		Object className = dobj.getFirstValue("ADSUITableDetails", "MODEL_CLASS");
		if (className == null)
		{
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.FAILURE);
		}
		return (ADSUITableModel) Class.forName(className.toString().trim()).getDeclaredConstructor().newInstance();
	}

	/**
	 * Rows of the table: the model answers into the response builder.
	 */
	public String getTableData(HttpServletRequest request, HttpServletResponse response)
	{
		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject requestJSON = readRequest(request);
			ADSUITableModel model = getTableModel(requestJSON.optString("TABLE_NAME", null));
			model.execute(clientRequestHandler, requestJSON, responseBuilder);
		}
		catch (BaseStatusCode e)
		{
			responseBuilder.setStatus(e);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "UI table request failed", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR));
		}
		write(clientRequestHandler, responseBuilder);
		return null;
	}

	/**
	 * Columns of the table.
	 */
	public String getTableStructure(HttpServletRequest request, HttpServletResponse response)
	{
		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			BaseClientTableRequestHandler tableRequest = new BaseClientTableRequestHandler(readRequest(request), clientRequestHandler.getLocale());
			TableUniqueIdentifier identifier = tableRequest.getTableIdentifier();
			responseBuilder.setResponse(ClientTableStructureProviderImpl.getProvider(identifier.getTableName()).getTableStructure(identifier));
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(BaseStatusCode.SUCCESS));
		}
		catch (BaseStatusCode e)
		{
			responseBuilder.setStatus(e);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "UI table structure request failed", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR));
		}
		write(clientRequestHandler, responseBuilder);
		return null;
	}

	private static void write(ClientRequestHandler clientRequestHandler, ResponseBuilder responseBuilder)
	{
		try
		{
			clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
			clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot write the UI table response", e);
		}
	}
}

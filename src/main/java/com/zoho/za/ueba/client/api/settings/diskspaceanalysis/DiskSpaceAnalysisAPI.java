/*
 * Serves the disk space analysis HTTP actions. Each handler wraps the request and response in a
 * ClientRequest, reads its query parameters, passes them with the resource bundle to
 * DiskSpaceAnalysisUtil, and writes the returned JSON or string back. One shared instance is
 * created lazily by getInstance. Exceptions are only logged, so a failed call writes no response
 * of its own.
 */
package com.zoho.za.ueba.client.api.settings.diskspaceanalysis;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceAnalysisAPI
{
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile DiskSpaceAnalysisAPI instance = null;
	
	public static DiskSpaceAnalysisAPI getInstance()
	{
		if(instance == null)
		{
			synchronized (DiskSpaceAnalysisAPI.class) 
			{
				if(instance == null)
					instance = new DiskSpaceAnalysisAPI();
			}
		}
		return instance;
	}

	public void getDiskStorageInfo(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ClientRequest clientRequest = new ClientRequest(request , response);
			// A missing noCache parameter parses to false.
			boolean noCache = Boolean.parseBoolean(request.getParameter("noCache"));
			JSONObject diskStorageInfo = DiskSpaceAnalysisUtil.getDiskStorageInfo(noCache, clientRequest.getRb());
			clientRequest.writeResponse(diskStorageInfo.toString());
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getDirectoryTreeInfo(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ClientRequest clientRequest = new ClientRequest(request , response);
			String parentDir = request.getParameter("directoryPath");
			JSONArray directoryTreeInfo = DiskSpaceAnalysisUtil.getDirectoryTreeInfo(parentDir, clientRequest.getRb());
			clientRequest.writeResponse(directoryTreeInfo.toString());
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getDirectoryTreeSizeInfo(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ClientRequest clientRequest = new ClientRequest(request , response);
			String parentDir = request.getParameter("directoryPath");
			JSONArray directoryTreeSizeInfo = DiskSpaceAnalysisUtil.getDirectoryTreeSizeInfo(parentDir);
			clientRequest.writeResponse(directoryTreeSizeInfo.toString());
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getDiskSpaceReport(HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			ClientRequest clientRequest = new ClientRequest(request , response);
			// startTime is required: if it is missing, parseLong throws, the error is logged, and
			// no response is written. endTime is optional and passed on as null when it is absent.
			Long startTime = Long.parseLong(request.getParameter("startTime"));
			Long endTime = request.getParameter("endTime") != null ? Long.parseLong(request.getParameter("endTime")) : null  ;
			String unit = request.getParameter("unit");
			boolean getLatest = Boolean.parseBoolean(request.getParameter("getLatest"));
			String lineGraphData =  DiskSpaceAnalysisUtil.getDiskSpaceReport(startTime, endTime, unit, getLatest, clientRequest.getRb());
			clientRequest.writeResponse(lineGraphData);
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void deleteFileSystemEntry(HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			ClientRequest clientRequest = new ClientRequest(request , response);
			String fileEntry = request.getParameter("path");
			// The status from deleteFileEntry is wrapped as {"status": true|false}, so the client
			// can tell a failed delete apart from a thrown error, which sends nothing.
			boolean status = DiskSpaceAnalysisUtil.deleteFileEntry(fileEntry);
			JSONObject message = new JSONObject();
			message.put("status", status);
			clientRequest.writeResponse(message.toString());
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}

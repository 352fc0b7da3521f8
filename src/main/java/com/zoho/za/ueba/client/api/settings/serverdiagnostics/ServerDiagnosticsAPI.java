/*
 * Exposes four servlet handlers that each wrap the request and response in a ClientRequest, ask
 * the ServerDiagnosticsUtil singleton for one JSON block of diagnostics, and write its text form
 * back as the response. The health and JVM memory handlers pass a noCache flag from the request,
 * so the caller can bypass the five-minute caches. System info is rendered with the client's
 * locale. Every handler catches any exception and only logs its stack trace.
 */
package com.zoho.za.ueba.client.api.settings.serverdiagnostics;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServerDiagnosticsAPI {

	private static volatile ServerDiagnosticsAPI instance = null;

	/**
	 * Double-checked lazy creation; the volatile field makes the fully built object visible to
	 * threads that skip the lock.
	 */
	public static ServerDiagnosticsAPI getInstance() {
		if (instance == null) {
			synchronized (ServerDiagnosticsAPI.class) {
				if (instance == null) {
					instance = new ServerDiagnosticsAPI();
				}
			}
		}
		return instance;
	}
	
	public void getHealthInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest clientRequest = new ClientRequest(request, response);

			// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
			// other value leaves the cache usable.
			boolean noCache = Boolean.parseBoolean(request.getParameter("noCache"));

			JSONObject healthStatus = ServerDiagnosticsUtil.getInstance().getHealthInfo(noCache);

			clientRequest.writeResponse(healthStatus.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getJVMMemoryInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest clientRequest = new ClientRequest(request, response);

			boolean noCache = Boolean.parseBoolean(request.getParameter("noCache"));

			JSONObject jvmMemoryInfo = ServerDiagnosticsUtil.getInstance().getJVMMemoryInfo(noCache);

			clientRequest.writeResponse(jvmMemoryInfo.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void getSystemInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest clientRequest = new ClientRequest(request, response);

			JSONObject systemInfo = ServerDiagnosticsUtil.getInstance().getSystemInfo(clientRequest.getLocale());

			clientRequest.writeResponse(systemInfo.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void getInstallationInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest clientRequest = new ClientRequest(request, response);

			JSONObject installationInfo = ServerDiagnosticsUtil.getInstance().getInstallationInfo();

			clientRequest.writeResponse(installationInfo.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

}

/*
 * Serves the support page: it prepares community text for the support view, writes product
 * properties as JSON, and lets administrators build and then download a log archive. createLog
 * must run before getLogFile in the same HTTP session, because the archive name it produces is
 * kept in the session attribute fileName and read back from there. Every handler except
 * unspecified writes its own response body and returns null.
 */
package com.zoho.za.ueba.client.api.support;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18N;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.CompressLogFiles;
import com.zoho.za.communityclient.CommunityAction;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SupportAPI {

	/**
	 * Created lazily once; the volatile field and the second null check inside the lock keep
	 * concurrent first callers from building two instances.
	 */
	private static volatile SupportAPI instance = null;

	public static SupportAPI getInstance() {
		if (instance == null) {
			synchronized (SupportAPI.class) {
				if (instance == null) {
					instance = new SupportAPI();
				}
			}
		}
		return instance;
	}

	private static Logger out = Logger.getLogger("ADSLogger");
	static String exePath = null;

	/**
	 * Loads the bundle for the request's locale and passes it, with the session, to the community
	 * helper before naming the support view.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		CommunityAction comAction = new CommunityAction();
		comAction.initCommunityResourceBundle(rb, request.getSession());
		return "support";
	}

	/**
	 * Copies the product properties into a JSON object and writes it as the body; any failure is
	 * only logged, and no body is written.
	 */
	public String getProductDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			Properties props = CommonUtil.getProductDetails();

			JSONObject productDetails = JSONUtil.getJSONObject(props);
			cReq.writeResponse(productDetails.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	@SuppressWarnings("restriction")
	public String createLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ClientRequest cReq = new ClientRequest(request, response);
		ADSResourceBundle rb = cReq.getRb();
		// Non-admins get the localized access-denied text as the body instead of an archive.
		if (!cReq.isAdmin()) {
			cReq.writeResponse(rb.getString("ueba.statuscode.displaytext.accessdenied"));
			return null;
		}
		String homeDir = System.getProperty("server.dir");
		String zipDir = homeDir + "\\logs\\archive";
		// Compresses logs under server.dir into its archive folder; a null return means no archive
		// was made, and the failure text is sent instead of a name.
		String supportFile = CompressLogFiles.compress(homeDir, zipDir);
		if (supportFile != null) {
			// remembered so that getLogFile can stream the archive later
			request.getSession().setAttribute("fileName", supportFile);
			cReq.writeResponse(supportFile);
		} else {
			cReq.writeResponse(rb.getString("ueba.common.text.fail"));
		}
		return null;
	}

	@SuppressWarnings("restriction")
	public String getLogFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		OutputStream outStream = null;
		ClientRequest cReq = new ClientRequest(request, response);
		ADSResourceBundle rb = cReq.getRb();
		if (!cReq.isAdmin()) {
			cReq.writeResponse(rb.getString("ueba.statuscode.displaytext.accessdenied"));
			return null;
		}
		Long userId = cReq.getUserId();
		try {
			HttpSession session = request.getSession();
			// With no earlier createLog in this session there is no file name, so the not-found
			// text is written and nothing is streamed.
			if (session.getAttribute("fileName") == null) {
				CommonUtil.setResponseText(response, "ads.common.text.error.file_not_found");
				return null;
			}
			String supportFile = (String) session.getAttribute("fileName");
			String homeDir = System.getProperty("server.dir");
			String zipFileName = Paths.get(homeDir, "logs", "archive", supportFile).toString();

			try (InputStream in = new java.io.BufferedInputStream(Files.newInputStream(Paths.get(zipFileName)))) {
				byte[] buffer = new byte[4096];
				// Headers are set before the output stream is taken, so the body is offered as a
				// zip attachment named after the archive.
				response.setContentType("application/zip");
				response.setHeader("Content-Disposition", "attachment; filename=" + supportFile);
				ServletOutputStream outputStream = response.getOutputStream();

				int length;
				// Copies chunk by chunk until read returns -1 at end of stream; a 10000-byte file
				// could arrive as reads of 4096, 4096 and 1808 bytes.
				while ((length = in.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
			}

			TechnicianAudit.recordTechnicianLogonAudit(userId, GeneralUtil.getUserName(userId),
					GeneralUtil.getClientIpAddress(request),
					TechnicianAudit.TechinicianAuditCategory.AUTO_DOWNLOAD,
					TechnicianAudit.TechinicianAuditActions.DOWNLOADED_LOGS,
					TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.file_saved", supportFile);
		} catch (Exception e) {
			// Any failure, such as a missing archive file, gets a FAILED audit entry and is
			// rethrown wrapped, so the caller still sees it.
			out.log(Level.INFO, "Exception occurred while getting Log Files");

			TechnicianAudit.recordTechnicianLogonAudit(userId, GeneralUtil.getUserName(userId),
					GeneralUtil.getClientIpAddress(request),
					TechnicianAudit.TechinicianAuditCategory.AUTO_DOWNLOAD,
					TechnicianAudit.TechinicianAuditActions.DOWNLOADED_LOGS,
					TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.failed_save");
			throw new Exception(e);
		}
		return null;
	}
}

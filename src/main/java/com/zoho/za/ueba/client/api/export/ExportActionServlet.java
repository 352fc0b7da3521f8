/*
 * Handles POSTed actions on export entries. The OPERATION parameter chooses between clearing one
 * entry, cancelling one export and clearing all, each scoped by the caller's user id and admin
 * flag, and an empty JSON object is written back.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExportActionServlet extends HttpServlet 
{
	private static final long serialVersionUID = -7323503265258666972L;
	
	@Override
	protected void doPost(HttpServletRequest request,HttpServletResponse resp)
	{
		if(request!=null)
		{
			try
			{
				Long userId = AuthUtil.getUserCredential().getUserId();
				boolean isAdmin = UEBATechnicianHandler.isAdministrator();
				// An OPERATION outside the three cases does nothing but still gets the empty
				// reply; a missing one makes the string switch throw, which is logged and no reply
				// is written.
				switch(request.getParameter("OPERATION"))
				{
					// REPORT_ID must parse as a long, or the exception skips the reply.
					case "CLEAR_ENTRY" : TableExportUtil.clearEntry(Long.parseLong(request.getParameter("REPORT_ID")), userId , isAdmin);
											break;
					case "CANCEL_EXPORT" : TableExportUtil.cancelExport(Long.parseLong(request.getParameter("REPORT_ID")) , userId ,isAdmin,request );
											break;
					case "CLEAR_ALL"	:	TableExportUtil.clearAllEntries(userId,isAdmin);
											break;
				}
				
				PrintWriter printWriter = resp.getWriter();
				printWriter.print(new JSONObject().toString());
				printWriter.close();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}
}

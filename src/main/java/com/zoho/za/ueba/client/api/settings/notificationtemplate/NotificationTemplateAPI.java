package com.zoho.za.ueba.client.api.settings.notificationtemplate;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplateAPI
{
	/**
	 * <p>
	 * Private instance of <code>NotificationTemplateAPI</code>, created lazily on first use.
	 * </p>
	 */
	private static volatile NotificationTemplateAPI instance = null;

	/**
	 * <p>
	 * Public static member method, which will return the instance of this class.
	 * </p>
	 *
	 * @return {@link NotificationTemplateAPI} returns the instance of this class.
	 */
	public static NotificationTemplateAPI getInstance()
	{
		// Double-checked locking: this unsynchronized check skips the lock once the instance
		// exists, and relies on the field being volatile so other threads never see a partly built
		// object.
		if(instance == null)
		{
			synchronized (NotificationTemplateAPI.class)
			{
				// Checked again under the lock because another thread may have created the
				// instance while this one waited.
				if(instance == null)
				{
					instance = new NotificationTemplateAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * <p>
	 * Writes the default notification template settings, optionally for the requested module.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 * @throws Exception
	 *
	 */
	public void getDefaults(HttpServletRequest req,HttpServletResponse res) throws Exception
	{
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);
			// A missing MODULE_ID is passed on as null rather than a default; a non-numeric value
			// throws NumberFormatException, which the catch below logs, and nothing is written to
			// the response.
			Long moduleId = req.getParameter(NotificationTemplatesConstants.MODULE_ID) != null ? Long.parseLong(req.getParameter(NotificationTemplatesConstants.MODULE_ID)) : null;
			JSONObject json = UEBANotificationTemplateHandler.getInstance().getDefaults(clientRequest.getUserId(), clientRequest, moduleId);
			clientRequest.writeResponse(json.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * <p>
	 * Writes the notification templates available to the current user.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 * @throws Exception
	 *
	 */
	public void getTemplates(HttpServletRequest req,HttpServletResponse res) throws Exception
	{
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);
			// The four nulls leave every filter unset, so only the user id and request decide
			// which templates come back.
			JSONArray uebaAlertJsoArray= UEBANotificationTemplateHandler.getInstance().getTemplates(clientRequest.getUserId(), null, null, null, null, clientRequest);
			clientRequest.writeResponse(uebaAlertJsoArray.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * <p>
	 * Writes the templates for the template selection popup, filtered by the request parameters.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 *
	 */
	public void getTemplatesPopup(HttpServletRequest req,HttpServletResponse res)
	{
		try
		{
			ClientRequest clientRequest = new ClientRequest(req, res);
			// Each filter is optional: an absent parameter becomes null, while a present but
			// non-numeric one throws and ends the call with only a log entry.
			Long moduleId = req.getParameter(NotificationTemplatesConstants.MODULE_ID) != null ? Long.valueOf(req.getParameter(NotificationTemplatesConstants.MODULE_ID)) : null;
			Integer alertProfileType = req.getParameter("ALERT_PROFILE_TYPE") != null ? Integer.valueOf(req.getParameter("ALERT_PROFILE_TYPE")) : null;
			Integer notificationMode = req.getParameter(NotificationTemplatesConstants.MODE) != null ? Integer.valueOf(req.getParameter(NotificationTemplatesConstants.MODE)) : null;
			String searchText = req.getParameter("searchValue") != null ? String.valueOf(req.getParameter("searchValue")) : null;

			JSONObject notificationTemplatesJson = UEBANotificationTemplateHandler.getInstance().getTemplatesPopup(clientRequest.getUserId(), moduleId, alertProfileType, notificationMode, searchText, clientRequest);
			clientRequest.writeResponse(notificationTemplatesJson.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}



	/**
	 * <p>
	 * Writes the details of a single notification template.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 * @throws Exception
	 *
	 */
	public void getTemplate(HttpServletRequest req,HttpServletResponse res) throws Exception
	{
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);
			// TEMPLATE_ID is required; if it is absent, Long.parseLong(null) throws
			// NumberFormatException and the request is only logged.
			JSONObject json=UEBANotificationTemplateHandler.getInstance().getTemplate(Long.parseLong(req.getParameter(NotificationTemplatesConstants.TEMPLATE_ID)), null, null, true, null, null, clientRequest.getUserId(), clientRequest);
			clientRequest.writeResponse(json.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}


	/**
	 * <p>
	 * Creates or updates a notification template and records the technician audit.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 *
	 */
	public void saveTemplate(HttpServletRequest req,HttpServletResponse res)
	{

		// Declared outside the try so the catch block can still tell an update from a create.
		JSONObject notificationTemplate=null;
		// Starts as an empty string so the failure audit always has a name, even when parsing
		// fails before the name is read.
		String templateName="";
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);
			ADSResourceBundle rb=clientRequest.getRb();

			// A missing TEMPLATE parameter is treated as an empty template rather than an error;
			// malformed JSON throws and is audited as a failed create.
			notificationTemplate = req.getParameter(NotificationTemplatesConstants.TEMPLATE)==null?new JSONObject():new JSONObject(req.getParameter(NotificationTemplatesConstants.TEMPLATE));
			templateName=notificationTemplate.optString(NotificationTemplatesConstants.TEMPLATE_NAME, "");
			JSONObject buildJson=UEBANotificationTemplateHandler.getInstance().saveTemplate(notificationTemplate, rb, clientRequest.getUserId());

			// Success is judged only by the handler's reply containing sSTATUS; any reply without
			// it is audited as a failure but is still written back to the client.
			if(buildJson.has("sSTATUS"))
			{
				// The presence of TEMPLATE_ID in the submitted JSON is what separates an update
				// from a create, for both the audit action and its message key.
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,
						notificationTemplate.has(NotificationTemplatesConstants.TEMPLATE_ID) ? TechinicianAuditActions.UPDATE_NOTIFICATION_TEMPLATE : TechinicianAuditActions.ADD_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.SUCCESS,
						notificationTemplate.has(NotificationTemplatesConstants.TEMPLATE_ID) ? "ueba.techAudit.details.notification_template_update_success" : "ueba.techAudit.details.notification_template_create_success" ,templateName);
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,
						notificationTemplate.has(NotificationTemplatesConstants.TEMPLATE_ID) ? TechinicianAuditActions.UPDATE_NOTIFICATION_TEMPLATE : TechinicianAuditActions.ADD_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,
						notificationTemplate.has(NotificationTemplatesConstants.TEMPLATE_ID) ? "ueba.techAudit.details.notification_template_update_failed" : "ueba.techAudit.details.notification_template_create_failed" ,templateName);
			}
			clientRequest.writeResponse(buildJson.toString());

		} catch(Exception e) {
			// the template is still null when parsing the request failed
			boolean isUpdate = notificationTemplate != null && notificationTemplate.has(NotificationTemplatesConstants.TEMPLATE_ID);
			TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,
					isUpdate ? TechinicianAuditActions.UPDATE_NOTIFICATION_TEMPLATE : TechinicianAuditActions.ADD_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,
					isUpdate ? "ueba.techAudit.details.notification_template_update_failed" : "ueba.techAudit.details.notification_template_create_failed" ,templateName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}



	/**
	 * <p>
	 * Deletes a notification template and records the technician audit.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 * @throws Exception
	 *
	 */
	public void deleteTemplate(HttpServletRequest req,HttpServletResponse res) throws Exception
	{
		String templateName="";
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);
			JSONObject templateInfoJSON=new JSONObject(req.getParameter(NotificationTemplatesConstants.TEMPLATE_INFO));
			// A missing id falls back to -1, which is passed on to the handler rather than
			// rejected here.
			Long templateId=templateInfoJSON.optLong(NotificationTemplatesConstants.TEMPLATE_ID, -1L);
			// A missing name gives null here, so the audit entry may carry no template name.
			templateName=templateInfoJSON.optString(NotificationTemplatesConstants.TEMPLATE_NAME, null);
			JSONObject buildJson=UEBANotificationTemplateHandler.getInstance().deleteTemplate(templateId, clientRequest);

			if(buildJson.has("sSTATUS"))
			{
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.DELETE_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.notification_template_delete_success",templateName);
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.DELETE_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.notification_template_delete_failed",templateName);
			}
			clientRequest.writeResponse(buildJson.toString());
		}
		catch (Exception e)
		{
			// Reached also when TEMPLATE_INFO is absent or malformed; templateName is then still
			// the empty string.
			TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.DELETE_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.notification_template_delete_failed",templateName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * <p>
	 * Copies a notification template under a new name and records the technician audit.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 * @throws Exception
	 *
	 */

	public void copySettings(HttpServletRequest req,HttpServletResponse res) throws Exception
	{
		String templateName="";
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);
			// NEW_NAME is not checked for null here; it is passed to the handler and recorded in
			// the audit as it is.
			templateName= req.getParameter("NEW_NAME");

			JSONObject buildJson=UEBANotificationTemplateHandler.getInstance().copyTemplate(Long.parseLong(req.getParameter(NotificationTemplatesConstants.TEMPLATE_ID)),templateName,clientRequest.getUserId(), clientRequest);

			if(buildJson.has("sSTATUS"))
			{
				// A copy reuses the create message keys; only the audit action differs from a
				// plain create.
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.COPY_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.notification_template_create_success",templateName);
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.COPY_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.notification_template_create_failed",templateName);
			}
			clientRequest.writeResponse(buildJson.toString());
		}
		catch (Exception e)
		{
			TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.COPY_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.notification_template_create_failed",templateName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * <p>
	 * Writes the table data of users a template can be shared with.
	 * </p>
	 *
	 * @param req which holds the value of {@code HttpServletRequest}.
	 * @param res which holds the value of {@code HttpServletResponse}.
	 * @throws Exception
	 */
	public void getShareableUsers(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		try
		{
			JSONObject responseJSON = new JSONObject();
			ClientRequest clientRequest = new ClientRequest(req, res);
			JSONObject tableParams = req.getParameter("tableparams") != null ? new JSONObject(req.getParameter("tableparams")) : new JSONObject();
			JSONObject tableNavigate = req.getParameter("tablenavigate") != null ? new JSONObject(req.getParameter("tablenavigate")) : new JSONObject();
			// Only the presence of isSummary counts; any value, even "false", turns summary mode
			// on.
			boolean isSummary = req.getParameter("isSummary") != null ? true : false;

			responseJSON.put("tableData", UEBANotificationTemplateHandler.getInstance().getShareableUsers(tableParams, tableNavigate, clientRequest, isSummary));
			clientRequest.writeResponse(responseJSON.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void getShareSettings (HttpServletRequest req,HttpServletResponse res) throws Exception
	{
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);

			// ID is required; a missing or non-numeric value throws and is only logged, with no
			// response written.
			JSONObject buildJson = UEBANotificationTemplateHandler.getInstance().getShareSettings(Long.parseLong(req.getParameter("ID")));

			clientRequest.writeResponse(buildJson.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void saveShareSettings (HttpServletRequest req,HttpServletResponse res) throws Exception
	{
		// Kept outside the try so the catch can still use the display name when the failure comes
		// after parsing.
		JSONObject settings = null;
		try
		{
			ClientRequest clientRequest=new ClientRequest(req,res);
			ADSResourceBundle rb=clientRequest.getRb();

			settings=new JSONObject(req.getParameter("SETTINGS"));

			JSONObject buildJson=UEBANotificationTemplateHandler.getInstance().saveShareSettings(settings, rb);

			if(buildJson.has("sSTATUS"))
			{
				// getString throws when DISPLAY_NAME is absent, sending a successful save into the
				// catch, which then records a second, failed audit entry.
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.SHARE_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.notification_template_share_success", settings.getString("DISPLAY_NAME"));
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.SHARE_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.notification_template_share_failed", settings.getString("DISPLAY_NAME"));
			}
			clientRequest.writeResponse(buildJson.toString());
		}
		catch (Exception e)
		{
			// the settings are still null when parsing the request failed
			TechnicianAudit.recordTechnicianAudit(req,TechinicianAuditCategory.NOTIFICATION_TEMPLATE,TechinicianAuditActions.SHARE_NOTIFICATION_TEMPLATE,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.notification_template_share_failed", settings != null ? settings.optString("DISPLAY_NAME") : "");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}

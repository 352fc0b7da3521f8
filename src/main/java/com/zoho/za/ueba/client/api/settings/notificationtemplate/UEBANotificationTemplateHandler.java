/*
 * Serves the notification-template settings screens: it builds the editor's defaults (modes,
 * macros, modules, default subjects and bodies), reads one or many templates, saves, copies and
 * deletes them, and manages who they are shared with. Callers reach it through a lazily created
 * singleton. Most reads go through the wide join from getNotificationTemplateSelectQuery, whose
 * DataObject is then passed to inherited helpers that copy mail and SMS fields into a JSON result.
 * Saves gather the template row and its content and recipient rows in one DataObject and persist
 * it with a single add or update at the end. Sharing is kept in SHARE_TYPE on the template row
 * plus per-user rows in ADSNotificationTemplatesShare, and the non-administrator listings read
 * both; most failures are logged and reported as an eSTATUS string rather than thrown.
 */
package com.zoho.za.ueba.client.api.settings.notificationtemplate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplateHandler;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.MailSeverity;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.Mode;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.ShareType;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesUtil;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.ManageProfileHandler;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.HTMLEncodingUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.notification.MailTemplate;
import com.zoho.za.ueba.server.notification.MailUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reuses the parent handler's content and recipient read and write helpers and its default share
 * type; apart from the shared singleton it holds no fields, so all state lives in the database.
 */
public class UEBANotificationTemplateHandler extends NotificationTemplateHandler {

	// Singleton class
	private static volatile UEBANotificationTemplateHandler instance = null;

	/**
	 * Double-checked locking: the outer check skips the class lock once the instance exists, and
	 * the inner check stops two threads that both saw null from each building one. The field is
	 * volatile, so no thread sees a partly built instance. If construction throws, the exception
	 * is logged and null is returned, and the next call tries again.
	 */
	public static UEBANotificationTemplateHandler getInstance() {
		try {
			if (instance == null) {
				synchronized (UEBANotificationTemplateHandler.class) {
					if (instance == null) {
						instance = new UEBANotificationTemplateHandler();
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return instance;
	}

	/**
	 * Collects all static data the template editor needs into one object: mode and severity maps
	 * built for the user, macros per module and alert type, the module list, alert options,
	 * default subjects and bodies for the requested module, and attachment and editor settings
	 * when the framework supplies template parameters.
	 */
	@Override
	public JSONObject getDefaults(Long userId, ClientRequest clientRequest, Long moduleId) throws Exception {
		JSONObject defaults = new JSONObject();

		defaults.put("MODES", Mode.getMap(userId));
		defaults.put("MACROS", macrosData(clientRequest));
		defaults.put("MODULES", getModules());
		defaults.put("MAIL_SEVERITY", MailSeverity.getMap(userId));
		defaults.put("ALERT_OPTIONS", NotificationTemplatesConstants.AlertOption.getMap(clientRequest));
		// Writes straight into defaults; a null moduleId adds the default keys of both modules.
		getDefaultMailSubjectAndContent(clientRequest.getRb(), moduleId, defaults);
		Hashtable attachmentParams = NotificationTemplatesUtil.getNotificationTemplatesParams();
		// When no parameters are configured, the ATTACHMENT_FORMATS and EDITOR_OPTIONS keys are
		// simply absent, so the client has to treat them as optional.
		if (attachmentParams != null) {
			try {
				JSONArray attachmentNames = NotificationTemplatesUtil.getNotificationTemplateAttachmentFormats();
				defaults.put("ATTACHMENT_FORMATS", attachmentNames);
				String rtEditorOptions = (String) attachmentParams.get("RT_EDITOR_OPTIONS");
				if (rtEditorOptions != null) {
					// the configured options are not parsed, an empty list is sent
					JSONArray editorOptions = new JSONArray(); 
					defaults.put("EDITOR_OPTIONS", editorOptions);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		return defaults;
	}

	/**
	 * Reads every macro mapping together with its macro in one query, then, for each module and
	 * alert type, filters that in-memory result three times: for the mail subject group, the mail
	 * body group and the SMS group. The result is keyed by String.valueOf(type.getType()), and
	 * each value holds mailSubjectMacros, mailMsgMacros and smsMsgMacros arrays of objects with id
	 * set to MACRO_NAME and value set to the localized DISPLAY_NAME.
	 */
	private static JSONObject macrosData(ClientRequest cReq) {
		JSONObject macrosData = new JSONObject();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAMacrosMapping"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MAP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacros", "DISPLAY_NAME"));
		// The join brings the UEBAMacros rows into the same DataObject, so the per-mapping getRow
		// lookups below find them without another database call.
		selectQuery.addJoin(new Join("UEBAMacrosMapping", "UEBAMacros", new String[] { "MACRO_ID" },
				new String[] { "MACRO_ID" }, 1));
		// Rows are fetched ordered by macro group and then by PRIORITY within a group.
		selectQuery.addSortColumn(
				new SortColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), true));
		selectQuery
				.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "PRIORITY"), true));

		try {
			ADSResourceBundle rb = cReq.getRb();
			// This is the only database read; every later Criteria is evaluated against this
			// DataObject in memory.
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			List<NotificationTemplatesModuleAndAlertTypes> types = NotificationTemplatesModuleAndAlertTypes
					.getTypes();
			for (NotificationTemplatesModuleAndAlertTypes type : types) {
				JSONObject macros = new JSONObject();
				JSONArray macroArray = new JSONArray();
				// Each group id comes from NotificationTemplatesMacroGroups for the current type,
				// so two types that share a group get identical arrays.
				Criteria macroGroupCri = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"),
						Integer.valueOf(NotificationTemplatesMacroGroups.getMailSubjectMacroGroup(type).getId()),
						0);
				Iterator<?> itr = dobj.getRows("UEBAMacrosMapping", macroGroupCri);
				Row mapping = null;
				Row macroRow = null;
				while (itr.hasNext()) {
					mapping = (Row) itr.next();
					// macroGroupCri is reused here for the macro-id lookup; this is harmless
					// because the next group's criteria is built from scratch before it is used
					// again.
					macroGroupCri = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"),
							mapping.get("MACRO_ID"), 0);
					// If a mapping points at a macro id with no UEBAMacros row, macroRow is null
					// and the next line throws; the outer catch logs it, and macrosData keeps only
					// the types finished before that point.
					macroRow = dobj.getRow("UEBAMacros", macroGroupCri);
					JSONObject macro = new JSONObject();
					macro.put("id", macroRow.get("MACRO_NAME"));
					// DISPLAY_NAME holds a resource key, which is resolved through the request's
					// bundle.
					macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
					macroArray.put(macro);
				}
				// A group with no mapping rows still produces its key, holding an empty array.
				macros.put("mailSubjectMacros", macroArray);
				macroArray = new JSONArray();
				macroGroupCri = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"),
						Integer.valueOf(NotificationTemplatesMacroGroups.getMailContentMacroGroup(type).getId()),
						0);
				itr = dobj.getRows("UEBAMacrosMapping", macroGroupCri);
				while (itr.hasNext()) {
					mapping = (Row) itr.next();
					macroGroupCri = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"),
							mapping.get("MACRO_ID"), 0);
					macroRow = dobj.getRow("UEBAMacros", macroGroupCri);
					JSONObject macro = new JSONObject();
					macro.put("id", macroRow.get("MACRO_NAME"));
					macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
					macroArray.put(macro);
				}
				macros.put("mailMsgMacros", macroArray);
				macroArray = new JSONArray();
				macroGroupCri = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"),
						Integer.valueOf(NotificationTemplatesMacroGroups.getSMSContentMacroGroup(type).getId()),
						0);
				itr = dobj.getRows("UEBAMacrosMapping", macroGroupCri);
				while (itr.hasNext()) {
					mapping = (Row) itr.next();
					macroGroupCri = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"),
							mapping.get("MACRO_ID"), 0);
					macroRow = dobj.getRow("UEBAMacros", macroGroupCri);
					JSONObject macro = new JSONObject();
					macro.put("id", macroRow.get("MACRO_NAME"));
					macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
					macroArray.put(macro);
				}
				macros.put("smsMsgMacros", macroArray);
				// Keys are the string form of the type value, so the client looks macros up by
				// that string.
				macrosData.put(String.valueOf(type.getType()), macros);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return macrosData;
	}

	/**
	 * Turns each module row into an object with SERVER_VALUE (MODULE_ID), CLIENT_VALUE
	 * (MODULE_DISPLAY_NAME) and UNIQUE_NAME (MODULE_NAME). An empty table or a failed read returns
	 * an empty array.
	 */
	private static JSONArray getModules() {
		JSONArray modules = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesModules"));
			selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
			DataObject dO = CommonUtil.getPersistence().get(selectQuery);
			if (!dO.isEmpty()) {
				Iterator<?> iterator = dO.getRows("ADSNotificationTemplatesModules");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject moduleObject = new JSONObject();
					Long moduleID = (Long) row.get("MODULE_ID");
					String moduleDisplayName = (String) row.get("MODULE_DISPLAY_NAME");
					String uniqueName = (String) row.get("MODULE_NAME");
					moduleObject.put("SERVER_VALUE", moduleID);
					moduleObject.put("CLIENT_VALUE", moduleDisplayName);
					moduleObject.put("UNIQUE_NAME", uniqueName);
					modules.put(moduleObject);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modules;
	}

	/**
	 * Picks the defaults by module. With moduleId 2 only the alert subject, alert body and alert
	 * SMS keys are added. With 1 only the defaultReportSchedule keys are added. With null both
	 * sets are added, and any other value adds nothing. For example, moduleId 1 yields
	 * defaultReportScheduleMailSubject, defaultReportScheduleMailContent and
	 * defaultReportScheduleSMSContent.
	 */
	public static void getDefaultMailSubjectAndContent(ADSResourceBundle rb, Long moduleId, JSONObject defaults) {
		if (moduleId == null || moduleId.compareTo(2L) == 0) {
			defaults.put("defaultMailSubject", rb.getString("ueba.alert.default_mail_subject"));
			// Each default body is the named HTML template file, given the localized key map
			// before getContent reads it.
			MailTemplate mailTemplate = new MailTemplate("AlertMailContent.html", true);
			mailTemplate.setKeyValueMap(MailUtil.prepareLocaleMap(MailUtil.alertMailKeys, rb));
			String defaultMailContent = mailTemplate.getContent();
			defaults.put("defaultMailContent", defaultMailContent);
			defaults.put("defaultAlertSMSContent", rb.getString("ueba.notification_template.alert_sms_content"));
		}
		if (moduleId == null || moduleId.compareTo(1L) == 0) {
			defaults.put("defaultReportScheduleMailSubject", rb.getString("ueba.notification_template.schedule_report_subject"));
			MailTemplate mailTemplate = new MailTemplate("ReportScheduleMailContent.html", true);
			mailTemplate.setKeyValueMap(MailUtil.prepareLocaleMap(MailUtil.scheduleReportsKey, rb));
			String defaultMailContent = mailTemplate.getContent();
			defaults.put("defaultReportScheduleMailContent", defaultMailContent);
			defaults.put("defaultReportScheduleSMSContent", rb.getString("ueba.notification_template.report_sms_content"));
		}
	}

	/**
	 * Loads one template through the wide join, narrowed by module, alert option, mode and name
	 * when those arguments are set. If any filter excludes the template, the result carries
	 * eSTATUS with the template-deleted message instead of data. getTemplates relies on exactly
	 * this to drop templates that do not match its filters.
	 */
	public JSONObject getTemplate(Long templateId, Long module, Integer alertOption, Boolean assignedTemplateCri,
			Integer searchCriteria, String searchKey, Long userId, ClientRequest clientRequest) {
		JSONObject globalTemplateJSON = new JSONObject();
		try {
			ADSResourceBundle rb = clientRequest.getRb();
			SelectQuery selectQuery = UEBANotificationTemplateHandler.getInstance().getNotificationTemplateSelectQuery();
			Criteria templateIdCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			if (module != null) {
				templateIdCriteria = templateIdCriteria.and(new Criteria(Column.getColumn("ADSNotificationTemplates", "MODULE_ID"), module, 0));
			}

			// The alert option lives in the joined UEBAAlertsBasisVsADSNotificationTemplates
			// table, so this filter only matches templates that have such a row.
			if (alertOption != null) {
				templateIdCriteria = templateIdCriteria
						.and(new Criteria(Column.getColumn("UEBAAlertsBasisVsADSNotificationTemplates", "ALERT_OPTION"), alertOption, 0));
			}

			// Only the three known mode values add a NOTIFICATION_MODE filter; null or any other
			// value leaves the mode unfiltered.
			if ((searchCriteria != null) && ((searchCriteria == Mode.MAIL.getValue()) || (searchCriteria == Mode.SMS.getValue())
					|| (searchCriteria == Mode.MAIL_SMS.getValue()))) {
				templateIdCriteria = templateIdCriteria.and(
						new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"), searchCriteria, 0));
			}
			
			// Any non-null searchKey, including an empty one, adds a TEMPLATE_NAME condition.
			if (searchKey != null) {
				templateIdCriteria = templateIdCriteria.and(new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"),
						searchKey, 12, false));
			}
			selectQuery.setCriteria(templateIdCriteria);
			DataObject dO = CommonUtil.getPersistence().get(selectQuery);
			if (!(dO.isEmpty())) {
				// The criteria fixes the template id, so the first template row is the requested
				// template.
				Row templateRow = dO.getFirstRow("ADSNotificationTemplates");
				Integer mode = (Integer) templateRow.get("NOTIFICATION_MODE");
				Long moduleId = (Long) templateRow.get("MODULE_ID");
				// Only module 2 templates report ALERT_OPTION, and only when the joined alert row
				// and its value are both present.
				if (moduleId == 2) {
					Row alertProfileBasedOn = dO.getFirstRow("UEBAAlertsBasisVsADSNotificationTemplates");
					if (null != alertProfileBasedOn) {
						Integer alertProfileBasedOnId = (Integer) alertProfileBasedOn.get("ALERT_OPTION");
						if (null != alertProfileBasedOnId) {
							globalTemplateJSON.put("ALERT_OPTION", alertProfileBasedOnId);
						}
					}
				}
				String templateName = (String) templateRow.get("TEMPLATE_NAME");
				String templateDesc = (String) templateRow.get("TEMPLATE_DESCRIPTION");
				globalTemplateJSON.put("TEMPLATE_ID", templateRow.get("NOTIFICATION_TEMPLATE_ID"));

				// Name and description go through the resource bundle before being returned, and
				// each key is added only when its stored value is non-null.
				if (templateName != null) {
					globalTemplateJSON.put("TEMPLATE_NAME", rb.getString(templateName));
				}
				if (templateDesc != null) {
					globalTemplateJSON.put("TEMPLATE_DESC", rb.getString(templateDesc));
				}

				globalTemplateJSON.put("IS_DEFAULT", templateRow.get("IS_DEFAULT"));
				globalTemplateJSON.put("MODE", mode);
				globalTemplateJSON.put("MODULE", moduleId);
				globalTemplateJSON.put("CREATED_BY_USER_ID", templateRow.get("CREATED_BY_USER_ID"));
				// The stored mode decides which inherited helpers fill the result: MAIL_SMS runs
				// both the mail and the SMS pairs. Each helper reads from the same joined
				// DataObject, so no further queries are made.
				if ((mode == Mode.MAIL.getValue()) || (mode == Mode.MAIL_SMS.getValue())) {
					getMailContent(dO, null, globalTemplateJSON);
					getMailRecipients(dO, null, globalTemplateJSON);
				}

				if ((mode == Mode.SMS.getValue()) || (mode == Mode.MAIL_SMS.getValue())) {
					getSMSContent(dO, null, globalTemplateJSON);
					getSMSRecipients(dO, null, globalTemplateJSON);
				}

				// The module row comes from the MODULE_ID join and supplies MODULE_NAME.
				Row moduleRow = dO.getFirstRow("ADSNotificationTemplatesModules");
				globalTemplateJSON.put("MODULE_NAME", moduleRow.get("MODULE_NAME"));
				
				// assignedTemplateCri is unboxed here, so it must not be null.
				// IS_TEMPLATE_ASSIGNED is true when getAssignedTemplates finds any row for its
				// criteria or when this template's SHARE_TYPE is ALL.
				if (assignedTemplateCri) {
					globalTemplateJSON.put("IS_TEMPLATE_ASSIGNED", ((getAssignedTemplates(new Long[] { templateId }).length() > 0)
							|| (((Integer) templateRow.get("SHARE_TYPE")).intValue() == ShareType.ALL.getValue())));
				}
			} else {
				// Also reached when the template exists but a filter above excluded it.
				globalTemplateJSON.put("eSTATUS", rb.getString("ads.notification_template.template_deleted"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return globalTemplateJSON;
	}

	/**
	 * Builds a fresh query with no criteria that joins every child table of a template (mail and
	 * SMS content, both recipient tables, config, share rows and the alert basis) on
	 * NOTIFICATION_TEMPLATE_ID, and the module table on MODULE_ID. Because all columns are
	 * selected, the returned DataObject holds the template row plus all its related rows, which
	 * the content and recipient helpers read. Callers set their own criteria on the returned
	 * query.
	 */
	public SelectQuery getNotificationTemplateSelectQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesMailContent",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesSmsContent",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));

		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsEmailRcpts",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsSmsRcpts",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsConfig",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules",
				new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "UEBAAlertsBasisVsADSNotificationTemplates",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));

		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesMailContent", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesSmsContent", "*"));

		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsConfig", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "*"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAAlertsBasisVsADSNotificationTemplates", "*"));
		return selectQuery;
	}

	/**
	 * Returns the ids of one module's templates, optionally narrowed by alert option.
	 * Administrators get every match. Any other user gets only templates whose SHARE_TYPE is ALL
	 * or that have a share row for them. On failure the ids read so far are returned.
	 */
	public List<Long> getTemplateIds(Long module, Integer alertOption, ClientRequest clientRequest) {
		List<Long> templates = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "UEBAAlertsBasisVsADSNotificationTemplates",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));

		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
		Criteria moduleCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "MODULE_ID"), module, 0);
		if (alertOption != null) {
			moduleCriteria = moduleCriteria
					.and(new Criteria(Column.getColumn("UEBAAlertsBasisVsADSNotificationTemplates", "ALERT_OPTION"), alertOption, 0));
		}
		// The access check uses the user on the request, not a separate argument.
		if (!UEBATechnicianHandler.isAdministrator(clientRequest.getUserId())) {
			Criteria allCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"),
					Integer.valueOf(ShareType.ALL.getValue()), 0);
			Criteria userCriteria = new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"),
					clientRequest.getUserId(), 0);
			// Grouping is module (and alert option) AND (shared with all OR shared with this
			// user).
			selectQuery.setCriteria(moduleCriteria.and(allCriteria.or(userCriteria)));
		} else {
			selectQuery.setCriteria(moduleCriteria);
		}
		
		// This reads a raw DataSet instead of a DataObject; try-with-resources closes the DataSet
		// and then the connection, even when reading fails.
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				DataSet dSet =  RelationalAPI.getInstance().executeQuery(selectQuery, connection)){
			while (dSet.next()) {
				templates.add(dSet.getAsLong("NOTIFICATION_TEMPLATE_ID"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return templates;
	}

	/**
	 * Creates or updates a template, depending on whether TEMPLATE_ID is present. The name is
	 * checked first. An update then loads the existing template through the wide join, while a
	 * create builds a new row with a generated id. Name, description and mode are written on both
	 * paths, content and recipients are added according to the mode, and everything is persisted
	 * with one update or one add. When a non-administrator creates a template, it is then shared
	 * with that creator only.
	 */
	public JSONObject saveTemplate(JSONObject notificationTemplate, ADSResourceBundle rb, Long userId) {
		JSONObject json = new JSONObject();
		Long currentTime = System.currentTimeMillis();
		try {
			boolean isUpdate = notificationTemplate.has("TEMPLATE_ID");

			// For an update, the lookup also carries a condition on the template's own id
			// alongside the name condition.
			Criteria templateCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"),
					notificationTemplate.get("TEMPLATE_NAME"), 0, false);
			templateCriteria = isUpdate ? templateCriteria.and(new Criteria(
					Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),
					notificationTemplate.get("TEMPLATE_ID"), 1)) : templateCriteria;
			DataObject dataObj = CommonUtil.getPersistence().get("ADSNotificationTemplates", templateCriteria);
			// Any matching row returns early with the duplicate-name message, before anything is
			// written.
			if (!dataObj.isEmpty()) {
				json.put("eSTATUS", rb.getString("ads.notification_template.template_name_already_exists"));
				return json;
			}

			// MODE is required; getInt throws when it is missing, and the catch turns that into
			// the generic failure message.
			Integer mode = notificationTemplate.getInt("MODE");
			String notificationTemplateType = notificationTemplate.optString("NOTIFICATION_TEMPLATE_TYPE_NAME",
					null);
			DataObject dO;
			Row templateRow;
			Long templateId;
			if (isUpdate) {
				SelectQuery selectQuery = UEBANotificationTemplateHandler.getInstance()
						.getNotificationTemplateSelectQuery();
				Criteria templateIdCriteria = new Criteria(
						Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),
						notificationTemplate.get("TEMPLATE_ID"), 0);
				selectQuery.setCriteria(templateIdCriteria);
				dO = CommonUtil.getPersistence().get(selectQuery);
				// The template may have been deleted since the client loaded it, which gives the
				// update-not-exists message.
				if (dO.isEmpty()) {
					json.put("eSTATUS", rb.getString("ads.notification_template.template_update_not_exists"));
					return json;
				} else {
					templateRow = dO.getFirstRow("ADSNotificationTemplates");
					templateRow.set("MODIFIED_TIME_IN_MILLIS", currentTime);
					templateRow.set("MODIFIED_BY_USER_ID", userId);
					templateId = (Long) templateRow.get("NOTIFICATION_TEMPLATE_ID");
				}
			} else {
				// New template: NOTIFICATION_TEMPLATE_TYPE_ID is null when no type name is sent;
				// otherwise it is looked up in the framework's type map.
				templateRow = new Row("ADSNotificationTemplates");
				templateRow.set("CREATION_TIME_IN_MILLIS", currentTime);
				templateRow.set("CREATED_BY_USER_ID", userId);
				if (notificationTemplateType == null) {
					templateRow.set("NOTIFICATION_TEMPLATE_TYPE_ID", null);
				} else {
					templateRow.set("NOTIFICATION_TEMPLATE_TYPE_ID",
							NotificationTemplatesUtil.getNotificationTemplateTypesMap().get(notificationTemplateType));
				}
				templateRow.set("SHARE_TYPE", getInstance().getNotificationTemplateDefaultShareType());
				dO = new WritableDataObject();
				// NOTIFICATION_TEMPLATE_ID is read right after this call, so the content,
				// recipient and alert option rows can reference the new id before anything is
				// stored.
				DataAccess.generateValues(templateRow);
				templateId = (Long) templateRow.get("NOTIFICATION_TEMPLATE_ID");
				// MODULE defaults to 1. It is only set when a template is created, so updates
				// never change a template's module.
				templateRow.set("MODULE_ID", notificationTemplate.optLong("MODULE", 1L));
				// Only module 2 templates get an alert option row.
				if (notificationTemplate.optLong("MODULE", 1L) == 2L) {
					saveAlertOption(templateId, dO, notificationTemplate);
				}

			}

			// On an update, these sets change the row already held in dO, and updateRow below
			// marks it for writing.
			templateRow.set("TEMPLATE_NAME", notificationTemplate.optString("TEMPLATE_NAME", null));
			templateRow.set("TEMPLATE_DESCRIPTION", notificationTemplate.optString("TEMPLATE_DESC", null));
			templateRow.set("NOTIFICATION_MODE", mode);
			if ((mode == Mode.MAIL.getValue()) || (mode == Mode.MAIL_SMS.getValue())) {
				// For updates this helper first deletes the stored mail content in its own write,
				// then adds the new content row to dO.
				saveMailContent(templateId, dO, notificationTemplate, isUpdate);
				NotificationTemplateHandler.saveMailRecipients(templateId, dO, notificationTemplate, isUpdate);
			}
			if ((mode == Mode.SMS.getValue()) || (mode == Mode.MAIL_SMS.getValue())) {
				saveSMSContent(templateId, dO, notificationTemplate, isUpdate);
				NotificationTemplateHandler.saveSMSRecipients(templateId, dO, notificationTemplate, isUpdate);
			}

			if (isUpdate) {
				if (dO.isEmpty()) {
					json.put("eSTATUS", rb.getString("ads.notification_template.template_update_not_exists"));
				} else {
					// The single update writes the changed template row together with the content
					// and recipient rows added to dO above.
					dO.updateRow(templateRow);
					CommonUtil.getPersistence().update(dO);
				}

			} else {
				// For a new template, the template row and all its child rows go in with one add.
				dO.addRow(templateRow);
				CommonUtil.getPersistence().add(dO);
			}
			json.put("sSTATUS",
					isUpdate ? rb.getString("ads.notification_template.template_update_success")
							: rb.getString("ads.notification_template.template_add_success"));
			json.put("TEMPLATE_ID", templateId);
			// A template created by a non-administrator is shared with its creator alone, so it
			// still appears in that user's listings. The returned share status is ignored, so the
			// success message stands even if sharing fails.
			if (!isUpdate && !UEBATechnicianHandler.isAdministrator(userId)) {
				JSONObject shareSettings = new JSONObject();
				shareSettings.put("ID", templateId);
				shareSettings.put("DISPLAY_NAME", notificationTemplate.optString("TEMPLATE_NAME", null));
				shareSettings.put("SHARE_TYPE", ShareType.RESTRICTED.getValue());
				shareSettings.put("SHARED_USER_IDS", new JSONArray().put(userId));
				saveShareSettings(shareSettings, rb);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// Unlike the other messages, this text is a fixed English string, not a bundle lookup.
			json.put("eSTATUS", "Exception while saving this template");
		}
		return json;
	}
	
	/**
	 * For an update, dO must already hold the loaded template, or this throws. The stored mail
	 * content for the template is then fetched, deleted and written back in its own persistence
	 * call. In both cases one fresh content row is added to the caller's dO, and the caller
	 * persists it. MAIL_SEVERITY is required, and getInt throws without it.
	 */
	public static void saveMailContent(Long templateId, DataObject dO, JSONObject notificationTemplate,
			boolean isUpdate) throws Exception {
		if (isUpdate) {
			if (dO.isEmpty()) {
				throw new Exception("No Mail Content found for the template: " + templateId);
			} else {
				DataObject mailContentDO = CommonUtil.getPersistence().get("ADSNotificationTemplatesMailContent", new Criteria(
						Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"),
						templateId, 0));
				mailContentDO.deleteRows("ADSNotificationTemplatesMailContent", new Criteria(
						Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"),
						templateId, 0));
				CommonUtil.getPersistence().update(mailContentDO);
			}
		}
		Row mailRow = new Row("ADSNotificationTemplatesMailContent");
		mailRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
		mailRow.set("CONTENT", notificationTemplate.optString("MAIL_CONTENT", null));
		mailRow.set("SUBJECT", notificationTemplate.optString("MAIL_SUBJECT", null));
		// Editor mode: an absent MAIL_EDITOR_MODE gives the rich-text editor, "richtext" in any
		// case gives rich text, and any other value gives plain text; for example "RichText" gives
		// rich text and "plain" gives plain text.
		mailRow.set("EDITOR_MODE",
				notificationTemplate.has("MAIL_EDITOR_MODE")
						? (notificationTemplate.optString("MAIL_EDITOR_MODE").equalsIgnoreCase("richtext")
								? NotificationTemplatesConstants.MAIL_RT_EDITOR
								: NotificationTemplatesConstants.MAIL_PLAIN_EDITOR)
						: NotificationTemplatesConstants.MAIL_RT_EDITOR);
		mailRow.set("PRIORITY", Integer.valueOf(notificationTemplate.getInt("MAIL_SEVERITY")));
		mailRow.set("ATTACHMENT_DETAILS", notificationTemplate.optString("MAIL_ATTACHMENT", null));
		dO.addRow(mailRow);
	}

	/**
	 * Works like saveMailContent: for an update the stored SMS content is deleted in a separate
	 * write, then one new row holding SMS_MESSAGE is added to the caller's dO for the caller to
	 * persist.
	 */
	public static void saveSMSContent(Long templateId, DataObject dO, JSONObject notificationTemplate,
			boolean isUpdate) throws Exception {
		if (isUpdate) {
			if (dO.isEmpty()) {
				throw new Exception("No SMS Content found for the template: " + templateId);
			} else {
				DataObject smsContentDO = CommonUtil.getPersistence().get("ADSNotificationTemplatesSmsContent", new Criteria(
						Column.getColumn("ADSNotificationTemplatesSmsContent", "NOTIFICATION_TEMPLATE_ID"),
						templateId, 0));
				smsContentDO.deleteRows("ADSNotificationTemplatesSmsContent", new Criteria(
						Column.getColumn("ADSNotificationTemplatesSmsContent", "NOTIFICATION_TEMPLATE_ID"),
						templateId, 0));
				CommonUtil.getPersistence().update(smsContentDO);
			}
		}
		Row smsRow = new Row("ADSNotificationTemplatesSmsContent");
		smsRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
		smsRow.set("CONTENT", notificationTemplate.optString("SMS_MESSAGE", null));
		dO.addRow(smsRow);
	}

	/**
	 * Adds an alert option row only when ALERT_BASED_ON is present and non-empty. The value must
	 * be a decimal number: "3" is stored as 3, while a non-numeric string throws and aborts the
	 * whole save.
	 */
	private static void saveAlertOption(Long templateId, DataObject dO, JSONObject notificationTemplate) throws Exception {
		String alertBasedOnID = notificationTemplate.optString("ALERT_BASED_ON", null);
		if (null != alertBasedOnID && !alertBasedOnID.equals("")) {
			Row alertOptionRow = new Row("UEBAAlertsBasisVsADSNotificationTemplates");
			alertOptionRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
			alertOptionRow.set("ALERT_OPTION", Long.valueOf(alertBasedOnID));
			dO.addRow(alertOptionRow);
		}
	}

	/**
	 * templateId must not be null, because the -1 check runs outside the try block. An id of -1 is
	 * refused with the delete-failed message.
	 */
	public JSONObject deleteTemplate(Long templateId, ClientRequest clientRequest) {
		ADSResourceBundle rb = clientRequest.getRb();
		JSONObject json = new JSONObject();
		if (templateId.equals(-1L)) {
			json.put("eSTATUS", rb.getString("ueba.notification_template.delete_template_failed"));
			return json;
		}
		try {
			// Report schedules are updated for this template id before the template row is
			// deleted.
			ReportScheduleManager.updateScheduleNotificationOption(new JSONObject().put("ID", templateId));
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),
					templateId, 0);
			// The delete is driven by a criteria on the template id alone; any failure gives the
			// delete-failed message.
			CommonUtil.getPersistence().delete(deleteCriteria);
			json.put("sSTATUS", rb.getString("ads.notification_template.delete_success"));
		} catch (Exception e) {
			json.put("eSTATUS", rb.getString("ueba.notification_template.delete_template_failed"));
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return json;
	}

	/**
	 * Returns id and name pairs for template rows that either have a share row for any of the
	 * given ids or have SHARE_TYPE ALL. getTemplate uses only the array's length.
	 */
	private static JSONArray getAssignedTemplates(Long[] templateIds) {
		JSONArray templates = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
			selectQuery.addJoin(new Join("ADSNotificationTemplatesShare", "ADSNotificationTemplates",
					new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "*"));
			// The two conditions are ORed, so ALL-shared templates are returned whatever ids are
			// passed.
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"),
							templateIds, 8)
									.or(new Criteria(
											Column.getColumn("ADSNotificationTemplates",
													"SHARE_TYPE"),
											Integer.valueOf(ShareType.ALL.getValue()), 0)));
			DataObject dO = CommonUtil.getPersistence().get(selectQuery);
			if (!dO.isEmpty()) {
				Iterator<?> iterator = dO.getRows("ADSNotificationTemplates");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject template = new JSONObject();
					template.put("NOTIFICATION_TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID"));
					template.put("TEMPLATE_NAME", row.get("TEMPLATE_NAME"));
					templates.put(template);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return templates;
	}
	
	/**
	 * Copies the Global template
	 * 
	 * @param templateId      Id of the template
	 * @param copiedTemplName Name of the new template
	 * @param userId          Id of the technician
	 * @param clientRequest   it holds all the request details
	 * @return Copied template status
	 */
	public JSONObject copyTemplate(Long templateId, String copiedTemplName, Long userId, ClientRequest clientRequest) {
		// Copies a template row and all of its child rows under a new name and a new id. Default
		// templates and duplicate names are refused. The copy is built in a separate
		// WritableDataObject and stored with one add.
		JSONObject copyTemplateStatus = new JSONObject();
		Long currentTime = System.currentTimeMillis();
		// tables lists the template table and its children; the children are also listed in
		// outerJoinTables, so a template with no rows in some child table still loads.
		List<String> tables = new ArrayList<String>();
		tables.add("ADSNotificationTemplates");
		tables.add("ADSNotificationTemplatesMailContent");
		tables.add("ADSNotificationTemplatesSmsContent");
		tables.add("ADSNotificationTemplatesVsEmailRcpts");
		tables.add("ADSNotificationTemplatesVsSmsRcpts");
		tables.add("UEBAAlertsBasisVsADSNotificationTemplates");
		tables.add("ADSNotificationTemplatesVsConfig");
		tables.add("ADSNotificationTemplatesShare");
		List<String> outerJoinTables = new ArrayList<String>();
		outerJoinTables.add("ADSNotificationTemplatesMailContent");
		outerJoinTables.add("ADSNotificationTemplatesSmsContent");
		outerJoinTables.add("ADSNotificationTemplatesVsEmailRcpts");
		outerJoinTables.add("ADSNotificationTemplatesVsSmsRcpts");
		outerJoinTables.add("UEBAAlertsBasisVsADSNotificationTemplates");
		outerJoinTables.add("ADSNotificationTemplatesVsConfig");
		outerJoinTables.add("ADSNotificationTemplatesShare");
		ADSResourceBundle rb = clientRequest.getRb();

		try {
			// Checking whether the template is Built-in/default
			DataObject defaultTemp = CommonUtil.getPersistence().get("ADSNotificationTemplates",
					new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, 0)
							.and(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, 0));
			// Built-in templates cannot be copied.
			if (!defaultTemp.isEmpty()) {
				copyTemplateStatus.put("eSTATUS", rb.getString("ads.notification_template.default_template_restricted"));
				return copyTemplateStatus;
			}
			// Checking whether copied template name is unique
			DataObject dataObj = CommonUtil.getPersistence().get("ADSNotificationTemplates",
					new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"), copiedTemplName, 0, false));
			// The name check covers every template, including the source, so reusing the source's
			// own name is refused.
			if (!dataObj.isEmpty()) {
				copyTemplateStatus.put("eSTATUS", rb.getString("ads.notification_template.template_name_already_exists"));
			} else {
				DataObject tempDO = new WritableDataObject();
				DataObject copyDO = CommonUtil.getPersistence().get(tables, outerJoinTables,
						new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
				if (copyDO.isEmpty()) {
					copyTemplateStatus.put("eSTATUS", rb.getString("ads.notification_template.copy_template_not_avail"));
				} else {
					// Copies each column of the source row except NOTIFICATION_TEMPLATE_ID, which
					// is left unset so the copy gets a new id. The creator becomes the copying
					// user, TEMPLATE_NAME becomes the new name, creation time becomes now and
					// modified time is cleared. All other columns, such as SHARE_TYPE and
					// MODULE_ID, keep the source values.
					Row oldRow = copyDO.getFirstRow("ADSNotificationTemplates");
					Iterator<?> columnItr = oldRow.getColumns().iterator();
					Row newRow = new Row("ADSNotificationTemplates");
					while (columnItr.hasNext()) {
						String column = (String) columnItr.next();
						if (!column.equals("NOTIFICATION_TEMPLATE_ID")) {
							if (column.equals("CREATED_BY_USER_ID")) {
								newRow.set(column, userId);
								continue;
							}
							if (column.equals("TEMPLATE_NAME")) {
								newRow.set(column, copiedTemplName);
								continue;
							}
							if (column.equals("CREATION_TIME_IN_MILLIS")) {
								newRow.set(column, currentTime);
								continue;
							}
							if (column.equals("MODIFIED_TIME_IN_MILLIS")) {
								newRow.set(column, null);
								continue;
							}
							newRow.set(column, oldRow.get(column));
						}
					}
					tempDO.addRow(newRow);
					// The copy's id is read after tempDO.addRow, and every copied child row
					// references this value.
					Object newTempId = newRow.get("NOTIFICATION_TEMPLATE_ID");
					// Only the child tables are walked here, since the template row was handled
					// above. Share rows are copied too, so the copy starts shared with the same
					// users as the source.
					for (Iterator<?> tableItr = outerJoinTables.iterator(); tableItr.hasNext();) {
						String table = (String) tableItr.next();
						Iterator<?> rowItr = copyDO.getRows(table);
						while (rowItr.hasNext()) {
							Row sourceRow = (Row) rowItr.next();
							Iterator<?> oldColu = sourceRow.getColumns().iterator();
							Row tempRow = new Row(table);
							while (oldColu.hasNext()) {
								String column = (String) oldColu.next();
								if (column.equals("NOTIFICATION_TEMPLATE_ID")) {
									tempRow.set("NOTIFICATION_TEMPLATE_ID", newTempId);
									continue;
								}
								// UNIQUE_ID is left unset so each copied child row gets its own.
								if (column.equals("UNIQUE_ID")) {
									continue;
								}
								tempRow.set(column, sourceRow.get(column));
							}
							tempDO.addRow(tempRow);
						}
					}
					// The new template and all its child rows are stored in one add.
					CommonUtil.getPersistence().add(tempDO);
					copyTemplateStatus.put("sSTATUS", rb.getString("ads.notification_template.copy_success"));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			copyTemplateStatus.put("eSTATUS", rb.getString("ads.notification_template.copy_failure"));
		}
		return copyTemplateStatus;
	}

	/**
	 * Returns the share settings of the template
	 * 
	 * @param id Id of the template
	 * @return JSONObject containing the sharing details of the template
	 */
	public JSONObject getShareSettings(Long id) {
		// Reads the template's SHARE_TYPE and picks the query that lists its users. RESTRICTED
		// uses the template's share rows and ALL uses every operator or auditor technician. Any
		// other type reuses the template query itself; that query selects no AaaLogin columns, so
		// it lists no users. SHARE_TYPE is always added when the template exists, and a missing
		// template returns an empty object.
		JSONObject shareSettings = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"));
			Criteria condition = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), id, 0);
			selectQuery.setCriteria(condition);
			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dObj.isEmpty()) {
				Row template = dObj.getFirstRow("ADSNotificationTemplates");
				int shareType = ((Integer) template.get("SHARE_TYPE")).intValue();
				if (shareType == ShareType.RESTRICTED.getValue()) {
					selectQuery = getSharedTechniciansQuery(id);
				} else if (shareType == ShareType.ALL.getValue()) {
					selectQuery = getAllTechniciansQuery(true);
				}
				getShareSettingsModel(shareSettings, selectQuery);
				shareSettings.put("SHARE_TYPE", shareType);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return shareSettings;
	}

	/**
	 * returns the select query object
	 * 
	 * @param templateId Id of the template.
	 * @return SelectQuery to get only those technicians with whom the template is shared
	 */
	private static SelectQuery getSharedTechniciansQuery(Long templateId) {
		// Follows the template through its share rows to AaaUser and AaaLogin, so the DataObject
		// carries one login row per shared user for getShareSettingsModel to read.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare",
				new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplatesShare", "AaaUser",
				new String[] { "SHARED_USER_ID" }, new String[] { "USER_ID" }, 1));
		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));

		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, 0));

		return selectQuery;
	}

	/**
	 * returns the select query object
	 * 
	 * @param shareSettings false when getting technicians list for share templates , otherwise true
	 * @return select query object to get all technicians 
	 */
	private static SelectQuery getAllTechniciansQuery(boolean shareSettings) {
		// Lists technicians whose delegated role is one of the two role ids from UVHConstants.
		// When true, the flag also selects the key columns of the joined tables, as
		// getShareSettings does before reading the result as a DataObject. When false, only the
		// four display columns remain, for the flat rows read in getShareableUsers.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));

		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
		selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		selectQuery.addJoin(
				new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[] { "ROLE_ID" },
						new String[] { "ROLE_ID" }, 1));

		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

		if (shareSettings) {
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
		}

		Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"),
				new Object[] { UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR") }, 8);
		selectQuery.setCriteria(criteria);

		return selectQuery;
	}

	/**
	 * returns the Select query object
	 * 
	 * @param columnName We can get technicians based on the columnName
	 * @param searchValue search text
	 * @param sortColumn returns technicians list based on sortColumn
	 * @param sortOrder ASC/DESC
	 * @param from start index of the value we need to get
	 * @param range size of total rows we need to get
	 * @param isTableSummary check if it is getting invoked from table summary
	 * @param summary additional criteria if summary is set to true
	 * @return Select query object to get technicians list
	 */
	private static SelectQuery getTechniciansQuery(String columnName, Object searchValue, String sortColumn,
			String sortOrder, Integer from, Integer range, Boolean isTableSummary, Long[] summary) {
		// Starts from the technician query and ANDs in an optional search filter and an optional
		// user-id filter, each left null when unused. The query is sorted only when sortColumn is
		// NAME: "ASC" in any case means ascending, and any other sortOrder means descending. from
		// and range set the page window.
		SelectQuery selectQuery = getAllTechniciansQuery(false);

		Criteria preConditionCri = selectQuery.getCriteria();
		Criteria userIdCri = null;
		Criteria searchCri = null;

		// isTableSummary is unboxed and must not be null; when true, results are limited to the
		// user ids in summary.
		if (isTableSummary) {
			userIdCri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), summary, 8);
		}
		// searchValue must be non-null whenever columnName is set; getShareableUsers always sets
		// them together.
		if ((columnName != null) && !(searchValue.toString().equalsIgnoreCase(""))) {
			searchCri = new Criteria(Column.getColumn("AaaLogin", columnName),
					searchValue.toString().replace("\\", "\\\\"), 12, false);
		}

		Criteria criteria = DBUtil.combineCriteria(preConditionCri, searchCri);
		criteria = DBUtil.combineCriteria(criteria, userIdCri);

		if ((sortColumn != null) && sortColumn.equalsIgnoreCase("NAME")) {
			selectQuery.addSortColumn(
					new SortColumn(Column.getColumn("AaaLogin", sortColumn), sortOrder.equalsIgnoreCase("ASC")));
		}

		selectQuery.setCriteria(criteria);
		selectQuery.setRange(new Range(from, range));
		return selectQuery;
	}

	/**
	 * Fills in the technicians list with whom the template is shared
	 * 
	 * @param shareSettings JSONObject containing the technicians list.
	 * @param selectQuery obj
	 * @throws DataAccessException
	 */
	private static void getShareSettingsModel(JSONObject shareSettings, SelectQuery selectQuery)
			throws DataAccessException {
		// Builds SHARED_USERS, an array of user ids, and SHARED_USERS_NAME, an object mapping each
		// id as a string to its login name, for example {"5": "name"}. When the query returns
		// nothing, neither key is added.
		DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
		if (!dObj.isEmpty()) {
			Iterator<?> itr = dObj.getRows("AaaLogin");
			JSONArray sharedUsersId = new JSONArray();
			JSONObject sharedUsersName = new JSONObject();
			while (itr.hasNext()) {
				Row shareRow = (Row) itr.next();
				sharedUsersName.put(String.valueOf(shareRow.get("USER_ID")), shareRow.get("NAME"));
				sharedUsersId.put(shareRow.get("USER_ID"));
			}
			shareSettings.put("SHARED_USERS", sharedUsersId);
			shareSettings.put("SHARED_USERS_NAME", sharedUsersName);
		}
	}

	/**
	 * returns the technicians list for shareTemplates page
	 * 
	 * @param params EmberTable dynamic values 
	 * @param tableConfig EmberTable dynamic values
	 * @param clRequest it holds all the request details
	 * @param isSummary check whether it is summary
	 * @return JSONObject containing shared users list
	 */
	public JSONObject getShareableUsers(JSONObject params, JSONObject tableConfig,
			ClientRequest clRequest, boolean isSummary) {
		// Fills the share dialog's technician table: it reads sort, paging, search and optional
		// summary ids from the request, runs one page of the technician query, relabels the
		// built-in authentication domain, and hands the rows to the table builder with the total
		// count.
		JSONObject finalObj = new JSONObject();
		try {
			String viewId = "shareNotificationTemplatesTechniciansTable";
			// Runs before any of the sort, paging and search keys are read from params and
			// tableConfig.
			EmberTableConfig.getInstance().buildTableBasicInputData(viewId, params, tableConfig);
			String columnName = null;
			Object searchValue = null;
			String sortColumn = params.get("sortColumn").toString();
			String sortOrder = params.get("sortOrder").toString();
			Long[] summary = null;
			// In summary mode, summaryList is converted to a Long array; when the list is absent,
			// summary stays null.
			if (isSummary) {
				JSONArray summaryList = null;
				if ((summaryList = params.optJSONArray("summaryList")) != null) {
					summary = new Long[summaryList.length()];
					for (int x = 0; x < summaryList.length(); x++) {
						summary[x] = summaryList.getLong(x);
					}
				}
			}
			int start = Integer.parseInt(tableConfig.get("start").toString());
			int range = Integer.parseInt(tableConfig.get("rangevalue").toString());
			// searchData is required, and only its first entry is used for the search column and
			// value.
			JSONArray dataSearch = params.getJSONArray("searchData");
			if (!dataSearch.isEmpty()) {
				columnName = dataSearch.getJSONObject(0).getString("searchColumn");
				searchValue = dataSearch.getJSONObject(0).getString("searchValue");
			}
			SelectQuery selectQuery = getTechniciansQuery(columnName, searchValue, sortColumn, sortOrder, start, range,
					isSummary, summary);
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			DBRetriever.executeQueryCV(selectQuery, result);
			for (Map<String, Object> value : result) {
				// Rows whose DOMAINNAME equals the built-in authentication domain name are shown
				// with the localized label instead; DOMAINNAME must be non-null in every row.
				if ((value.get("DOMAINNAME").toString()).equals("Log360 UEBA Authentication")) {
					value.put("DOMAINNAME", clRequest.getRb().getString("ueba.demo.domainName"));
				}
			}
			tableConfig.put("totalcount", DBUtil.countofQuery(selectQuery));
			// USER_ID serves as the key of each table row.
			finalObj = EmberTableConfig.getInstance().getEmberTableData(viewId, result, params, tableConfig, "USER_ID",
					null, clRequest, "", null);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return finalObj;
	}
	
	/**
	 * Save the template share settings
	 * 
	 * @param shareSettings Share setting of the template
	 * @return sharing status
	 */
	public JSONObject saveShareSettings(JSONObject shareSettings, ADSResourceBundle rb) {
		// Sets who a template is shared with. Default templates are refused. For RESTRICTED, the
		// share rows are rebuilt from SHARED_USER_IDS. For NONE, any report schedule or alert
		// profile use is cleaned up and every share row is removed. For any other type, the share
		// rows are removed without that cleanup. In every case SHARE_TYPE is then written on the
		// template row.
		JSONObject json = new JSONObject();
		try {
			Long id = shareSettings.getLong("ID");
			String name = shareSettings.optString("DISPLAY_NAME", null);
			DataObject object = CommonUtil.getPersistence().get("ADSNotificationTemplates",
					new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), id, 0)
							.and(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, 0));
			if (!object.isEmpty()) {
				json.put("eSTATUS", rb.getString("ads.notification_template.default_template_restricted"));
				return json;
			}

			DataObject dO = CommonUtil.getPersistence().get("ADSNotificationTemplates", new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), id, 0));
			// A missing template leaves createdRow null; the next line then throws, and the catch
			// returns the update-failure message.
			Row createdRow = dO.getFirstRow("ADSNotificationTemplates");
			Long moduleId = (Long) createdRow.get("MODULE_ID");
			int shareType = shareSettings.getInt("SHARE_TYPE");
			// These keys are written into the caller's object because the cleanup helpers below
			// read the same JSON.
			shareSettings.put("IS_TEMPLATE_DELETED", false);
			shareSettings.put("SHARE_TYPE", shareType);

			if (ShareType.RESTRICTED.getValue() == shareType) {
				JSONArray sharedUserIdArray = shareSettings.getJSONArray("SHARED_USER_IDS");
				Long[] sharedUserIds = JSONUtil.toLongArray(sharedUserIdArray);

				DataObject obj = CommonUtil.getPersistence().get("ADSNotificationTemplatesShare", new Criteria(
						Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"), id, 0));
				// Removes the loaded share rows matched by the SHARED_USER_ID condition on the
				// submitted ids. The loop below then adds a row only for an id that still has
				// none, so a resubmitted id is never inserted twice.
				obj.deleteRows("ADSNotificationTemplatesShare", new Criteria(
						Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), sharedUserIds, 9));
				for (Long sharedUserId : sharedUserIds) {
					if (obj.getRow("ADSNotificationTemplatesShare",
									new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"), id, 0).and(
											new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), sharedUserId, 0)))== null) {
						Row shareRow = new Row("ADSNotificationTemplatesShare");
						shareRow.set("NOTIFICATION_TEMPLATE_ID", id);
						shareRow.set("SHARED_USER_ID", sharedUserId);
						obj.addRow(shareRow);
					}
				}
				// Schedule or profile cleanup runs before the new share rows are written.
				updateScheduleReportAndAlertProfileTemplates(moduleId, shareSettings);
				CommonUtil.getPersistence().update(obj);
			} else if (ShareType.NONE.getValue() == shareType) {
				updateScheduleReportAndAlertProfileTemplates(moduleId, shareSettings);
				CommonUtil.getPersistence().delete(new Criteria(
						Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"), id, 0));
			} else {
				CommonUtil.getPersistence().delete(new Criteria(
						Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"), id, 0));
			}

			// SHARE_TYPE is written last, after the share rows, through an update query rather
			// than a loaded row.
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSNotificationTemplates");
			updateQuery.setUpdateColumn("SHARE_TYPE", Integer.valueOf(shareType));
			updateQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), id, 0));
			CommonUtil.getPersistence().update(updateQuery);
			json.put("TEMPLATE_NAME", name);
			// TEMPLATE_NAME is returned as given; only the copy placed in the success message is
			// HTML-encoded.
			name = HTMLEncodingUtil.encodeAsHTMLEntity(name);
			json.put("sSTATUS", rb.handleGetObject("ads.notification_template.share_settings_update_success",
					new String[] { name }));
		} catch (Exception e) {
			// The nested try keeps a failing bundle lookup from hiding the original exception,
			// which is logged either way.
			try {
				json.put("eSTATUS", rb.getString("ads.notification_template.share_settings_update_failure"));
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return json;
	}
	
	/**
	 * Removes the template from the report schedules or alert profiles, depending on the module
	 * 
	 * @param moduleId module is reports/alerts
	 * @param json share settings of the template
	 * @throws DataAccessException 
	 */
	private static void updateScheduleReportAndAlertProfileTemplates(Long moduleId, JSONObject json) throws DataAccessException {
		// Module 1 cleans up report schedules; any other module, including 2, cleans up alert
		// profiles. moduleId must not be null.
		if (moduleId.longValue() == 1L) {
			ReportScheduleManager.deleteScheduleNotificationTemplate(json);
		} else {
			ManageProfileHandler.deleteAlertNotificationTemplates(json);
		}
	}

	/**
	 * Get a list of templates, used for popup list view
	 * 
	 * @param userId Id of the technician
	 * @return JSONArray containing templates
	 */
	public JSONArray getTemplates(Long userId, Long module, Integer alertOption, Integer searchCriteria,
			String searchKey, ClientRequest clientRequest) {
		// Gets every template id the user may see, across all modules, then loads each one through
		// getTemplate with the module, alert option, mode and name filters. Templates excluded by
		// a filter come back with eSTATUS and are skipped. This costs one query per accessible
		// template.
		JSONArray array = new JSONArray();
		try {
			List<Long> templateIds = getTemplateIds(userId);
			if (!templateIds.isEmpty()) {
				for (int i = 0; i < templateIds.size(); i++) {
					JSONObject obj = getTemplate(templateIds.get(i), module, alertOption, false, searchCriteria, searchKey, userId,
							clientRequest);
					if (!obj.has("eSTATUS")) {
						array.put(obj);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return array;
	}

	/**
	 * Returns the popup data listing the templates accessible by the given user
	 * 
	 * @param userId Id of the technician
	 * @return JSONObject containing the popup details with the templates as its body
	 */
	public JSONObject getTemplatesPopup(Long userId, Long module, Integer alertOption, Integer searchCriteria,
			String searchKey, ClientRequest clientRequest) {
		// Wraps the filtered template list as the modal_body of the popup configuration, between
		// the configured header and footer.
		JSONObject popupData = new JSONObject();
		try {
			ADSResourceBundle rb = clientRequest.getRb();
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData("NOTIFICATION_TEMPLATES_POPUP", rb);
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalContent = new JSONObject();
			JSONArray templates = getTemplates(userId, module, alertOption, searchCriteria, searchKey, clientRequest);
			modalContent.put("modal_header", popupDetails.getJSONObject("modal_header"));
			modalContent.put("modal_body", templates);
			modalContent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalContent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Returns a list of template Id accessible by the given user
	 * 
	 * @param userId Id of the user
	 * @return List containing all the template Id that is accessible by the
	 *         given user
	 */
	public static List<Long> getTemplateIds(Long userId) {
		// Administrators get every template id in ascending order. For other users, ids from their
		// share rows come first, in unspecified order, followed by the ids of ALL-shared templates
		// in ascending order. The two lists are appended without merging, so a template with both
		// a share row and SHARE_TYPE ALL appears twice.
		ArrayList<Long> templateIds = new ArrayList<Long>();
		try {
			SortColumn sortColumn = new SortColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID", true);
			if (UEBATechnicianHandler.isAdministrator(userId)) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
				selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
				selectQuery.addSortColumn(sortColumn);
				getModelTemplateIds(selectQuery, templateIds, "ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID");
			} else {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
				// With a null userId no share-row filter is set, so share rows for all users are
				// read.
				if (userId != null) {
					selectQuery.setCriteria(
							new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), userId, 0));
				}
				selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "*"));
				getModelTemplateIds(selectQuery, templateIds, "ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID");

				selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
				selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"),
						Integer.valueOf(ShareType.ALL.getValue()), 0));
				selectQuery.addSortColumn(sortColumn);
				getModelTemplateIds(selectQuery, templateIds, "ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return templateIds;
	}

	/**
	 * Appends the given column of every row of tableName to templateIds, in the order the
	 * DataObject returns them; the column must hold Long values.
	 */
	private static void getModelTemplateIds(SelectQuery selectQuery, ArrayList<Long> templateIds, String tableName, String columnValue)
			throws DataAccessException {
		DataObject dO = CommonUtil.getPersistence().get(selectQuery);
		if (!dO.isEmpty()) {
			Iterator<?> itr = dO.getRows(tableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				templateIds.add((Long) row.get(columnValue));
			}
		}
	}
}

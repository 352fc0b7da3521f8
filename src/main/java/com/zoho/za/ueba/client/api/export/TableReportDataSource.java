/*
 * Turns elasticsearch scroll results into export table rows, one page of hits at a time, for a
 * caller that walks them through next(). The constructor reads the request settings and builds the
 * first page of rows at once. When a page runs out, next() hands over to getNextSet(), which pulls
 * the next scroll page and rebuilds rows with getExportReport(). Alert exports reshape hits
 * through AlertTableModel first and read AlertTable_-prefixed keys, while scheduled exports keep
 * appending pages until the last one. After the final page the scroll is cleared and, when a
 * client IP is known, an export audit entry is recorded.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.zoho.za.ueba.client.api.alerts.managealert.AlertTableModel;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.client.api.common.adsembertable.ADSClientIndexDataFormatter;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.json.JSONArray;
import org.json.JSONObject;

public class TableReportDataSource extends ReportDataSource {

	private static final Logger LOGGER = Logger.getLogger(TableReportDataSource.class.getName());

	/**
	 * Set once a page yields fewer rows than a full scroll page or the export limit is reached;
	 * after that getNextSet() stops fetching and finishes the export.
	 */
	private boolean isCompleted = false;
	private JSONArray alertArray;
	/**
	 * Current scroll page, replaced by each fetch and used for the scroll ID and the total hit
	 * count.
	 */
	private SearchResponse response;
	private FieldDetails fields;
	private boolean windowsQuery;
	/**
	 * Maximum rows for the whole export, parsed from PRODUCT_EXPORT_LIMIT; printedEntries counts
	 * rows added so far across all pages and is checked against it.
	 */
	private Long limit = 0L;
	private Long printedEntries = 0L;
	private TimeZone timeZone;

	private BaseClientTableRequestHandler tableRequestHandler;
	private ClientRequestHandler clientRequestHandler;
	private JSONObject requestParams;
	ADSResourceBundle rb = null;
	Locale locale = null;
	private boolean isAlert;
	Long userId = -1L;
	String roleName = null;
	private boolean isScheduled;

	/**
	 * Alert handlers are set up only for alert exports, and the first page of rows is built before
	 * returning, so tableData is filled once construction ends. A missing or non-numeric
	 * PRODUCT_EXPORT_LIMIT makes the constructor throw.
	 */
	public TableReportDataSource(SearchResponse response, SearchQueryParams sqp, boolean isScheduled) throws Exception {
		isAlert = sqp.requestParams.optBoolean("isAlert");
		this.response = response;
		fields = sqp.getFields();
		windowsQuery = sqp.isWindowsQuery();
		timeZone = sqp.getTimeZone();
		rb = (ADSResourceBundle) sqp.requestParams.get("rb");
		locale = (Locale) sqp.requestParams.get("locale");
		userId = sqp.getUserID();
		roleName = sqp.getRoleName();

		if (isAlert) {
			tableRequestHandler = new BaseClientTableRequestHandler(sqp.requestParams, locale);
			clientRequestHandler = (ClientRequestHandler) sqp.requestParams.get("cReqHandler");
			requestParams = sqp.requestParams;
		}

		limit = Long.parseLong(sqp.requestParams.get("PRODUCT_EXPORT_LIMIT").toString());
		this.isScheduled = isScheduled;
		getExportReport(timeZone, rb, userId, roleName);
	}

	@Override
	public boolean next() {
		// A forced stop ends the walk at once, without clearing the scroll or recording the audit.
		if (this.status != null && this.status.isForceStop()) {
			return false;
		}
		// Each row handed out counts as one completed entry on the status.
		index++;
		if (index < tableData.size()) {
			if (status != null) {
				status.incrementCompletedEntries();
			}
			return true;
		} else {
			// This counts the first row of the next page, which a non-scheduled fetch places at
			// index 0; once isCompleted is set there is no further row to count.
			if (this.status != null && !isCompleted) {
				this.status.incrementCompletedEntries();
			}
			return getNextSet();
		}
	}

	private boolean getNextSet() {
		if (!isCompleted) {
			// An empty fetched page has no row at index 0, so the export is finished instead.
			// Scheduled exports append to the rows already being walked, so their index stays.
			if (!isScheduled) {
				index = 0;
			}
			// Fetches the following page with the previous page's scroll ID. An empty page has a
			// row count of 0, so it sets isCompleted and the recursive call finishes the export
			// and returns false.
			String scrollID = this.response.getScrollId();
			this.response = ESRetriever.executeQueryWithScroll(scrollID);
			getExportReport(timeZone, rb, userId, roleName);
			return !tableData.isEmpty() || getNextSet();
		} else {
			// Export finished: release the server-side scroll context, then record a successful
			// export audit for the status's user when a client IP is present.
			String scrollId = this.response.getScrollId();
			if (scrollId != null && !scrollId.isEmpty()) {
				ESRetriever.clearScroll(scrollId);
			}
			Long userId = this.status.getUserID();
			if (this.status.getClientIp() != null) {
				TechnicianAudit.recordTechnicianLogonAudit(userId, GeneralUtil.getUserName(userId), this.status.getClientIp(), TechnicianAudit.TechinicianAuditCategory.EXPORT, TechnicianAudit.TechinicianAuditActions.EXPORT_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.export_success", this.status.getReportName(), this.status.getFileType());

			}
			return false;
		}
	}

	/**
	 * Builds the export rows from the current batch of elasticsearch search hits.
	 */

	private void getExportReport(TimeZone clientTimeZone, ADSResourceBundle rb, Long userId, String roleName) {

		try {
			// Non-scheduled exports start a fresh row list for each page; scheduled ones keep
			// adding to the same list, so all pages end up in one buffer.
			if (!isScheduled) {
				tableData = new ArrayList<List<Object>>();

			}
			Iterator<?> it;

			// Alert hits are mapped to the requested fields and formatted into a JSON array, so
			// rows here are JSONObjects with prefixed keys; other exports iterate raw SearchHits
			// and read their source maps.
			if (isAlert) {
				List<SearchHit> searchHits = Arrays.asList(this.response.getHits().getHits());
				AlertTableModel alertTableModel = new AlertTableModel();
				LinkedList<HashMap<FieldInfo<String>, Object>> resultList = alertTableModel.getRequestedFieldsFromArray(searchHits, this.tableRequestHandler.getTableIdentifier(), locale, timeZone, rb, roleName);
				alertArray = alertTableModel.customizeSearchResults(ADSClientIndexDataFormatter.getInstence().getTransformedData(resultList, this.clientRequestHandler.getLocale(), this.clientRequestHandler.getTimeZone(), DateTimeUtil.getDateFormat(), "AlertTable", new JSONObject()));
				it = alertArray.iterator();
				LOGGER.info("EXPORT::: Total Hits: " + searchHits.size());
			} else {
				SearchHits searchHits = this.response.getHits();
				it = searchHits.iterator();
				LOGGER.info("EXPORT::: Total Hits: " + searchHits.getTotalHits());
			}

			List<ReportsFieldInfo<?>> fieldsList = fields.getRowFieldList();
			List<ReportsFieldInfo<?>> viewFields = new ArrayList<ReportsFieldInfo<?>>();

			// Only view fields become columns, kept in field-list order.
			fieldsList.forEach(fieldInfo -> {
				if (fieldInfo.isViewField()) {
					viewFields.add(fieldInfo);
				}
			});


			// Counts rows added from this page, excluding the one that reaches the limit; compared
			// with the page size below.
			int count = 0;

			while (it.hasNext()) {
				Map<String, Object> source;
				String subCategoryName = "UEBA_SUB_CATEGORY_ID";
				if (isAlert) {
					JSONObject currentRow = (JSONObject) it.next();
					source = currentRow.toMap();
					subCategoryName = "AlertTable" + '_' + subCategoryName;
				} else {
					SearchHit sh = (SearchHit) it.next();
					source = sh.getSourceAsMap();
				}

				List<Object> eachrow = new ArrayList<Object>();

				// Maps column types to this hit's own user and host column names for its
				// sub-category; a hit without a sub-category asks with -1.
				Map<Integer,String> userOrHostField =  EventUserMapping.getColumnNamesFromPivotColumns(Long.parseLong(source.getOrDefault(subCategoryName,-1).toString()));

				for (ReportsFieldInfo fieldInfo : viewFields) {
					String field = "";
					// A field key may be a JSON array of SUB_CATEGORY_ID and COLUMN_NAME pairs,
					// and the column of the entry matching this hit's sub-category is used. A key
					// that is not such an array falls into the catch and is used as the column
					// name itself.
					try {
						JSONArray fieldColumnArray = new JSONArray(fieldInfo.getFieldKey().toString());
						for (int i = 0; i < fieldColumnArray.length(); i++) {
							JSONObject childColumnObject = fieldColumnArray.getJSONObject(i);
							if (childColumnObject.getLong("SUB_CATEGORY_ID") == Long.parseLong(source.get(subCategoryName).toString())) {
								field = childColumnObject.getString("COLUMN_NAME");
								break;
							}
						}
					} catch (Exception e) {
						field= fieldInfo.getFieldKey().toString();
					}
					// Message text is read from the MSGFIELD key rather than MESSAGE.
					if (field.equals("MESSAGE")) {
						field = "MSGFIELD";
					}

					// Alert rows carry the message as ALERT_MESSAGE and every key with the
					// AlertTable_ prefix, so the name is rewritten to match.
					if (isAlert) {
						if (field.equals("UEBA_ANOMALY_MESSAGE")) {
							field = "ALERT_MESSAGE";
						}
						field = "AlertTable" + '_' + field;
					}

					if ((source.containsKey(field))) {
						// TIME holds epoch milliseconds and is formatted in the request locale
						// before conversion.
						if (field.equalsIgnoreCase("TIME")) {
							long millis = (Long.parseLong(source.get("TIME").toString()));
							String formattedTime = DateTimeUtil.formatDate(millis, locale);
							eachrow.add(fieldInfo.covertData(formattedTime, windowsQuery, timeZone));

						} else if (field.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE") || field.equals("AlertTable" + '_' + "ALERT_MESSAGE")) {

							// Only raw anomaly messages are prepared here; alert messages arrive
							// already formatted.
							if (field.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE")) {
								AnomalyMessageUtil.prepareAnomalyMessageData(source, field, clientTimeZone, rb, roleName);
							}

							String anomalyMsg = (String) source.get(field);
							// A br tag becomes a newline and every other tag is removed, so
							// 'a<br><b>b</b>' exports as 'a', a newline, then 'b'.
							String noHtmlTagString = anomalyMsg.replaceAll("<br>", "\n");
							noHtmlTagString = noHtmlTagString.replaceAll("\\<.*?\\>", "");
							eachrow.add(fieldInfo.covertData(noHtmlTagString, windowsQuery, timeZone));
						} else if (field.equals("SEVERITY")) {

							try {
								// Numeric severities are shown through the Windows or syslog
								// converter depending on the query type; a value that does not
								// parse is exported as it is.
								Integer severity = Integer.parseInt(source.get("SEVERITY").toString());
								eachrow.add(fieldInfo.covertData((windowsQuery ? WindowsSeverityConverter.convertForDisplay(severity) : SysLogSeverityConverter.convertForDisplay(severity)), windowsQuery, timeZone));
							} catch (Exception e) {
								eachrow.add(fieldInfo.covertData(source.get(field), windowsQuery, timeZone));
							}
						} else if (field.equalsIgnoreCase("UEBA_SUB_CATEGORY_NAME")) {
							String subcategory = source.get(field).toString();
							// Values that are resource keys are replaced by their localized
							// sub-category name.
							if (subcategory.startsWith("ueba.sub_category.")) {
								subcategory = rb.getString(subcategory + ".sub_category_name");
							}
							eachrow.add(fieldInfo.covertData(subcategory, windowsQuery, timeZone));
						} else {
							Object value = DataMaskUtil.getHashValue(source.get(field).toString(), field, roleName);
							String userField = userOrHostField.getOrDefault(UEBAColumnType.USER.getType(),"USERNAME");
							if (field.equalsIgnoreCase(userField) && source.containsKey(userField)) {
								long entityId = Long.parseLong(source.get("UEBA_ENTITY_ID").toString());
								entityId = Long.parseLong(source.get("UEBA_ENTITY_TYPE").toString()) == 0 ? entityId : (field.equalsIgnoreCase(userField) ? DashboardUtil.getEntityDetailsFromEntityName(source.get(field).toString(), source.getOrDefault("DOMAIN", "-").toString(), source.getOrDefault("HOSTNAME", "-").toString(), 0) : -1L);
								String adEntityName = UserIdentityMappingHandler.getADEntityNameFromEntityId(entityId);
								if (!adEntityName.isEmpty()) {
									String hostField = userOrHostField.getOrDefault(UEBAColumnType.HOST.getType(),"HOSTNAME");
									value = DataMaskUtil.getHashValue(adEntityName, field, roleName) + " (" + DataMaskUtil.getHashValue(source.getOrDefault(hostField, "-").toString(),hostField, roleName) + "\\" + value + ")";
								}
							}
							eachrow.add(fieldInfo.covertData(value, windowsQuery, timeZone));
						}
					} else if (field.equals("ASSIGNED_TO_NAME")) {
						eachrow.add(this.rb.getString("ueba.alerts.unassigned"));
					} else {
						eachrow.add("-");
					}

				}
				// printedEntries spans all pages, so the limit caps the whole export: with a limit
				// of 5 and 3 rows already written, this page adds two rows and stops.
				addRow(eachrow);
				this.printedEntries++;

				// Breaking here skips the count increment, so a page cut off by the limit counts
				// fewer rows than it yielded; with at most ES_MAXCOUNT hits per page, the check
				// below then marks the export completed.
				if (this.printedEntries >= limit) {
					break;
				}
				count++;
			}
			// a batch smaller than a full scroll page means there is nothing more to fetch
			if (count < UEBATableReportComponent.ES_MAXCOUNT) {
				this.isCompleted = true;
			}

			// Scheduled exports fetch the next page right away, recursing until isCompleted is
			// set, so the whole result is buffered before the constructor returns.
			if (isScheduled && !isCompleted) {
				getNextSet();
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}

	@Override
	public void setStatusUpdater(ReportStatusUpdater status) {
		this.status = status;
		this.status.updateReportStatus(1);

		// The expected total is the hit count capped at the export limit, so 25000 hits with a
		// limit of 10000 give 10000. A zero total on the status becomes that value, and a nonzero
		// one is replaced by it.
		Long total = this.status.getTotalEntries();
		Long thisTotalHits = this.response.getHits().totalHits;
		if (thisTotalHits > limit) {
			thisTotalHits = limit;
		}
		if (total.equals(0l)) {
			this.status.setTotalEntries(total + thisTotalHits);
		} else {
			this.status.setTotalEntries(thisTotalHits);
		}
	}
}

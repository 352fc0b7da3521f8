// Stand-in for the product framework's WidgetOptions: the dashboard widgets a user may add, i.e. the
// components (ADSModuleVsComponent joined to their ADSLayoutModules module) that match the criteria.
package com.manageengine.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.MissingResourceException;

import org.json.JSONObject;

public class WidgetOptions
{
	/**
	 * {LHS_COMPONENTS: {"<COMPONENT_ID>": {COMPONENT_ID, COMP_NAME, MODULE_ID, MODULE_NAME,
	 * DISPLAY_NAME (translated when it is a bundle key)}}}.
	 */
	public static JSONObject getWidgetsBasedOnCriteria(Criteria criteria, ADSResourceBundle rb) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSModuleVsComponent"));
		query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "*"));
		query.addSelectColumn(Column.getColumn("ADSLayoutModules", "*"));
		query.addJoin(new Join("ADSModuleVsComponent", "ADSLayoutModules", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.INNER_JOIN));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), true));
		DataObject dobj = CommonUtil.getPersistence().get(query);
		JSONObject components = new JSONObject();
		Iterator<?> rows = dobj.getRows("ADSModuleVsComponent");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Row module = dobj.getRow("ADSLayoutModules", new Criteria(Column.getColumn("ADSLayoutModules", "MODULE_ID"), row.get("MODULE_ID"), 0));
			JSONObject widget = new JSONObject();
			widget.put("COMPONENT_ID", row.get("COMPONENT_ID"));
			widget.put("COMP_NAME", row.get("COMPONENT_NAME"));
			widget.put("MODULE_ID", row.get("MODULE_ID"));
			widget.put("MODULE_NAME", module == null ? JSONObject.NULL : module.get("NAME"));
			Object displayName = row.getColumns().contains("DISPLAY_NAME") ? row.get("DISPLAY_NAME") : row.get("COMPONENT_NAME");
			String text = displayName == null ? null : displayName.toString();
			if (text != null && rb != null)
			{
				try
				{
					text = rb.getString(text);
				}
				catch (MissingResourceException e)
				{
					// not a bundle key: shown as it is
				}
			}
			widget.put("DISPLAY_NAME", text == null ? JSONObject.NULL : text);
			components.put(String.valueOf(row.get("COMPONENT_ID")), widget);
		}
		JSONObject result = new JSONObject();
		result.put("LHS_COMPONENTS", components);
		return result;
	}
}

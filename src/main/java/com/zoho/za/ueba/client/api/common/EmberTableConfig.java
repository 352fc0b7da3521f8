/*
 * Builds the JSON model a front-end table renders, from configuration rows in the database plus a
 * caller-supplied list of data rows. getEmberTableData loads the view's settings through
 * getTableDetails and merges them into the caller's parameters. It then turns the ordered column
 * configuration from getColumnsList into headings, converts each data row into cells in
 * getTableRowList, and adds the toolbar and paging block from getTableNavigationData.
 * Configuration can name transformers that reshape headings, cells or rows: either a
 * TableTransformer class or one of this class's public methods taking (JSONObject, HashMap,
 * ADSResourceBundle), found by reflection. One lazily created shared instance holds the only
 * state, the fixed page-size choices for the range dropdown. Both public entry points catch and
 * log exceptions instead of throwing, so a failing step leaves its part of the output partly
 * filled or missing.
 */
package com.zoho.za.ueba.client.api.common;

import com.adventnet.db.persistence.metadata.extended.PiiValueHandler;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.transformers.tabletransformers.TableTransformer;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state. rangeArrayMap is filled once in the constructor and only read
 * afterwards, in getTableNavigationData.
 */
public class EmberTableConfig {

    /**
     * Instance field initializers run before this body, so rangeArrayMap is already allocated even
     * though it is declared further down. The static arrays are set when the class is initialised,
     * before getInstance can reach this constructor.
     */
    private EmberTableConfig() {
        rangeArrayMap.put("Type1", createRangeArray(RANGE_VALUES_TYPE_1));
        rangeArrayMap.put("Type2", createRangeArray(RANGE_VALUES_TYPE_2));
        rangeArrayMap.put("Type3", createRangeArray(RANGE_VALUES_TYPE_3));
    }

    /**
     * Wraps each number as {"value": n}, keeping input order. For {25,50,75,100} it yields four
     * objects from 25 to 100, the shape the range dropdown receives as rangearray.
     */
    private JSONArray createRangeArray(int[] rangeValues) {
        JSONArray rangeArrayType = new JSONArray();
        for(int range : rangeValues){
            JSONObject rangeObj= new JSONObject();
            rangeObj.put("value", range);
            rangeArrayType.put(rangeObj);
        }
        return rangeArrayType;
    }

    /**
     * Volatile, so a thread that passes the unsynchronised null check in getInstance sees a fully
     * constructed instance with its range map filled.
     */
    private static volatile EmberTableConfig emberTableConfig = null;

    /**
     * Double-checked lazy creation. The outer check skips locking once the instance exists. The
     * inner check, under the class lock, stops two threads that both saw null from each building
     * an instance.
     */
    public static EmberTableConfig getInstance()
    {
        if(emberTableConfig == null)
        {
            synchronized (EmberTableConfig.class)
            {
                if(emberTableConfig == null)
                {
                    emberTableConfig = new EmberTableConfig();
                }
            }
        }

        return emberTableConfig;
    }
    /**
     * Page-size choices for the range dropdown. A view selects one set through its
     * RANGE_ARRAY_TYPE value: Type1, Type2 or Type3.
     */
    private static final int[] RANGE_VALUES_TYPE_1 = {10,20,30,40,50};
    private static final int[] RANGE_VALUES_TYPE_2 = {25,50,75,100};
    private static final int[] RANGE_VALUES_TYPE_3 = {10,20,30};
    private final HashMap<String,JSONArray> rangeArrayMap = new HashMap<>();

    /**
     * Loads the single UEBATableViewConfig row of a view and returns every column as a string
     * keyed by column name. The textual id is turned into the numeric TABLE_VIEW_ID through
     * DataObjectUtil.getUVHValues before querying. Because values go through String.valueOf, a
     * null column becomes the text "null", which is why callers compare with "null" rather than
     * null. If any step throws, the exception is logged and the map is returned as filled so far,
     * possibly empty, so callers' lookups then yield null.
     */
    private HashMap<String, String> getTableDetails(String tableviewid){
        HashMap<String, String> tableDetails = new HashMap<>();
        try {
            String uvhString = "UEBATableViewConfig:TABLE_VIEW_ID:"+tableviewid;
            Long tableviewId = DataObjectUtil.getUVHValues("UEBATableViewConfig",uvhString);
            Criteria crit = new Criteria(Column.getColumn("UEBATableViewConfig", "TABLE_VIEW_ID"), tableviewId, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("UEBATableViewConfig", crit);
            Row row = dob.getFirstRow("UEBATableViewConfig");
            List list = row.getColumns();
            for (Object keyObj : list) {
                String key = String.valueOf(keyObj);
                String value= String.valueOf(row.get((String) keyObj));
                tableDetails.put(key,value);
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableDetails;
    }

    /**
     * Fills defaults into the caller's two JSON objects in place and leaves values already present
     * untouched. The defaults are the view's sort column and order, its sort action, start row 1,
     * and the page length as rangevalue. searchData is always replaced by a parsed JSONArray, so a
     * string such as "[]" becomes an array that getEmberTableData can read with getJSONArray.
     * Missing view settings make toString or parseInt throw; the exception is logged and the
     * defaults from that point on are not set.
     */
    public void buildTableBasicInputData(String tableviewid, JSONObject tableInputParams,JSONObject tableNavigate){
        try {
            // getInstance returns this same shared object, so this is an ordinary call on the
            // current instance.
            HashMap<String,String> tableDetails = EmberTableConfig.getInstance().getTableDetails(tableviewid);
            String sortcolumn = tableDetails.get("SORTCOLUMN").toString();
            int range = Integer.parseInt(tableDetails.get("PAGELENGTH").toString());
            tableInputParams.put("searchData", new JSONArray(tableInputParams.optString("searchData","[]")));
            // Sort order is defaulted only together with the sort column, so a caller-supplied
            // column keeps the caller's order, or none.
            if(!tableInputParams.has("sortColumn")){
                tableInputParams.put("sortColumn",sortcolumn);
                tableInputParams.put("sortOrder",tableDetails.get("SORTORDER").toString());
            }
            if(!tableInputParams.has("sortAction")){
                tableInputParams.put("sortAction",tableDetails.get("SORTACTION"));
            }
            if(!tableNavigate.has("start")){
                tableNavigate.put("start", 1);
            }
            if(!tableNavigate.has("rangevalue")) {
                tableNavigate.put("rangevalue", range);
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns an object with tableparams, headingdetails, rowdetails and tablenavigate for one
     * view. list holds the data rows as HashMap, Properties, Hashtable or Row elements.
     * uniqueColumnName and rowIdPrefix form each rowId, rowClass is set on every row, and
     * fieldName selects masking of entity names. tableInputParams is changed in place and returned
     * as tableparams. tableNavigate must carry start and totalcount when the view shows page
     * navigation. On failure the exception is logged and the parts built so far are returned.
     */
    public JSONObject getEmberTableData(String tableviewid, List list, JSONObject tableInputParams, JSONObject tableNavigate, String uniqueColumnName, String rowIdPrefix, ClientRequest cReq,String rowClass,String fieldName) {
        JSONObject returnObject=new JSONObject();
        try {
            ADSResourceBundle rb=cReq.getRb();
            HashMap<String,String> tableDetails = getTableDetails(tableviewid);
            Long tableviewId = Long.parseLong(tableDetails.get("TABLE_VIEW_ID"));
            JSONArray searchData;
            searchData = new JSONArray();
            String sortColumn = tableDetails.get("SORTCOLUMN");
            String sortOrder = tableDetails.get("SORTORDER");
            String sortAction = null;
            // A null input is replaced by a fresh object, which then exists only inside the
            // returned tableparams.
            if (tableInputParams == null) {
                tableInputParams = new JSONObject();
            }
            // An empty search array is removed from the parameters, so later has("searchData")
            // checks treat it as no search. The local searchData still holds the empty array for
            // the per-column searchString lookup.
            if (tableInputParams.has("searchData")) {
                searchData = tableInputParams.getJSONArray("searchData");
                if (searchData.length() == 0) {
                    tableInputParams.remove("searchData");
                }
            }
            boolean searchEnabled = Boolean.parseBoolean(tableDetails.get("SEARCHENABLED"));
            if (searchEnabled) {
                tableInputParams.put("searchEnabled", true);
                tableInputParams.put("searchAction", tableDetails.get("SEARCHACTION"));
                tableInputParams.put("searchType", tableDetails.get("SEARCH_TYPE"));
                // For search_type_2 the single search box is bound to the configured
                // SEARCH_COLUMN. Its current value comes from that column's searchData entry, or
                // is "" when searchData was absent or removed above. SEARCH_TYPE must be set
                // whenever search is enabled, because equalsIgnoreCase is called on it.
                if (tableDetails.get("SEARCH_TYPE").equalsIgnoreCase("search_type_2")) {
                    tableInputParams.put("searchColumn", tableDetails.get("SEARCH_COLUMN"));
                    tableInputParams.put("searchValue", tableInputParams.has("searchData") ?JSONUtil.getObjectFromArray(tableInputParams.getJSONArray("searchData"),"searchColumn",tableDetails.get("SEARCH_COLUMN")).get("searchValue"):"");
                    tableInputParams.put("searchPlaceholder", rb.getString(tableDetails.get("SEARCH_PLACEHOLDER")));
                }
            }
            // A sort column sent by the client overrides the view default. Its sortOrder comes
            // with it, and is null when the client sent none.
            if (tableInputParams.has("sortColumn") && tableInputParams.get("sortColumn") != null) {
                sortColumn = tableInputParams.optString("sortColumn", null);
                sortOrder = tableInputParams.optString("sortOrder", null);
            }
            // sortAction stays null unless the client parameters carry the key, and then it is
            // always reset to the configured value. Only a non-null value other than "null" lets a
            // heading be marked as the sorted column below.
            if (tableInputParams.has("sortAction") && tableInputParams.get("sortAction") != null) {
                sortAction=tableDetails.get("SORTACTION");
                tableInputParams.put("sortAction",sortAction);
            }
            // An unset column arrives as the text "null", so both that and an empty string mean
            // there is no row selection action.
            String rowselectAction = tableDetails.get("ROWSELECTIONACTION");
            if (!rowselectAction.equalsIgnoreCase("null") && !rowselectAction.equalsIgnoreCase("")){
                tableInputParams.put("rowSelectionAction", rowselectAction);
            }
            boolean seperatebodyTable = Boolean.parseBoolean(tableDetails.get("SEPERATE_BODYTABLE"));
            // SCROLL_HEIGHT "null" becomes a Java null. org.json's put with a null value removes
            // the key, so the table then gets no bodyheight or tableheight at all.
            Integer scrollHeight = tableDetails.get("SCROLL_HEIGHT").equalsIgnoreCase("null") ? null : Integer.parseInt(tableDetails.get("SCROLL_HEIGHT"));
            // With a separate body table the height applies only to the scrolling body; otherwise
            // it applies to the whole table.
            if(seperatebodyTable){
                tableInputParams.put("seperateBodyTable",seperatebodyTable);
                tableInputParams.put("bodyheight",scrollHeight);
            }else{
                tableInputParams.put("tableheight",scrollHeight);
            }
            String emptyTableMessages = tableDetails.get("EMPTY_TABLE_MESSAGE");

            // Up to two resource keys separated by ';'
            if (emptyTableMessages != null && !emptyTableMessages.equals("null")) {
                // Only the first two parts are used. "a.key;b.key" yields emptyTableMessage and
                // emptyTableMessage2, and a third key would be ignored. Each part is looked up in
                // the request's bundle.
                String[] mess = emptyTableMessages.split(";");
                tableInputParams.put("emptyTableMessage", rb.getString(mess[0]));
                if (mess.length > 1) {
                    tableInputParams.put("emptyTableMessage2", rb.getString(mess[1]));
                }
            }
            // Added only when absent, so a caller's existing selection is passed through
            // unchanged.
            if (!tableInputParams.has("selectedList")) {
                tableInputParams.put("selectedList", new JSONArray());
            }
            tableInputParams.put("maximumSelectionLength", tableDetails.get("MAXIMUM_SELECTION_LENGTH"));
            // Hover styling is appended to the configured class with a leading space, e.g.
            // "table-x" becomes "table-x table-hover".
            String rowhoverCss=Boolean.parseBoolean(tableDetails.get("ENABLEROWHOVER"))?" table-hover":"";
            boolean colgroup=Boolean.parseBoolean(tableDetails.get("COLGROUP"));
            tableInputParams.put("colgroup",colgroup);
            tableInputParams.put("class",tableDetails.get("TABLE_CSS_CLASS")+rowhoverCss);
            tableInputParams.put("displayHeader", Boolean.parseBoolean(tableDetails.get("DISPLAYHEADER")));
            tableInputParams.put("tableViewId",tableviewId);
            returnObject.put("tableparams",tableInputParams);
            JSONObject headingdetails = new JSONObject();
            // Column configurations come back ordered by COLUMNINDEX with lower-cased keys. The
            // same list drives both these headings and the cells in getTableRowList, so headings
            // and cells line up by position.
            ArrayList alist = getColumnsList(tableviewId,rb);
            JSONArray tableColumnList = new JSONArray();
            for (Object column : alist) {
                JSONObject col = new JSONObject();
                HashMap colMap = (HashMap) column;
                String columnAlias = (String) colMap.get("columnalias");
                col.put("visible",colMap.get("visible"));
                col.put("isheadervisible",colMap.get("isheadervisible"));
                col.put("displayName", colMap.get("displayname"));
                col.put("columnalias", colMap.get("columnalias"));
                col.put("sortenabled", colMap.get("sortenabled"));
                col.put("searchenabled", colMap.get("searchenabled"));
                col.put("column_conf_id",colMap.get("column_conf_id"));
                col.put("columnType", colMap.get("viewname"));
                col.put("hideCheckboxHeading", true);
                // getColumnsList leaves the grouping display name as a key and it is resolved only
                // here. It is also the only heading whose checkbox is shown.
                if(colMap.get("displayname") != null && colMap.get("displayname").equals("ueba.UEBAColumnConfiguration.displayname.use_for_grouping")){
                    col.put("displayName", rb.getString(colMap.get("displayname").toString()));
                    col.put("hideCheckboxHeading",false);
                }
                col.put("activeClass",colMap.get("headercss"));
                col.put("tooltipValue",colMap.get("tooltipvalue"));
                // is_trim_text must be present in every column map, because toString is called on
                // it. When it is true, trim_text_width is copied alongside.
                if (Boolean.parseBoolean(colMap.get("is_trim_text").toString())) {
                    col.put("istrimText", true);
                    col.put("trimTextWidth", colMap.get("trim_text_width"));
                }
                // Marks the heading whose alias equals the active sort column and gives it the
                // effective sort order. A client sortColumn of NAME flags only the NAME heading.
                if (sortAction!=null && !sortAction.equals("null") && columnAlias.equals(sortColumn)) {
                    col.put("isSortedColumn", true);
                    col.put("sortorder",sortOrder);
                }
                // The value is taken from the searchData entry for the view's SEARCH_COLUMN, not
                // for this column's alias, so every heading gets the same searchString.
                col.put("searchString", JSONUtil.getObjectFromArray(searchData,"searchColumn",tableDetails.get("SEARCH_COLUMN")).opt("searchValue"));
                if(colgroup){
                    col.put("colgroup", colMap.get("colgroup")!=null?colMap.get("colgroup"):"");
                }
                if(colMap.containsKey("cssclass") && !colMap.get("columnalias").toString().equalsIgnoreCase("UEBA_USER_ID")){
                    col.put("class", colMap.get("cssclass"));
                }
                // Heading transformer is a public method of this class, looked up by name
                String colTransformer=(String)colMap.get("headingtransformer");
                if(colTransformer!=null){
                    try{
                        Class[] argTypes = new Class[] {JSONObject.class , HashMap.class , ADSResourceBundle.class};
                        // getMethod finds only public methods with exactly these parameter types.
                        // The returned object replaces col. If the lookup or the call fails, the
                        // exception is logged and the heading built so far is kept.
                        Method method=this.getClass().getMethod(colTransformer, argTypes);
                        Object[] arglist = new Object[3];
                        arglist[0]=col;
                        arglist[1]=colMap;
                        arglist[2]=rb;
                        col =(JSONObject)method.invoke(this,arglist);
                    }
                    catch(Exception e){
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    }
                }
                tableColumnList.put(col);
            }
            headingdetails.put("headinglist", tableColumnList);
            returnObject.put("headingdetails", headingdetails);
            JSONObject rowdetails = new JSONObject();
            // The row builder reuses the lower-cased column maps and the settings map already
            // loaded here.
            rowdetails.put("rowlist", getTableRowList(list, tableInputParams, alist, tableviewId,uniqueColumnName,tableDetails,cReq,rowIdPrefix,rowClass,fieldName));
            returnObject.put("rowdetails", rowdetails);
            // Navigation reloads the view settings with its own query. When navigation is off, the
            // null result makes put leave tablenavigate out.
            returnObject.put("tablenavigate",this.getTableNavigationData(tableviewid,tableNavigate,rb));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    /**
     * Reads all UEBAColumnConfiguration rows of a view in ascending COLUMNINDEX order. Each
     * becomes a map keyed by the lower-cased column name, e.g. VIEWNAME becomes viewname, which is
     * the spelling the other methods use. DISPLAYNAME values are resolved to localized text here,
     * except the grouping key. An empty result or a failure yields an empty list, so the table
     * then has no headings and no cells.
     */
    private ArrayList<HashMap<String,Object>> getColumnsList(Long tableviewId,ADSResourceBundle rb){
        ArrayList<HashMap<String,Object>> retList = new  ArrayList<HashMap<String,Object>>();
        try{
            Criteria crit = new Criteria(Column.getColumn("UEBAColumnConfiguration", "TABLE_VIEW_ID"), tableviewId, QueryConstants.EQUAL);
            Table table = new Table("UEBAColumnConfiguration");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.setCriteria(crit);
            ArrayList<Column> colList = new ArrayList<>();
            colList.add(Column.getColumn("UEBAColumnConfiguration", "*"));
            sq.addSelectColumns(colList);
            SortColumn sortColumn = new SortColumn("UEBAColumnConfiguration", "COLUMNINDEX", true);
            sq.addSortColumn(sortColumn);
            DataObject dob = CommonUtil.getPersistence().get(sq);
            if (!dob.isEmpty()) {
                Iterator iter = (Iterator) dob.getRows("UEBAColumnConfiguration");
                while (iter.hasNext()) {
                    HashMap<String,Object> rowMap = new HashMap<>();
                    Row row = (Row) iter.next();
                    List alist = row.getColumns();
                    for (Object key : alist) {
                        Object value;
                        // Display names are resolved here, except the grouping key which is resolved later
                        if ((key.equals("DISPLAYNAME")||key.equals("displayname"))&&row.get((String)key)!=null && !row.get(key.toString()).equals("ueba.UEBAColumnConfiguration.displayname.use_for_grouping"))
                        {
                            value=rb.getString(row.get((String) key).toString());
                        }
                        else
                        {
                            value = row.get((String) key);
                        }
                        rowMap.put(key.toString().toLowerCase(),value);
                    }
                    retList.add(rowMap);
                }
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retList;
    }

    /**
     * Converts each data row into an object with rowId, class and rowvalues, where rowvalues holds
     * one cell per configured column in column order. A cell's value is converted by date_format,
     * defaulted, shaped by the column's viewname, masked when GDPR masking is on, and finally
     * passed to the column transformer. The whole row can then go through the view's
     * ROWTRANSFORMER. An exception inside a transformer is logged and skipped, but any other
     * exception ends the loop and the rows built so far are returned.
     */
    private JSONArray getTableRowList(List list,JSONObject tableInputParams,ArrayList columnlist,Long tableviewId,String uniqueColumnName,HashMap<String,String> tableDetails,ClientRequest cReq,String rowIdPrefix,String rowClass,String fieldName){
        JSONArray tablerowlist = new JSONArray();
        try {
            ADSResourceBundle rb=cReq.getRb();
            PiiValueHandler piiValueHandler = MetaDataUtil.getPiiValueHandler();
            boolean isGDPREnabled = (boolean) GeneralUtil.getSystemParam("IS_GDPR_ENABLED");
            // Each element is normalised into rowMap. A HashMap element is used as is, so the
            // fieldName and ROLENAME entries added below are written into the caller's own map.
            // Properties is tested before Hashtable because Properties extends Hashtable, and only
            // the Properties branch converts nested values. An element of any other type leaves
            // rowMap empty, so every cell is treated as having no value.
            for(Object obj :list)
            {
                HashMap rowMap = new HashMap();
                if (obj instanceof HashMap) {
                    rowMap = (HashMap) obj;
                } else if(obj instanceof Properties){
                    // Nested Properties values become JSONObjects keyed by their string names, so
                    // transformers see them as JSON.
                    Properties properties=(Properties)obj;
                    for (Object name : properties.keySet()) {
                        Object propertyObject = properties.get(name);
                        if(propertyObject instanceof Properties){
                            Properties innerProperties = (Properties) propertyObject;
                            JSONObject  innerPropertyObject = new JSONObject();
                            for (Object innerName : innerProperties.keySet()) {
                                innerPropertyObject.put(innerName.toString(), innerProperties.get(String.valueOf(innerName)));
                            }
                            rowMap.put(name, innerPropertyObject);
                        }
                        else{
                            rowMap.put(name, properties.get(String.valueOf(name)));
                        }
                    }
                } else if (obj instanceof Hashtable){
                    rowMap.putAll((Hashtable)obj);
                }
                else if (obj instanceof Row){
                    Row tableDataRow = (Row)obj;
                    for (Object name : tableDataRow.getColumns()) {
                        rowMap.put(name, tableDataRow.get(String.valueOf(name)));
                    }
                }

                JSONObject row = new JSONObject();
                JSONArray colValues = new JSONArray();
                for (Object colObj : columnlist)
                {
                    JSONObject col = new JSONObject();
                    HashMap colMap = (HashMap) colObj;
                    // date_format chooses the conversion. TIMESTAMP formats the value as a date,
                    // where null becomes "-" and "0" becomes a not-yet-fetched message. LANG
                    // treats a non-null value as a resource key.
                    String textConversion = (String) colMap.get("date_format");
                    Object columnValue = rowMap.get(colMap.get("columnalias"));
                    String columnAlias = colMap.get("columnalias").toString();
                    if (textConversion!=null && textConversion.equals("TIMESTAMP")) {
                        columnValue = formatDate(String.valueOf(columnValue),rb,cReq.getLocale());
                    }
                    else if (textConversion!=null && textConversion.equals("LANG") && columnValue !=null){
                        columnValue=rb.getString((String)columnValue);
                    }
                    // A missing value, or one that prints as "null", is replaced by the column's
                    // default_text resource when one is configured; otherwise it stays as is.
                    if (columnValue == null || columnValue.toString().equalsIgnoreCase("null")) {
                        Object defaultTextText=colMap.get("default_text");
                        if(defaultTextText!=null)
                        columnValue = rb.getString(defaultTextText.toString());
                    }

                    // A TIME_PERIOD cell always shows the period text built from the raw row
                    // value, replacing any conversion above. That value must be a Long.
                    if(columnAlias != null && columnAlias.equals("TIME_PERIOD")){
                        columnValue = getTimePeriodText((Long) rowMap.get((colMap.get("columnalias"))),rb);
                    }

                    // viewname selects the kind of cell. A value not listed here leaves the cell
                    // with only the fields added after the switch.
                    String columnType = (String)colMap.get("viewname");
                    switch (columnType){
                        // The value becomes text and the resolved prefix and suffix are joined
                        // around it. A value of 5 with prefix text "P" and suffix text "S" gives
                        // "P5S".
                        case "data":{
                            columnValue=String.valueOf(columnValue);
                            if (colMap.get("suffix_text") != null)
                            {
                                columnValue += rb.getString((String) colMap.get("suffix_text"));
                            }
                            if (colMap.get("prefix_text") != null)
                            {
                                columnValue = rb.getString((String) colMap.get("prefix_text")) + columnValue;
                            }
                            if(colMap.get("prefix_icon")!= null){
                                col.put("prefix_icon",colMap.get("prefix_icon"));
                            }
                            if(colMap.get("suffix_icon")!= null){
                                col.put("suffix_icon",colMap.get("suffix_icon"));
                            }
                            col.put("escapehtml", colMap.get("escape_html"));
                            break;
                        }
                        case "link":{
                            if (colMap.get("suffix_text") != null)
                            {
                                col.put("postText", rb.getString((String) colMap.get("suffix_text")));
                            }
                            if (colMap.get("prefix_text") != null)
                            {
                                col.put("preText", rb.getString((String) colMap.get("prefix_text")));
                            }
                            // link_text is tried first as a row field name, then as a resource
                            // key. Only when it is unset does the cell's own value become the link
                            // text.
                            if (rowMap.containsKey(colMap.get("link_text"))) {
                                col.put("linkText", rowMap.get(colMap.get("link_text")));
                            } else if(colMap.get("link_text") != null){
                                col.put("linkText", rb.getString((String) colMap.get("link_text")));
                            }else{
                                columnValue=String.valueOf(columnValue);
                                col.put("linkText", columnValue);
                            }
                            col.put("actionName", colMap.get("actionname"));
                            col.put("escapehtml", colMap.get("escape_html"));
                            break;}
                        case "icon":{
                            // cssclass is resolved through the bundle, so for icon cells it must
                            // be a resource key whose text is the icon class.
                            col.put("iconClass", rb.getString((String) colMap.get("cssclass")));
                            col.put("actionName", colMap.get("actionname"));
                            break;}
                        case "actions":{
                            // Row actions are queried from the database again for every row.
                            JSONArray actionsList=getActionsList(tableviewId, "rowAction");
                            JSONArray actionsArray = new JSONArray();
                            for(int k = 0 ; k < actionsList.length() ; k++) {
                                JSONObject action = new JSONObject();
                                JSONObject actionsObject = actionsList.getJSONObject(k);
                                action.put("cellId", actionsObject.get("ACTION_ID"));
                                action.put("actionName", actionsObject.get("METHOD_NAME"));
                                action.put("tooltipValue",actionsObject.opt("tooltipValue"));
                                String actionName = actionsObject.getString("ACTION_NAME");
                                // has("DISABLED_ICON_CLASS") is true only when that column is
                                // non-null, because getActionsList's put drops null values. A row
                                // whose IS_ENABLED is false then gets the disabled icon, so
                                // IS_ENABLED must be a Boolean in such rows.
                                if (actionsObject.has("DISABLED_ICON_CLASS") && !(Boolean)rowMap.get("IS_ENABLED")){
                                    action.put("iconClass","ueba-icon " + actionsObject.optString("DISABLED_ICON_CLASS"));
                                }else {
                                    action.put("iconClass", "ueba-icon " + actionsObject.optString("ICON_CLASS"));
                                }
                                // For the showOrHideFromDashboard action, a row not marked
                                // IS_HIDDEN gets the normal icon, undoing the disabled choice
                                // above. An absent IS_HIDDEN counts as false.
                                if (actionName.equalsIgnoreCase("showOrHideFromDashboard") && !(Boolean) rowMap.getOrDefault("IS_HIDDEN",false)){
                                    action.put("iconClass", "ueba-icon " + actionsObject.optString("ICON_CLASS"));
                                }
                                actionsArray.put(action);
                            }
                            // The cell is widened by 26px per action, so three actions give
                            // "min-width:78px".
                            col.put("style", "min-width:"+26*actionsList.length()+"px");
                            col.put("actionsArray", actionsArray);
                            break;}
                        case "component":{
                            col.put("componentName", colMap.get("actionname"));
                            break;}
                        case "checkbox":{
                            if (colMap.get("actionname") != null){
                                col.put("actionName", colMap.get("actionname"));
                            }
                            // The checkbox id is the cell value after the conversions above.
                            col.put("id", columnValue);
                            break;
                        }
                        case "radio":
                            if (colMap.get("actionname") != null){
                                col.put("actionName", colMap.get("actionname"));
                            }
                            break;
                    }
                    // Masking runs after the kind-specific formatting, so a data cell is masked
                    // with its prefix and suffix included. When the IS_GDPR_ENABLED system
                    // parameter is on, every column needs a data_mask_type; "NONE" in any case
                    // skips masking.
                    if(isGDPREnabled && !colMap.get("data_mask_type").toString().equalsIgnoreCase("NONE")){
                        columnValue = piiValueHandler.getMaskedValue(columnValue, colMap.get("data_mask_type").toString(), colMap.get("mask_offset"));
                    }
                    col.put("columnValue", columnValue);
                    // Transformers receive only the cell, the row map and the bundle. Adding
                    // fieldName and ROLENAME to the row map lets them mask values for the current
                    // field and role.
                    rowMap.put("fieldName",fieldName);
                    rowMap.put("ROLENAME",cReq.getRoleName());
                    // Transformer is either a TableTransformer class name or a public method of this class
                    String colTransformer=(String)colMap.get("transformer");
                    if(colTransformer!=null){
                        try{
                            // A name containing the table transformer package is loaded as a
                            // TableTransformer class and instantiated afresh for every cell. Any
                            // other name must be a public method of this class with the
                            // (JSONObject, HashMap, ADSResourceBundle) signature. On failure the
                            // exception is logged and the cell keeps what it had before.
                            if (colTransformer.contains("com.zoho.za.ueba.client.api.common.transformers.tabletransformers")){
                                Class classToInvoke = Class.forName(colTransformer);
                                TableTransformer transformer = (TableTransformer) classToInvoke.newInstance();
                                col = transformer.updateColumnObject(col,colMap,rowMap,rb);
                            }else {
                                Class[] argTypes = new Class[]{JSONObject.class, HashMap.class, ADSResourceBundle.class};
                                Method method = this.getClass().getMethod(colTransformer, argTypes);
                                Object[] arglist = new Object[3];
                                arglist[0] = col;
                                arglist[1] = rowMap;
                                arglist[2] = rb;
                                col = (JSONObject) method.invoke(this, arglist);
                            }
                        } catch(Exception e){
                            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        }
                    } else if (fieldName!=null && fieldName.equalsIgnoreCase("USERNAME") && columnAlias.equalsIgnoreCase("NAME")) {
                        col.put("columnValue", DataMaskUtil.getHashValue(String.valueOf(columnValue), fieldName, (String) cReq.getRoleName()));
                    }
                    colValues.put(col);
                }

                // rowId is the unique column's value, prefixed when a prefix is given: prefix
                // "row_" and value 42 give "row_42". A row lacking that value gets no rowId.
                if(rowMap.get(uniqueColumnName)!=null){
                    row.put("rowId",(rowIdPrefix!=null?rowIdPrefix+rowMap.get(uniqueColumnName):rowMap.get(uniqueColumnName)));
                }
                // rowClass must not be null. isEmpty on null throws into the outer catch, which
                // ends the loop and returns the rows built so far.
                if (!rowClass.isEmpty()){
                    row.put("class",rowClass);
                }
                // ROWTRANSFORMER "null" means there is none. The row transformer runs before
                // rowvalues is attached, so it sees only rowId and class on the row, plus the full
                // row map.
                String rowTransformer=tableDetails.get("ROWTRANSFORMER");
                if(!rowTransformer.equals("null")){
                    try{
                        Class[] argTypes = new Class[] {JSONObject.class , HashMap.class , ADSResourceBundle.class};
                        Method method=this.getClass().getMethod(rowTransformer, argTypes);
                        Object[] arglist = new Object[3];
                        arglist[0]=row;
                        arglist[1]=rowMap;
                        arglist[2]=rb;
                        row =(JSONObject)method.invoke(this,arglist);
                    }
                    catch(Exception e){
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    }
                }
                row.put("rowvalues", colValues);
                tablerowlist.put(row);
            }
        } catch(Exception e) {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tablerowlist;
    }

    /**
     * Builds the toolbar and paging block for a view, or returns null when SHOW_NAVIGATION is
     * "false". Group actions become icon cells, and navigation configuration rows are split into
     * left and right lists by FIELD_POSITION. Search, page navigation and page-size settings come
     * from the view. In tablenavigate, rangevalue overrides the configured PAGELENGTH. start and
     * totalcount must be present whenever page navigation is shown, because they are read with
     * get. On failure the exception is logged and the block built so far is returned.
     */
    private JSONObject getTableNavigationData(String tableviewid,JSONObject tablenavigate,ADSResourceBundle rb){
        JSONObject navigateData = new JSONObject();
        try{
            HashMap<String,String> tableDetails = getTableDetails(tableviewid);
            Long tableviewId = Long.parseLong(tableDetails.get("TABLE_VIEW_ID"));
            String showNavigation = tableDetails.get("SHOW_NAVIGATION");
            if(showNavigation.equals("false")){
                return null;
            }
                JSONArray actionsList = getActionsList(tableviewId,"groupAction");
                JSONArray actionsArray = new JSONArray();
                for(int k = 0 ; k < actionsList.length() ; k++){
                    // Each group action is wrapped as cellinfo plus celldata with an icon cell
                    // type, the same shape used for the configured navigation fields below.
                    JSONObject cellinfo = new JSONObject().put("columnType","icon");
                    JSONObject action = new JSONObject();
                    action.put("cellId", actionsList.getJSONObject(k).get("ACTION_ID"));
                    action.put("actionName", actionsList.getJSONObject(k).get("METHOD_NAME"));
                    action.put("iconClass", "ueba-icon " + actionsList.getJSONObject(k).optString("ICON_CLASS"));
                    JSONObject actionobj = new JSONObject();
                    actionobj.put("cellinfo", cellinfo);
                    actionobj.put("celldata", action);
                    actionsArray.put(actionobj);
                }
                JSONArray navigateLeft = new JSONArray();
                JSONArray navigateRight = new JSONArray();
                JSONArray navigateConfiguration = gettablenavigateConfigurations(tableviewId);
                for(int i =0 ; i<navigateConfiguration.length();i++){
                    JSONObject navigateObject = navigateConfiguration.getJSONObject(i);
                    JSONObject resultObject = new JSONObject();
                    JSONObject cellinfo = new JSONObject();
                    // IS_COMPONENT rows use FIELD_TYPE as a component name. Other rows use
                    // FIELD_TYPE directly as the cell type.
                    if(Boolean.parseBoolean(navigateObject.get("IS_COMPONENT").toString())){
                        cellinfo.put("columnType","component");
                        cellinfo.put("componentName",navigateObject.get("FIELD_TYPE").toString());
                    }else {
                        cellinfo.put("columnType",navigateObject.get("FIELD_TYPE").toString());
                    }
                    // FIELD_CSS_CLASS is absent from the object when its column is null, because
                    // gettablenavigateConfigurations' put drops null values.
                    if(navigateObject.has("FIELD_CSS_CLASS")){
                        cellinfo.put("class",navigateObject.get("FIELD_CSS_CLASS").toString());
                    }
                    JSONObject celldata;
                    // PARSE_FIELD_DATA decides whether FIELD_DATA, which holds JSON text, goes
                    // through parseFieldData or is used just as parsed.
                    if(Boolean.parseBoolean(navigateObject.get("PARSE_FIELD_DATA").toString())){
                        celldata=parseFieldData(navigateObject,rb);
                    }
                    else {
                        celldata = new JSONObject(navigateObject.get("FIELD_DATA").toString());
                    }
                    resultObject.put("cellinfo",cellinfo);
                    resultObject.put("celldata",celldata);
                    if (Boolean.parseBoolean(navigateObject.get("POST_SEPERATOR").toString())){
                        resultObject.put("post_seperator",true);
                    }
                    else{
                        resultObject.put("post_seperator",false);
                    }
                    // A position other than left or right, compared without case, drops the field
                    // from the output.
                    String fielposition = navigateObject.get("FIELD_POSITION").toString();
                    if(fielposition.equalsIgnoreCase("left")){
                        navigateLeft.put(resultObject);
                    }else if (fielposition.equalsIgnoreCase("right")){
                        navigateRight.put(resultObject);

                    }
                }
                navigateData.put("tableViewId",tableviewId);
                boolean searchEnabled = Boolean.parseBoolean(tableDetails.get("SEARCHENABLED"));
                if(searchEnabled){
                    navigateData.put("searchEnabled",true);
                    navigateData.put("searchAction",tableDetails.get("SEARCHACTION"));
                    navigateData.put("searchType",tableDetails.get("SEARCH_TYPE"));
                }
                // searchSeperator is set when there is at least one group action or left-side
                // field. actionSeperator is set only when there are left-side fields.
                if(actionsArray.length()>0 || navigateLeft.length()>0){
                    navigateData.put("searchSeperator",true);
                }
                navigateData.put("actionsArray",actionsArray);
                if(navigateLeft.length()>0){
                    navigateData.put("actionSeperator",true);
                }
                navigateData.put("navigateatleft",navigateLeft);
                navigateData.put("navigateatright",navigateRight);
                boolean showpageNavigation = Boolean.parseBoolean(tableDetails.get("SHOW_PAGE_NAVIGATION"));
                boolean showrangeDroddown = Boolean.parseBoolean(tableDetails.get("SHOW_RANGE_DROPDOWN"));
                // PAGELENGTH is the default page size. A rangevalue in tablenavigate, e.g. 50,
                // replaces it for both the paging data and the range dropdown.
                Long rangevalue = Long.parseLong(tableDetails.get("PAGELENGTH"));
                if (tablenavigate.has("rangevalue")){
                    rangevalue = Long.parseLong(tablenavigate.get("rangevalue").toString());
                }
                if(showpageNavigation){
                    navigateData.put("pagenavigationClickaction",tableDetails.get("PAGE_NAVIGATION_CLICKACTION"));
                    // start and totalcount are parsed from their text form, so numeric strings are
                    // accepted as well as numbers.
                    navigateData.put("start",Long.parseLong(tablenavigate.get("start").toString()));
                    navigateData.put("rangevalue",rangevalue);
                    navigateData.put("totalcount",Long.parseLong(tablenavigate.get("totalcount").toString()));
                    navigateData.put("showpageNavigation",showpageNavigation);
                }
                if(showrangeDroddown){
                navigateData.put("rangeClickaction",tableDetails.get("RANGE_CLICKACTION"));
                navigateData.put("rangevalue",rangevalue);
                // RANGE_ARRAY_TYPE must be Type1, Type2 or Type3 to get choices. Any other value
                // maps to null, and put then leaves rangearray out.
                navigateData.put("rangearray",rangeArrayMap.get(tableDetails.get("RANGE_ARRAY_TYPE")));
                navigateData.put("showrangeDropdown",showrangeDroddown);
                }
                navigateData.put("additionalParams",tablenavigate.opt("additionalParams"));
            navigateData.put("DISABLE_GROUP_ACTION",Boolean.parseBoolean(tableDetails.get("DISABLE_GROUP_ACTION")));
            }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return navigateData;
    }

    /**
     * Returns the actions of one type mapped to a view. Each action carries ACTION_ID,
     * ACTION_NAME, METHOD_NAME, ICON_CLASS, DISABLED_ICON_CLASS and tooltipValue. The query joins
     * EmberTableActionsMapping to EmberTableActionsList on ACTION_ID and filters by TABLE_ID and
     * ACTION_TYPE: "rowAction" for the actions cell or "groupAction" for the toolbar. Null columns
     * are dropped by put, which lets callers test DISABLED_ICON_CLASS with has. An empty result or
     * a failure gives an empty array.
     */
    private JSONArray getActionsList(Long tableviewId,String actionType){
        JSONArray actionsList = new JSONArray();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("EmberTableActionsMapping"));
            query.addSelectColumn(Column.getColumn("EmberTableActionsMapping", "*"));
            Join join = new Join("EmberTableActionsMapping", "EmberTableActionsList", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("EmberTableActionsList", "*"));
            Criteria crit = new Criteria(Column.getColumn("EmberTableActionsMapping", "TABLE_ID"), tableviewId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("EmberTableActionsList", "ACTION_TYPE"), actionType, QueryConstants.EQUAL));
            query.setCriteria(crit);
            DataObject dobj=CommonUtil.getPersistence().get(query);
            if (!dobj.isEmpty()){
                Iterator iter = (Iterator) dobj.getRows("EmberTableActionsList");
                while(iter.hasNext())
                {
                    Row row = (Row) iter.next();
                    JSONObject action=new JSONObject();
                    Object actionId = row.get("ACTION_ID");
                    action.put("ACTION_ID", actionId);
                    action.put("ACTION_NAME", row.get("ACTION_NAME"));

                    // A table-specific method value overrides the action's default method name
                    Criteria criteria = new Criteria(Column.getColumn("EmberTableActionsMapping", "ACTION_ID"), actionId, QueryConstants.EQUAL);
                    // The mapping row is found inside the already fetched DataObject, which holds
                    // only this view's mappings because of the TABLE_ID criterion.
                    Row emberTableActionMapping = dobj.getRow("EmberTableActionsMapping",criteria);
                    String methodName = (String) emberTableActionMapping.get("METHOD_VALUE");
                    action.put("METHOD_NAME", methodName == null ? row.get("METHOD_NAME") : methodName);

                    action.put("ICON_CLASS", row.get("ICON_CLASS"));
                    action.put("DISABLED_ICON_CLASS", row.get("DISABLED_ICON_CLASS"));
                    action.put("tooltipValue",row.get("DEFAULT_TOOLTIP_VALUE"));
                    actionsList.put(action);
                }
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return actionsList;
    }

    /**
     * Each UEBATableNavigateConfiguration row of the view becomes a JSONObject keyed by column
     * name, with null columns absent because put with null removes the key. No sort column is set,
     * so the order is whatever the persistence layer returns.
     */
    private JSONArray gettablenavigateConfigurations(Long tableviewId){
        JSONArray retArray = new JSONArray();
        try{
            Criteria crit = new Criteria(Column.getColumn("UEBATableNavigateConfiguration", "TABLE_VIEW_ID"), tableviewId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("UEBATableNavigateConfiguration", crit);
            if (!dobj.isEmpty()) {
                Iterator iter = (Iterator) dobj.getRows("UEBATableNavigateConfiguration");
                while(iter.hasNext())
                {
                    Row row = (Row) iter.next();
                    JSONObject obj=new JSONObject();
                    List columnList=row.getColumns();
                    for(Object object:columnList){
                        obj.put(object.toString(),row.get(object.toString()));
                    }
                    retArray.put(obj);
                }
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    return retArray;
    }

    /**
     * Button data passes through unchanged. A bs-select yields only {"uniqueid": n}, with n parsed
     * as an int from dropdownid. A data field has its columnValue resolved from a resource key.
     * Any other FIELD_TYPE, or a failure, gives an empty object.
     */
    private JSONObject parseFieldData(JSONObject navigateObject,ADSResourceBundle rb){
        JSONObject data = new JSONObject();
        try{
            String fieldType =  navigateObject.get("FIELD_TYPE").toString();
            JSONObject fieldData = new JSONObject(navigateObject.get("FIELD_DATA").toString());
            if (fieldType.equalsIgnoreCase("Button")){
                data=fieldData;
            }
            else if(fieldType.equalsIgnoreCase("bs-select")){
                int dropdownId= Integer.parseInt(fieldData.get("dropdownid").toString());
                data.put("uniqueid",dropdownId);
            }
            else if(fieldType.equalsIgnoreCase("data")){
                fieldData.put("columnValue",rb.getString(fieldData.get("columnValue").toString()));
                data=fieldData;
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return data;
    }

    /**
     * Takes the stringified cell value. null or "null" gives "-", and "0" gives the
     * not-yet-fetched message. Any other text is read as epoch milliseconds and formatted by
     * DateTimeUtil.formatDate in the request locale.
     */
    private static String formatDate(String timeStamp ,ADSResourceBundle rb,Locale locale) {
        if (timeStamp != null && !timeStamp.equals("null")) {
            if (timeStamp.equals("0")){
                return rb.getString("ueba.common.status_msg.yet_to_fetch_event_data");
            } else {
                // Seconds-based timestamps are converted to milliseconds
                if (timeStamp.length()==10)
                {
                    timeStamp += "000";
                }
                // Text that is not a number makes parseLong throw. The exception reaches the outer
                // catch of getTableRowList, and the remaining rows are not built.
                return DateTimeUtil.formatDate(Long.parseLong(timeStamp),locale);
            }
        } else {
            return "-";
        }
    }

    /**
     * Treats the value as minutes. Below 60 it reads every N minutes; otherwise it gives whole
     * hours plus any remaining minutes, with each word taken from the bundle. 135 gives every 2
     * hours and 15 minutes, and 120 gives just every 2 hours. A null value fails on unboxing.
     */
    private String getTimePeriodText(Long msTimePeriod,ADSResourceBundle rb){
        String msTimePeriodText;
        long msHour = msTimePeriod/60;
        if(msHour==0){
            msTimePeriodText = rb.getString("ueba.common.text.every")+" "+msTimePeriod+" "+rb.getString("ueba.common.text.minutes");
        }
        else{
            long msMinute = msTimePeriod%60;
            msTimePeriodText = rb.getString("ueba.common.text.every")+" "+msHour+" "+rb.getString("ueba.common.text.hours");
            if(msMinute!=0){
                msTimePeriodText=msTimePeriodText+" "+rb.getString("ueba.common.text.and")+" "+msMinute+" "+rb.getString("ueba.common.text.minutes");
            }
        }
        return msTimePeriodText;
    }

    public JSONObject entityNameTransformer(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb){
        try{
            String entityName = rowMap.get("ENTITY_NAME").toString();
            String domainName = rowMap.get("DOMAIN_NAME").toString();
            String roleName = rowMap.getOrDefault("ROLENAME", "").toString();
            // Strip the domain prefix when it matches the row's domain
            if(entityName.contains("\\") && entityName.split("\\\\").length >= 2){
                if(domainName.equalsIgnoreCase(entityName.split("\\\\")[0])) {
                    entityName = entityName.split("\\\\")[1];
                }
            }
            int entityType = Integer.parseInt(rowMap.getOrDefault("ENTITY_TYPE",-1).toString());
            Object id = rowMap.get("ENTITY_ID");
            String fieldName = rowMap.get("fieldName").toString();
            if(fieldName != null){
                entityName = DataMaskUtil.getHashValue(entityName,fieldName,roleName);
            }
            colObject.put("columnValue",entityName);
            colObject.put("entityId",id);
            colObject.put("entityType",entityType);
            // The title is the masked domain, a backslash and the masked name. It drops the domain
            // part when DOMAIN_NAME is empty or "-".
            colObject.put("columnTitle",(!domainName.isEmpty() && !domainName.equals("-"))? DataMaskUtil.getHashValue(domainName,"DOMAIN",roleName)+ "\\"+entityName :entityName);
            colObject.put("tabName", (entityType == 0 ? "Users" : "Entities"));
            ReportUtil.getRowData(colObject,".left-db-sidebar",".ueba-table-setter","1000","entity_"+id,entityType);
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Copies the row's ENTITY_ID onto the cell under the same key.
     */
    public JSONObject transformADWatchlistUser(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb){
        try{
            colObject.put("ENTITY_ID", rowMap.get("ENTITY_ID"));
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Loads the group's members by GROUP_ID and DOMAIN_ID, which must be Long values in the row,
     * and adds their ids and details. A group with no members yields isDisabled true.
     */
    public JSONObject transformADGroup(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb){
        try {
            JSONObject adUserObject = UEBATechnicianHandler.getGroupMembers((Long)rowMap.get("GROUP_ID"), (Long)rowMap.get("DOMAIN_ID"));
            colObject.put("userIdsList", adUserObject.getJSONArray("userIdsList"));
            colObject.put("userDetailsList", adUserObject.getJSONObject("userDetailsList"));
            colObject.put("isDisabled", adUserObject.getJSONArray("userIdsList").length() == 0);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Chooses which row key holds the domain. domainName is used when both AD_USER and domainName
     * print as something other than "null"; otherwise DOMAIN_NAME if present, else DOMAINNAME. The
     * chosen value is masked for the DOMAIN field and the current role, and a missing ROLENAME is
     * passed as "-1". Being static does not hinder the reflective lookup. Exceptions here reach
     * the caller's catch, which logs them and keeps the cell unchanged.
     */
    public static JSONObject domainNameTransformer(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb) {
        String domainName = "";
        if (rowMap.getOrDefault("AD_USER","null").toString().equalsIgnoreCase("null") || rowMap.getOrDefault("domainName","null").toString().equalsIgnoreCase("null")) {
            domainName = (rowMap.containsKey("DOMAIN_NAME")) ? "DOMAIN_NAME" : "DOMAINNAME";
        }else{
            domainName = "domainName";
        }
        String roleName = rowMap.getOrDefault("ROLENAME", -1L).toString();
        return colObject.put("columnValue", DataMaskUtil.getHashValue(rowMap.get(domainName).toString(), "DOMAIN", roleName));
    }

    /**
     * Exposes the group's SAMACCOUNT_NAME as groupName and GROUP_ID as id.
     */
    public JSONObject transformADAlertGroup(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb) {
        try{
            colObject.put("groupName", rowMap.get("SAMACCOUNT_NAME"));
            colObject.put("id", rowMap.get("GROUP_ID"));
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * A row with an isTechnician key, whatever its value, gets a disabled cell without columnValue
     * or id. Every row gets name from SAMACCOUNT_NAME.
     */
    public JSONObject transformADUser(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb){
        try {
            if (rowMap.containsKey("isTechnician")) {
                colObject.put("isDisabled", true);
                colObject.remove("columnValue");
                colObject.remove("id");
            }
            colObject.put("name", rowMap.get("SAMACCOUNT_NAME"));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Exposes the row's NAME as userName on the cell.
     */
    public JSONObject transformUserSelection(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb){
        try {
            colObject.put("userName", rowMap.get("NAME"));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * LAST_RUN_STATUS is used as an index into ReportScheduleManager.status, whose entries are
     * resource keys; status 1 shows the text of status[1]. An index outside the array throws and
     * is logged. Both status and schedule_id then stay unset, because schedule_id is written
     * second.
     */
    public JSONObject statusHistoryTransformer(JSONObject colObject,HashMap rowMap,ADSResourceBundle rb){
        try{
            Integer status= Integer.parseInt(rowMap.get("LAST_RUN_STATUS").toString());
            colObject.put("status",rb.getString(ReportScheduleManager.status[status]));
            colObject.put("schedule_id",rowMap.get("UEBA_REPORTS_SCHEDULE_ID").toString());
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Copies BASE_MODEL_ID, ANOMALY_TYPE and CARD_NAME onto the given object under camel-case
     * keys.
     */
    public JSONObject baseModelIdTransformer(JSONObject row,HashMap rowMap,ADSResourceBundle rb){
        try{
            row.put("baseModelId",rowMap.get("BASE_MODEL_ID"));
            row.put("anomalyType", rowMap.get("ANOMALY_TYPE"));
            row.put("cardName", rowMap.get("CARD_NAME"));
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * Called as a heading transformer, it receives the column configuration map, not a data row.
     * It stores the configured headingtransformer name as columnAction, which is this method's own
     * name when it is reached by that lookup.
     */
    public JSONObject selectDeselectAllAction(JSONObject colObject,HashMap colMap,ADSResourceBundle rb){
        try{
            colObject.put("columnAction",colMap.get("headingtransformer"));
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * REPORT_ENABLED must be a boolean. Only enabled reports expose reportId.
     */
    public JSONObject reportingColumnTransformer(JSONObject colObject,HashMap rowMap,ADSResourceBundle rb){
        try{
            boolean status =(boolean)rowMap.get("REPORT_ENABLED");
            colObject.put("status", status);
            if (status){
                colObject.put("reportId",rowMap.get("UEBA_REPORT_ID"));
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Passes the row's LAST_RUN_STATUS and mlUnSuccessReports through to the cell unchanged.
     */
    public JSONObject lastRunStatusColumnTransformer(JSONObject colObject,HashMap rowMap,ADSResourceBundle rb) {
        try{
            colObject.put("status",rowMap.get("LAST_RUN_STATUS"));
            colObject.put("mlUnSuccessReports",rowMap.get("mlUnSuccessReports"));
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Adjusts the actions cell per row. For a row that is not IS_EDITABLE, every action is
     * disabled first; the enable/disable action is re-enabled if iaAuthorised, and the delete
     * action is re-enabled when iaAuthorised and not IS_PREDEFINED. In that case the share action
     * is removed for IS_PREDEFINED rows and re-enabled otherwise. An editable row that is not
     * iaAuthorised has all its actions disabled, and an editable, authorised row is left as is.
     * The flags must be Boolean values in the row.
     */
    public JSONObject anomalyActionsColumnTransformer(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb) {
        try {
            JSONArray actionsArray = colObject.getJSONArray("actionsArray");
            if(!(Boolean)rowMap.get("IS_EDITABLE")){
                for(int i=0;i < actionsArray.length();i++){
                    JSONObject jsonObject = actionsArray.getJSONObject(i);
                    jsonObject.put("isDisabled",true);
                    String actionName = jsonObject.getString("actionName");
                    if (actionName.equals("enabledisableActionMethod") && (Boolean)rowMap.get("iaAuthorised")) {
                        jsonObject.put("isDisabled",false);
                    }
                    if (actionName.equals("shareActionMethod")) {
                        if ((Boolean)rowMap.get("IS_PREDEFINED")) {
                            // Stepping i back after the removal makes the loop revisit the index
                            // that now holds the next action, so none is skipped.
                            actionsArray.remove(i);
                            --i;
                        }else{
                            jsonObject.put("isDisabled",false);
                        }
                    }
                    if (actionName.equals("deleteActionMethod") && (Boolean)rowMap.get("iaAuthorised") && !((Boolean)rowMap.get("IS_PREDEFINED"))){
                        jsonObject.put("isDisabled",false);
                    }
                }
            } else if (!(Boolean)rowMap.get("iaAuthorised")){
                for(int i=0;i < actionsArray.length();i++) {
                    actionsArray.getJSONObject(i).put("isDisabled",true);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Copies the user fields as strings. A missing field makes toString throw, so the fields after
     * it are not set.
     */
    public JSONObject imageUserTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try{
            colObject.put("userName",rowMap.get("USER_NAME").toString());
            colObject.put("imagePath",rowMap.get("IMAGE_PATH").toString());
            colObject.put("EMAIL_ADDRESS",rowMap.get("EMAIL_ADDRESS").toString());
            colObject.put("DOMAIN_ID",rowMap.get("DOMAIN_ID").toString());
            colObject.put("ANOMALY_COUNT",rowMap.get("ANOMALY_COUNT").toString());
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Builds a three-part cell: the source account name, a link icon, and the target account name.
     * Both names are resolved through the bundle, so their row values act as resource keys.
     */
    public JSONObject mappedAccountsValueTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONArray cellDataArray = new JSONArray();
            cellDataArray.put(new JSONObject().put("columnValue",rb.getString(rowMap.get("sourceAccountName").toString())).put("escapehtml",true).put("columnType","data"));
            cellDataArray.put(new JSONObject().put("iconClass","ueba-inline-icon icn-link-black ueba-mr-13 ueba-ml-9").put("columnType","icon"));
            cellDataArray.put(new JSONObject().put("columnValue",rb.getString(rowMap.get("targetAccountName").toString())).put("escapehtml",true).put("columnType","data"));
            colObject.put("cellDataArray", cellDataArray);
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * When AD_USER prints as something other than "null", shows the masked AD user followed by a
     * success icon. The icon's tooltip is the masked DOMAIN_NAME, a backslash and the masked
     * ENTITY_NAME. Otherwise only the masked ENTITY_NAME is shown. All masking uses the row's
     * fieldName and ROLENAME.
     */
    public JSONObject verifiedUserTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONArray cellDataArray = new JSONArray();
            String roleName = rowMap.getOrDefault("ROLENAME", "").toString();
            String fieldName = rowMap.get("fieldName").toString();
            String adEntityName = rowMap.get("AD_USER").toString();
            if (!adEntityName.equalsIgnoreCase("null")) {
                cellDataArray.put(new JSONObject().put("columnValue", DataMaskUtil.getHashValue(adEntityName,fieldName,roleName)).put("escapehtml", true).put("columnType", "data"));
                cellDataArray.put(new JSONObject().put("iconClass", "ueba-inline-icon icn-success ueba-ml-1").put("columnType", "icon").put("toolTipValue", DataMaskUtil.getHashValue(rowMap.get("DOMAIN_NAME").toString(),fieldName,roleName)+ "\\"+ DataMaskUtil.getHashValue(rowMap.get("ENTITY_NAME").toString(),fieldName,roleName)));
            } else {
                cellDataArray.put(new JSONObject().put("columnValue", DataMaskUtil.getHashValue(rowMap.get("ENTITY_NAME").toString(),fieldName,roleName)).put("escapehtml", true).put("columnType", "data"));
            }
            colObject.put("cellDataArray",cellDataArray);
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Builds two label-and-link parts separated by a divider. The unmapped count comes first with
     * action getUnMappedUsers, then the mapped count with getMappedUsers. A count that prints as
     * "null" is shown as "-".
     */
    public JSONObject mappedUserStatusTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONArray cellDataArray = new JSONArray();
            JSONObject cellObject = new JSONObject();
            cellObject.put("dataValue",rb.getString("ueba.UEBAColumnConfiguration.displayname.unmapped"));
            cellObject.put("escapehtml",true);
            cellObject.put("columnType","dataAndlink");
            cellObject.put("class","ueba-make-inline-block ueba-valign-middle ueba-mw-110");
            cellObject.put("linkValue",(!rowMap.get("unMappedUsers").toString().equalsIgnoreCase("null")?rowMap.get("unMappedUsers"):"-"));
            cellObject.put("actionName","getUnMappedUsers");
            cellDataArray.put(cellObject);
            cellDataArray.put(new JSONObject().put("iconClass","ueba-divider color-1 divider-mh-17 ueba-mt-m2 ueba-valign-middle ueba-ml-5 ueba-mr-13").put("columnType","divider"));
            cellObject = new JSONObject();
            cellObject.put("dataValue",rb.getString("ueba.UEBAColumnConfiguration.displayname.mapped"));
            cellObject.put("escapehtml",true);
            cellObject.put("columnType","dataAndlink");
            cellObject.put("class","ueba-make-inline-block ueba-valign-middle ueba-mw-80");
            cellObject.put("linkValue",(!rowMap.get("mappedUsers").toString().equalsIgnoreCase("null")?rowMap.get("mappedUsers"):"-"));
            cellObject.put("actionName","getMappedUsers");
            cellDataArray.put(cellObject);
            colObject.put("cellDataArray",cellDataArray);
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Lists key/value pairs for whichever of NAME, DISPLAY_NAME, DISTINGUISHED_NAME,
     * SAMACCOUNT_NAME, USERPRINCIPAL_NAME and identifierValue the row holds, always in that order.
     * identifierValue is reported under the key MAPPING_VALUE. A fresh object is made for each
     * pair after the first, so the entries do not share one object.
     */
    public JSONObject sourceAccountTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONArray userDetails = new JSONArray();
            JSONObject userObject = new JSONObject();
            if(rowMap.containsKey("NAME")){
                userObject.put("key","NAME").put("value",rowMap.get("NAME"));
                userDetails.put(userObject);
            }
            if (rowMap.containsKey("DISPLAY_NAME")){
                userObject = new JSONObject();
                userObject.put("key","DISPLAY_NAME").put("value",rowMap.get("DISPLAY_NAME"));
                userDetails.put(userObject);
            }
            if (rowMap.containsKey("DISTINGUISHED_NAME")){
                userObject = new JSONObject();
                userObject.put("key","DISTINGUISHED_NAME").put("value",rowMap.get("DISTINGUISHED_NAME"));
                userDetails.put(userObject);
            }
            if (rowMap.containsKey("SAMACCOUNT_NAME")){
                userObject = new JSONObject();
                userObject.put("key","SAMACCOUNT_NAME").put("value",rowMap.get("SAMACCOUNT_NAME"));
                userDetails.put(userObject);
            }
            if (rowMap.containsKey("USERPRINCIPAL_NAME")){
                userObject = new JSONObject();
                userObject.put("key","USERPRINCIPAL_NAME").put("value",rowMap.get("USERPRINCIPAL_NAME"));
                userDetails.put(userObject);
            }
            if (rowMap.containsKey("identifierValue")){
                userObject = new JSONObject();
                userObject.put("key","MAPPING_VALUE").put("value",rowMap.get("identifierValue"));
                userDetails.put(userObject);
            }
            colObject.put("userDetails",userDetails);
            colObject.put("imagePath",rowMap.get("IMAGE_PATH"));
            colObject.put("userName",rowMap.get("NAME"));
            colObject.put("usersList",true);
            colObject.put("isColonNeeded",true);
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Same shape as sourceAccountTransformer, but NAME is the only detail and the cell gets a
     * fixed block class.
     */
    public JSONObject mappedSourceAccountTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONArray userDetails = new JSONArray();
            JSONObject userObject = new JSONObject();
            userObject.put("key","NAME").put("value",rowMap.get("NAME"));
            userDetails.put(userObject);
            colObject.put("userDetails",userDetails);
            colObject.put("imagePath",rowMap.get("IMAGE_PATH"));
            colObject.put("userName",rowMap.get("NAME"));
            colObject.put("usersList",true);
            colObject.put("class","ueba-make-block ueba-mb-2");
            colObject.put("isColonNeeded",true);
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * MANUAL_TARGET_ACCOUNT_VALUE must be present in the row. When it prints as "null", the row's
     * IDENTIFIER_VALUE is used if that key exists. Otherwise columnValue is set to null, which
     * org.json's put treats as removing the key.
     */
    public JSONObject manualTargetValueTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try{
            String manualTargetValue = rowMap.get("MANUAL_TARGET_ACCOUNT_VALUE").toString();
            if (manualTargetValue.equalsIgnoreCase("null") && rowMap.containsKey("IDENTIFIER_VALUE")) {
                colObject.put("columnValue",rowMap.get("IDENTIFIER_VALUE"));
            } else {
                colObject.put("columnValue",(manualTargetValue.equalsIgnoreCase("null")?null: manualTargetValue));
            }
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Joins domain and entity name with a backslash. A missing part shows as "null" through string
     * concatenation.
     */
    public JSONObject entityDomainNameTransformer(JSONObject row,HashMap rowMap, ADSResourceBundle rb){
        try{
            row.put("columnValue",rowMap.get("DOMAIN_NAME")+"\\"+rowMap.get("ENTITY_NAME"));
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * Same joining as entityDomainNameTransformer, but from the domainName and AD_USER keys.
     */
    public JSONObject entityADDomainNameTransformer(JSONObject row,HashMap rowMap, ADSResourceBundle rb){
        try {
            row.put("columnValue", rowMap.get("domainName")+"\\"+rowMap.get("AD_USER"));
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * Attaches AD_ENTITY_ID and ENTITY_ID as a params object on the given object.
     */
    public JSONObject uniqueEntityIdTransformer(JSONObject row,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONObject params = new JSONObject();
            params.put("AD_ENTITY_ID",rowMap.get("AD_ENTITY_ID"));
            params.put("ENTITY_ID",rowMap.get("ENTITY_ID"));
            row.put("params",params);
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * IDENTIFIER_ID is sent under the name MAPPING_ID, next to ENTITY_ID.
     */
    public JSONObject mappingIdTransformer(JSONObject row,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONObject params = new JSONObject();
            params.put("MAPPING_ID",rowMap.get("IDENTIFIER_ID"));
            params.put("ENTITY_ID",rowMap.get("ENTITY_ID"));
            row.put("params",params);
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * Counts are zero-padded to two digits: 5 becomes "05", while 12 and 123 are unchanged. A
     * value printing as "null" or "-" leaves linkText as set earlier. DecimalFormat.format needs a
     * number, so a non-numeric value throws and is logged.
     */
    public JSONObject formatUnverifiedUsersCount(JSONObject row,HashMap rowMap, ADSResourceBundle rb){
        try{
            String unVerifiedUsers = rowMap.get("UNVERIFIED_USERS").toString();
            if (!unVerifiedUsers.equalsIgnoreCase("null") && !unVerifiedUsers.equalsIgnoreCase("-")) {
                DecimalFormat formatter=new DecimalFormat("00");
                row.put("linkText",formatter.format(rowMap.get("UNVERIFIED_USERS")));
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * Gives every action a title resource key chosen by its icon class and turns its tooltip on.
     * Classes are checked as show-db, hide-db, invisible-fill, then visible, and the first match
     * wins. The watchlist action is found by its actionName and changed only after the loop has
     * seen every action.
     */
    public JSONObject setTitleValueTransformer(JSONObject row,HashMap rowMap, ADSResourceBundle rb){
        try{
            JSONArray actionsArray = row.getJSONArray("actionsArray");
            JSONObject watchListActions = new JSONObject();
            boolean isDisableNeeded = false;
            for (int object=0;object<actionsArray.length();object++){
                JSONObject actions = actionsArray.getJSONObject(object);
                String iconClass = actions.get("iconClass").toString().toLowerCase();
                if(actions.getString("actionName").equalsIgnoreCase("watchlistActionMethod")){
                    watchListActions = actions;
                }
                if(iconClass.contains("icn-show-db")){
                    actions.put("title","ueba.uim.show_in_dashboard");
                    isDisableNeeded = true;
                }else if(iconClass.contains("icn-hide-db")){
                    actions.put("title","ueba.uim.hide_from_dashboard");
                }else if(iconClass.contains("icn-invisible-fill-sm")){
                    actions.put("title","ueba.dashboard.add_to_watchlist");
                }else if(iconClass.contains("icn-visible-sm")){
                    actions.put("title","ueba.dashboard.remove_from_watchlist");
                }
                actions.put("tooltip",true);
            }
            // Watchlist action is disabled while the entry is hidden from the dashboard
            if(isDisableNeeded){
                watchListActions.put("iconClass",watchListActions.getString("iconClass")+" disableDiv");
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * A THRESHOLD_TYPE equal to JSONObject.NULL marks an unconfigured threshold. Type 2 shows the
     * smart-threshold label, and other types show THRESHOLD_COUNT. TIME_INTERVAL in milliseconds
     * is turned into minutes, so 300000 gives 5.
     */
    public JSONObject thresholdConfigTransformer(JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        try {
            Boolean isThresholdConfig = rowMap.get("THRESHOLD_TYPE") != JSONObject.NULL;
            colObject.put("isThresholdConfig", isThresholdConfig);
            if (isThresholdConfig) {
                Boolean isSmartThreshold = (int) (rowMap.get("THRESHOLD_TYPE")) == 2;
                colObject.put("columnValue", isSmartThreshold ? rb.getString("ueba.alert.threshold.smart") : rowMap.get("THRESHOLD_COUNT").toString());
                colObject.put("isSmartThreshold", isSmartThreshold);
                colObject.put("timeInterval", ((Number) rowMap.get("TIME_INTERVAL")).longValue() / 60000L);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Copies the row's isDisabled onto the checkbox cell. A missing flag leaves the key out,
     * because put with null removes it.
     */
    public JSONObject isDisabledCheckBoxTransformer (JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        colObject.put("isDisabled",rowMap.get("isDisabled"));
        return colObject;
    }

    /**
     * When the row's isDisabled is true, every action in the cell is disabled. The flag must be a
     * Boolean. This method has no catch of its own, so a failure reaches the caller's catch, which
     * logs it and keeps the cell as it was.
     */
    public JSONObject isDisabledActionTransformer (JSONObject colObject,HashMap rowMap, ADSResourceBundle rb){
        if((Boolean) rowMap.get("isDisabled")){
            JSONArray actionsArray = colObject.getJSONArray("actionsArray");
            for(int object=0;object<actionsArray.length();object++){
                actionsArray.getJSONObject(object).put("isDisabled",true);
            }
        }
        return colObject;
    }
}

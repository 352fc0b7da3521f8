/*
 * Fills a servlet request with the ES_ARCHIVE_DAYS value read from the SystemParams table, falling
 * back to "-1" when the read throws DataAccessException. execute runs that lookup and returns the
 * view name "page".
 */
package com.zoho.za.ueba.common.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RawConfigAPI
{
    /**
     * Volatile is what makes the double-checked creation in getInstance publish a fully built
     * object to other threads.
     */
    private static volatile RawConfigAPI instance = null;

    public static RawConfigAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (RawConfigAPI.class)
            {
                if (instance == null)
                {
                    instance = new RawConfigAPI();
                }
            }
        }
        return instance;
    }

    private static final Logger LOGGER = Logger.getLogger(RawConfigAPI.class.getName());

    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        populateRequest(request);
        return "page";
    }

    public static void populateRequest(HttpServletRequest request)
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemParams"));
        sql.addSelectColumn(new Column("SystemParams", "*"));
        sql.setCriteria(new Criteria(new Column("SystemParams", "PARAM_NAME"), "ES_ARCHIVE_DAYS", 0));

        // Default kept when the persistence read throws DataAccessException, so the attribute is
        // set on every path that returns normally.
        String archiveDays = "-1";

        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get(sql);
            Row row = dataObject.getFirstRow("SystemParams");
            // The stored value is cast to String as is and not parsed, so the request attribute is
            // always text.
            archiveDays = (String) row.get("PARAM_VALUE");
        }
        catch (DataAccessException e)
        {
            LOGGER.severe(LogWriter.getStackTrace(e));
        }

        request.setAttribute("ES_ARCHIVE_DAYS", archiveDays);
    }
}

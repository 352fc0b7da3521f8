/*
 * Loads installation and registration facts from the SYSTEMPARAMS table into the shared
 * ProductSubscriptionInfo, seeding those rows on first run. From the license details' type code
 * plus the days since install and registration, it derives an edition. getSubscriptionType reads
 * isRegistered and both dates from that object, so setLicenseData must run first. getDaysToExpire
 * also rewrites DAYS_TO_EXPIRE in the JSON passed to it for extended trials. Failures are logged
 * and answered with -1, 0 or partly filled state.
 */
package com.zoho.za.ueba.common.licensing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class LicenseUtil
{
    public static void setLicenseData()
    {

        try
        {
            ProductSubscriptionInfo subscriptionInstance = ProductSubscriptionInfo.getInstance();
            // Fetches the four parameters in one query; a rowless result marks a first run,
            // handled by the else branch below.
            Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "INSTALLED_DATE", 0, false).or(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "IS_REGISTERED", 0, false).or(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "REGISTERED_DATE", 0, false).or(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "INSTALLED_TIME", 0, false);
            DataObject obj = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
            Date date = new Date();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (!obj.isEmpty())
            {
                Iterator iter = obj.getRows("SYSTEMPARAMS");
                boolean isInstalledTimeRowAdded = false;
                while (iter.hasNext())
                {
                    Row row = (Row) iter.next();
                    if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_DATE"))
                    {
                        // Dates are stored as yyyy-MM-dd text, so installedDate is local midnight
                        // of that day.
                        subscriptionInstance.installedDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
                    }
                    else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("IS_REGISTERED"))
                    {
                        String paramValue = String.valueOf(row.get("PARAM_VALUE"));
                        // A one-character value counts as registered only when it is "1"; longer
                        // text goes through parseBoolean, where only a case-insensitive "true"
                        // gives true.
                        if (paramValue.length() == 1)
                        {
                            subscriptionInstance.isRegistered = paramValue.equals("1");
                        }
                        else
                        {
                            subscriptionInstance.isRegistered = Boolean.parseBoolean(paramValue);
                        }
                    }
                    else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("REGISTERED_DATE"))
                    {
                        subscriptionInstance.registeredDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
                    }
                    else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_TIME"))
                    {
                        isInstalledTimeRowAdded = true;
                    }
                }
                // Installs that already have other rows but lack INSTALLED_TIME get it added with
                // the current millis, so the row exists after this call unless the insert fails.
                if (!isInstalledTimeRowAdded)
                {
                    DataObject dobj = new WritableDataObject();
                    Row row = new Row("SYSTEMPARAMS");
                    row.set("PARAM_NAME", "INSTALLED_TIME");
                    row.set("PARAM_VALUE", System.currentTimeMillis());
                    dobj.addRow(row);
                    Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                    per.add(dobj);
                }
            }
            else
            {
                // First run: seeds install date, an unregistered flag and install time, plus the
                // base build number when the build property exists. The in-memory fields are set
                // directly rather than read back.
                DataObject dobj = new WritableDataObject();
                Row row1 = new Row("SYSTEMPARAMS");
                row1.set("PARAM_NAME", "INSTALLED_DATE");
                row1.set("PARAM_VALUE", sdf.format(date));
                Row row2 = new Row("SYSTEMPARAMS");
                row2.set("PARAM_NAME", "IS_REGISTERED");
                row2.set("PARAM_VALUE", false);
                Row row3 = new Row("SYSTEMPARAMS");
                row3.set("PARAM_NAME", "INSTALLED_TIME");
                row3.set("PARAM_VALUE", System.currentTimeMillis());
                String baseBuild = GeneralUtil.getBuildProperty("product.build_number");
                if (baseBuild != null)
                {
                    Row row4 = new Row("SYSTEMPARAMS");
                    row4.set("PARAM_NAME", "BASE_BUILD_NUMBER");
                    row4.set("PARAM_VALUE", baseBuild);
                    dobj.addRow(row4);
                }
                dobj.addRow(row1);
                dobj.addRow(row2);
                dobj.addRow(row3);
                Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                per.add(dobj);
                subscriptionInstance.installedDate = date;
                subscriptionInstance.isRegistered = false;
            }

            if(METrack.getConfDir()==null)
            {
                METrack.setConfDir(System.getProperty("server.home") + File.separator + "conf");
            }
            // Placed after the rows are loaded because the registered branch of
            // getSubscriptionType reads isRegistered and both dates.
            subscriptionInstance.subscriptionType = getSubscriptionType();

            AppData.getInstance().isDefaultPassword = GeneralUtil.checkSystemParams("IS_DEFAULT_PASSWORD", "true");

        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

    public static int getSubscriptionType()
    {
        return LicenseUtil.getSubscriptionType(LicenseManager.getLicenseDetails());
    }

    /**
     * Maps the first character of LICENSE_TYPE_CODE to an EditionType ordinal; R is Standard,
     * unregistered T is Trial, unregistered F is Free, and any other letter or any exception gives
     * -1.
     */
    public static int getSubscriptionType(JSONObject licenseDetails)
    {
        try
        {
            ProductSubscriptionInfo subscriptionInstance = ProductSubscriptionInfo.getInstance();
            char licenseTypeCode = ((String) licenseDetails.get("LICENSE_TYPE_CODE")).charAt(0);
            if ((licenseTypeCode == 'T' || licenseTypeCode == 'F') && subscriptionInstance.isRegistered)
            {
                Date d = new Date();
                // Whole days, truncated: elapsed millis divided by 86400000 ms per day.
                int daysSinceRegistered = (int) ((d.getTime() - subscriptionInstance.registeredDate.getTime()) / (1000 * 60 * 60 * 24));
                int daysSinceInstalled = (int) ((d.getTime() - subscriptionInstance.installedDate.getTime()) / (1000 * 60 * 60 * 24));
                // A registered T always gets ExtendedTrial. A registered F gets Free unless it is
                // 31 to 44 days past install, or was registered within 30 days of install and at
                // most 15 days ago. For example, installed 50 days and registered 10 days ago
                // gives a gap of 40, so Free; installed 20 and registered 5 days ago gives
                // ExtendedTrial.
                if ((licenseTypeCode != 'T') && !(daysSinceInstalled > 30 && daysSinceInstalled < 45) && ((daysSinceInstalled - daysSinceRegistered > 30) || (daysSinceRegistered > 15)))
                {
                    return EditionType.Free.ordinal();
                }
                else
                {
                    return EditionType.ExtendedTrial.ordinal();
                }
            }
            else if (licenseTypeCode == 'F')
            {
                return EditionType.Free.ordinal();
            }
            else if (licenseTypeCode == 'T')
            {
                return EditionType.Trial.ordinal();
            }
            else if (licenseTypeCode == 'R')
            {
                return EditionType.Standard.ordinal();
            }
            else
            {
                return -1;
            }
        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return -1;
    }

    /**
     * Also stores the freshly computed subscription type in the shared info. For an extended trial
     * the adjusted value is written into licenseDetails and the return value stays 0. For any
     * other type it returns DAYS_TO_EXPIRE, or 0 if that key is missing.
     */
    public static int getDaysToExpire(JSONObject licenseDetails)
    {
        int daysToExpire = 0;
        try
        {
            ProductSubscriptionInfo subscriptionInstance = ProductSubscriptionInfo.getInstance();
            subscriptionInstance.subscriptionType = getSubscriptionType(licenseDetails);
            if (subscriptionInstance.subscriptionType == EditionType.ExtendedTrial.ordinal())
            {
                if (licenseDetails.has("DAYS_TO_EXPIRE"))
                {
                    // An existing DAYS_TO_EXPIRE is extended by 15 days, e.g. 5 becomes 20.
                    licenseDetails.put("DAYS_TO_EXPIRE", licenseDetails.getInt("DAYS_TO_EXPIRE") + 15);
                }
                else
                {
                    Date d = new Date();
                    int daysSinceInstalled = (int) ((d.getTime() - subscriptionInstance.installedDate.getTime()) / (1000 * 60 * 60 * 24));
                    int daysSinceRegistered = (int) ((d.getTime() - subscriptionInstance.registeredDate.getTime()) / (1000 * 60 * 60 * 24));
                    // Inside the 31 to 44 day window the count runs to day 45 after install
                    // (installed 35 days ago gives 10). Otherwise it runs to day 15 after
                    // registration, which can go negative.
                    if ((daysSinceInstalled > 30 && daysSinceInstalled < 45))
                    {
                        licenseDetails.put("DAYS_TO_EXPIRE", 45 - daysSinceInstalled);
                    }
                    else
                    {
                        licenseDetails.put("DAYS_TO_EXPIRE", 15 - daysSinceRegistered);
                    }
                }
            }
            else
            {
                daysToExpire = licenseDetails.getInt("DAYS_TO_EXPIRE");
            }
        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return daysToExpire;
    }

    /**
     * Copies license type, type code, build number, and when present country, generation date and
     * expiry date into the "LicenseDetails" tracking record. A missing required key throws from
     * get and is caught by the outer handler, so no record is sent.
     */
    public static void updateLicenseDetailsToMetracker()
    {
        LogWriter.GENERAL.info("LicenseUtil.updateLicenseDetailsToMetracker() ");
        try
        {
            Properties metrackerData = new Properties();
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            metrackerData.put("licensetype", licenseDetails.get("LICENSE_TYPE"));
            metrackerData.put("currenttracking", "");

            // Country has its own handler so a malformed or absent nested LicenseDetails string
            // only skips the country field.
            try
            {
                if (licenseDetails.getJSONObject("COMPONENT_DETAILS").has("LicenseDetails") && new JSONObject((String) licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).has("country"))
                {
                    metrackerData.put("country", new JSONObject((String) licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).get("country"));
                }
            }
            catch (Exception e)
            {
                LogWriter.GENERAL.severe("Error in getting Country details from license" + e);
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            if (licenseDetails.getJSONObject("COMPONENT_DETAILS").has("LicenseDetails"))
            {
                // COMPONENT_DETAILS.LicenseDetails holds JSON as a string and is parsed again
                // here; a missing GenerationDate throws to the outer handler.
                metrackerData.put("generationdate", new JSONObject((String) licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).get("GenerationDate"));
            }
            if (licenseDetails.has("EXPIRY_DATE"))
            {
                metrackerData.put("expirydate", licenseDetails.get("EXPIRY_DATE"));
            }
            metrackerData.put("licensetypecode", licenseDetails.get("LICENSE_TYPE_CODE"));
            metrackerData.put("version", licenseDetails.get("BUILD_NO"));
            LogWriter.GENERAL.fine("Going to update license metrack data : " + metrackerData);
            METrack.updateRecord(metrackerData, "LicenseDetails", null);
        }
        catch (Exception e)
        {
            LogWriter.GENERAL.severe("Error in updateLicenseDetailsToMetracker" + e);
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}

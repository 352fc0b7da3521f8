/*
 * Reads and creates the local elasticsearch.yml under UebaPaths.ES_CONF_PATH. readConfFile first
 * generates a default file through createLocalESConfigFile when none exists. It then returns the
 * value of the first line starting with the key, without one pair of surrounding double quotes.
 * createLocalESConfigFile writes fixed cluster, path, disk-watermark and network settings plus the
 * ports held in ESUtil. Both methods log exceptions instead of throwing them.
 */
package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.UebaPaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class ESFileUtil
{
    private static final Logger LOGGER = LogWriter.ES;

    public static String readConfFile(String key)
    {
        BufferedReader br = null;
        // Stays null when no line matches or reading fails.
        String value = null;
        try
        {
            String line;
            String confFilePath = UebaPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml";
            File confFile = new File(confFilePath);
            if (!confFile.exists())
            {
                createLocalESConfigFile();
            }
            br = new BufferedReader(new FileReader(confFilePath));
            while ((line = br.readLine()) != null)
            {
                // A line matches only if it begins with the key followed by a colon and one space,
                // so indented or differently spaced lines are skipped. Example: key path.repo with
                // the line path.repo: "./../repo" returns ./../repo.
                if (line.startsWith(key + ": "))
                {
                    // split treats its argument as a regular expression, so dots in the key match
                    // any character. A line with nothing after the key leaves no element at index
                    // 1; this goes to the catch and null is returned.
                    value = line.split(key + ": ")[1];
                    if (value.indexOf("\"") == 0 && value.lastIndexOf("\"") == (value.length() - 1))
                    {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.severe("Exception in ESFileUtil.readConfFile: " + LogWriter.getStackTrace(ex));
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (Exception e)
            {
                LOGGER.severe("Exception in ESFileUtil.readConfFile1: " + LogWriter.getStackTrace(e));
            }
        }
        return value;
    }

    /**
     * Static and synchronized, so concurrent callers write the file at most once; a later caller
     * finds the file and returns true.
     */
    public static synchronized boolean createLocalESConfigFile()
    {
        BufferedWriter bw = null;
        String confFilePath = UebaPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml";
        try
        {
            File confFile = new File(confFilePath);
            if(confFile.exists())
            {
                LOGGER.info("ESFileUtil.createLocalESConfigFile: File already exists");
                return true;
            }
            bw = new BufferedWriter(new FileWriter(confFilePath));
            bw.write("cluster.name: UEBA-CLUSTER\n");
            bw.write("node.master: true\n");
            bw.write("node.data: true\n");
            bw.write("path.data: \"./../esdata\"\n");
            bw.write("path.logs: \"./../logs/eslogs\"\n");
            bw.write("path.repo: \"./../repo\"\n");
            bw.write("http.port: "+ESUtil.esHttpPort+"\n");
            bw.write("network.host: localhost\n");
            bw.write("cluster.routing.allocation.disk.watermark.low: 2gb\n");
            // Absolute watermarks are free-space thresholds, so they decrease from low to high to
            // flood_stage.
            bw.write("cluster.routing.allocation.disk.watermark.high: 1.5gb\n");
            bw.write("cluster.routing.allocation.disk.watermark.flood_stage: 1gb\n");
            bw.write("transport.tcp.port: "+ESUtil.esTcpPort+"\n");

            // Checked before the finally block closes the writer, so this reports that the file
            // was created, not that the buffered settings were flushed.
            return new File(confFilePath).exists();
        }
        catch(Exception e)
        {
            LOGGER.severe("Exception in ESFileUtil.createDefaultESConfigFile: " + LogWriter.getStackTrace(e));
            // Removing a partly written file makes the next readConfFile call regenerate it
            // instead of reading incomplete settings.
            if(new File(confFilePath).exists())
            {
                try
                {
                    FileUtils.forceDelete(new File(confFilePath));
                }
                catch (Exception ex)
                {
                    LOGGER.severe("Exception: "+LogWriter.getStackTrace(ex));
                }
            }
            return false;
        }
        finally
        {
            try
            {
                if(bw != null)
                {
                    bw.close();
                }
            }
            catch(Exception e)
            {
                LOGGER.severe("Exception: "+ LogWriter.getStackTrace(e));
            }
        }
    }
}

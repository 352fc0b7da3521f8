/*
 * Rewrites the maximum Java heap setting in the product's wrapper.conf and run.bat. The target is
 * a third of physical RAM. For 32-bit builds it is capped at 1536 MB, and when the architecture
 * cannot be read it is set to 1536 MB outright. setProductMemory also limits the target to the
 * requested size and rewrites on any difference from the configured value. checkMemoryConfg, run
 * from main, rewrites only when the target exceeds the configured value by 50 MB or more.
 * changeMemConfg backs each file up into a backUp directory, replaces the matching lines, and
 * restores the backup if writing fails.
 */
package com.zoho.za.ueba.server.memory;

import com.manageengine.ads.startup.util.FileUtil;
import com.manageengine.ads.startup.util.MemoryManagement;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemoryConfig {

    private static final Logger LOGGER = LogWriter.GENERAL;

    private static void checkMemoryConfg()
    {
        LOGGER.log(Level.INFO," Out of Memory Exception Occurs,going to increase java heap space");
        // Target paths here come from product.home, while the backup directory and the
        // configured-memory read use server.home.
        String productHome = System.getProperty("product.home");
        long ramSize = getSystemRamSizeinMB();
        LOGGER.log(Level.INFO, "System RAM Size" + ramSize);
        long canBeSetMem = getNewSizeForRAM(ramSize,true);
        // A RAM size of 0 means the size is unknown, and nothing is rewritten then.
        if(ramSize!=0 && !isAlreadySet(canBeSetMem))
        {
            String memValueStr = String.valueOf(canBeSetMem);
            LOGGER.log(Level.INFO, "memValueStr "+memValueStr);
            String filePath = productHome+File.separator+"conf"+File.separator+"wrapper.conf";
            LOGGER.log(Level.INFO, "filePath: "+filePath);
            String findStr = "wrapper.java.maxmemory";
            // The whole matching line becomes "wrapper.java.maxmemory = N" in MB, for example 5461
            // for 16384 MB of RAM on a 64-bit build.
            String replaceStr = "wrapper.java.maxmemory = " + memValueStr;
            changeMemConfg(filePath,findStr,replaceStr);

            filePath = productHome+File.separator+"bin"+File.separator+"run.bat";
            LOGGER.log(Level.INFO, "filePath: "+filePath);
            findStr = "set JAVA_OPTS= -Xmx";
            // run.bat gets the same value with an m suffix, and any existing JAVA_OPTS is appended
            // after it.
            replaceStr = "set JAVA_OPTS= -Xmx"+memValueStr+"m %JAVA_OPTS%";
            changeMemConfg(filePath,findStr,replaceStr);
        }
        else
        {
            LOGGER.log(Level.INFO,"Current Memory Settings are OK");
        }
    }

    public static void setProductMemory(int uebaMemory)
    {
        LOGGER.log(Level.INFO," setProductMemory from ProductSettings");
        String productHome = System.getProperty("server.home");
        long ramSize = getSystemRamSizeinMB();
        LOGGER.log(Level.INFO, "System RAM Size: " + ramSize);
        // Passing false means an unrecognised architecture keeps RAM/3 instead of dropping to
        // 1536.
        long canBeSetMem = getNewSizeForRAM(ramSize, false);
        // With 12000 MB of RAM on 64-bit the limit is 4000, so a request of 3000 is used as is,
        // while a request of 6000 keeps 4000 and logs.
        if (uebaMemory < canBeSetMem) {
            canBeSetMem = uebaMemory;
        } else {
            LOGGER.log(Level.INFO, "Selected Memory is greater than available");
        }
        // The comparison is exact, so any difference from the configured value triggers a rewrite,
        // unlike the 50 MB tolerance in isAlreadySet.
        if (ramSize != 0 && getCurrentProductMemory() != canBeSetMem) {
            String memValueStr = String.valueOf(canBeSetMem);
            LOGGER.log(Level.INFO, "memValueStr " + memValueStr);
            String filePath = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
            LOGGER.log(Level.INFO, "filePath: " + filePath);
            String findStr = "wrapper.java.maxmemory";
            String replaceStr = "wrapper.java.maxmemory = " + memValueStr;
            changeMemConfg(filePath, findStr, replaceStr);

            filePath = productHome + File.separator + "bin" + File.separator + "run.bat";
            LOGGER.log(Level.INFO, "filePath: " + filePath);
            findStr = "set JAVA_OPTS= -Xmx";
            replaceStr = "set JAVA_OPTS= -Xmx" + memValueStr + "m %JAVA_OPTS%";
            changeMemConfg(filePath, findStr, replaceStr);
        } else {
            LOGGER.log(Level.INFO, "Selected Memory is already set");
        }   
    }

    private static boolean isAlreadySet(long currMemSize)
    {
        boolean ret = false;
        long confSize =  getCurrentProductMemory();
        LOGGER.log(Level.INFO,"Max Memory set in wrapper.conf is "+confSize);
        // A target of 2100 against a configured 2048 gives 52 and a rewrite. A target below the
        // configured value gives a negative diff and counts as set, so this path never lowers the
        // heap.
        long diff = currMemSize - confSize;
        if(diff<50)
        {
            ret = true;
        }
        return ret;
    }

    public static long getCurrentProductMemory()
    {
        // Stays 0 when the file cannot be read, no line matches (readLine ends at null and
        // substring throws), or the value is not a number.
        long confSize = 0;
        LOGGER.log(Level.INFO,"Checking current memory settings");
        String productHome = System.getProperty("server.home");
        String processFileStr = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
        FileReader inputFileReader = null;
        try {
            File processFile = new File(processFileStr);
            inputFileReader = new FileReader(processFile);
            BufferedReader bufReader = new BufferedReader(inputFileReader);

            String containsStr = "wrapper.java.maxmemory";
            String confText;
            while ((confText = bufReader.readLine()) != null) {
                if (confText.contains(containsStr)) {
                    break;
                }
            }
            // Takes the text after the first '=' on the first matching line, so
            // "wrapper.java.maxmemory = 1024" yields 1024.
            String confSizeStr = confText.substring(confText.indexOf('=') + 1).trim();
            confSize= Long.parseLong(confSizeStr);
            bufReader.close();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
           FileUtils.closeFileReaderWriter(inputFileReader, null);
        }

        return confSize;
    }

    private static void changeMemConfg(String processFileStr, String containsStr, String replaceStr) {
        boolean backUp = false;
        File processFile = new File(processFileStr);
        FileReader inputFileReader = null;

        //Create the backup Dir
        String productHome = System.getProperty("server.home");
        String backUpDirStr = productHome + File.separator + "backUp";
        File backUpDir = new File(backUpDirStr);
        
        if(!backUpDir.exists())
        {
            // mkdir creates only the last directory, so server.home must already exist.
            boolean status = backUpDir.mkdir();
            LOGGER.log(Level.INFO, "Backup directory Creation - "+status);
        }
        
        //Take backup for original File
        if (FileUtil.isEveryThingOk(backUpDir) && FileUtil.isEveryThingOk(processFile) && FileUtil.copy(processFileStr, backUpDirStr)) {
                backUp = true;
        }
        if (backUp && FileUtil.isEveryThingOk(processFile)) {
            try {
                inputFileReader = new FileReader(processFile);
                BufferedReader bfre = new BufferedReader(inputFileReader);

                StringBuilder wholefile = new StringBuilder();
                String fileStr;
                while ((fileStr = bfre.readLine()) != null) {
                    // Every line containing the search text is replaced, not just the first, and
                    // all lines are rejoined with CRLF whatever their original endings.
                    if (fileStr.contains(containsStr)) {
                        fileStr = replaceStr;
                    }
                    wholefile.append(fileStr).append("\r\n");
                }
                bfre.close();
                inputFileReader.close();
                
                // The file is truncated only after the full new content is built in memory, so a
                // read failure leaves it untouched.
                FileWriter outFileWriter = new FileWriter(processFile);
                outFileWriter.write(wholefile.toString());
                outFileWriter.close();
                LOGGER.log(Level.INFO, processFileStr +" is successfully updated : ");
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                LOGGER.log(Level.INFO, "Restoring the backup file:");
                String source = backUpDirStr + File.separator + processFile.getName();
                String dest = processFile.getParent();
                if(FileUtil.copy(source,dest))
                {
                    LOGGER.log(Level.INFO, "Sucessfully Restored");
                }
            } finally {
               FileUtils.closeFileReaderWriter(inputFileReader, null); 
            }
        }
    }

    private static long getNewSizeForRAM(long ramSize,boolean isOutOfMemory)
        {
                // Integer division, so 8191 MB of RAM gives 2730.
                long newSize = ramSize/3;

                String processorArch = getBuildProcessorArchitecture();
        if (processorArch != null) {
            if ("32".equals(processorArch.trim())) {
                if (newSize > 1536) {
                    newSize = 1536;
                }
            } else if (!"64".equals(processorArch.trim())) {
                LOGGER.log(Level.INFO, "SEVERE ERROR - Wrong value found in processor architecture from product.conf file ");
                if(isOutOfMemory){
                newSize = 1536;
                }
            }
        } else {
            LOGGER.log(Level.INFO, " SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
                newSize = 1536;
        }

                return newSize;

        }
    private static String getBuildProcessorArchitecture()
    {
        return getBuildProcessorArchitecture(null);
    }

    private static String getBuildProcessorArchitecture(String fileHome)
    {
        String processorArchitecture = null;

        try
        {

            if(fileHome==null)
            {
                // The default location is server.home/conf.
                fileHome = System.getProperty("server.home") + java.io.File.separator + "conf";
            }

            Properties installProp = new Properties();
            File installFile   = new File(fileHome+java.io.File.separator+"product.conf");

            if(installFile.exists())
            {
                installProp.load(new FileInputStream(installFile));
            
                processorArchitecture = installProp.getProperty("product.processor_architecture");

                if(processorArchitecture==null)
                {
                    // A missing property is written back as 32, so this and later runs cap the
                    // heap at 1536 MB.
                    installProp.setProperty("product.processor_architecture","32");
                    installProp.store(new FileOutputStream(installFile),null);
                    processorArchitecture = "32";
                    LOGGER.log(Level.INFO,"Newly Added 'product.processor_architecture=32' property in 'product.conf' file.");
                }
            }
            
            
        }
        catch(Exception ex)
        {
            // An error leaves the result null, which getNewSizeForRAM turns into 1536.
            LOGGER.log(Level.INFO, "Exception : "+ex);
        }

        return processorArchitecture;
    }

    private static long getSystemRamSizeinMB() {
        LOGGER.log(Level.INFO, "getSystemRAMSizeInBytes");
        long ramSize = MemoryManagement.getSystemRamSizeinMB();
        LOGGER.log(Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
        return ramSize;
    }

    public static void main(String[] args) {
        LOGGER.log(Level.INFO, " Rewriting wrapper.conf...... ");
        checkMemoryConfg();
    }
}

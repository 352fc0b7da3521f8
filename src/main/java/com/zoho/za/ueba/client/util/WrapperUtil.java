/*
 * Static helpers that install, uninstall and query a background service by running batch scripts
 * through cmd and reading their output. The static initializer fixes the three command strings,
 * reads the OS name and runs the admin check, once per class load. Each operation runs through
 * executeCommand, which counts a matching line on stderr as failure and a matching line on stdout
 * as success. The outcome is cached in isServiceInstalled, which the public methods return.
 */
package com.zoho.za.ueba.client.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WrapperUtil 
{
/**
 * Shared by every operation: set true by a confirmed install or status check and set false only by
 * a confirmed uninstall; failed or unmatched runs leave it unchanged.
 */
private static boolean isServiceInstalled = false;
private static boolean isAdminProcess = false;
/**
 * Exit code of the registry query that counts as running with admin rights.
 */
private static final int ADMIN_STATUS = 0;
private static final Logger LOGGER = Logger.getLogger("WrapperUtil");
private static String osName= null;
/**
 * Every matched output line must contain this text as well as the success or error text.
 */
private static final String SERVICE_NAME = "ManageEngine Log360 UEBA";
private static String installCommand = null;
private static String uninstallCommand = null;
private static String serviceStatus=null;

private WrapperUtil()
{
}

/**
 * Runs once per class load. osName is read from the os.name system property and the admin check
 * executes here.
 */
static
{
    try
    {	
    	installCommand = "cmd /c start /b InstallService.bat";
    	uninstallCommand = "cmd /c start /b UninstallService.bat";
        serviceStatus = "cmd /c start /b service.bat -q";
        osName = System.getProperty("os.name");
        checkAdminProcess();		
        LOGGER.log(Level.INFO, "Server OS : {0}", osName);
        LOGGER.log(Level.INFO, "IsAdministrator : {0}", isAdminProcess);
    }
    catch(Exception e)
    {
        // Only the message is logged, and the fields assigned before the failure keep their
        // values.
        LOGGER.log(Level.INFO, e.getMessage());
    }

}

private static boolean checkIswindows()
{
    return osName != null && osName.toUpperCase().contains("WINDOWS");
}

/**
 * Runs the registry query and waits for it to finish; exit code 0 means admin. If the command
 * cannot be run, the exception is logged and isAdminProcess keeps its value, false unless set
 * earlier.
 */
private static boolean checkAdminProcess()
{
    try
    {
        String command = "reg query \"HKU\\S-1-5-19\"";  
        Process p = Runtime.getRuntime().exec(command);	
        p.waitFor();
        int exitValue = p.exitValue();
        isAdminProcess=(exitValue == ADMIN_STATUS);
    } 
    catch (Exception e) 
    {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }  
    return isAdminProcess;
}

/**
 * Once a status check has matched, this keeps returning true, since nothing here resets the flag.
 */
public static boolean isInstalledAsService()
{
    try
    {
        if(executeCommand(serviceStatus, "Service is installed", "Unable"))
        {
            isServiceInstalled=true;
        }
    }
    catch(Exception e)
    {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	        
    }
    return isServiceInstalled;
}

public static boolean installAsService()
{
    try
    {
    	installService(installCommand);
    }
    catch(Exception e)
    {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	        
    }	
    return isServiceInstalled;		
}

private static void installService(String cmd)
    throws IOException, InterruptedException
{
	if(executeCommand(cmd,"service installed", "Unable to install"))
    {
		isServiceInstalled=true;
    }
}
public static boolean uninstallAsService()
{
    try
    {
        if(executeCommand(uninstallCommand, "service removed", "is not installed"))
        {
            isServiceInstalled=false;
        }
    }
    catch(Exception e)
    {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	        
    }
    // Returns true whenever the flag is false, including when no install happened during this
    // class load.
    return !isServiceInstalled;
}		

public static boolean installAsService(String userName, String password)
{
    try
    {		
        // For user svc and password pw, the text appended is: "1" followed by
        // "wrapper.ntservice.account="svc" wrapper.ntservice.password="pw"
        // wrapper.ntservice.interactive=FALSE". On other systems the credentials are ignored and
        // the plain install command runs.
        String credentialArgs = "\"wrapper.ntservice.account=\""+ userName +"\" wrapper.ntservice.password=\""+ password +"\" wrapper.ntservice.interactive=FALSE\"";		
        credentialArgs = " \"1\"  "+credentialArgs;
        if(checkIswindows())
        {
        	installService(installCommand+credentialArgs);
        }
        else
        {
        	installService(installCommand);
        }
    }
    catch(Exception e)
    {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	        
    }	
    return isServiceInstalled;
}

private static boolean executeCommand(String command, String successTxt, String errTxt)
    throws IOException, InterruptedException
{
    Process process = Runtime.getRuntime().exec(command);
    process.waitFor();
    // Closes the child's standard input once it has exited.
    process.getOutputStream().close();
    if(!checkForErrorStream(process.getErrorStream(), errTxt))
    {
        return false;
    }    
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));        
    return checkResultData(reader, successTxt);
}

private static boolean checkForErrorStream(InputStream errorStream, String errorTxt) 
    throws IOException, InterruptedException
{
    int count=0;
    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
    // Waits at most about 600 ms, six sleeps of 100 ms before count passes 5, for stderr to have
    // data; if none arrives, the run is treated as free of errors.
    while(!reader.ready())
    {
        count++;
        Thread.sleep(100);
        if(count>5)
        {
            break;
        }
    }
    if(reader.ready())
    {
        // A matching error line makes executeCommand return false without reading stdout.
        return !checkResultData(reader, errorTxt);
    }
    return true;    
}
/**
 * Logs each line it reads and stops at the first one that contains both the service name and
 * condnTxt; it returns false at the end of the stream.
 */
private static boolean checkResultData(BufferedReader reader, String condnTxt) 
    throws IOException
{
    String line = reader.readLine();
    while(line != null)
    {
        LOGGER.log(Level.INFO, line);
        if(line.contains(SERVICE_NAME) && line.contains(condnTxt))
        {
            return true;
        }
        line = reader.readLine();
    }
    return false;
}
}

/*
 * Holds the named java.util.logging loggers the program writes to. It also has a helper that turns
 * a throwable's stack trace into a string and one that logs only every fiftieth message passed to
 * periodicLog.
 */
package com.zoho.za.ueba.common.api.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Logger;

public class LogWriter{
    
	private LogWriter(){}
    
    private static Date logDate = new Date();
    
    private static final int PERIODIC_LOG_COUNT = 50; 
    /**
     * One counter is shared by every logger passed to periodicLog, so the fifty-call spacing
     * counts calls to all of them together.
     */
    private static long periodicCounter = 0;
    
    public static final Logger REPORT = Logger.getLogger("report");
	public static final Logger ALERT = Logger.getLogger("alert");     
    public static final Logger GENERAL = Logger.getLogger("general");  
    public static final Logger ADSYNC = Logger.getLogger("adsync");
	public static final Logger UEBA = Logger.getLogger("ueba");
	public static final Logger ES = Logger.getLogger("es");
	public static final Logger RISK = Logger.getLogger("risk");
	public static final Logger ML = Logger.getLogger("ml");
	public static final Logger ML_RT = Logger.getLogger("mlrt");
	public static final Logger DBSYNC = Logger.getLogger("ADSDBSyncLogger");
    public static final Logger SERVEROUT = Logger.getLogger("serverout");
    public static final Logger EXCEPTION = Logger.getLogger("exception");
    public static final Logger JNI = Logger.getLogger("native");
 
    public static String getStackTrace(Throwable throwable) 
    {
         StringWriter sWriter = new StringWriter();
         // The buffer is read only after printStackTrace returns, so the string holds the whole
         // trace, including any cause chain.
         PrintWriter pWriter = new PrintWriter(sWriter, true);
         throwable.printStackTrace(pWriter);
         return sWriter.getBuffer().toString();
    }
    
    public static void logDuration(String log)
    {
    	logDate = new Date();
    }
    
    public static void periodicLog(Logger logger, String logString)
    {
    	periodicCounter = periodicCounter + 1;
    	// Counter values 50, 100, 150 and so on pass: the 49th call is dropped and the 50th is
    	// logged at FINE level.
    	if (periodicCounter % PERIODIC_LOG_COUNT == 0)
    	{
    		logger.fine(logString);
    	}
    }
    
}

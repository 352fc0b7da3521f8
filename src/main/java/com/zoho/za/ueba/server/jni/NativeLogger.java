/*
 * Maps integer levels from native callers onto java.util.logging levels, with 1 as INFO, 2 as
 * WARNING, 3 as FINE and 4 as SEVERE, and logs to the "native" logger.
 */
package com.zoho.za.ueba.server.jni;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeLogger {

    private static Logger nativeLog = Logger.getLogger("native");

    public static void log(int levelInt, String message)
    {
        // Any value outside 1 to 4 leaves the level null.
        Level lev=null;

        if(levelInt==1)
        {
            lev=Level.INFO;
        }
        else if(levelInt==2)
        {
            lev = Level.WARNING;
        }
        else if(levelInt==3)
        {
            lev = Level.FINE;
        }
        else if(levelInt==4)
        {
            lev = Level.SEVERE;
        }
        nativeLog.log(lev,message);
    }
}

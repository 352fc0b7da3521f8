package com.zoho.za.dae.utils;

import com.manageengine.ads.fw.common.security.ProcessBuilderWrapper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

/**
 * The class ProcessUtils is having common methods for process related
 */
public class ProcessUtils
{

	private static final Logger LOGGER = Logger.getLogger(ProcessUtils.class.getName());
	private static final int MIN_PORT_NUMBER = 0;
	private static final int MAX_PORT_NUMBER = 65535;
	
	/**
     * Method to create new system process for external executable file
     *
     * @param args string array args to execute process
     * @return Process			object
     */
    public static Process startProcess(String... args) {
    	
    		// args must hold at least the executable path; an empty array throws before the try
    		// block, so the caller gets an exception rather than null.
    		File executableFile = new File(args[0]);
        // Output goes to logs/output_<executable name>.log under the product folder, for example
        // "bin/run.sh" logs to "logs/output_run.sh.log".
        File outputFile = new File(DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "logs" + File.separator + "output_" + executableFile.getName() +".log");
        Process process = null;
        try {
        	    // Only JAVA_HOME is put in this map, pointing at the JRE running this JVM, not at
        	    // any JAVA_HOME the parent was started with.
        	    HashMap<String, String> env = new HashMap<>();
        	    env.put("JAVA_HOME", System.getProperty("java.home"));
            ArrayList<String> arguments = new ArrayList<String>(Arrays.asList(args));
            // The first element is split off as the command and the rest are passed as its
            // arguments; the working directory is the executable's own folder.
            String command = arguments.remove(0);
			process = ProcessBuilderWrapper.executeCommand(command, arguments, env, executableFile.getParentFile(), true, outputFile);
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers must handle a null Process.
            LOGGER.log(Level.SEVERE, "Error : ", e);
        }
        return process;
    }
    
    /**
     * Method to kill an external process with process id
     *
     * @param pid external system pid, which is needed to shutdown
     */
	public static void endProcess(int pid) {
		// Zero and negative pids are ignored, so nothing is run for an unset pid.
		if (pid > 0) {
			String cmd = null;
			if (SystemUtils.IS_OS_WINDOWS) {
				// On Windows taskkill runs through cmd with /F, which forces termination;
				// elsewhere plain kill sends the default signal.
				cmd = "cmd /c taskkill /F /PID " + pid;
			} else {
				cmd = "kill " + pid;
			}
			executeCmd(cmd);

		}
	}
    
    /**
     * Method to create new system process for java bin
     *
     * @param classPaths string array classPaths to initiate new JVM
     * @param outputFilePath optional output file path for the new JVM
     * @param args string array args to initiate new JVM
     * @return Process			object
     */
    public static Process startNewJVM(String[] classPaths, String outputFilePath, String... args) {
    	
    		StringBuilder cpStrBuilder = new StringBuilder();
    		// Every entry, including the last, is followed by the path separator, for example
    		// {"a.jar","b.jar"} on Unix gives "a.jar:b.jar:".
    		for(String classPath : classPaths) {
    			cpStrBuilder.append(classPath);
    			cpStrBuilder.append(File.pathSeparator);
    		}
    		String cpStr = cpStrBuilder.toString();
    		List<String> otherArgs = Arrays.asList(args);
    		LOGGER.info("Initiating new JVM with classpath:"+cpStr+", args:"+otherArgs+",optionalLogFilePath:"+outputFilePath);
    		
    		//create process args
		ArrayList<String> processArgs = new ArrayList<>();
		// The child runs the same java binary as this JVM, taken from java.home.
		processArgs.add(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java");
        processArgs.add("-cp");
        processArgs.add(cpStr);
        processArgs.addAll(otherArgs);
        LOGGER.info("processArgs:"+processArgs);
        
        //launch process
        Process process = null;
        try 
        {
            String command = processArgs.remove(0);
			// No environment map and no working directory are passed, and the output file is used
			// only when a path was given.
			process = ProcessBuilderWrapper.executeCommand(command, processArgs, null,null, true, outputFilePath!=null?new File(outputFilePath):null);
        } 
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error : ", e);
        }
        return process;
    }
    
    /**
     * Method to execute a command
     *
     * @param cmd string command to execute
     * @return Process process, or null on failure
     */
    private static Process executeCmd(String cmd)
    {
		return Utils.executeCmd(cmd);
    	
    }
    
    
	/**
	 * Method to check port is free to bind or not
	 *
	 * @param port port to check
	 * @return true if both TCP and UDP can bind to the port
	 */
    public static boolean isPortAvailable(int port)
    {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            // The port counts as free only if both a TCP server socket and a UDP socket can bind
            // to it; if either bind throws, the method returns false.
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            // Both sockets are closed in every case, so a successful check leaves the port unbound
            // again.
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    /* should not be thrown */
                }
            }
        }

        return false;
    }
    
    /**
     * returns free port number from start port number, or -1 if no free ports available from start port to 65535
     * 
     * @param portStartNum port to start checking from
     * @return free port number or -1
     * @throws IllegalArgumentException if the start port is out of range
     */
    public static int getAvailablePortFrom(int portStartNum)
    {
    	// The range is 0 to 65535 inclusive; outside it the method throws instead of returning -1.
    	if(portStartNum<MIN_PORT_NUMBER || portStartNum>MAX_PORT_NUMBER) {
    		LOGGER.warning("Invalid start port: "+portStartNum);
    		throw new IllegalArgumentException("Invalid start port: "+portStartNum);
    	}
    	
    	// Ports are tried in ascending order up to and including 65535, and the first one free on
    	// both TCP and UDP wins.
    	for(int i = portStartNum; i <= MAX_PORT_NUMBER; i++) {
    		if(isPortAvailable(i)) {
    			LOGGER.info(i+" port available.");
    			return i;
    		} else {
    			LOGGER.info(i+" port not available. checking next port");
    		}
    	}
    	
    	LOGGER.info("No ports available from :"+portStartNum);
    	return -1;
    }
}

/*
 * Controls the ActiveMQ broker through its batch script under server.home, running it from
 * activemq/bin with stderr merged into stdout. A single shared instance, created lazily with
 * double-checked locking, holds the Process from the latest start so that isProcessRunning can
 * report whether it is alive. start reads the launcher's output up to the started line, logs it
 * and then keeps reading until the output ends. list and stop run short commands through
 * executeCommand, which collects and logs all output. Every failure is logged and swallowed, so
 * callers never get an exception.
 */
package com.zoho.za.ueba.common.ActiveMQ;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class ActiveMQProcess
    {
        private long pId;
        /**
         * Process from the most recent start; null until then and replaced on each start. list and
         * stop use their own processes and never touch it.
         */
        private Process process;
        /**
         * volatile so that a thread passing the unlocked null check sees a fully built instance.
         */
        private static volatile ActiveMQProcess instance = null;

        private ActiveMQProcess()
        {

        }

        public static ActiveMQProcess getInstance()
        {
            if (instance == null)
            {
                // The second null check inside the lock keeps two racing threads from both
                // creating an instance.
                synchronized (ActiveMQProcess.class)
                {
                    if (instance == null)
                    {
                        instance = new ActiveMQProcess();
                    }
                }
            }
            return instance;
        }

        public void start()
        {
            LogWriter.GENERAL.log(Level.INFO, "Going to start ActiveMQ Server");
            try
            {
                // If server.home is unset, new File(null) throws NullPointerException, which is
                // caught below; getCanonicalPath resolves relative parts.
                String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
                String activeMQBinHome = serverHome + File.separator + "activemq" + File.separator + "bin";
                String activeMQBat = serverHome + File.separator + ActiveMQUtil.ACTIVEMQ_BAT;

                List<String> command = new ArrayList<>();
                command.add(activeMQBat);
                command.add("start");

                ProcessBuilder p = new ProcessBuilder(command);
                LogWriter.GENERAL.log(Level.INFO, "Command :" + p.command());
                p.directory(new File(activeMQBinHome));
                p.redirectErrorStream(true);

                StringBuilder result = new StringBuilder();
                process = p.start();

                BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str = buf.readLine();
                // Stops at the first line containing both "Apache ActiveMQ" and "started", or at
                // the end of the stream. The line after the loop appends that line, or the text
                // "null" when the stream ended first.
                while (str != null && (!(str.contains("Apache ActiveMQ") && str.contains("started"))))
                {
                    result.append(str).append("\n");
                    str = buf.readLine();
                }
                result.append(str).append("\n");

                LogWriter.GENERAL.log(Level.INFO, "Process Builder Execution Result :\n" + result);
                LogWriter.GENERAL.log(Level.INFO, "Process Builder :" + this.pId);
                LogWriter.GENERAL.log(Level.INFO, "ActiveMQ Server started");

                result = new StringBuilder();
                // Keeps draining after the startup line, so start returns only once the launcher's
                // output stream closes.
                str = buf.readLine();
                while (str != null)
                {
                    result.append(str).append("\n");
                    str = buf.readLine();
                }
                LogWriter.GENERAL.log(Level.INFO, "Process Builder Execution End Result :\n" + result);
            }
            catch (Exception e)
            {
                LogWriter.GENERAL.log(Level.WARNING, "Exception while starting server : {0}", LogWriter.getStackTrace(e));
                LogWriter.GENERAL.log(Level.INFO, "Going to trigger server restart");
            }
        }

        public boolean isProcessRunning()
        {
            return process != null && process.isAlive();
        }

        public void list()
        {
            LogWriter.GENERAL.log(Level.INFO, "Get List of ActiveMQ Broker");
            try
            {
                String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
                String activeMQBat = serverHome + File.separator + ActiveMQUtil.ACTIVEMQ_BAT;
                List<String> command = new ArrayList<>();
                command.add(activeMQBat);
                command.add("list");

                executeCommand(command);

                LogWriter.GENERAL.log(Level.INFO, "Get List of ActiveMQ Broker completed");
            }
            catch (Exception e)
            {
                LogWriter.GENERAL.log(Level.WARNING, "Exception while stopping server : {0}", LogWriter.getStackTrace(e));
            }
        }

        public void stop()
        {
            LogWriter.GENERAL.log(Level.INFO, "Going to stop ActiveMQ Server");
            try
            {
                String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
                String activeMQBat = serverHome + File.separator + ActiveMQUtil.ACTIVEMQ_BAT;
                List<String> command = new ArrayList<>();
                command.add(activeMQBat);
                command.add("stop");
                command.add("--jmxuser");
                command.add("admin");
                command.add("--jmxpassword");
                // The password comes from the credentials map under the key admin; the cast
                // expects a String value.
                command.add((String) ActiveMQUtil.getActivemqCredentials("jmx.password").get("admin"));

                executeCommand(command);

                LogWriter.GENERAL.log(Level.INFO, "ActiveMQ Server stopped");
            }
            catch (Exception e)
            {
                LogWriter.GENERAL.log(Level.WARNING, "Exception while stopping server : {0}", LogWriter.getStackTrace(e));
            }
        }

        private void executeCommand(List<String> command)
        {
            try
            {
                String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
                String activeMQBinHome = serverHome + File.separator + "activemq" + File.separator + "bin";
                ProcessBuilder p = new ProcessBuilder(command);
                // keep the JMX password out of the log
                if (!command.contains("--jmxpassword"))
                {
                    LogWriter.GENERAL.log(Level.INFO, "Command :" + p.command());
                }
                p.directory(new File(activeMQBinHome));
                p.redirectErrorStream(true);

                StringBuilder result = new StringBuilder();
                Process process = p.start();
                BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str;
                // Reads until the end of the output but never checks the exit code, so a command's
                // result shows only in the logged text.
                while ((str = buf.readLine()) != null)
                {
                    result.append(str).append("\n");
                }
                LogWriter.GENERAL.log(Level.INFO, "Process Builder Execution Result :" + result);
            }
            catch (Exception e)
            {
                LogWriter.GENERAL.log(Level.WARNING, "Exception while executeCommand : {0}", LogWriter.getStackTrace(e));
            }
        }
    }

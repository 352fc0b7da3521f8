/*
 * Manages the lifetime of a local ActiveMQ broker process. startServer runs startup under a lock:
 * it stops any broker that is already running or answering, picks a free port in 61616-61626 and
 * writes it to activemq.xml and the system parameters, launches ActiveMQProcess on a separate
 * thread, and then polls a JMS connection until one succeeds. The static port and the
 * startingActiveMQ flag are shared by these steps. The admin credentials written under
 * activemq/conf in server.home are read back to authenticate each connection check.
 */
package com.zoho.za.ueba.common.ActiveMQ;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.za.ueba.client.util.UEBAXMLHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.EventReceiver;
import com.zoho.za.ueba.server.util.ProcessDetails;
import com.zoho.za.ueba.server.util.ProcessUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.ActiveMQSession;

public class ActiveMQUtil
{

    public static final String DEFAULT_BROKER_URL = "tcp://localhost";
    public static final String ACTIVEMQ_SETTINGS_CONF_FILE = "conf" + File.separator + "activemq_settings.conf";

    public static final String ACTIVEMQ = "activemq";
    public static final String ACTIVEMQ_BAT_FILENAME = "activemq-admin.bat";
    public static final String ACTIVEMQ_BAT = ACTIVEMQ + File.separator + "bin" + File.separator + ACTIVEMQ_BAT_FILENAME;

    /**
     * Ten seconds in milliseconds; bounds the shutdown retry loop in
     * checkAndShutdownIfAlreadyRunning.
     */
    public static final Long DEFAULT_ACTIVEMQ_SHUTDOWN_TIMEOUT = (long) 10*1000;

    /**
     * Read once when the class loads and replaced later by checkAndSetActiveMqPort; every
     * connection check builds its broker URL from the current value.
     */
    public static int port = Integer.parseInt(GeneralUtil.getSysParams("ACTIVEMQ_PORT"));
    public static int activeMQInstallationStatus = -1;
    /**
     * Starts as true, so a waitForActiveMQToGetStarted call made before any startup has finished
     * does not trigger startServer itself; startActiveMQ clears it only after the broker accepts a
     * connection.
     */
    public static AtomicBoolean startingActiveMQ = new AtomicBoolean(true);
    private static final Object ACTIVEMQ_LOCK = new Object();

    public static boolean startServer()
    {
        // The lock keeps two callers from running shutdown, port selection and launch at the same
        // time. The monitor is reentrant, so if startServer is reached again from
        // waitForActiveMQToGetStarted on the same thread, that call does not block.
        synchronized (ACTIVEMQ_LOCK)
        {
            return startActiveMQ();
        }
    }

    private static boolean startActiveMQ()
    {
        try
        {
            LogWriter.GENERAL.log(Level.INFO, "ActiveMQUtil startActiveMQ called");
            startingActiveMQ.set(true);
            initializeActiveMQConfigurations();
            // The process starts on its own thread so this thread can go on to poll the broker;
            // readiness is judged only by a successful connection, not by this thread.
            new Thread(ActiveMQProcess.getInstance()::start).start();

            // Throws after ten minutes without a connection, which lands in the catch below and
            // makes startServer return false.
            waitForActiveMQToGetStarted();
            startingActiveMQ.set(false);
            LogWriter.GENERAL.log(Level.INFO, "ActiveMQUtil startActiveMQ ended");
            return true;
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.log(Level.SEVERE, "Exception while starting ActiveMQ server : {0}", e);
            return false;
        }
    }

    public static void initializeActiveMQConfigurations()
    {
        // Order matters: a broker that is still running would hold its port, so it is stopped
        // before the free-port scan runs.
        checkAndShutdownIfAlreadyRunning();
        checkAndSetActiveMqPort();
    }

    public static void checkAndShutdownIfAlreadyRunning()
    {
        try
        {
            boolean isServerRunning = (ActiveMQProcess.getInstance().isProcessRunning() || checkActiveMQConnection());
            // Repeats the shutdown, one second apart, until neither the process check nor a broker
            // connection reports a running server, or until DEFAULT_ACTIVEMQ_SHUTDOWN_TIMEOUT elapses.
            LogWriter.GENERAL.log(Level.INFO, "Is ActiveMQ Server already running : {0}", isServerRunning);
            if(isServerRunning)
            {
                long deadline = System.currentTimeMillis() + DEFAULT_ACTIVEMQ_SHUTDOWN_TIMEOUT;
                do
                {
                    shutdownServer();
                    Thread.sleep(1000);
                }
                while ((ActiveMQProcess.getInstance().isProcessRunning() || checkActiveMQConnection()) && System.currentTimeMillis() < deadline);
            }
            else
            {
                LogWriter.GENERAL.log(Level.INFO, "Inside checkAndShutdownIfAlreadyRunning(): skipping shutdown since server not running");
            }
        }
        catch(Exception e)
        {
            LogWriter.GENERAL.log(Level.WARNING, "Exception while starting ActiveMQ server : {0}", LogWriter.getStackTrace(e));
        }
    }

    public static boolean checkActiveMQConnection()
    {
        boolean isActiveMQRunning = false;
        ActiveMQConnection connection = null;
        try {
            // Succeeds only if a broker accepts an authenticated connection on the current port;
            // the admin password comes from users.properties and is decrypted with CryptoUtil.
            ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("tcp://localhost:" + ActiveMQUtil.port);
            connectionFactory.setUserName("admin");
            connectionFactory.setPassword(CryptoUtil.decrypt((String) ActiveMQUtil.getActivemqCredentials("users.properties").get("admin")));
            connection = (ActiveMQConnection) connectionFactory.createConnection();
            connection.start();
            isActiveMQRunning = true;
        } catch (JMSException e) {
            // A refused connection does not settle the answer: the result falls back to whether
            // the broker process exists, so a broker that is still starting counts as running.
            LogWriter.GENERAL.log(Level.INFO, "ActiveMQ Process is not running");
            try {

                    isActiveMQRunning = ActiveMQProcess.getInstance().isProcessRunning();
                    LogWriter.GENERAL.log(Level.WARNING, "ActiveMQ Server Running (checking process ) : {0}", isActiveMQRunning);
                    // The finally block still closes the connection before this return takes
                    // effect.
                    return isActiveMQRunning;

            } catch (Exception exp) {
                LogWriter.GENERAL.log(Level.WARNING, "ActiveMQ Connection Exception while checking ActiveMQ process from tasklist : {0}", exp.getStackTrace());
            }
            return isActiveMQRunning;
        } catch (Exception e) {
            // Any other failure reports the broker as not running; for example, when
            // getActivemqCredentials returns null, the get call on it throws a
            // NullPointerException that lands here.
            LogWriter.GENERAL.log(Level.WARNING, "Exception while checking ActiveMQ connection : {0}", LogWriter.getStackTrace(e));
            return isActiveMQRunning;
        }finally {
            closeConnection(connection);
        }
        return isActiveMQRunning;
    }

    public static void shutdownServer()
    {
        LogWriter.GENERAL.log(Level.INFO, "ActiveMQUtil shutdownServer");
        try {
            // The broker connections held by EventReceiver are closed before the process is
            // stopped.
            EventReceiver.closeActiveMQ();
            ActiveMQProcess.getInstance().stop();
        } catch (Exception e) {
            LogWriter.GENERAL.log(Level.WARNING, "Exception while shutting down ActiveMQ server : {0}", LogWriter.getStackTrace(e));
        }
    }

    public static void waitForActiveMQToGetStarted() throws Exception {
        long startTime = System.currentTimeMillis();
        LogWriter.GENERAL.info("Waiting for ActiveMQ to start and Initialize...");
        // A broker is started here only when no startup is in progress and none answers; during
        // startActiveMQ the flag is true, so this branch is skipped.
        if (!startingActiveMQ.get() && !checkActiveMQConnection())
        {
            startServer();
        }
        while (!checkActiveMQConnection())
        {
            Thread.sleep(1000);
            // Ten minutes in milliseconds.
            if ((System.currentTimeMillis() - startTime) > (10 * 60 * 1000))
            {
                throw new Exception("Waited for more than 10 minutes for ActiveMQ to start...");
            }
        }

        LogWriter.GENERAL.info("ActiveMQ started at http port: " + port);
    }

    private static void closeConnection(ActiveMQConnection connection) {
        closeActiveMQConnections(connection,null,null);
    }


    /**
     * Closes the consumer, then the session, then the connection, skipping any that is null. All
     * three share one try, so an exception from an earlier close skips the later ones and is only
     * logged.
     */
    public static void closeActiveMQConnections(ActiveMQConnection connection ,ActiveMQSession session, ActiveMQMessageConsumer consumer ){
        try {
            if (consumer != null) {
                consumer.close();
            }
            if (session != null) {
                session.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe("Exception in CloseActiveMQ : " + e.getMessage());
        }
    }

    private static void checkAndSetActiveMqPort() {
        try {
            LogWriter.GENERAL.log(Level.INFO, "Going to find a free port for ActiveMq in the given range : 61616-61626");
            // Defaults to the current port, which is kept if none of the eleven ports in the range
            // is free.
            int freePort = ActiveMQUtil.port;

            // The first free port wins: with 61616 and 61617 taken, 61618 is chosen.
            for (int i = 61616; i <= 61626; i++) {
                if (RedisUtil.isPortFree(i)) {
                    freePort = i;
                    LogWriter.GENERAL.log(Level.INFO, "Going to start ActiveMq using port : " + freePort);
                    break;
                }
            }
            // The broker config file, the stored ACTIVEMQ_PORT parameter and the static field are
            // all updated so the launched broker and later connection checks agree; if either
            // update throws, the static port keeps its old value.
            new UEBAXMLHandler(System.getProperty("server.home") + File.separator + "activemq" + File.separator + "conf" + File.separator + "activemq.xml").changeActiveMqPort(freePort);
            GeneralUtil.updateSystemParams("ACTIVEMQ_PORT", String.valueOf(freePort));

            ActiveMQUtil.port = freePort;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe("Exception in checkAndSetActiveMqPort method : " + e.getMessage());
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


    /**
     * Reads key=value lines from a file under activemq/conf in server.home. Each line is split on
     * '=', so a line with no value after '=' throws, and only the text between the first and
     * second '=' is kept. Any error returns null rather than a partial map.
     */
    public static HashMap getActivemqCredentials(String fileName) {

        HashMap<String,String> credentials = new HashMap<String,String>();
        try {
            String serverHome = (new File(System.getProperty("server.home"))).getCanonicalPath();
            String filePath = serverHome + File.separator + "activemq" + File.separator + "conf" + File.separator + fileName;
            FileReader fileReader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String userCred;


            while ((userCred = bufferedReader.readLine()) != null) {
                String[] cred = userCred.split("=");
                credentials.put(cred[0], cred[1]);
            }

            bufferedReader.close();
            return credentials;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe("Exception in getActivemqPassword method : " + e.getMessage());
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }

    }

    /**
     * Creates a fresh random admin password and stores it encrypted as the single line
     * admin=value, overwriting users.properties; checkActiveMQConnection reads it back through
     * getActivemqCredentials and decrypts it.
     */
    public static void writeActiveMqPasswordToFile() {
        try {
            String uuid = UUID.randomUUID().toString();
            String encryptedActivemqPass = CryptoUtil.encrypt(uuid);
            String serverHome = (new File(System.getProperty("server.home"))).getCanonicalPath();
            String filePath = serverHome + File.separator + "activemq" + File.separator + "conf" + File.separator + "users.properties";
            FileWriter fileWriter = new FileWriter(filePath);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("admin="+encryptedActivemqPass);
            bufferedWriter.close();
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
      }

      /**
       * Same pattern for jmx.password, except that the random value is written unencrypted.
       */
      public static void writeJMXPasswordToFile() {
        try {
            String uuid = UUID.randomUUID().toString();
            String serverHome = (new File(System.getProperty("server.home"))).getCanonicalPath();
            String filePath = serverHome + File.separator + "activemq" + File.separator + "conf" + File.separator + "jmx.password";
            FileWriter fileWriter = new FileWriter(filePath);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("admin="+uuid);
            bufferedWriter.close();
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
      }

    public static void restrictAccessForJMXPassword(){
        try {
            Map<String,String> processOwnerDetails =  ProcessDetails.getProcessOwnerDetails();
            String accName = processOwnerDetails.get("accountName");
            String domainName = processOwnerDetails.get("domainName");
            LogWriter.GENERAL.log(Level.INFO, "Current Domain Name: " + domainName + " and Current UserName: " + accName);
            // Joins the domain and account name with the platform file separator, and passes the
            // result as the single argument to restrictJMXPassword.bat.
            accName = domainName + File.separator + accName;
            String args = accName;
            ProcessUtil.executeCommand("restrictJMXPassword.bat", args);
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(e.getMessage());
        }
    }
}

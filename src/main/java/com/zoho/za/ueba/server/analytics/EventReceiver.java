/*
 * Consumes event batches from an ActiveMQ queue and hands them to real-time anomaly detection.
 * init connects, then starts a thread running receive, which polls the queue until STOP is set.
 * The connection, session and consumer are static and replaced by each connect. closeActiveMQ sets
 * STOP and closes them, and connectAndStartReceivingEvents restarts the cycle once STOP is set.
 */
package com.zoho.za.ueba.server.analytics;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Destination;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.ActiveMQSession;
import org.json.JSONArray;

public class EventReceiver 
{
	private EventReceiver() 
	{
	}
	
	private static volatile EventReceiver instance = null;
	/**
	 * Lazy singleton with double-checked locking; the volatile field ensures that a thread
	 * skipping the lock sees a fully built instance.
	 */
	public static EventReceiver getInstance() 
	{
		if (instance == null) 
		{
			synchronized (EventReceiver.class) 
			{
				if (instance == null) 
				{
					instance = new EventReceiver();
				}
			}
		}
		return instance;
	}
	
	public static final AtomicBoolean STOP = new AtomicBoolean(false);
	public static final String DEFAULT_BROKER_URL = "tcp://localhost";
	private static ActiveMQSession session;
	private static ActiveMQMessageConsumer consumer;
	private static ActiveMQConnection connection;
	
	public void init() throws Exception 
	{
		connectActiveMq(false);
		new Thread(this::receive).start();
	}

	public void receive() 
	{
		try 
		{
			LogWriter.ML_RT.info("EventReceiver receive started");
			while (!STOP.get()) 
			{
				// Waits up to 1000 ms for a message; a null result means none arrived and leads to
				// a 100 ms sleep before polling again.
				TextMessage eventMessage = (TextMessage) consumer.receive(1000);
				
				if(eventMessage != null) 
				{
					try 
					{
						// Each message body is a JSON array of events; a batch that fails to parse
						// or enqueue is logged and skipped while the loop goes on.
						JSONArray eventsJArray = new JSONArray(eventMessage.getText());
						LogWriter.ML_RT.info("EventReceiver event Received: " + eventsJArray.length());
						RealTimeADManager.getInstance().pushIntoQueue(eventsJArray);
					}
					catch (Exception e) 
					{
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					}
				} 
				else 
				{
					Thread.sleep(100);
				}
			}
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe("Exception while receive : " + e);
			STOP.set(true);
			// Only a closed consumer or an inactive channel counts as recoverable. In that case
			// the receiver tears down, reconnects, clears STOP and calls receive again on this
			// same thread. Any other error leaves it closed and stopped.
			if (e.getMessage().contains("The Consumer is closed") || e.getMessage().contains("Channel was inactive for too")) 
			{
				try 
				{
					closeActiveMQ();
					connectActiveMq(false);
					STOP.set(false);
					receive();
				} 
				catch (Exception e2)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			} 
			else 
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				closeActiveMQ();
			}
		}
	}

	/**
	 * If the first attempt fails, it tries once more with isRetry set; if that also fails, the
	 * exception reaches the caller.
	 */
	private static void connectActiveMq(boolean isRetry) throws Exception
	{
		LogWriter.ML_RT.info("EventReceiver connectActiveMq");
		try 
		{
			ActiveMQConnectionFactory activeMQConnectionFactory = new ActiveMQConnectionFactory(DEFAULT_BROKER_URL + ":" + ActiveMQUtil.port);

			activeMQConnectionFactory.setUserName("admin");
			activeMQConnectionFactory.setPassword(CryptoUtil.decrypt((String) ActiveMQUtil.getActivemqCredentials("users.properties").get("admin")));
			connection = (ActiveMQConnection) activeMQConnectionFactory.createConnection();
			LogWriter.ML_RT.info("Going to start activemq connection");
			connection.start();

			// The session is non-transacted and acknowledges automatically, so each message is
			// acknowledged once receive returns it.
			session = (ActiveMQSession) connection.createSession(false, ActiveMQSession.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue("UEBA_Queue");

			consumer = (ActiveMQMessageConsumer) session.createConsumer(destination);
			LogWriter.ML_RT.info("Connection to activemq has been established");

		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe("Exception connectActiveMq : " + e.getMessage());
			if(isRetry) 
			{
				LogWriter.EXCEPTION.severe("Exception connectActiveMq : " + LogWriter.getStackTrace(e));
				throw e;
			}
			connectActiveMq(true);
		}
	}

	public static void closeActiveMQ() 
	{
		LogWriter.ML_RT.info("EventReceiver closeActiveMQ");
		STOP.set(true);
		ActiveMQUtil.closeActiveMQConnections(connection, session, consumer);
	}

	/**
	 * Returns true only when the receiver was stopped and init succeeded; if the receiver is
	 * already running or init throws, it returns false.
	 */
	public boolean connectAndStartReceivingEvents() 
	{
		try 
		{
			if(STOP.get()) 
			{
				STOP.set(false);
				init();
				return true;
			}
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe("Exception in connectAndStartReceivingEvents : " +LogWriter.getStackTrace(e));
		}
		return false;
	}
}

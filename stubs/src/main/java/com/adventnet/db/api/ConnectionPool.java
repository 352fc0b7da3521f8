// Stand-in for the host framework's database layer (com.adventnet.db.api): a small pool of JDBC connections; close() on a handed-out connection returns it.
package com.adventnet.db.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ConnectionPool
{
	private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class.getName());
	private static final int MAX_IDLE = 10;
	private static final long CHECK_AFTER_IDLE_MILLIS = 30_000L;

	private final String url;
	private final Properties info = new Properties();
	private final Deque<Object[]> idle = new ArrayDeque<>();
	private volatile boolean closed;

	ConnectionPool(Properties conf) throws SQLException
	{
		String driver = conf.getProperty("drivername");
		if (driver != null && !driver.isEmpty())
		{
			try
			{
				Class.forName(driver);
			}
			catch (ClassNotFoundException e)
			{
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
		url = conf.getProperty("url");
		if (conf.getProperty("username") != null)
		{
			info.setProperty("user", conf.getProperty("username"));
		}
		if (conf.getProperty("password") != null)
		{
			info.setProperty("password", conf.getProperty("password"));
		}
		if (url.startsWith("jdbc:postgresql:"))
		{
			// text parameters are typed by the server, so "12" compares with a BIGINT column
			info.setProperty("stringtype", "unspecified");
		}
	}

	String getUrl()
	{
		return url;
	}

	Connection getConnection() throws SQLException
	{
		if (closed)
		{
			throw new SQLException("The connection pool is closed");
		}
		Connection raw = null;
		while (raw == null)
		{
			Object[] entry;
			synchronized (idle)
			{
				entry = idle.pollFirst();
			}
			if (entry == null)
			{
				raw = DriverManager.getConnection(url, info);
				break;
			}
			Connection c = (Connection) entry[0];
			long since = (Long) entry[1];
			if (System.currentTimeMillis() - since < CHECK_AFTER_IDLE_MILLIS || c.isValid(2))
			{
				raw = c;
			}
			else
			{
				closeQuietly(c);
			}
		}
		return wrap(raw);
	}

	private void release(Connection raw)
	{
		try
		{
			if (!raw.getAutoCommit())
			{
				raw.rollback();
				raw.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			closeQuietly(raw);
			return;
		}
		synchronized (idle)
		{
			if (!closed && idle.size() < MAX_IDLE)
			{
				idle.addFirst(new Object[]{raw, System.currentTimeMillis()});
				return;
			}
		}
		closeQuietly(raw);
	}

	void close()
	{
		closed = true;
		synchronized (idle)
		{
			for (Object[] e : idle)
			{
				closeQuietly((Connection) e[0]);
			}
			idle.clear();
		}
	}

	private static void closeQuietly(Connection c)
	{
		try
		{
			c.close();
		}
		catch (SQLException e)
		{
			LOGGER.log(Level.FINE, "close", e);
		}
	}

	private Connection wrap(final Connection raw)
	{
		InvocationHandler h = new InvocationHandler()
		{
			private boolean returned;

			@Override
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
			{
				String name = m.getName();
				if (name.equals("close"))
				{
					synchronized (this)
					{
						if (!returned)
						{
							returned = true;
							release(raw);
						}
					}
					return null;
				}
				if (name.equals("isClosed"))
				{
					return returned || raw.isClosed();
				}
				if (name.equals("equals"))
				{
					return proxy == args[0];
				}
				if (name.equals("hashCode"))
				{
					return System.identityHashCode(proxy);
				}
				if (name.equals("toString"))
				{
					return "pooled " + raw;
				}
				if (returned)
				{
					throw new SQLException("Connection is closed");
				}
				try
				{
					return m.invoke(raw, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(), new Class<?>[]{Connection.class}, h);
	}
}

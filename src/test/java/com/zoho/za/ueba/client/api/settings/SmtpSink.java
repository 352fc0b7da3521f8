package com.zoho.za.ueba.client.api.settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A tiny SMTP server on a free 127.0.0.1 port that keeps each mail it receives (envelope and data) as text. */
public final class SmtpSink implements AutoCloseable
{
	private final ServerSocket server;
	private final LinkedBlockingQueue<String> mails = new LinkedBlockingQueue<>();

	public SmtpSink() throws Exception
	{
		// Port 0 picks a free port; loopback only, with a backlog of 10 connections.
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "smtp-sink");
		// Daemon so a thread blocked in accept never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/**
	 * The next mail received within the timeout that contains the text, or null. Mails without it
	 * are passed over: the mail settings are shared, so other tests' mails may arrive here too.
	 */
	public String next(String text, long seconds) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Each poll waits only for the time left, never less than 0; a null means the deadline
		// passed. Mails passed over are dropped from the queue.
		for (String mail; (mail = mails.poll(Math.max(0L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
		{
			if (mail.contains(text))
			{
				return mail;
			}
		}
		return null;
	}

	private void serve()
	{
		while (!server.isClosed())
		{
			try (Socket socket = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
			{
				// No authentication: every command other than DATA and QUIT is answered 250.
				out.print("220 sink\r\n");
				out.flush();
				StringBuilder mail = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null)
				{
					String command = line.toUpperCase();
					if (command.startsWith("DATA"))
					{
						out.print("354 go\r\n");
						out.flush();
						// Data ends at a line holding only "."; lines are kept as sent, with no
						// dot removal.
						while ((line = in.readLine()) != null && !line.equals("."))
						{
							mail.append(line).append('\n');
						}
						// One entry per DATA, holding the envelope lines before it as well as the
						// body; the buffer is then reset for the next mail on the same connection.
						mails.add(mail.toString());
						mail.setLength(0);
						out.print("250 queued\r\n");
					}
					else if (command.startsWith("QUIT"))
					{
						out.print("221 bye\r\n");
						out.flush();
						break;
					}
					else
					{
						mail.append(line).append('\n');
						out.print("250 ok\r\n");
					}
					out.flush();
				}
			}
			catch (Exception e)
			{
				// next connection
			}
		}
	}

	@Override
	public void close() throws Exception
	{
		server.close();
	}

	/** The saveMailSettings / sendTestMail form for this sink. */
	public String mailSettings(int port)
	{
		// No user name, password or connection security, matching the sink.
		return new org.json.JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", String.valueOf(port)).put("USER_NAME", "").put("PASSWORD", "")
			.put("CONNECTION_SECURITY_ID", "NONE").put("CONNECTION_SECURITY", "NONE").put("FROM_MAIL_ID", "ueba@corp.local").put("ADMIN_MAIL_ID", "admin@corp.local")
			.put("ENABLE_HTML_FORMAT", false).put("ENABLE_HTML_FORMAT_UEBA", false).toString();
	}
}

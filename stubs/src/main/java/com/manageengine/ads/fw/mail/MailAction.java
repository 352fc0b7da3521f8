// Stand-in for the host framework's mail sender: sends a mail over SMTP with javax.mail, to the
// server of the stored settings (MailHandler) or of the settings passed in. The mail is a JSON
// object: TO_ADDRESSES (comma separated), CC_ADDRESS (array or comma separated), FROM_MAIL_ID,
// SUBJECT, MESSAGE, ENABLE_HTML_FORMAT, PRIORITY (Low/Medium/High) and an optional attachment
// (DIRECTORY_PATH, FILE_NAME). Failures throw an Exception whose message says what went wrong.
package com.manageengine.ads.fw.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailAction
{
	private static final Logger LOGGER = Logger.getLogger(MailAction.class.getName());

	public static final String INVALID_CREDENTIALS = "Invalid username or password";

	private static final int TIMEOUT_MILLIS = 30000;

	private MailAction()
	{
	}

	/**
	 * Sends with the stored mail server settings.
	 */
	public static void sendMail(JSONObject mail) throws Exception
	{
		sendMail(mail, MailHandler.getMailSettings());
	}

	/**
	 * Sends with the given server settings: SERVER_NAME, PORT, USER_NAME, PASSWORD,
	 * CONNECTION_SECURITY (SSL, TLS or absent), FROM_MAIL_ID, ENABLE_HTML_FORMAT.
	 */
	public static void sendMail(JSONObject mail, JSONObject serverSettings) throws Exception
	{
		String host = serverSettings.optString("SERVER_NAME", "").trim();
		String port = String.valueOf(serverSettings.opt("PORT") == null ? "" : serverSettings.opt("PORT")).trim();
		if (host.isEmpty() || port.isEmpty())
		{
			throw new Exception("Mail server is not configured");
		}
		String security = serverSettings.optString("CONNECTION_SECURITY", "").trim();
		final String userName = serverSettings.optString("USER_NAME", "").trim();
		final String password = serverSettings.optString("PASSWORD", "");
		boolean authenticate = !userName.isEmpty() && (!serverSettings.has("IS_AUTHENTICATION_REQUIRED") || MailHandler.toBoolean(serverSettings.opt("IS_AUTHENTICATION_REQUIRED")));

		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
		props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MILLIS));
		props.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT_MILLIS));
		props.put("mail.smtp.auth", String.valueOf(authenticate));
		if (security.equalsIgnoreCase("SSL"))
		{
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.ssl.checkserveridentity", "true");
		}
		else if (security.equalsIgnoreCase("TLS"))
		{
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
			props.put("mail.smtp.ssl.checkserveridentity", "true");
		}
		Session session = authenticate ? Session.getInstance(props, new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(userName, password);
			}
		}) : Session.getInstance(props);

		MimeMessage message = buildMessage(session, mail, serverSettings);
		try
		{
			Transport.send(message);
		}
		catch (AuthenticationFailedException e)
		{
			LOGGER.log(Level.INFO, "SMTP authentication failed at " + host + ":" + port, e);
			throw new Exception(INVALID_CREDENTIALS, e);
		}
		catch (SendFailedException e)
		{
			LOGGER.log(Level.INFO, "SMTP server refused recipients", e);
			throw new Exception("Invalid mail address: " + addressList(e.getInvalidAddresses()) + " " + (e.getMessage() == null ? "" : e.getMessage()).trim(), e);
		}
		catch (MessagingException e)
		{
			LOGGER.log(Level.INFO, "Sending mail through " + host + ":" + port + " failed", e);
			Exception cause = e.getNextException();
			if (cause instanceof java.net.ConnectException || cause instanceof java.net.UnknownHostException || cause instanceof java.net.SocketTimeoutException)
			{
				throw new Exception("Unable to connect to the mail server " + host + ":" + port + " (" + cause.getMessage() + ")", e);
			}
			throw new Exception(e.getMessage(), e);
		}
		LOGGER.log(Level.INFO, "Mail \"{0}\" sent through {1}:{2} to {3}", new Object[] { message.getSubject(), host, port, addressList(message.getAllRecipients()) });
	}

	private static MimeMessage buildMessage(Session session, JSONObject mail, JSONObject serverSettings) throws Exception
	{
		String from = mail.optString("FROM_MAIL_ID", "").trim();
		if (from.isEmpty())
		{
			from = serverSettings.optString("FROM_MAIL_ID", "").trim();
		}
		if (from.isEmpty())
		{
			throw new Exception("No sender address is configured");
		}
		List<InternetAddress> to = parseAddresses(mail.opt("TO_ADDRESSES"));
		List<InternetAddress> cc = parseAddresses(mail.opt("CC_ADDRESS"));
		if (to.isEmpty() && cc.isEmpty())
		{
			throw new Exception("Invalid mail address: no recipient given");
		}

		MimeMessage message = new MimeMessage(session);
		try
		{
			message.setFrom(new InternetAddress(from, true));
		}
		catch (AddressException e)
		{
			throw new Exception("Invalid mail address: " + from, e);
		}
		message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
		if (!cc.isEmpty())
		{
			message.setRecipients(Message.RecipientType.CC, cc.toArray(new InternetAddress[0]));
		}
		message.setSubject(mail.optString("SUBJECT", ""), "UTF-8");
		message.setSentDate(new Date());
		String priority = mail.optString("PRIORITY", "");
		if (priority.equalsIgnoreCase("High"))
		{
			message.setHeader("X-Priority", "1");
		}
		else if (priority.equalsIgnoreCase("Low"))
		{
			message.setHeader("X-Priority", "5");
		}
		else if (!priority.isEmpty())
		{
			message.setHeader("X-Priority", "3");
		}

		boolean html = mail.has("ENABLE_HTML_FORMAT") ? MailHandler.toBoolean(mail.opt("ENABLE_HTML_FORMAT")) : MailHandler.toBoolean(serverSettings.opt("ENABLE_HTML_FORMAT"));
		String content = mail.optString("MESSAGE", "");
		MimeBodyPart body = new MimeBodyPart();
		if (html)
		{
			body.setContent(content, "text/html; charset=UTF-8");
		}
		else
		{
			body.setText(content, "UTF-8");
		}
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(body);

		File attachment = getAttachment(mail);
		if (attachment != null)
		{
			if (!attachment.isFile())
			{
				throw new Exception("Attachment not found: " + attachment);
			}
			MimeBodyPart filePart = new MimeBodyPart();
			filePart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
			filePart.setFileName(attachment.getName());
			multipart.addBodyPart(filePart);
		}
		message.setContent(multipart);
		message.saveChanges();
		return message;
	}

	/**
	 * DIRECTORY_PATH names the file itself, or the folder that holds FILE_NAME.
	 */
	private static File getAttachment(JSONObject mail)
	{
		String path = mail.optString("DIRECTORY_PATH", "").trim();
		if (path.isEmpty())
		{
			return null;
		}
		File file = new File(path);
		String fileName = mail.optString("FILE_NAME", "").trim();
		if (file.isDirectory() && !fileName.isEmpty())
		{
			file = new File(file, new File(fileName).getName());
		}
		return file;
	}

	private static List<InternetAddress> parseAddresses(Object value) throws Exception
	{
		List<String> raw = new ArrayList<String>();
		if (value instanceof String[])
		{
			for (String entry : (String[]) value)
			{
				raw.add(entry);
			}
		}
		else if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++)
			{
				raw.add(array.optString(i, ""));
			}
		}
		else if (value instanceof Iterable)
		{
			for (Object entry : (Iterable<?>) value)
			{
				raw.add(String.valueOf(entry));
			}
		}
		else if (value != null && value != JSONObject.NULL)
		{
			raw.add(value.toString());
		}
		List<InternetAddress> addresses = new ArrayList<InternetAddress>();
		for (String entry : raw)
		{
			if (entry == null)
			{
				continue;
			}
			for (String part : entry.split("[,;]"))
			{
				String address = part.trim();
				if (address.isEmpty())
				{
					continue;
				}
				try
				{
					addresses.add(new InternetAddress(address, true));
				}
				catch (AddressException e)
				{
					throw new Exception("Invalid mail address: " + address, e);
				}
			}
		}
		return addresses;
	}

	private static String addressList(Address[] addresses)
	{
		if (addresses == null)
		{
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (Address address : addresses)
		{
			builder.append(builder.length() == 0 ? "" : ", ").append(address);
		}
		return builder.toString();
	}
}

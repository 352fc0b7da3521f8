// Stand-in for the host framework's request-security layer: the request seen through the security
// wrapper; here it gives access to the files of a multipart/form-data request (servlet Part API; the
// context needs multipart parsing enabled, e.g. allowCasualMultipartParsing).
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}

	public static SecurityRequestWrapper getInstance(HttpServletRequest request)
	{
		if (request instanceof SecurityRequestWrapper)
		{
			return (SecurityRequestWrapper) request;
		}
		return new SecurityRequestWrapper(request);
	}

	/**
	 * The uploaded file sent under the field name, saved to a temporary folder; null when the
	 * request has no such file.
	 */
	public UploadedFileItem getMultipartParameter(String name) throws IOException, ServletException
	{
		Part part = getPart(name);
		if (part == null || part.getSubmittedFileName() == null)
		{
			return null;
		}
		String submitted = part.getSubmittedFileName();
		String fileName = new File(submitted.replace('\\', '/')).getName();
		if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
		{
			fileName = "upload";
		}
		File folder = Files.createTempDirectory("upload").toFile();
		folder.deleteOnExit();
		File file = new File(folder, fileName);
		try (InputStream in = part.getInputStream())
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		file.deleteOnExit();
		return new UploadedFileItem(fileName, file);
	}
}

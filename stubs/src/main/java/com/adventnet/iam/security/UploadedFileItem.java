// Stand-in for the host framework's request-security layer: one file of a multipart upload, saved to a
// temporary file.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem
{
	private final String fileName;

	private final File uploadedFile;

	public UploadedFileItem(String fileName, File uploadedFile)
	{
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
	}

	/** The file name the client sent (without any path). */
	public String getFileName()
	{
		return this.fileName;
	}

	/** The saved content; the file carries the client's file name inside a temporary folder. */
	public File getUploadedFile()
	{
		return this.uploadedFile;
	}
}

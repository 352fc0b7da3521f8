// Stand-in for the security library's zip sanitizer: extracts a zip archive (java.util.zip) after
// checking every entry against the rule; entries that would land outside the destination are
// always refused.
package com.zoho.security.validator.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZSecZipSanitizer
{
	private static final Logger LOGGER = Logger.getLogger(ZSecZipSanitizer.class.getName());

	private ZSecZipSanitizer()
	{
	}

	public static void extract(ZipSanitizerRule rule, File source, File destination) throws IOException
	{
		Charset charset = rule.getCharset() == null ? StandardCharsets.UTF_8 : Charset.forName(rule.getCharset());
		Path root = destination.toPath().toAbsolutePath().normalize();
		Files.createDirectories(root);
		try (ZipFile zip = new ZipFile(source, charset))
		{
			if (rule.getMaxEntries() >= 0 && zip.size() > rule.getMaxEntries())
			{
				throw new IOException("Zip " + source + " has " + zip.size() + " entries, more than " + rule.getMaxEntries());
			}
			long written = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root))
				{
					throw new IOException("Zip entry " + entry.getName() + " leaves the destination");
				}
				String refusal = check(rule, entry);
				if (refusal != null)
				{
					if (rule.isSanitize())
					{
						LOGGER.log(Level.WARNING, "Skipped zip entry {0}: {1}", new Object[] { entry.getName(), refusal });
						continue;
					}
					throw new IOException("Zip entry " + entry.getName() + " refused: " + refusal);
				}
				if (entry.isDirectory())
				{
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target))
				{
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1)
					{
						written += read;
						if (rule.getMaxSize() >= 0 && written > rule.getMaxSize())
						{
							throw new IOException("Zip " + source + " is larger than " + rule.getMaxSize() + " bytes uncompressed");
						}
						out.write(buffer, 0, read);
					}
				}
			}
		}
	}

	/**
	 * Why the entry breaks the rule, or null when it does not.
	 */
	private static String check(ZipSanitizerRule rule, ZipEntry entry)
	{
		String name = entry.getName();
		if (rule.getAllowedPaths() != null && rule.getAllowedPaths().stream().noneMatch(name::startsWith))
		{
			return "path not allowed";
		}
		if (entry.isDirectory())
		{
			return rule.getAllowedExtensions() == null || rule.getAllowedExtensions().contains("File folder") ? null : "folders not allowed";
		}
		String fileName = name.substring(name.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
		if (rule.getBlockedExtensions() != null && rule.getBlockedExtensions().contains(extension))
		{
			return "extension blocked";
		}
		if (rule.getAllowedExtensions() != null && !rule.getAllowedExtensions().contains(extension) && !(extension.isEmpty() && rule.getAllowedExtensions().contains("File")))
		{
			return "extension ." + extension + " not allowed";
		}
		if (rule.getMaxCompressionRatio() > 0 && entry.getCompressedSize() > 0 && entry.getSize() / entry.getCompressedSize() > rule.getMaxCompressionRatio())
		{
			return "compression ratio too high";
		}
		return null;
	}
}

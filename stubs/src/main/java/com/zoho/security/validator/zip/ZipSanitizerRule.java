// Stand-in for the security library's zip rule: the limits a zip archive is checked against before
// it is extracted. A limit of -1 (or a null list) means no limit.
package com.zoho.security.validator.zip;

import java.util.List;

public class ZipSanitizerRule
{
	private final String name;
	private final String action;
	private final long maxSize;
	private final int maxEntries;
	private final int maxCompressionRatio;
	private final List<String> allowedExtensions;
	private final List<String> blockedExtensions;
	private final List<String> allowedPaths;
	private final String charset;

	/**
	 * @param action "sanitize" skips entries that break the rule; anything else rejects the archive
	 * @param maxSize most uncompressed bytes in total
	 * @param maxEntries most entries
	 * @param maxCompressionRatio most uncompressed/compressed ratio of an entry
	 * @param allowedExtensions file extensions allowed ("" for none; "File folder" allows
	 *        directories, "File" files without an extension)
	 * @param blockedExtensions extensions never allowed
	 * @param allowedPaths path prefixes entries must start with
	 * @param charset entry name encoding (UTF-8 when null)
	 */
	public ZipSanitizerRule(String name, String action, long maxSize, int maxEntries, int maxCompressionRatio, List<String> allowedExtensions, List<String> blockedExtensions, List<String> allowedPaths, String charset)
	{
		this.name = name;
		this.action = action;
		this.maxSize = maxSize;
		this.maxEntries = maxEntries;
		this.maxCompressionRatio = maxCompressionRatio;
		this.allowedExtensions = allowedExtensions;
		this.blockedExtensions = blockedExtensions;
		this.allowedPaths = allowedPaths;
		this.charset = charset;
	}

	public String getName()
	{
		return name;
	}

	public boolean isSanitize()
	{
		return "sanitize".equalsIgnoreCase(action);
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public int getMaxEntries()
	{
		return maxEntries;
	}

	public int getMaxCompressionRatio()
	{
		return maxCompressionRatio;
	}

	public List<String> getAllowedExtensions()
	{
		return allowedExtensions;
	}

	public List<String> getBlockedExtensions()
	{
		return blockedExtensions;
	}

	public List<String> getAllowedPaths()
	{
		return allowedPaths;
	}

	public String getCharset()
	{
		return charset;
	}
}

package com.zoho.za.ueba.client.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the external entities of a configuration file (its DOCTYPE or entity references) to a
 * local template file instead of fetching them, so a file whose references cannot be reached is
 * still parsed. Nothing outside the template is ever read: when the template is missing, an
 * external entity resolves to empty text.
 */
public class XMLFileResolver implements EntityResolver
{
	private final String templatePath;

	public XMLFileResolver(String templatePath)
	{
		this.templatePath = templatePath;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException
	{
		File template = (templatePath == null) ? null : new File(templatePath);
		// Every entity resolves to this same template file, whatever its publicId or systemId.
		if (template != null && template.isFile())
		{
			InputSource source = new InputSource(new FileInputStream(template));
			// Setting the template's own system id lets relative references inside it resolve
			// against the template's folder.
			source.setSystemId(template.toURI().toString());
			return source;
		}
		LogWriter.GENERAL.warning("Template " + templatePath + " not found; entity " + systemId + " left empty");
		// Empty text is returned rather than null, because a null return makes the parser open the
		// systemId itself.
		InputSource empty = new InputSource(new StringReader(""));
		empty.setSystemId(systemId);
		return empty;
	}
}

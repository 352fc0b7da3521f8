/*
 * Loads an XML file into a DOM once, when the object is built, and edits that tree in place,
 * rewriting the whole file after each change. The constructor calls parseXml, which fills document
 * and rootElement, and every getter and updater then works on that tree, so all of them depend on
 * a successful parse. Each updater finds nodes by tag name, changes them and then calls
 * writeToFile, which serializes rootElement back over the same path with indentation. The updaters
 * catch and log their own failures, so callers learn of errors only from the log.
 */
package com.zoho.za.ueba.client.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UEBAXMLHandler
    {
        /**
         * Parsed tree of fileName; stays null when the first parse fails and is replaced on each
         * successful parseXml call.
         */
        private Document document = null;
        /**
         * Starting point for every lookup except changeActiveMqPort, which searches document
         * instead.
         */
        private Element rootElement = null;
        private final String fileName;

        /**
         * Parses at once so the instance is ready for use; a parse failure is only logged and
         * leaves both fields null.
         */
        public UEBAXMLHandler(String filename)
        {
            this.fileName = filename;
            parseXml();
        }

        public void parseXml()
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                // Any external entity or DTD reference the parser meets is answered with the
                // in-memory stream built here, so the parser reads that instead of opening the
                // systemId.
                EntityResolver resolver = (publicId, systemId) -> {
                    String string = "";
                    ByteArrayInputStream bais = new ByteArrayInputStream(string.getBytes());
                    return (new InputSource(bais));
                };
                builder.setEntityResolver(resolver);
                File file = new File(fileName);
                // A missing file or malformed XML throws here, leaving document and rootElement at
                // their previous values.
                document = builder.parse(file);
                rootElement = document.getDocumentElement();
            }
            catch (Exception e)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }

        /**
         * Returns the text of the first session-timeout element's first child; for example
         * <session-timeout>30</session-timeout> gives "30". With no such element or no child, the
         * chain throws and the exception reaches the caller, since nothing is caught here.
         */
        public String getSessionTimeOut()
        {
            return rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
        }

        public void setSessionTimeOut(String expirytime)
        {
            try
            {
                // Replaces only that text node's value, keeping the element's other content; the
                // file is written only if the set succeeded.
                rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(expirytime);
                writeToFile();
            }
            catch (Exception e)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }

        /**
         * Truncates the file and writes the whole tree; transform errors are logged here, and only
         * flush or close failures escape as IOException.
         */
        private void writeToFile() throws IOException
        {
            FileWriter writer = null;
            try
            {
                TransformerFactory fac = TransformerFactory.newInstance();
                fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                Transformer trans = fac.newTransformer();
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                DOMSource domSource = new DOMSource(rootElement);
                writer = new FileWriter(new File(fileName));
                StreamResult streamResult = new StreamResult(writer);
                trans.transform(domSource, streamResult);
            }
            catch (Exception e)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            finally
            {
                // The writer exists only if opening the file succeeded, so there is nothing to
                // close otherwise.
                if (writer != null)
                {
                    writer.flush();
                    writer.close();
                }
            }
        }

        /**
         * True as soon as any Connector nested under any Service has a name attribute equal to SSL
         * ignoring case, so "ssl" also matches; a missing attribute reads as an empty string and
         * does not match.
         */
        public boolean hasSSLEnabled()
        {
            NodeList nlist=rootElement.getElementsByTagName("Service");
            for(int j=0;j<nlist.getLength();j++)
            {
                Node nl=nlist.item(j);
                NodeList clist=((Element) nl).getElementsByTagName("Connector");
                for(int k=0;k<clist.getLength();k++)
                {
                    Node cl=clist.item(k);
                    String nodeName=((Element) cl).getAttribute("name");
                    if(nodeName!=null && nodeName.equalsIgnoreCase("SSL"))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Writes the same value into every transport-guarantee element, CONFIDENTIAL when true and
         * NONE otherwise, and saves once after all are set.
         */
        public void updateConfidential(boolean isSSLEnabled)
        {
            NodeList ndList;
            try
            {
                String confidential="NONE";
                if(isSSLEnabled)
                {
                    confidential="CONFIDENTIAL";
                }
                ndList=rootElement.getElementsByTagName("transport-guarantee");
                for(int i=0;i<ndList.getLength();i++)
                {
                    Node nod=ndList.item(i) ;
                    // Each element needs a child node; a missing one throws, is caught below and
                    // skips the write, leaving the edits already made in memory unsaved.
                    nod.getChildNodes().item(0).setNodeValue(confidential);
                }
                writeToFile();
            }
            catch(Exception e)
            {
                LogWriter.GENERAL.severe("Exception while updating confidential in web-inf\\web.xml ");
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }

        /**
         * Removes at most one filter and at most one filter-mapping whose filter-name text is
         * ParamFilter, then saves both removals with a single write.
         */
        public void removeParamFilterEntry()
        {
            try
            {
                //remove entry from -filter- tag
                NodeList filters = rootElement.getElementsByTagName("filter");
                for (int index = 0; index < filters.getLength(); index++)
                {
                    Node filter = filters.item(index);
                    if (filter.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element filterElement = (Element) filter;
                        // Assumes each filter has a filter-name with a text child; otherwise the
                        // exception aborts the method before anything is written.
                        if (filterElement.getElementsByTagName("filter-name").item(0).getFirstChild().getNodeValue().equals("ParamFilter"))
                        {
                            filter.getParentNode().removeChild(filter);
                            // The list from getElementsByTagName is live, so a removal shifts the
                            // later items; stopping at the first match avoids walking the changed
                            // list, and any further ParamFilter entries stay.
                            break;
                        }
                    }
                }
                //remove entry from -filter-mapping- tag
                NodeList filterMappings = rootElement.getElementsByTagName("filter-mapping");
                for (int index = 0; index < filterMappings.getLength(); index++)
                {
                    Node filterMapping = filterMappings.item(index);
                    if (filterMapping.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element filterMappingElement = (Element) filterMapping;
                        if (filterMappingElement.getElementsByTagName("filter-name").item(0).getFirstChild().getNodeValue().equals("ParamFilter"))
                        {
                            filterMapping.getParentNode().removeChild(filterMapping);
                            break;
                        }
                    }
                }

                // Runs even when nothing matched, so the file is then rewritten with the same
                // content, re-indented.
                writeToFile();
            }
            catch (Exception exception)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
            }
        }

        public void changeActiveMqPort(int port)
        {
            NodeList transportConnectors;
            try
            {
                transportConnectors = document.getElementsByTagName("transportConnector");
                for (int i = 0; i < transportConnectors.getLength(); i++)
                {
                    Node transportConnector = transportConnectors.item(i);

                    if (transportConnector.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element connectorElement = (Element) transportConnector;
                        String uri = connectorElement.getAttribute("uri");

                        if (uri.contains("tcp://"))
                        {
                            connectorElement.setAttribute("uri", "tcp://0.0.0.0:" + port);
                        }
                    }
                }
                writeToFile();
            }
            catch (Exception e)
            {
                LogWriter.GENERAL.severe("Exception while updating port number" + port + " in activemq.xml ");
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }

    }

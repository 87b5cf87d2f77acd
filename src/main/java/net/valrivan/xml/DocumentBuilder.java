/*
 * Contract for parsing XML from an InputSource into a DOM Document, reporting problems through a
 * ParseErrorHandler.
 */
package net.valrivan.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface DocumentBuilder {

    void parse(InputSource source) throws IOException, SAXException;

    Document getDocument();

    ParseErrorHandler getParseErrorHandler();

    void setParseErrorHandler(ParseErrorHandler handler);

}

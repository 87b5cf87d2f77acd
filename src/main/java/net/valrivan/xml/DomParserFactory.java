/*
 * Builds Xerces DOM parsers for the "wml" and "xhtml" document types, each wired to a new
 * ParseErrorHandler that feeds the given ErrorCounter. Both types share DocumentBuilderImpl, which
 * gets parse and getDocument from Xerces DOMParser and sets parser features once, at construction.
 * The validate flag switches validation and DTD loading together, while external general entities
 * are always off.
 */
package net.valrivan.xml;

import net.valrivan.wurml.ErrorCounter;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.SAXException;

/**
 * Factory for the XML Parser
 */
public abstract class DomParserFactory {

    /**
     * The type is matched case-sensitively, so "WML" is rejected like any unknown type; a null
     * type throws NullPointerException at the first equals.
     */
    public static DocumentBuilder createDocumentBuilder(String type, boolean validate, ErrorCounter errorCounter, String[] ignoreMessages) throws SAXException {
        DocumentBuilder builder = null;
        // The handler is built before the type check, so it is created even when the type is then
        // rejected.
        ParseErrorHandler errHandler = new ParseErrorHandler(errorCounter, ignoreMessages);
        if (type.equals("wml")) {
            builder = new WMLParser(validate);
            builder.setParseErrorHandler(errHandler);
        } else if (type.equals("xhtml")) {
            builder = new XHTMLParser(validate);
            builder.setParseErrorHandler(errHandler);
        } else {
            throw new SAXException(new StringBuffer("no parser avalable for type `").append(type).append("'").toString());
        }
        return builder;
    }

    static class XHTMLParser extends DocumentBuilderImpl {

        public XHTMLParser(boolean validate) throws SAXException {
            super(validate);
        }
    }

    static class WMLParser extends DocumentBuilderImpl {


        public WMLParser(boolean validate) throws SAXException {
            super(validate);
        }
    }

    /**
     * DOMParser supplies the parse(InputSource) and getDocument() that DocumentBuilder requires;
     * this class adds only the feature setup and the handler accessors.
     */
    static abstract class DocumentBuilderImpl extends DOMParser implements DocumentBuilder {

        private ParseErrorHandler errorHandler;
        protected boolean validate;

        public DocumentBuilderImpl(boolean validate) throws SAXException {
            super();
            _init(validate);
        }

        /**
         * Being final, this setup cannot be overridden even though it runs during construction. If
         * the parser rejects a feature URI, setFeature throws SAXException, which escapes the
         * constructor and the factory.
         */
        public final void _init(boolean validate) throws SAXException {
            this.validate = validate;
            setFeature("http://xml.org/sax/features/validation", this.validate);
            // With validate false, this and the next feature also keep the parser from loading the
            // DTD, so a non-validating parse reads no external DTD file.
            setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", this.validate);
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", this.validate);
            // parsed documents are untrusted; do not resolve external general entities
            setFeature("http://xml.org/sax/features/external-general-entities", false);
        }

        public void setParseErrorHandler(ParseErrorHandler handler) {
            this.errorHandler = handler;
            // Registering the same instance as the SAX ErrorHandler is what routes parse warnings
            // and errors to it.
            this.setErrorHandler(errorHandler);
        }

        public ParseErrorHandler getParseErrorHandler() {
            return errorHandler;
        }
    }
}

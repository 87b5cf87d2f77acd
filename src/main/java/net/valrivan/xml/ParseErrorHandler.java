/*
 * Collects the warnings and errors a SAX parser reports for one document into a text log and a
 * flag, and counts the non-fatal ones on a shared ErrorCounter. Call setDoc before each parse to
 * name the document and clear the old log. Errors whose message contains any configured substring
 * are dropped, neither counted nor logged.
 */
package net.valrivan.xml;

import net.valrivan.wurml.ErrorCounter;
import net.valrivan.wurml.WurML;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * A simple handler for Parser messages and errors.
 *
 */
public class ParseErrorHandler implements ErrorHandler {

    private void initFields() {
        error = false;
        details = new StringBuffer();
    }

    private String doc = null;
    private StringBuffer details;
    boolean error = false;

    private ErrorCounter counter;

    private String[] ignoreMessages;

    public ParseErrorHandler(ErrorCounter errorCounter, String[] ignoreMessages) {
        super();
        initFields();
        this.counter = errorCounter;
        this.ignoreMessages = ignoreMessages;
    }

    /**
     * Resetting here lets one handler serve several documents; without it, an earlier document's
     * lines would stay in toString and errorFlag would stay true.
     */
    public void setDoc(String doc) {
        this.doc = doc;
        this.error = false;
        this.details = new StringBuffer();
    }

    public String getURL() {
        return doc;
    }

    public boolean errorFlag() {
        return error;
    }

    private void report(String errcode, SAXParseException spe) {
        error = true;

        details.append(errcode).append(": ").append(doc).append(' ')
                .append("line ")
                .append(spe.getLineNumber())
                .append(", ")
                .append("column ")
                .append(spe.getColumnNumber())
                .append(" - ")
                .append(spe.getMessage()).append(WurML.EOL);
    }

    /**
     * Fatal errors are never filtered. They are not counted here: the parse then yields no
     * document, and the page is counted as one failure by its caller.
     */
    public void fatalError(SAXParseException spe) {
        report("FATAL XML ERROR", spe);
    }

    /**
     * Matching is by substring, not equality, and a null message is never ignored; any non-null
     * message reads ignoreMessages.length, so the array must not be null.
     */
    private boolean ignoreMsg(String msg) {
        boolean ignored = false;
        if (msg != null) {
            for (int i = 0; i < ignoreMessages.length; i++) {
                if (msg.indexOf(ignoreMessages[i]) != -1) {
                    return true;
                }
            }
        }
        return ignored;

    }

    public void error(SAXParseException spe) {
        if (!ignoreMsg(spe.getMessage())) {
            counter.incrementWarnings();
            report("xml error", spe);
        }
    }

    /**
     * Warnings skip the ignore list and, like unfiltered errors, go to incrementWarnings.
     */
    public void warning(SAXParseException spe) {
        counter.incrementWarnings();
        report("xml warning", spe);
    }

    public String toString() {
        return details.toString();
    }
}

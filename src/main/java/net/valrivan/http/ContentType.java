/*
 * Parses a Content-Type header value: the text before the first ';' becomes the MIME type, and any
 * later parameter starting with "charset" (ignoring case) sets the encoding to the text after its
 * '='. A string with no tokens, such as "" or ";", throws IOException; with several charset
 * parameters the last one wins.
 */
package net.valrivan.http;

import java.io.IOException;
import java.util.StringTokenizer;

public class ContentType {

    private void initFields() {
        encoding = null;
    }

    public ContentType(String contentTypeStr) throws IOException {
        initFields();
        StringTokenizer st = new StringTokenizer(contentTypeStr, ";");
        if (st.hasMoreTokens()) {
            mime = st.nextToken().trim();
            while (st.hasMoreTokens()) {
                String value = st.nextToken().trim();
                // Example: "text/html; charset=UTF-8" gives mime "text/html" and encoding "UTF-8";
                // a bare "charset" is too short, and quotes after '=' are kept.
                if (value.length() > charLen
                        && charset.equalsIgnoreCase(value.substring(0, charLen))) {
                    int equal = value.indexOf('=');
                    if (equal != -1
                            && value.length() > equal + 1) {
                        encoding = value.substring(equal + 1);
                    }
                }
            }
        } else {
            throw new IOException("Content-Type is empty");
        }
    }

    public String getEncoding() {
        return encoding;
    }

    public String getMime() {
        return mime;
    }

    private String encoding;
    private String mime;
    protected static final String charset = ("charset");
    protected static final int charLen = charset.length();
}

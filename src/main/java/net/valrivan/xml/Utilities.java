package net.valrivan.xml;

public class Utilities {

    public static String toReadableHTML(final String text) {
        StringBuffer buffer = new StringBuffer(text);
        String current = text;

        // TODO think &#164; --> &amp;164; > no need to escape &#..., for XML
        // but could be nice for display
        int i = 0;
        // '&' goes first so the '&' inside "&lt;"/"&gt;" is not escaped again. Stepping past i
        // skips the '&' just written, so "a&b<c" becomes "a&amp;b&lt;c".
        while ((i = current.indexOf('&', i)) != -1) {
            buffer.replace(i, i + 1, "&amp;");
            current = buffer.toString();
            i++;
        }

        while ((i = current.indexOf('<')) != -1) {
            buffer.replace(i, i + 1, "&lt;");
            current = buffer.toString();
        }

        while ((i = current.indexOf('>')) != -1) {
            buffer.replace(i, i + 1, "&gt;");
            current = buffer.toString();
        }

        return buffer.toString();
    }
}

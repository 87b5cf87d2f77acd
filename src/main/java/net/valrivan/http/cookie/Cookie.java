package net.valrivan.http.cookie;

public class Cookie {

    /**
     * Parses only the first pair, up to the first ';' (or ',' when there is no ';'); with neither,
     * the whole string is the pair. Returns null when the string is empty or starts with a separator.
     */
    public static Cookie makeCookie(String cookieValue, boolean verbose) {
        Cookie cookie = null;
        // prefer ';' as the separator, fall back to ','
        int separator = ';';
        if (cookieValue.indexOf(separator) == -1) {
            separator = ',';
        }
        int endIndex = cookieValue.indexOf(separator);
        if (endIndex == -1) endIndex = cookieValue.length();
        if (endIndex > 0) {
            String pair = cookieValue.substring(0, endIndex);
            String key = null;
            String value = null;
            int equal = -1;
            if ((equal = pair.indexOf('=')) > 0) {
                key = pair.substring(0, equal);
                if (pair.length() > equal) {
                    value = pair.substring(equal + 1);

                    // The value is cut at the first space, or failing that the first tab: "id=abc
                    // def;" gives "abc".
                    int space = value.indexOf(' ');
                    if (space == -1) space = value.indexOf('\t');
                    if (space != -1) // Lets be generous here
                    {
                        value = value.substring(0, space);
                    }
                } else {
                    value = "";
                }
            } else {
                // Without '=', the whole pair becomes both name and value, e.g. "secure;" gives
                // secure=secure.
                key = pair;
                value = pair;
            }

            if (verbose) System.out.println(new StringBuffer("Set-Cookie: ").append(key.trim())
                    .append('=').append(value.trim()).toString());

            cookie = new Cookie(key.trim(), value.trim());
        }

        return cookie;
    }

    public Cookie(String name, String value)
    {
        this.name = name;
        this.value = value;
        // The name must be non-null. A null value is allowed and leaves the hash as the name's
        // hash.
        hash = name.hashCode();
        if (value != null)
            hash ^= value.hashCode();
    }

    public int hashCode()
    {
        return hash;
    }

    protected String name;
    protected String value;
    private int hash;
}

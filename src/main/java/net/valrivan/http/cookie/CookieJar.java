/*
 * Holds cookies keyed by name, plus an XOR hash of their contents. load reads "name=value" lines
 * from a file and save writes them back in that form; addCookies builds cookies from Set-Cookie
 * header values; cookieString joins them for a request. Batch adds skip rehashing and call
 * calcHash once at the end, so hashCode matches the contents after load, addCookies and the
 * one-argument addCookie.
 */
package net.valrivan.http.cookie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.valrivan.wurml.WurML;

public class CookieJar {
    /**
     * Keyed by cookie name, so a later cookie with the same name replaces the earlier one.
     */
    private Map map = new HashMap();
    /**
     * Recomputed only by calcHash, so it lags behind after addCookie with doHash false until the
     * next recompute.
     */
    int hash = 0;


    public CookieJar() {
    }

    public void load(String file) throws IOException {
        File cookieFile = new File(file);
        if (cookieFile.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(cookieFile));
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // Splits at the first '=', so a value may itself contain '='; a line with no
                    // '=' gives -1 here and substring throws StringIndexOutOfBoundsException.
                    int equal = line.indexOf('=');
                    String key = line.substring(0, equal);
                    String value = line.substring(equal + 1);
                    addCookie(new Cookie(key, value), false);

                }
            } finally {
                br.close();
            }
        } else {
            // A missing file is not an error: it is logged and the jar keeps whatever cookies it
            // already had.
            WurML.logNL(new StringBuffer("cookie file `").append(file)
                    .append("' not found, starting with no cookies").toString());
        }
        calcHash();
    }

    public void save(String file) throws IOException {
        // Overwrites the file with one "name=value" line per cookie, the same format load reads
        // back.
        PrintWriter pw = new PrintWriter(new FileOutputStream(file));
        for (Iterator i = map.values().iterator(); i.hasNext();) {
            Cookie cookie = (Cookie) i.next();
            pw.println(new StringBuffer().append(cookie.name).append("=").append(cookie.value)
                    .toString());
        }
        pw.close();
    }

    public void addCookie(Cookie cookie) {
        addCookie(cookie, true);
    }

    public void addCookie(Cookie cookie, boolean doHash) {
        map.put(cookie.name, cookie);
        if (doHash)
            calcHash();
    }

    /**
     * Header names match "set-cookie" ignoring case; each maps to a List of values, and values
     * makeCookie returns null for are skipped.
     */
    public void addCookies(Map headers, boolean verbose) {
        for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (name != null && name.equalsIgnoreCase("set-cookie")) {
                List values = (List) headers.get(name);
                for (Iterator i2 = values.iterator(); i2.hasNext();) {
                    String cv = (String) i2.next();
                    Cookie cookie = Cookie.makeCookie(cv, verbose);
                    if (cookie != null) {
                        addCookie(cookie, false);
                    }
                }
            }
        }
        calcHash();
    }

    /**
     * Example: cookies a=1 and b=2 give "a=1; b=2;" in HashMap order, which is not fixed; an empty
     * jar gives null, not "".
     */
    public String cookieString() {
        StringBuffer sb = new StringBuffer();
        if (map.size() > 0) {
            for (Iterator i = map.values().iterator(); i.hasNext();) {
                Cookie wc = (Cookie) i.next();
                if (sb.length() != 0) {
                    sb.append(' ');
                }
                sb.append(wc.name).append('=').append(wc.value).append(';');
            }
            return sb.toString();
        }
        return null;
    }

    public int hashCode() {
        return hash;
    }

    /**
     * A Cookie's own hash already XORs its name, so each entry contributes name ^ (name ^ value),
     * which is just the value's hash.
     */
    private void calcHash() {
        hash = 0;
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object name = i.next();
            hash ^= name.hashCode();
            Object value = map.get(name);
            if (value != null)
                hash ^= value.hashCode();
        }
    }
}

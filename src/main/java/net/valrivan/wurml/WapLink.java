/*
 * Contract for a link that collects arguments and cookies and yields a URL.
 */
package net.valrivan.wurml;

import java.net.URL;

public interface WapLink
{
    void addArg(String name, String value);

    void addCookie(String name, String value);

    boolean equals(Object other);

    int hashCode();

    URL getURL();
}

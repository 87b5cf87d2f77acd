/*
 * Decides whether a URL may be fetched under its site's robots.txt, fetching that file once per
 * host and caching the parsed RobotEntry for botAgent. Non-http protocols are allowed. Because
 * allow is synchronized, concurrent callers for a new host wait for a single fetch.
 */
package net.valrivan.http.robot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RobotDb {

    public RobotDb(String agent, String userAgent) {
        this.botAgent = agent;
        this.userAgent = userAgent;
        hostBots = new HashMap();
    }

    public synchronized boolean allow(URL url) throws IOException {
        boolean result = true;
        // startsWith also matches "https".
        if (!url.getProtocol().startsWith("http"))
            return result; // only HTTP has a robots.txt
        String host = url.getHost();
        Object o = hostBots.get(host);
        if (o == null) {
            URL robotURL = new URL(url, "/robots.txt");

            HttpURLConnection con = (HttpURLConnection)robotURL.openConnection();
            con.setRequestProperty("User-Agent", userAgent);

            // Any status other than 200 caches noRobot, so that host allows every path and is not
            // asked again.
            if (con.getResponseCode() == 200) {
                RobotEntry re = new RobotEntry(botAgent);
                re.load(con.getInputStream());
                o = re;
            } else {
                o = noRobot;
            }
            hostBots.put(host, o);
        }
        if (!o.equals(noRobot)) {
            RobotEntry re = (RobotEntry) o;

            String file = url.getFile();
            if (file == null || file.length() == 0)
                file = "/";
            result = re.allowed(file);
        }
        return result;
    }

    private String botAgent;
    private String userAgent;
    private Map hostBots;
    private static final Integer noRobot = new Integer(-1);
}

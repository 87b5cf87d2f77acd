package net.valrivan.http.robot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the Disallow prefixes from groups whose User-agent is "*" or equals agent, ignoring case.
 */
public class RobotEntry {

    public RobotEntry(String agent) {
        this.agent = agent;
        disallows = new ArrayList();
    }

    /**
     * Plain prefix match: "/private" blocks both "/private/x" and "/privateer".
     */
    public boolean allowed(String absoluteUrl) {
        boolean result = true;
        Iterator iterator = disallows.iterator();
        while (iterator.hasNext()) {
            String test = iterator.next().toString();
            if (absoluteUrl.startsWith(test))
                return false;
        }
        return result;
    }

    /**
     * Keys are matched ignoring case at the start of a line. Consecutive User-agent lines form one
     * group, which matches when any of them does. Rules from every matching group accumulate, an
     * empty Disallow disallows nothing, and other directives are ignored.
     */
    public void load(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String tLine;
        boolean found = false;
        boolean group = false; // the line before was a User-agent line
        while ((tLine = br.readLine()) != null) {
            boolean agentLine = tLine.regionMatches(true, 0, "User-agent", 0, 10);
            if (agentLine) {
                int colon = tLine.indexOf(':');
                if (colon != -1 && tLine.length() > colon + 1) {
                    String uagent = tLine.substring(colon + 1).trim();
                    if (uagent.equals("*")
                            || uagent.equalsIgnoreCase(agent)) {
                        found = true;
                    } else if (!group) {
                        found = false;
                    }
                }
            } else if (found && tLine.regionMatches(true, 0, "Disallow", 0, 8)) {
                int colon = tLine.indexOf(':');
                if (colon != -1 && tLine.length() > colon + 1) {
                    String uagent = tLine.substring(colon + 1).trim();
                    if (uagent.length() > 0)
                        disallows.add(uagent);
                }
            }
            group = agentLine;
        }
        // The list is not changed after loading, so spare capacity is released.
        disallows.trimToSize();
    }

    private String agent;
    private ArrayList disallows;
}

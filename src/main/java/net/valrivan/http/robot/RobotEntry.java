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
     * Keys are matched case-sensitively at the start of a line. Each User-agent line resets found,
     * so only the last of consecutive agent lines decides. Rules from every matching group
     * accumulate, and other directives are ignored.
     */
    public void load(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String tLine;
        boolean found = false;
        while ((tLine = br.readLine()) != null) {
            if (tLine.startsWith("User-agent")) {
                int colon = tLine.indexOf(':');
                if (colon != -1 && tLine.length() > colon + 1) {
                    String uagent = tLine.substring(colon + 1).trim();
                    if (uagent.equals("*")
                            || uagent.equalsIgnoreCase(agent)) {
                        found = true;
                    } else {
                        found = false;
                    }
                }
            } else if (found && tLine.startsWith("Disallow")) {
                int colon = tLine.indexOf(':');
                if (colon != -1 && tLine.length() > colon + 1) {
                    String uagent = tLine.substring(colon + 1).trim();
                    disallows.add(uagent);
                }
            }
        }
        // The list is not changed after loading, so spare capacity is released.
        disallows.trimToSize();
    }

    private String agent;
    private ArrayList disallows;
}

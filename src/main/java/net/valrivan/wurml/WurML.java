/*
 * Crawls WML or XHTML sites from start URLs given on the command line, fetching each page over
 * HTTP, validating it with a DOM parser, and reporting warnings and errors to standard output and
 * to a timestamped summary report file. main reads options and an optional XML config into static
 * settings, then builds one WurML per start URL and calls traverse. traverse fetches each page
 * through getResponse, fetchContent and submitURL, extracts links with getURLs, expands variables
 * with transformURLs, and recurses into same-host links up to the depth limit; other hosts are
 * fetched once with a fresh cookie jar. The cookie jar, visited hashes, counters and timer belong
 * to one instance, while options, headers, ignore lists and the report writer are static and
 * shared by every instance. The config setters must run before any constructor, because the
 * constructor hands ignoreMessages and validate to the parser factory.
 */
package net.valrivan.wurml;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.valrivan.http.ContentType;
import net.valrivan.http.cookie.CookieJar;
import net.valrivan.http.robot.RobotDb;
import net.valrivan.wurml.filter.DiscoverIdFilter;
import net.valrivan.wurml.filter.HrefFilter;
import net.valrivan.wurml.filter.OptionOnpickFilter;
import net.valrivan.wurml.input.ElementNameFilter;
import net.valrivan.wurml.input.InputContainer;
import net.valrivan.wurml.input.ItJoin;
import net.valrivan.wurml.input.MalformedVariableException;
import net.valrivan.wurml.input.SubstString;
import net.valrivan.xml.DocumentBuilder;
import net.valrivan.xml.DomParserFactory;
import net.valrivan.xml.ParseErrorHandler;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implementing Logger and ErrorCounter lets an instance be passed as `this` to DomParserFactory,
 * XMLInputStream and SubstString, while incrementWarnings and incrementErrors feed the same
 * counters that main prints in each per-URL summary.
 */
public class WurML
        implements Logger, ErrorCounter {
    /**
     * Used when -d is not given; traverse counts the start page as depth 1, so 3 means the start
     * page plus two levels of links below it.
     */
    public static final int DEFAULT_DEPTH = 3;
    public static final String EOL = System.getProperty("line.separator");
    /**
     * Filled by setSyntaxFilter from the config before any instance is built, then passed to
     * DomParserFactory in the constructor together with the validate flag.
     */
    public static String[] ignoreMessages = new String[0];
    public static final String AGENT_NAME = "WurML";
    public static final String WURML_VERSION = "0.1.6";
    public static final String ROBOT_USER_AGENT = "WurML/0.1.6 (+ http://crawler-info.example)";
    /**
     * Extra request headers from the config's <header> name/value pairs; setRequestHeaders sends
     * every entry on every request after Accept, the default User-Agent and Cookie are set, so a
     * configured entry replaces any of them.
     */
    public static Map httpHeaders = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a -t document type to the MIME type sent in the Accept header; the static initializer
     * fills it with three entries, and main exits for any type that has no entry here.
     */
    private static Map typeToMime = Collections.synchronizedMap(new HashMap());
    /**
     * URL prefixes from the config's <ignore-url> elements; checkIgnore drops any link whose raw
     * href starts with one of them.
     */
    private static Set ignoreURLs = Collections.synchronizedSet(new HashSet());
    /**
     * Image Content-Types accepted on WML pages; setAcceptImages replaces the array with the
     * configured allow list, which always keeps WML_IMAGE_TYPE.
     */
    public static String[] acceptableImages = {WapConstants.WML_IMAGE_TYPE};
    /**
     * Created by main from the config document when one is given, or with no arguments otherwise,
     * before the first instance is built.
     */
    public static InputContainer inputContainer;
    /**
     * One robots.txt database for every instance, built with the agent name and robot user agent;
     * getResponse asks it about each URL while obeyRobots is set.
     */
    private static RobotDb robotDb = new RobotDb(AGENT_NAME, ROBOT_USER_AGENT);
    public static String defaultEncoding = "UTF-8";
    /**
     * Outcome classes returned by evaluateResponseCode and compared in fetchContent and submitURL.
     */
    public static final int OK = 0;
    public static final int REDIRECT = 1;
    public static final int FAILED = 2;
    /**
     * Each flag below is set at most once by a command-line option in main, before any traversal
     * starts, and is then read by every instance.
     */
    public static boolean obeyRobots = true;
    public static boolean revisit = false;
    public static boolean imageCheck = true;
    public static boolean validate = true;
    public static boolean dryrun = false;
    public static boolean printLineNumbers = false;
    public static boolean showResponseHeaders = false;
    public static boolean keepLocal = false;
    public static boolean showPost = false;
    public static boolean strictEncoding = false;
    public static boolean doubleSpace = true;
    public static boolean brief = false;
    public static boolean reuseCookies = false;
    public static String defaultCookieFile = "wurml-cookies";
    public static String cookieFile = null;
    /**
     * Serves only as a factory for node iterators over the parsed config document in the static
     * setters; created in the static initializer so it exists before main runs.
     */
    static DocumentImpl configFactory;
    /**
     * Description of the current request, set by getResponse; the first warning of a request
     * writes it to the report as a prefix and clears it, so later warnings for the same request
     * are not prefixed again.
     */
    private String warningURL;
    /**
     * Factory for the node iterators that walk fetched pages for links, images, META tags and ids.
     */
    private DocumentImpl iteratorFactory;
    /**
     * Depth limit; traverse and checkExternalLink increment the depth they receive before
     * comparing it with this value.
     */
    private int depth;
    /**
     * MIME type sent as Accept, taken from typeToMime; checkImages compares it to decide which
     * image rule applies.
     */
    private String accepts;
    private String type;
    private String agent;
    private URL start;
    private boolean showCookies;
    private boolean dumpContent;
    /**
     * Holds a start timestamp taken in submitURL just before the response code is read;
     * fetchContent or the redirect branch of submitURL then replaces it with the difference from
     * the current time, so it holds a duration only after that step.
     */
    private long elapsed;
    /**
     * Attempts count fetches that robots rules allowed; failures count pages that yielded no
     * document or a document with parse errors; warnings count messages sent through warning with
     * increment set.
     */
    protected int attempts;
    protected int failures;
    protected int warnings;
    /**
     * Integer hashes of request profiles, mixed with cookie-jar hashes in traverse; two distinct
     * requests whose hashes collide are treated as one.
     */
    private Set visited;
    /**
     * Variable values shared by every SubstString this instance creates; starts empty for each
     * start URL.
     */
    protected Map variables;
    protected DocumentBuilder parser;
    /**
     * Session cookies for same-host traversal, optionally loaded from cookieFileName at
     * construction and written back by saveCookies after the traversal.
     */
    private CookieJar cookies;
    /**
     * Report writer opened by main; it stays null when the file cannot be opened, and summaryLog
     * then drops messages.
     */
    private static PrintWriter logWriter;
    private static String summaryLogName;

    /**
     * Called first in the constructor; accepts and type get defaults here but the constructor
     * overwrites both from its arguments.
     */
    private void initFields() {
        this.warningURL = null;
        this.iteratorFactory = new DocumentImpl();
        this.accepts = WapConstants.WML_MIME_TYPE;
        this.type = WapConstants.WML_TYPE;
        this.start = null;
        this.elapsed = 0L;
        this.attempts = 0;
        this.failures = 0;
        this.warnings = 0;
        this.variables = new HashMap();
    }

    public WurML(int depth, String type, String startUrl, boolean showCookies, boolean dumpContent)
            throws MalformedURLException, SAXException {
        this.initFields();
        // Turning off automatic redirects is global for HttpURLConnection; submitURL relies on
        // seeing every 3xx response so it can collect cookies at each hop and detect redirect
        // loops itself.
        HttpURLConnection.setFollowRedirects(false);
        this.cookies = new CookieJar();
        this.visited = new HashSet();

        this.depth = depth;
        this.type = type;
        // An unknown type would leave accepts null and break checkImages; main rejects such types
        // before any instance is constructed.
        this.accepts = ((String) typeToMime.get(type));
        this.start = newURL(startUrl);
        this.showCookies = showCookies;
        this.dumpContent = dumpContent;
        // Cookies are loaded before the parser is built; a missing or unreadable file is reported
        // through error, which does not count a failure, and construction continues.
        if (reuseCookies) {
            loadInitialCookies();
        }
        // The parser is built with the static validate flag and ignoreMessages, so -n and the
        // config's syntax filter take effect only if set before this constructor runs.
        this.parser = DomParserFactory.createDocumentBuilder(type, validate, this, ignoreMessages);
    }

    protected static URL newURL(String spec)
            throws MalformedURLException {
        // Both factories pass through normalizePort, so the same page written with and without its
        // default port yields the same URL string and hence the same visited hash.
        return normalizePort(new URL(spec));
    }

    protected static URL newURL(URL url, String spec)
            throws MalformedURLException {
        return normalizePort(new URL(url, spec));
    }

    // drops an explicitly given default port from the URL
    protected static URL normalizePort(URL url)
            throws MalformedURLException {
        if (url.getPort() == url.getDefaultPort()) {
            url = new URL(url.getProtocol(), url.getHost(), url.getFile());
        }
        return url;
    }

    protected String cookieFileName() {
        // cookieFile is null when -C is absent or given without a file name, and the default name
        // is used then.
        if (cookieFile == null) {
            return defaultCookieFile;
        }
        return cookieFile;
    }


    protected void saveCookies() {
        String name = cookieFileName();
        // saveCookies runs after every traversal, with or without -C; a write failure is logged as
        // an error but not counted.
        try {
            this.cookies.save(name);
        } catch (IOException ioe) {
            error("cannot save cookie file `" + name + "': " + ioe.getMessage());
        }
    }

    protected void loadInitialCookies() {
        String name = cookieFileName();
        try {
            this.cookies.load(name);
        } catch (IOException ioe) {
            error("cannot load cookie file `" + name + "': " + ioe.getMessage());
        }
    }

    /**
     * Fetches a page on another host once and validates it without following its links. A new
     * CookieJar per call keeps session cookies off other hosts, and the depth of -1 handed to
     * getResponse is what fetchContent prints as "(depth:-1)".
     */
    protected void checkExternalLink(RequestProfile profile, int depth) {
        // Unlike traverse, this visited hash leaves out the cookie jar, so an external page is
        // fetched once whatever cookies the session holds.
        Integer visitHash = new Integer(profile.hashCode());
        // Example: with a limit of 3 and a call from a page at depth 3, depth becomes 4, which
        // exceeds 3, so the link is not fetched.
        depth++;
        if (depth <= this.depth) {
            if ((revisit) || (!this.visited.contains(visitHash))) {
                this.visited.add(visitHash);
                Response linkResponse = getResponse(profile, new CookieJar(), -1);
                if (linkResponse != null) {
                    showContent(linkResponse);
                }
            }
        }
    }

    /**
     * Counts a warning without logging it; warning(String) bumps the same counter itself, so
     * callers of that method must not call this as well.
     */
    public void incrementWarnings() {
        this.warnings += 1;
    }

    public void incrementErrors() {
        this.failures += 1;
    }

    /**
     * Depth-first crawl of one page: fetch it, check its images, extract and expand its links,
     * print it, then recurse into same-host links and check links to other hosts.
     */
    protected void traverse(RequestProfile profile, int depth) {
        // The cookie hash at entry is mixed into the visited hash, so the same request is fetched
        // again once the cookies have changed since it was last seen.
        int startHash = this.cookies.hashCode();
        RequestProfile[] linkProfiles;
        Integer visitHash = new Integer(profile.hashCode() ^ startHash);
        // The public traverse starts at 0, so the start page is depth 1 and a limit of 3 fetches
        // pages at depths 1, 2 and 3.
        depth++;
        if (depth > this.depth) {
            return;
        }
        if ((!revisit) && (this.visited.contains(visitHash))) {
            return;
        }
        this.visited.add(visitHash);

        List loopCheck = new ArrayList();
        // getResponse has already counted the attempt and any failure; null means robots rules
        // disallowed the URL, it was malformed, or the fetch stopped before a response existed.
        Response resp = getResponse(profile, this.cookies, depth);
        if (resp == null) {
            return;
        }
        Document loaded = resp.document;
        String encoding = resp.encoding;
        URL url = resp.url;
        if (loaded == null) {
            return;
        }
        // Images are checked with the session cookies before links are extracted, so image
        // warnings appear under the page they belong to.
        if (imageCheck) {
            checkImages(url, loaded, this.cookies);
        }
        // getURLs returns an empty array when a META robots tag says nofollow, so such a page is
        // only validated and its images checked.
        RequestProfile[] rawLinkProfiles = getURLs(url, loaded);
        // An unsupported encoding while expanding variables abandons the rest of this page, and
        // its content and headers are then not shown either.
        try {
            linkProfiles = transformURLs(url, loaded, rawLinkProfiles, loopCheck, encoding);
        } catch (UnsupportedEncodingException uee) {
            warning("Unsupported Encoding: " + uee.getMessage());
            return;
        }
        // Content is printed after links are expanded but before any child is visited, so the
        // output lists a page before its descendants.
        showContent(resp);
        for (int i = 0; i < linkProfiles.length; i++) {
            RequestProfile p = linkProfiles[i];
            try {
                // Ignore prefixes are matched against the href text as written in the page, before
                // it is resolved, so a relative link only matches a relative prefix.
                if (!checkIgnore(p.url)) {
                    URL link = p.createURL();
                    // With --dry-run links are listed instead of fetched, so only the start page
                    // is loaded.
                    if (dryrun) {
                        logNL("found link: " + p.toExternalForm());
                    } else if (url.getHost().equalsIgnoreCase(link.getHost())) {
                        visitHash = new Integer(profile.toExternalForm().hashCode() ^ profile.paramHash() ^ startHash);
                        this.visited.add(visitHash);
                        Integer linkHash = new Integer(link.toExternalForm().hashCode() ^ p.paramHash() ^ this.cookies.hashCode());
                        if ((!this.visited.contains(visitHash)) && (!this.visited.contains(linkHash)) && (!revisit)) {
                            this.visited.add(linkHash);
                            this.visited.add(visitHash);
                        }
                        // Recursion passes this page's depth, which the callee increments, and
                        // keeps the session cookie jar.
                        traverse(p, depth);
                    } else if (!keepLocal) {
                        visitHash = new Integer(link.toExternalForm().hashCode() ^ p.paramHash());
                        if ((!this.visited.contains(visitHash)) && (!revisit)) {
                            this.visited.add(visitHash);
                        }
                        checkExternalLink(p, depth);
                    }
                }
            } catch (MalformedURLException _mue) {
                // A link that cannot be resolved is reported and skipped, and the loop continues
                // with the next link.
                warning("invalid URL `" + p.url + "'");
            }
        }
    }


    protected void checkImages(URL url, Document doc, CookieJar jar) {
        // Only WML and XHTML Accept types get image checks; any other type skips them.
        if (this.accepts.equals(WapConstants.WML_MIME_TYPE)) {
            checkImagesOfType(url, doc, jar, acceptableImages);
        } else if (this.accepts.equals(WapConstants.XHTML_MIME_TYPE)) {
            // A null allow list means any Content-Type is accepted for XHTML images, as long as
            // one is sent.
            checkImagesOfType(url, doc, jar, null);
        }
    }

    protected void checkImagesOfType(URL url, Document doc, CookieJar jar, String[] allow) {
        NodeIterator it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("img"));

        // Each distinct src string is fetched once per page; the same image written once
        // relatively and once absolutely is fetched twice.
        Set seen = new HashSet();
        for (Node n = it.nextNode(); n != null; n = it.nextNode()) {
            NamedNodeMap atts = n.getAttributes();
            Node src = atts.getNamedItem("src");
            if (src == null) {
                warning("<IMG> tag found with no `src' attribute");
            } else {
                String srcval = src.getNodeValue();

                if (atts.getNamedItem("alt") == null) {
                    warning("<IMG src='" + srcval + "'> tag found without `alt' text");
                }
                if (!seen.contains(srcval)) {
                    seen.add(srcval);
                    try {
                        // Images are always requested with GET relative to the page URL; submitURL
                        // follows redirects, so iurl is replaced by the final URL for the messages
                        // below.
                        RequestProfile p = new RequestProfile(RequestProfile.GET, url, srcval);
                        URL iurl = newURL(url, srcval);
                        if (dryrun) {
                            logNL("found image `" + iurl.toExternalForm() + "'");
                        } else {
                            HttpURLConnection huc = submitURL(p, jar);
                            // A null connection means a non-HTTP scheme, a redirect loop or a
                            // malformed redirect, each already warned about inside submitURL.
                            if (huc == null) {
                                continue;
                            }
                            iurl = huc.getURL();
                            int statusCode = huc.getResponseCode();
                            if (statusCode != 200) {
                                warning("loading image `" + iurl.toExternalForm() + "' gives status code " + statusCode);
                            } else {
                                String ct = huc.getHeaderField("Content-Type");
                                if (ct == null) {
                                    warning("image `" + iurl.toExternalForm() + "' gives no Content-Type");
                                } else {
                                    String valid = null;
                                    // The match is an exact string comparison, so a Content-Type
                                    // that carries parameters after the MIME type does not match a
                                    // bare MIME type in the list.
                                    if (allow != null) {
                                        for (int choice = 0; choice < allow.length; choice++) {
                                            if (ct.equals(allow[choice])) {
                                                valid = allow[choice];
                                            }
                                        }
                                    }
                                    if ((valid == null) && (allow != null)) {
                                        StringBuffer warning = new StringBuffer();
                                        warning.append("image `").append(iurl.toExternalForm());
                                        warning.append("' reports Content-Type `").append(ct);
                                        warning.append("' - should be ");
                                        // Example: with two allowed types the message ends "should
                                        // be one of `a', `b'"; with one it ends "should be `a'".
                                        if (allow.length == 1) {
                                            warning.append("`").append(allow[0]).append("'");
                                        } else {
                                            warning.append("one of ");
                                            for (int a = 0; a < allow.length; a++) {
                                                if (a > 0) {
                                                    warning.append(", ");
                                                }
                                                warning.append("`").append(allow[a]).append("'");
                                            }
                                        }
                                        warning(warning.toString());
                                    } else {
                                        // The body is read to the end only to report its byte
                                        // count; nothing checks the image data itself.
                                        XMLInputStream xis = new XMLInputStream(huc.getInputStream(), this);
                                        int bytecount = xis.consume();
                                        logNL("image `" + iurl.toExternalForm() + "' loaded successfully," + " content-type `" + ct + "', " + bytecount + " bytes");
                                    }
                                }
                            }
                        }
                    } catch (MalformedURLException mue) {
                        warning("Malformed url `" + srcval + "' found in <IMG> tag");
                    } catch (IOException ioe) {
                        warning("IOException while fetching image `" + srcval + "': " + ioe.getMessage());
                    }
                }
            }
        }
    }

    /**
     * A failure here is printed to standard error and leaves logWriter null; the crawl then runs
     * without a report file.
     */
    private static final void openSummaryLog(String fileName) {
        try {
            logWriter = new PrintWriter(new FileWriter(fileName));
        } catch (IOException ioe) {
            System.err.println("unable to open log `" + fileName + "' for writing: " + ioe.getMessage());
        }
    }

    /**
     * The totals line goes only to the report file; main prints its own per-URL summary to
     * standard output.
     */
    public void traverse(RequestProfile start) {
        traverse(start, 0);
        summaryLog(EOL + "urls attempted: " + getAttempts() + ", failures: " + getFailures() + ", warnings:" + getWarnings() + EOL);
    }

    /**
     * Writes the message as given, with no line separator added; callers append EOL themselves.
     */
    public void summaryLog(String msg) {
        if (logWriter != null) {
            logWriter.write(msg);
        }
    }

    public int getAttempts() {
        return this.attempts;
    }

    public int getFailures() {
        return this.failures;
    }

    public int getWarnings() {
        return this.warnings;
    }


    /**
     * Flattens the expansions of every raw link into one array; a raw link may expand to zero, one
     * or many profiles.
     */
    protected RequestProfile[] transformURLs(URL url, Document loaded, RequestProfile[] rawLinkProfiles, List loopCheck, String encoding)
            throws UnsupportedEncodingException {
        List rslt = new ArrayList();
        for (int i = 0; i < rawLinkProfiles.length; i++) {
            RequestProfile[] linkProfiles = transformURLs(url, loaded, rawLinkProfiles[i], loopCheck, encoding);
            for (int j = 0; j < linkProfiles.length; j++) {
                rslt.add(linkProfiles[j]);
            }
        }
        return (RequestProfile[]) rslt.toArray(new RequestProfile[rslt.size()]);
    }

    /**
     * Expands one raw link by variable substitution: the URL text and every parameter name and
     * value go through SubstString, whose iterator may yield several alternatives, and the result
     * holds one profile per URL alternative times each combination of parameter alternatives.
     */
    protected RequestProfile[] transformURLs(URL url, Document loaded, RequestProfile rawLinkProfile, List loopCheck, String encoding)
            throws UnsupportedEncodingException {
        int mode1;
        int mode2;
        // For WML, names and values are both substituted in MODE_MIXED; otherwise names use
        // MODE_RAW and the value side is built from the parameter name in MODE_VAR.
        if (this.type.equals(WapConstants.WML_TYPE)) {
            mode1 = SubstString.MODE_MIXED;
            mode2 = SubstString.MODE_MIXED;
        } else {
            mode1 = SubstString.MODE_RAW;
            mode2 = SubstString.MODE_VAR;
        }
        List rslt = new ArrayList();
        try {
            Iterator it = new SubstString(this, url, loaded, this.variables, rawLinkProfile.url, loopCheck, this.type, mode1, encoding).iterator();
            // Without parameters each URL alternative becomes one profile that keeps the raw
            // link's method.
            if (rawLinkProfile.params.size() == 0) {
                while (it.hasNext()) {
                    String urlAsString = it.next().toString();
                    RequestProfile p = new RequestProfile(rawLinkProfile.method, url, urlAsString);
                    rslt.add(p);
                }
            } else {
                // pairs[i] holds every (name, value) alternative of the i-th parameter as joined
                // by ItJoin; ndx works as an odometer with one digit per parameter that indexes
                // into pairs.
                ItJoin.Pair[][] pairs = new ItJoin.Pair[rawLinkProfile.params.size()][];
                int[] ndx = new int[rawLinkProfile.params.size()];
                Iterator paramIterator = rawLinkProfile.params.iterator();
                int i = 0;
                while (paramIterator.hasNext()) {
                    Param p = (Param) paramIterator.next();
                    List rslt2 = new ArrayList();
                    SubstString ss1 = new SubstString(this, url, p.searchNode, this.variables, p.name, loopCheck, this.type, mode1, encoding);
                    SubstString ss2;
                    if (mode2 == SubstString.MODE_VAR) {
                        ss2 = new SubstString(this, url, p.searchNode, this.variables, p.name, loopCheck, this.type, mode2, encoding);
                    } else {
                        ss2 = new SubstString(this, url, p.searchNode, this.variables, p.value, loopCheck, this.type, mode2, encoding);
                    }
                    ItJoin it1 = new ItJoin(ss1, ss2);
                    while (it1.hasNext()) {
                        rslt2.add(it1.next());
                    }
                    pairs[i] = ((ItJoin.Pair[]) rslt2.toArray(new ItJoin.Pair[rslt2.size()]));
                    // An empty row would make pairs[q][0] go out of range below; throwing abandons
                    // the whole raw link, and the catch reports it as a warning.
                    if (pairs[i].length == 0) {
                        throw new MalformedVariableException("cannot find a substitution for `" + p.name + '=' + p.value + "'");
                    }
                    i++;
                }
                // for each url, emit one profile per combination of parameter substitutions
                while (it.hasNext()) {
                    String urlAsString = it.next().toString();
                    // The odometer is reset for each URL alternative, so every URL gets the full
                    // set of parameter combinations.
                    for (int p = 0; p < ndx.length; p++) {
                        ndx[p] = 0;
                    }
                    boolean done = false;
                    while (!done) {
                        RequestProfile p = new RequestProfile(rawLinkProfile.method, url, urlAsString);
                        for (int q = 0; q < ndx.length; q++) {
                            ItJoin.Pair pair = pairs[q][ndx[q]];
                            p.addParam(pair.first.toString(), pair.second.toString(), null);
                        }
                        // Example with row lengths 2 and 3: the emitted indices run 00, 01, 02,
                        // 10, 11, 12; after 12 the last digit reaches 3 and resets, carrying the
                        // first digit to 2, which resets as well and sets done, for 6 profiles.
                        ndx[ndx.length - 1] += 1;
                        rslt.add(p);
                        for (int x = ndx.length - 1; (x >= 0) && (ndx[x] == pairs[x].length); x--) {
                            ndx[x] = 0;
                            if (x > 0) {
                                ndx[(x - 1)] += 1;
                            } else {
                                done = true;
                            }
                        }
                    }
                }
            }
        } catch (MalformedVariableException mje) {
            // Any MalformedVariableException, including the one raised above, becomes a counted
            // warning, and the profiles gathered so far are returned.
            warning(mje.getMessage());
        }
        return (RequestProfile[]) rslt.toArray(new RequestProfile[rslt.size()]);
    }


    protected boolean checkIgnore(String candidate) {
        boolean ignoreIt = false;
        for (Iterator it = ignoreURLs.iterator(); it.hasNext(); ) {
            String ignore = it.next().toString();
            if (candidate.startsWith(ignore)) {
                ignoreIt = true;
                break;
            }
        }
        return ignoreIt;
    }

    /**
     * Scans all META elements for name="robots" (any case) with a content naming nofollow; when
     * obeyRobots is off no scan is made and links are always followed.
     */
    protected boolean robotsNoFollow(URL url, Document doc) {
        boolean r = false;
        if (obeyRobots) {
            NodeIterator it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("META"));

            for (Node n = it.nextNode(); n != null; n = it.nextNode()) {
                NamedNodeMap atts = n.getAttributes();
                Node a;
                if (((a = atts.getNamedItem("name")) != null) && (a.getNodeValue().equalsIgnoreCase("robots"))) {
                    if ((a = atts.getNamedItem("content")) != null) {
                        String content = a.getNodeValue();
                        // Only the all-lower-case or all-upper-case spelling counts, anywhere in
                        // the content, so "noindex,nofollow" matches and "NoFollow" does not.
                        if ((content.indexOf("nofollow") >= 0)
                                || (content.indexOf("NOFOLLOW") >= 0)) {
                            logNL("not following any urls loaded from `" + url.toExternalForm() + "' as per <META name=\"robots\">");
                            r = true;
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Links are extracted only for WML_TYPE and XHTML_TYPE; for any other type, or under nofollow,
     * the result is an empty array.
     */
    protected RequestProfile[] getURLs(URL url, Document doc) {
        RequestProfile[] rslt = new RequestProfile[0];
        if (!robotsNoFollow(url, doc)) {
            if (type.equals(WapConstants.WML_TYPE)) {
                rslt = getURLsFromWML(url, doc);
            } else if (type.equals(WapConstants.XHTML_TYPE)) {
                rslt = getURLsFromXHTML(url, doc);
            }
        }
        return rslt;
    }


    /**
     * In XHTML only the href of <a> elements becomes a link, always with GET.
     */
    protected RequestProfile[] getURLsFromXHTML(URL url, Document doc) {
        List rslt = new ArrayList();
        NodeIterator it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("a"));

        for (Node n = it.nextNode(); n != null; n = it.nextNode()) {
            NamedNodeMap atts = n.getAttributes();
            Node a;
            if ((a = atts.getNamedItem("href")) != null) {
                RequestProfile profile = new RequestProfile(RequestProfile.GET, url, a.getNodeValue());
                addURL(doc, n, rslt, profile);
            }
        }
        it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("FORM"));

        // FORM elements are walked but yield no links
        for (Node n = it.nextNode(); n != null; n = it.nextNode()) {
        }
        return (RequestProfile[]) rslt.toArray(new RequestProfile[rslt.size()]);
    }


    /**
     * Gathers WML links from three kinds of elements: those accepted by OptionOnpickFilter, card
     * event attributes, and elements accepted by HrefFilter; one element can contribute more than
     * one link.
     */
    protected RequestProfile[] getURLsFromWML(URL url, Document doc) {
        List rslt = new ArrayList();
        NodeIterator it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new OptionOnpickFilter());

        Node n;
        Node a;
        RequestProfile profile;
        for (n = it.nextNode(); n != null; n = it.nextNode()) {
            a = n.getAttributes().getNamedItem("onpick");

            profile = new RequestProfile(RequestProfile.GET, url, a.getNodeValue());
            addURL(doc, n, rslt, profile);
        }
        it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("CARD"));

        for (n = it.nextNode(); n != null; n = it.nextNode()) {
            NamedNodeMap atts = n.getAttributes();
            // Each of the three card event attributes, when present, yields its own GET link.
            if ((a = atts.getNamedItem("ontimer")) != null) {
                profile = new RequestProfile(RequestProfile.GET, url, a.getNodeValue());
                addURL(doc, n, rslt, profile);
            }
            if ((a = atts.getNamedItem("onenterforward")) != null) {
                profile = new RequestProfile(RequestProfile.GET, url, a.getNodeValue());
                addURL(doc, n, rslt, profile);
            }
            if ((a = atts.getNamedItem("onenterbackward")) != null) {
                profile = new RequestProfile(RequestProfile.GET, url, a.getNodeValue());
                addURL(doc, n, rslt, profile);
            }
        }
        it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new HrefFilter());

        for (n = it.nextNode(); n != null; n = it.nextNode()) {
            NamedNodeMap atts = n.getAttributes();

            String href = atts.getNamedItem("href").getNodeValue();

            a = atts.getNamedItem("method");
            // Only <go> elements carry a method and postfields; the method is upper-cased so
            // "post" matches RequestProfile.POST in submitURL and showPostParams.
            if (n.getNodeName().equalsIgnoreCase("GO")) {
                if (a == null) {
                    profile = new RequestProfile(RequestProfile.GET, url, href);
                } else {
                    profile = new RequestProfile(a.getNodeValue().toUpperCase(), url, href);
                }
                // The iterator is rooted at this <go> element, so only its own postfields become
                // parameters; each gets the whole document as its search node for substitution.
                NodeIterator postFields = this.iteratorFactory.createNodeIterator(n, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("postfield"));
                for (Node p = postFields.nextNode(); p != null; p = postFields.nextNode()) {
                    NamedNodeMap postAtts = p.getAttributes();
                    profile.addParam(postAtts.getNamedItem("name").getNodeValue(), postAtts.getNamedItem("value").getNodeValue(), doc);
                }
            } else {
                profile = new RequestProfile(RequestProfile.GET, url, href);
            }
            addURL(doc, n, rslt, profile);
        }
        return (RequestProfile[]) rslt.toArray(new RequestProfile[rslt.size()]);
    }

    /**
     * Example: "#c2" is checked as a local anchor and yields no request; "deck.wml#c2" is added as
     * "deck.wml"; a link with no '#' is added unchanged.
     */
    public void addURL(Document doc, Node n, List rslt, RequestProfile rp) {
        int hash = rp.url.indexOf('#');
        if (hash == 0) {
            checkLocalAnchor(doc, n, rp.url.substring(1));
        } else {
            if (hash != -1) {
                rp.url = rp.url.substring(0, hash);
            }
            rslt.add(rp);
        }
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    /**
     * Examples: 204 gives OK, 301, 302, 303 and 307 give REDIRECT, while 304, 308 and every 4xx or
     * 5xx give FAILED.
     */
    public static int evaluateResponseCode(int code) {
        int r = FAILED;

        if ((code >= 200) && (code < 300)) {
            r = OK;
        } else if ((code == 302) || (code == 301) || (code == 303) || (code == 307)) {
            r = REDIRECT;
        }
        return r;
    }

    /**
     * WML needs the Content-Type to start with the WML MIME type, so trailing parameters still
     * fit; XHTML accepts any Content-Type containing one of three MIME types.
     */
    protected static boolean mimeFit(String type, String contentType) {
        boolean mimeOK = false;
        if (type.equals(WapConstants.WML_TYPE)) {
            mimeOK = contentType.startsWith(WapConstants.WML_MIME_TYPE);
        } else if (type.equals(WapConstants.XHTML_TYPE)) {
            if ((contentType.indexOf(WapConstants.HTML_MIME_TYPE) != -1)
                    || (contentType.indexOf(WapConstants.XHTML_MIME_TYPE) != -1)
                    || (contentType.indexOf("application/vnd.wap.xhtml+xml") != -1)) {
                mimeOK = true;
            }
        }
        return mimeOK;
    }

    /**
     * Must run before the connection is opened, since request properties can no longer be set once
     * the request is sent.
     */
    private void setRequestHeaders(HttpURLConnection huc, CookieJar cookies) {
        huc.setRequestProperty("Accept", this.accepts);
        huc.setRequestProperty("User-Agent", AGENT_NAME); // a configured header or -a replaces it
        if (cookies != null) {
            String cookieStr = cookies.cookieString();
            if (cookieStr != null) {
                if (this.showCookies) {
                    logNL("Cookie: " + cookieStr);
                }
                huc.setRequestProperty("Cookie", cookieStr);
            }
        }
        for (Iterator it = httpHeaders.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            huc.setRequestProperty(key.toString(), httpHeaders.get(key).toString());
        }
        if (this.agent != null) {
            huc.setRequestProperty("User-Agent", this.agent);
        }
    }

    /**
     * Prints a blank separator line first when doubleSpace is on; an attempt is counted only if
     * robots rules allow the URL.
     */
    protected Response getResponse(RequestProfile p, CookieJar cookies, int depth) {
        Response response = null;
        boolean allow = true;
        if (doubleSpace) {
            logNL("");
        }
        URL url;
        try {
            url = p.createURL();
            this.warningURL = p.toExternalForm();
            if (obeyRobots) {
                try {
                    // If robots.txt cannot be loaded, allow keeps its initial true, so the page is
                    // still fetched after the warning.
                    allow = robotDb.allow(url);
                } catch (IOException ioe) {
                    warning("IOException loading robots.txt for " + p.url);
                }
            } else {
                allow = true;
            }
        } catch (MalformedURLException mue) {
            warning("MalformedURLException creating link for " + p.url);
            return null;
        }

        if (allow) {
            this.attempts += 1;

            response = fetchContent(p, url, cookies, depth);
            // the one count for a page that yields no document, whatever stopped it
            if ((response == null) || (response.document == null)) {
                incrementErrors();
            }
        } else {
            logNL("skipping `" + p.url + "' as per robot text");
        }

        return response;
    }


    /**
     * Sends the request, reads the whole body, picks an encoding, parses the bytes into a DOM
     * document and runs the type, doctype and content-type checks; it returns a Response whose
     * document stays null on any failure.
     */
    protected Response fetchContent(RequestProfile p, URL url, CookieJar cookies, int depth) {
        Document doc = null;
        Response response = null;
        HttpURLConnection uc = null;
        String contentType = null;
        boolean timed = false; // this.elapsed holds the duration once the body is read
        try {
            showPostParams(p);

            uc = submitURL(p, cookies);
            if (uc == null) {
                return response;
            }
            // After redirects this is the final URL, used for messages, the parser's system id and
            // later link resolution.
            url = uc.getURL();

            log(url.toExternalForm() + " ");

            // The Response exists before the status is checked, so a failing status still returns
            // headers, and getResponse counts the null document as a failure.
            response = new Response(url, doc, null);
            response.headers = uc.getHeaderFields();

            int statusCode = uc.getResponseCode();
            // Any status submitURL did not follow and that is not 2xx, such as 304, is treated as
            // failed and the body is not read.
            if (evaluateResponseCode(statusCode) == FAILED) {
                error("status " + statusCode + " - failed to load");
            } else {
                ParseErrorHandler parseErrorHandler = this.parser.getParseErrorHandler();

                // Tells the shared parse error handler which document the coming errors belong to.
                parseErrorHandler.setDoc(url.toExternalForm());

                String ct = uc.getHeaderField("Content-Type");
                ContentType parsedContentType = null;
                if (ct != null) {
                    parsedContentType = new ContentType(ct);

                    contentType = parsedContentType.getMime();
                }
                XMLInputStream is = new XMLInputStream(uc.getInputStream(), this);

                is.consume();
                // timed marks that the duration is already computed, so the catch blocks below do
                // not subtract the timestamp a second time.
                this.elapsed = (System.currentTimeMillis() - this.elapsed);
                timed = true;

                byte[] bytes = is.getBuffer();

                // Leading whitespace is cut off before parsing because an XML declaration must be
                // the very first thing in a document; it is still warned about after parsing.
                int start = getLeadingSpace(bytes);

                String encoding = solveEncoding(parsedContentType, is, start);

                response.encoding = encoding;
                response.text = is.getText(encoding);


                // The parser gets the body minus leading whitespace, with the chosen encoding
                // forced and the final URL as system id, against which relative references such as
                // a DTD path are resolved.
                InputSource inputSource = new InputSource(new ByteArrayInputStream(bytes, start, bytes.length - start));

                inputSource.setEncoding(encoding);
                inputSource.setSystemId(url.toExternalForm());
                try {
                    this.parser.parse(inputSource);
                    doc = this.parser.getDocument();
                    response.document = doc;
                    String docType = doc.getDoctype() == null ? null : doc.getDoctype().getName();
                    // A document that parsed but flagged errors is counted here, since getResponse
                    // counts only a missing document.
                    if (parseErrorHandler.errorFlag()) {
                        if (brief) {
                            logNL("- Syntax Warning: " + parseErrorHandler.toString());
                        } else {
                            logNL(parseErrorHandler.toString() + "- elapsed time " + this.elapsed + " ms");
                        }
                        errorReport(p.url, p.parent, parseErrorHandler, is.getBuffer(), encoding, this.elapsed);

                        incrementErrors();
                    } else if (brief) {
                        logNL("- OK");
                    } else {
                        logNL("- " + statusCode + " - " + docType + " - " + is.getCount() + " bytes" + " - validates OK - elapsed time " + this.elapsed + " ms " + "(depth:" + depth + ")");
                    }
                    // Leading whitespace is warned about whether or not the document parsed
                    // cleanly.
                    if (start > 0) {
                        warning("leading spaces at the start of the document");
                    }
                    checkDocType(docType);
                    if (contentType == null) {
                        warning("no content type specified in response.");
                    } else if (!mimeFit(this.type, contentType)) {
                        warning("unexpected content type specified in response. `" + contentType + "'");
                    }
                } catch (SAXException se) {
                    if (brief) {
                        logNL("- Syntax Error: " + se.getMessage());
                    } else {
                        logNL("Status " + statusCode + " " + "(" + is.getCount() + " bytes), " + "validation error " + se.getMessage() + " - elapsed time " + this.elapsed + " ms");
                    }
                    errorReport(p.url, p.parent, parseErrorHandler, is.getBuffer(), encoding, this.elapsed);
                }
            }
        } catch (UnsupportedEncodingException uee) {
            // UnsupportedEncodingException is a subclass of IOException, so it must be caught
            // first to get its own message; it can come from solveEncoding or from decoding the
            // text.
            StringBuffer s = new StringBuffer();
            s.append("- Unsupported Character Encoding: ").append(uee.getMessage());
            if (!timed) {
                this.elapsed = (System.currentTimeMillis() - this.elapsed);
            }
            logNL(s.toString());
            // This call goes to the IOException overload of errorReport, since the exception is
            // one.
            errorReport(p.url, p.parent, uee, this.elapsed);
        } catch (IOException ioe) {
            StringBuffer s = new StringBuffer(p.url);
            s.append("- IOException while loading document - ").append(ioe.getMessage());
            if (!timed) {
                this.elapsed = (System.currentTimeMillis() - this.elapsed);
            }
            logNL(s.toString());
            errorReport(p.url, p.parent, ioe, this.elapsed);
        }
        return response;
    }


    /**
     * Prints the headers when -h is set and the decoded body when --dump is set; both come from
     * the Response filled by fetchContent.
     */
    protected void showContent(Response resp) {
        showResponseHeaders(resp.headers);
        if (this.dumpContent) {
            logNL(resp.text);
        }
    }


    protected String solveEncoding(ContentType contentType, XMLInputStream is, int nw)
            throws UnsupportedEncodingException {
        String mime = contentType == null ? null : contentType.getMime();

        String encoding = contentType == null ? null : contentType.getEncoding();
        if (encoding == null) {
            if ((strictEncoding) && (mime != null) && (mime.startsWith("text/"))) {
                encoding = WapConstants.DEFAULT_TEXT_ENCODING;
            } else {
                encoding = is.guessEncoding(nw);
                if (encoding == null) {
                    encoding = strictEncoding ? WapConstants.DEFAULT_APPLICATION_ENCODING : defaultEncoding;
                }
            }
        }
        return encoding;
    }

    protected void showPostParams(RequestProfile p) {
        // Parameters are printed only with -P, only for POST, and only when there are any.
        if ((showPost) && (p.method.equals(RequestProfile.POST)) && (p.params.size() > 0)) {
            for (Iterator it = p.params.iterator(); it.hasNext(); ) {
                Param param = (Param) it.next();
                logNL("[post param] " + param.name + "=" + param.value);
            }
        }
    }

    /**
     * For WML the doctype name must equal the type string itself; for XHTML it must be "html"; a
     * missing doctype is always warned about.
     */
    protected void checkDocType(String docType) {
        if (docType == null) {
            warning("no DTD present, doctype is null");
        } else if (this.type.equals(WapConstants.WML_TYPE)) {
            if (!docType.equals(this.type)) {
                warning("unexpected document type `" + docType + "'");
            }
        } else if (this.type.equals(WapConstants.XHTML_TYPE)) {
            if (!docType.equals("html")) {
                warning("unexpected document type `" + docType + "'");
            }
        }
    }


    /**
     * Counts leading bytes that are whitespace when read as characters; example: bytes ' ', '\r',
     * '\n', '<' give 3, and an empty array gives 0.
     */
    protected int getLeadingSpace(byte[] bytes) {
        int nw = 0;
        for (; nw < bytes.length; nw++) {
            char c = (char) bytes[nw];
            if (!Character.isWhitespace(c)) {
                break;
            }
        }
        return nw;
    }

    // sends the request and follows redirects by hand, collecting cookies on the way
    protected HttpURLConnection submitURL(RequestProfile p, CookieJar cookies)
            throws IOException {
        // seen holds the hash of each hop's profile combined with the cookie jar's hash, so a hop
        // repeating with unchanged cookies is a loop; trail records every hop URL for the loop
        // report.
        Set seen = new HashSet();
        List trail = new ArrayList();
        String redirectTo = null;
        HttpURLConnection uc = null;

        while (p != null) {
            try {
                // Including the cookie hash lets a redirect that sets a cookie and bounces back to
                // an earlier URL be followed again.
                Integer visitHash = new Integer(p.hashCode() ^ cookies.hashCode());
                if (seen.contains(visitHash)) {
                    warning("redirect loop detected:");
                    for (Iterator it = trail.iterator(); it.hasNext(); ) {
                        URL u = (URL) it.next();
                        warning("\t" + u.toExternalForm(), false);
                    }
                    p = null;
                    uc = null;
                } else {
                    seen.add(visitHash);
                    StringBuffer args = new StringBuffer();
                    // Builds the URL-encoded UTF-8 query or body; parameters with a null value are
                    // dropped. Example: q="a b" and n=1 give "q=a+b&n=1".
                    if (p.params.size() > 0) {
                        for (Iterator it = p.params.iterator(); it.hasNext(); ) {
                            Param param = (Param) it.next();
                            if (param.value != null) {
                                if (args.length() > 0) {
                                    args.append('&');
                                }
                                args.append(URLEncoder.encode(param.name, "UTF-8")).append('=').append(URLEncoder.encode(param.value, "UTF-8"));
                            }
                        }
                    }
                    URL url;
                    URLConnection c;
                    HttpURLConnection huc;
                    // GET parameters are appended to the href; example: "a.wml?x=1" plus y=2 gives
                    // "a.wml?x=1&y=2", resolved against the parent URL.
                    if ((p.method.equals(RequestProfile.GET)) && (p.params.size() > 0)) {
                        StringBuffer urlPlusArgs = new StringBuffer(p.url);
                        if (urlPlusArgs.indexOf("?") == -1) {
                            urlPlusArgs.append('?');
                        } else {
                            urlPlusArgs.append('&');
                        }
                        urlPlusArgs.append(args);
                        url = newURL(p.parent, urlPlusArgs.toString());
                    } else {
                        url = p.createURL();
                    }
                    trail.add(url);
                    c = url.openConnection();
                    // Links with a scheme such as ftp or file open a non-HTTP connection and end
                    // here with a warning and null.
                    if (!(c instanceof HttpURLConnection)) {
                        warning("can not follow `" + url + "', only HTTP supported");
                        p = null;
                        return null;
                    }
                    huc = (HttpURLConnection) c;

                    // Caching is turned off so every check really reaches the server.
                    huc.setUseCaches(false);
                    huc.setRequestMethod(p.method);
                    setRequestHeaders(huc, cookies);
                    // Only POST with parameters sends a body; its Content-Length is the character
                    // count of args, which equals the byte count because URLEncoder output is
                    // plain ASCII.
                    if ((p.method.equals(RequestProfile.POST)) && (p.params.size() > 0)) {
                        huc.setRequestProperty("Content-Type", WapConstants.POST_ENCODING);

                        huc.setDoOutput(true);
                        huc.setRequestProperty("Content-Length", Integer.toString(args.length()));
                        OutputStream out = huc.getOutputStream();
                        out.write(args.toString().getBytes());
                        out.flush();
                    }
                    // The timestamp is taken after any body is written and before getResponseCode
                    // waits for the response.
                    this.elapsed = System.currentTimeMillis();
                    uc = huc;
                    int statusCode = uc.getResponseCode();
                    Map headers = uc.getHeaderFields();

                    // Cookies are collected at every hop, redirects included, so the next hop
                    // sends them and its loop hash reflects them.
                    cookies.addCookies(headers, this.showCookies);

                    int status = evaluateResponseCode(statusCode);
                    if (status != REDIRECT) {
                        p = null;
                    } else {
                        showPostParams(p);

                        showResponseHeaders(headers);

                        redirectTo = c.getHeaderField("Location");
                        if (redirectTo == null) {
                            throw new IOException("Redirect request (status " + statusCode + ") sent but no Location headers found");
                        }
                        this.elapsed = (System.currentTimeMillis() - this.elapsed);

                        logNL("redirecting `" + p.url + "' to `" + redirectTo + "' - elapsed time " + this.elapsed + " ms");

                        // A redirect is always followed as GET without parameters, resolved
                        // against the current hop; example: a POST to /login answered by 302 with
                        // Location home.wml becomes GET home.wml relative to the /login URL.
                        p = new RequestProfile(RequestProfile.GET, url, redirectTo);
                    }
                }
            } catch (MalformedURLException mue) {
                // A URL that cannot be built at any hop ends the loop and makes the method return
                // null.
                uc = null;
                p = null;
                warning("malformed url in redirect: `" + redirectTo + "'");
            }
        }
        return uc;
    }

    /**
     * HttpURLConnection keys the status line under null, so that entry is printed without a "name:
     * " prefix; every value of a repeated header gets its own line.
     */
    protected void showResponseHeaders(Map headers) {
        if (showResponseHeaders) {
            Iterator it = headers.keySet().iterator();
            logNL("");
            while (it.hasNext()) {
                Object key = it.next();
                Object val = headers.get(key);
                if (val != null) {
                    Iterator it2 = ((List) val).iterator();
                    while (it2.hasNext()) {
                        StringBuffer buff = new StringBuffer();
                        if (key != null) {
                            buff.append(key).append(": ");
                        }
                        buff.append(it2.next());

                        logNL(buff.toString());
                    }
                }
            }
            logNL("");
        }
    }

    /**
     * Checks a "#id" link against the page: warns on an empty id, on no element with that id, on a
     * target that is not a CARD, and when a second element has the same id.
     */
    protected void checkLocalAnchor(Document doc, Node n, String anchor) {
        String elementName = n.getNodeName();

        if (anchor.trim().length() == 0) {
            warning("empty local reference in <" + elementName + ">");
        }
        NodeIterator it = this.iteratorFactory.createNodeIterator(doc, (short) NodeFilter.SHOW_ELEMENT, new DiscoverIdFilter(anchor));

        Node m = it.nextNode();
        if (m == null) {
            warning("`#" + anchor + "' used as target in <" + elementName + "> but no tag found with that id");
        } else {
            if (!m.getNodeName().equalsIgnoreCase("CARD")) {
                warning("target of local reference `#" + anchor + "' in <" + elementName + "> is not a <CARD>");
            }
            m = it.nextNode();
            if (m != null) {
                warning("more than one tag with id `" + anchor + "'");
            }
        }
    }


    /**
     * Writes one report entry: the URL, the parent page when known, the content, then a closing
     * rule.
     */
    private void errorReport(String url, URL parent, String content) {
        summaryLog(url + EOL);
        if (parent != null) {
            summaryLog("\tin document from url" + parent.toExternalForm() + EOL);
        }
        summaryLog(content);
        summaryLog(EOL + "========================= END ERROR REPORT" + " =========================" + EOL);
    }


    /**
     * Report entry for an I/O failure with the elapsed time, the message and the full stack trace.
     */
    private void errorReport(String url, URL parent, IOException ioe, long elapsed) {
        StringBuffer sb = new StringBuffer();
        StringWriter sw = new StringWriter();
        ioe.printStackTrace(new PrintWriter(sw));

        sb.append("IO error while fetching url ").append(url);
        if (parent != null) {
            sb.append(" from ").append(parent.toExternalForm());
        }
        sb.append(" - elapsed time ").append(elapsed).append(" ms").append(EOL).append(EOL).append(ioe.getMessage()).append(EOL).append(sw.getBuffer()).append(EOL);

        errorReport("Error: io-error in " + url, parent, sb.toString());
    }


    /**
     * Report entry for a parse failure: the handler's errors and the elapsed time, then the
     * received bytes decoded with the chosen encoding, falling back to the platform default when
     * that encoding is unsupported; with -l each line is numbered from 1.
     */
    private void errorReport(String url, URL parent, ParseErrorHandler parseErrorHandler, byte[] bytes, String encoding, long elapsed) {
        StringBuffer sb = new StringBuffer();
        sb.append(parseErrorHandler.toString()).append("elapsed time ").append(elapsed).append(" ms").append(", ");
        String doc;
        if (encoding != null) {
            try {
                doc = new String(bytes, encoding);
            } catch (UnsupportedEncodingException uee) {
                sb.append("Content encoding `").append(encoding).append("' not supported on this system. Using system default instead");

                doc = new String(bytes);
            }
        } else {
            doc = new String(bytes);
        }
        sb.append("======================== document received" + " =========================").append(EOL);

        BufferedReader br = new BufferedReader(new StringReader(doc));
        int lineNumber = 0;
        if (printLineNumbers) {
            try {
                for (String s = br.readLine(); s != null; s = br.readLine()) {
                    sb.append(++lineNumber).append(": ").append(s).append(EOL);
                }
            } catch (IOException ioe) {
                sb.append("unable to write content");
            }
        } else {
            sb.append(doc).append(EOL);
        }
        sb.append(EOL);

        errorReport("Error: syntax-error in " + url, parent, sb.toString());
    }


    /**
     * Prints without a newline, so fetchContent can put a page's status on the same line as its
     * URL.
     */
    public static void log(String logMessage) {
        System.out.print(logMessage);
    }

    public static void logNL(String logMessage) {
        System.out.println(logMessage);
    }

    public void warning(String message) {
        warning(message, true);
    }

    /**
     * Logs to both outputs but does not count a failure; failures are counted only in getResponse
     * and fetchContent.
     */
    public void error(String message) {
        logNL("Error: " + message);
        summaryLog("Error: " + message + EOL);
    }

    /**
     * increment false is used for the redirect trail lines, which are printed without the
     * "Warning: " prefix and not counted.
     */
    public void warning(String message, boolean increment) {
        if (this.warningURL != null) {
            summaryLog("in " + this.warningURL + ": ");
            this.warningURL = null;
        }
        if (increment) {
            this.warnings += 1;
            logNL("Warning: " + message);
            summaryLog("Warning: " + message + EOL);
        } else {
            logNL(message);
            summaryLog(message + EOL);
        }
    }


    /**
     * Example: element "card" and attribute "x" give: Attribute "x" must be declared for element
     * type "card"; setSyntaxFilter collects such texts into ignoreMessages.
     */
    private static String makeAttributeIgnoreMessage(String element, String attribute) {
        StringBuffer message = new StringBuffer();

        message.append("Attribute \"").append(attribute).append("\" must be declared for element type \"").append(element).append('"');

        return message.toString();
    }


    /**
     * Only the first <encoding> element counts, and its first child's value becomes
     * defaultEncoding.
     */
    public static void setContentEncoding(Document configDocument) {
        NodeIterator it = configFactory.createNodeIterator(configDocument, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("encoding"));

        Node n;

        if ((n = it.nextNode()) != null) {
            defaultEncoding = n.getFirstChild().getNodeValue();
        }
    }


    /**
     * Adds the first child's value of every <ignore-url> element; the set collapses duplicates.
     */
    public static void setIgnores(Document configDocument) {
        NodeIterator it = configFactory.createNodeIterator(configDocument, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("ignore-url"));

        Node n;

        while ((n = it.nextNode()) != null) {
            ignoreURLs.add(n.getFirstChild().getNodeValue());
        }
    }


    /**
     * Walks element entries nested under <xml-syntax> and turns each nested ignore-attribute name
     * into a message; the result replaces ignoreMessages entirely.
     */
    public static void setSyntaxFilter(Document configDocument) {
        List rslt = new ArrayList();

        NodeIterator it = configFactory.createNodeIterator(configDocument, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("xml-syntax"));

        Node n;
        while ((n = it.nextNode()) != null) {
            NodeIterator it2 = configFactory.createNodeIterator(n, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("element"));

            for (Node m = it2.nextNode(); m != null; m = it2.nextNode()) {
                String elementName = m.getAttributes().getNamedItem("name").getNodeValue();

                NodeIterator atts = configFactory.createNodeIterator(m, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("ignore-attribute"));

                for (Node mm = atts.nextNode(); mm != null; mm = atts.nextNode()) {
                    String msg = makeAttributeIgnoreMessage(elementName, mm.getAttributes().getNamedItem("name").getNodeValue());

                    rslt.add(msg);
                }
            }
        }
        ignoreMessages = (String[]) rslt.toArray(new String[rslt.size()]);
    }


    /**
     * Collects the text of <allow> children of each <header> element, skipping comments;
     * WML_IMAGE_TYPE is always kept and the set removes repeats, so the array order is not
     * defined.
     */
    public static void setAcceptImages(Document configDocument) {
        NodeIterator it = configFactory.createNodeIterator(configDocument, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("header"));

        Set allow = new HashSet();
        allow.add(WapConstants.WML_IMAGE_TYPE);

        Node n;
        while ((n = it.nextNode()) != null) {
            NodeList props = n.getChildNodes();
            for (int i = 0; i < props.getLength(); i++) {
                Node p = props.item(i);
                if (p.getNodeType() != Node.COMMENT_NODE) {
                    if (p.getNodeName().equalsIgnoreCase("allow")) {
                        allow.add(p.getFirstChild().getNodeValue());
                    }
                }
            }
        }
        acceptableImages = ((String[]) allow.toArray(new String[allow.size()]));
    }


    /**
     * Within each <header> a <name> child sets the current name and the first following <value>
     * child stores the pair and ends that header; an empty <value> stores "".
     */
    public static void setHeaders(Document configDocument) {
        NodeIterator it = configFactory.createNodeIterator(configDocument, (short) NodeFilter.SHOW_ELEMENT, new ElementNameFilter("header"));

        String name = null;

        Node n;

        while ((n = it.nextNode()) != null) {
            NodeList props = n.getChildNodes();
            for (int i = 0; i < props.getLength(); i++) {
                Node p = props.item(i);
                if (p.getNodeType() != Node.COMMENT_NODE) {
                    if (p.getNodeName().equalsIgnoreCase("name")) {
                        name = p.getFirstChild().getNodeValue();
                    } else if (p.getNodeName().equalsIgnoreCase("value")) {
                        String value = p.getFirstChild() == null ? "" : p.getFirstChild().getNodeValue();
                        httpHeaders.put(name, value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Example: "proxy:8080" sets http.proxyHost to "proxy" and http.proxyPort to "8080"; "proxy:"
     * sets only the host. These system properties apply to every later HTTP connection in the JVM.
     */
    public static void setProxy(String hostname)
            throws MalformedURLException {
        int x = hostname.indexOf(':');
        if (x == -1) {
            System.setProperty("http.proxyHost", hostname);
        } else {
            System.setProperty("http.proxyHost", hostname.substring(0, x));
            if (hostname.length() > x + 1) {
                System.setProperty("http.proxyPort", hostname.substring(x + 1));
            }
        }
    }


    /**
     * Parses options into statics and locals, opens the report, applies proxy and config,
     * validates the type, then crawls each remaining argument as a start URL with its own instance
     * and prints per-URL and total summaries.
     */
    public static void main(String[] argv) {
        int depth = DEFAULT_DEPTH;
        String type = WapConstants.WML_TYPE;
        String agent = null;
        boolean showCookies = false;
        boolean dumpContent = false;

        boolean trustConfig = true;
        String configFile = null;
        String proxy = null;
        boolean helpWanted = false;
        LongOpt[] longOpts = {
                new LongOpt("type", LongOpt.REQUIRED_ARGUMENT, null, 't'),
                new LongOpt("depth", LongOpt.REQUIRED_ARGUMENT, null, 'd'),
                new LongOpt("agent", LongOpt.REQUIRED_ARGUMENT, null, 'a'),
                new LongOpt("show-cookies", LongOpt.NO_ARGUMENT, null, 's'),
                new LongOpt("dump", LongOpt.NO_ARGUMENT, null, 'm'),
                new LongOpt("config", LongOpt.REQUIRED_ARGUMENT, null, 'c'),
                new LongOpt("usage", LongOpt.NO_ARGUMENT, null, 'u'),
                new LongOpt("ignore-robots", LongOpt.NO_ARGUMENT, null, 'i'),
                new LongOpt("revisit", LongOpt.NO_ARGUMENT, null, 'r'),
                new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v'),
                new LongOpt("proxy", LongOpt.REQUIRED_ARGUMENT, null, 'p'),
                new LongOpt("no-validation", LongOpt.NO_ARGUMENT, null, 'n'),
                new LongOpt("dry-run", LongOpt.NO_ARGUMENT, null, 'y'),
                new LongOpt("trust-config", LongOpt.NO_ARGUMENT, null, 'x'),

                new LongOpt("lines", LongOpt.NO_ARGUMENT, null, 'l'),
                new LongOpt("show-headers", LongOpt.NO_ARGUMENT, null, 'h'),
                new LongOpt("keep-local", LongOpt.NO_ARGUMENT, null, 'k'),
                new LongOpt("show-post", LongOpt.NO_ARGUMENT, null, 'P'),
                new LongOpt("strict-encoding", LongOpt.NO_ARGUMENT, null, 'E'),
                new LongOpt("single-space", LongOpt.NO_ARGUMENT, null, 'S'),
                new LongOpt("saved-cookies", LongOpt.OPTIONAL_ARGUMENT, null, 'C'),
                new LongOpt("brief", LongOpt.NO_ARGUMENT, null, 'b')};

        // In the option string a letter followed by ':' needs an argument and "C::" takes an
        // optional one, which must be attached, as in -Cfile or --saved-cookies=file.
        Getopt g = new Getopt("WapWorm", argv, "PESC::bkhlxnriumsvyt:d:a:c:p:", longOpts);

        // getopt's own error messages are turned off; unknown options are reported by the '?' case
        // below.
        g.setOpterr(false);
        for (int c = g.getopt(); c != -1; c = g.getopt()) {
            switch (c) {
                case 'C':
                    reuseCookies = true;
                    // With -C and no file name this stays null, and cookieFileName falls back to
                    // defaultCookieFile.
                    cookieFile = g.getOptarg();
                    break;
                case 'E':
                    strictEncoding = true;
                    break;
                case 'P':
                    showPost = true;
                    break;
                case 'S':
                    doubleSpace = false;
                    break;
                case 'a':
                    agent = g.getOptarg();
                    break;
                case 'b':
                    brief = true;
                    break;
                case 'c':
                    configFile = g.getOptarg();
                    break;
                case 'd':
                    // A non-numeric depth throws NumberFormatException here, before the try block
                    // below.
                    depth = Integer.parseInt(g.getOptarg());
                    break;
                case 'h':
                    showResponseHeaders = true;
                    break;
                case 'i':
                    obeyRobots = false;
                    break;
                case 'k':
                    keepLocal = true;
                    break;
                case 'l':
                    printLineNumbers = true;
                    break;
                case 'm':
                    dumpContent = true;
                    break;
                case 'n':
                    validate = false;
                    break;
                case 'p':
                    proxy = g.getOptarg();
                    break;
                case 'r':
                    revisit = true;
                    break;
                case 's':
                    showCookies = true;
                    break;
                case 't':
                    type = g.getOptarg();
                    break;
                case 'u':
                    showUsage();
                    System.exit(0);
                    break;
                case 'v':
                    System.out.println("WurML version 0.1.6 (c) 2004-2005 Example Software" + " ( http://www.software.example )");

                    System.out.print("Released under the Artistic License.");
                    System.out.println("  author: Jane Doe.");
                    System.exit(0);
                    break;
                case 'x':
                    // -x turns off validation and DTD loading for the config file only; fetched
                    // pages are still validated unless -n is given.
                    trustConfig = false;
                    break;
                case 'y':
                    dryrun = true;
                    break;
                case ':':
                    System.err.println("Option " + (char) g.getOptopt() + " requires an argument");

                    helpWanted = true;
                    break;
                case '?':
                    System.err.println("Unrecognized option `" + argv[(g.getOptind() - 1)] + "'");

                    showUsage();
                    System.exit(1);
                default:
                    helpWanted = true;
                    break;
            }

        }

        if (helpWanted) {
            System.exit(1);
        }
        try {
            // The report name includes the current time in milliseconds, so each run writes a new
            // file.
            summaryLogName = "WurML-" + System.currentTimeMillis() + ".report";
            openSummaryLog(summaryLogName);
            if (proxy != null) {
                setProxy(proxy);
            }
            if (configFile != null) {
                DOMParser cp = new DOMParser();
                // All three parser features follow trustConfig, so the config is validated against
                // its DTD unless -x is given.
                cp.setFeature("http://xml.org/sax/features/validation", trustConfig);

                cp.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", trustConfig);

                cp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", trustConfig);

                FileInputStream configStream = new FileInputStream(configFile);
                cp.parse(new InputSource(configStream));
                configStream.close();

                Document configDocument = cp.getDocument();

                // These setters fill statics that every instance constructed below reads, so they
                // must run first.
                setHeaders(configDocument);
                setAcceptImages(configDocument);
                setContentEncoding(configDocument);
                setIgnores(configDocument);
                setSyntaxFilter(configDocument);

                inputContainer = new InputContainer(configDocument);
            } else {
                inputContainer = new InputContainer();
            }
            // The type is checked only now, after the report file is opened and the config is
            // read.
            if (typeToMime.get(type) == null) {
                System.err.println("can't handle `" + type + "'");

                System.exit(1);
            }
            // With no URL left after the options, usage is printed and the program exits with
            // status 1.
            if (g.getOptind() >= argv.length) {
                showUsage();
                System.exit(1);
            }
            int globalWarnings = 0;
            int globalFailures = 0;
            int globalAttempts = 0;
            int numUrls = 0;
            // Every start URL gets a fresh instance with its own cookies, visited set and
            // counters, while config, options and the report writer are shared.
            for (int i = g.getOptind(); i < argv.length; i++) {
                numUrls++;
                WurML w = new WurML(depth, type, argv[i], showCookies, dumpContent);

                w.summaryLog("depth = " + depth + ", type = `" + type + "' ");
                if (agent != null) {
                    w.setAgent(agent);
                    w.summaryLog(", User-Agent = `" + agent + "'");
                }
                w.summaryLog(EOL);

                System.out.println("starting with `" + argv[i] + "'");
                w.summaryLog("starting with `" + argv[i] + "'" + EOL);
                // The start profile uses the URL as its own parent, so createURL resolves the
                // argument against itself and gets the same URL back, port-normalized.
                w.traverse(new RequestProfile(RequestProfile.GET, new URL(argv[i]), argv[i]));

                w.saveCookies();

                globalAttempts += w.getAttempts();
                globalFailures += w.getFailures();
                globalWarnings += w.getWarnings();

                System.out.println();
                System.out.println(argv[i] + " traversal summary: " + " urls attempted: " + w.getAttempts() + ", failures: " + w.getFailures() + ", warnings: " + w.getWarnings());

                System.out.println();
                w.summaryLog(EOL + argv[i] + " traversal summary: " + " urls attempted: " + w.getAttempts() + ", failures: " + w.getFailures() + ", warnings: " + w.getWarnings() + EOL + EOL);
            }
            // Totals over all start URLs are printed only when more than one was given.
            if (numUrls > 1) {
                System.out.println("");
                System.out.println("total urls attempted: " + globalAttempts + ", errors: " + globalFailures + ", warnings: " + globalWarnings);

                if (logWriter != null) {
                    logWriter.write(EOL + "total urls attempted: " + globalAttempts + ", errors: " + globalFailures + ", warnings: " + globalWarnings + EOL);
                }
            }
            if (logWriter != null) {
                logWriter.close();
                System.out.println("summary written to `" + summaryLogName + "'");
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    static void showUsage() {
        System.out.println("Usage: wurml [OPTIONS] url1 [url2 ...]");
        System.out.println("  -c, --config=CONF\tuse specified configuration file");
        System.out.println("  -d, --depth=INT\ttraverse urls to specified depth (default 3)");
        System.out.println("  -a, --agent=STRING\tset User-Agent (default 'WurML', overrides config)");
        System.out.println("  -p, --proxy=HOST[:PORT]\tuse HTTP proxy");
        System.out.println("  -s, --show-cookies\tshow cookies sent and received in output");
        System.out.println("  -P, --show-post\tshow POST arguments");
        System.out.println("  -h, --show-headers\tshow HTTP response headers");
        System.out.println("  -m, --dump\t\tdump received documents to output");
        System.out.println("  -i, --ignore-robots\tignore 'robots.txt' and <META name='robots' ...>");
        System.out.println("  -r, --revisit\t\twhile traversing, return to previously fetched urls");
        System.out.println("  -n, --no-validation\tdo not validate against DTD");
        System.out.println("  -k, --keep-local\tdo not visit links to secondary hosts");
        System.out.println("  -y, --dry-run\t\tload first document and show urls; do not fetch them");
        System.out.println("  -l, --lines\t\tprint line numbers in syntax error report");
        System.out.println("  -x, --trust-config\tdo not validate the configuration file");
        System.out.println("  -b, --brief\tmake brief report to standard output");
        System.out.println("  -C, --saved-cookies[=FILE]\tuse stored cookies from named file");
        System.out.println("  -E, --strict-encoding\tuse strict character encoding as per RFC 3023");
        System.out.println("  -S, --single-space\tsuppress new-line betwen urls");
        System.out.println("  -v, --version\t\tshow the version and exit");
        System.out.println("  -u, --usage\t\tshow this message");
    }

    
    static{
        // Entries here decide which -t values main accepts; getURLs extracts links only for
        // WML_TYPE and XHTML_TYPE.
        typeToMime.put(WapConstants.WML_TYPE, WapConstants.WML_MIME_TYPE);
        typeToMime.put(WapConstants.XHTML_TYPE, WapConstants.XHTML_MIME_TYPE);
        typeToMime.put(WapConstants.HTML_TYPE, WapConstants.HTML_MIME_TYPE);
        configFactory = new DocumentImpl();
        logWriter = null;
    }

    /**
     * One request as found in a page: method, href text as written, the URL it is resolved
     * against, and the parameters to send.
     */
    static class RequestProfile {
        protected String method;
        protected String url;
        protected List params;
        protected URL parent;
        public static final String POST = "POST";
        public static final String GET = "GET";

        public RequestProfile(String method, URL parent, String url){
            this.method = method;
            this.url = url;
            this.parent = parent;
            this.params = new ArrayList();
        }

        public void addParam(String name, String value, Node n) {
            this.params.add(new Param(name, value, n));
        }

        /**
         * Resolves the href against the parent through newURL, so the default port is normalized
         * away.
         */
        public URL createURL()
                throws MalformedURLException {
            return WurML.newURL(this.parent, this.url);
        }

        /**
         * XOR of every parameter's hash makes the result independent of parameter order.
         */
        public int paramHash() {
            int retval = 0;
            Iterator it = this.params.iterator();
            while (it.hasNext()) {
                retval ^= it.next().hashCode();
            }
            return retval;
        }

        public URL getParent() {
            return this.parent;
        }

        public void setParent(URL parent) {
            this.parent = parent;
        }

        /**
         * Used as the visited key in traverse and submitURL; it mixes method, raw href, parent URL
         * text and parameters, and equals is not overridden, so only this hash matters.
         */
        public int hashCode() {
            int rslt = this.method.hashCode() ^ this.url.hashCode();
            if (this.parent != null) {
                rslt ^= this.parent.toExternalForm().hashCode();
            }
            rslt ^= paramHash();
            return rslt;
        }

        public String toExternalForm()
                throws MalformedURLException {
            StringBuffer sb = new StringBuffer();
            sb.append(this.method).append(" - ");
            if (this.parent == null) {
                sb.append(this.url);
            } else {
                sb.append(WurML.newURL(this.parent, this.url));
            }
            if (this.params.size() > 0) {
                for (Iterator p = this.params.iterator(); p.hasNext(); ) {
                    Param param = (Param) p.next();
                    sb.append(WurML.EOL + "\t").append(param.name).append('=').append(param.value);
                }
            }
            return sb.toString();
        }
    }

    /**
     * searchNode is handed to SubstString in place of the page document when the parameter is
     * expanded; parameters added after expansion carry null.
     */
    static class Param {
        String name;
        String value;
        Node searchNode;

        public Param(String name, String value, Node n) {
            this.name = name;
            this.value = value;
            this.searchNode = n;
        }

        public int hashCode() {
            return this.name.hashCode() ^ this.value.hashCode();
        }
    }

    /**
     * Result of one fetch: the final URL after redirects, the parsed document or null, the chosen
     * encoding, the decoded text and the response headers, which fetchContent fills step by step.
     */
    static class Response {
        URL url;
        Document document;
        String encoding;
        ContentType ct;
        private void initFields() {
            this.ct = null;
            this.text = null;
            this.headers = null;
        }

        public Response(URL url, Document document, String encoding){
            this.initFields();
            this.url = url;
            this.document = document;
            this.encoding = encoding;
        }

        String text;
        Map headers;
    }
}

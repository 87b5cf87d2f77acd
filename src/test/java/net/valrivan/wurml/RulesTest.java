/*
 * Calls the program's building blocks directly, without a child JVM: content types, the cookie
 * jar, robots rules, variable expansion, input configuration, encoding detection, parser error
 * counting and response judging. Warnings reach the anonymous logger and collect in warnings in
 * arrival order, while counter tallies the warnings and errors the parser reports. JUnit makes a
 * new instance per test, so these start empty each time. parse builds documents as the program
 * does, and expand turns one string into every expansion of its variables.
 */
package net.valrivan.wurml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.valrivan.http.ContentType;
import net.valrivan.http.cookie.Cookie;
import net.valrivan.http.cookie.CookieJar;
import net.valrivan.http.robot.RobotDb;
import net.valrivan.http.robot.RobotEntry;
import net.valrivan.wurml.input.InputContainer;
import net.valrivan.wurml.input.ItJoin;
import net.valrivan.wurml.input.MalformedVariableException;
import net.valrivan.wurml.input.SubstString;
import net.valrivan.xml.DocumentBuilder;
import net.valrivan.xml.DomParserFactory;
import net.valrivan.xml.Utilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The rules the jobs rest on, called as the program calls them.
 */
class RulesTest {
    final List<String> warnings = new ArrayList<>();
    int warningCount;
    int errorCount;

    final Logger logger = new Logger() {
        public void summaryLog(String data) {
        }

        public void warning(String data) {
            warnings.add(data);
        }
    };

    final ErrorCounter counter = new ErrorCounter() {
        public void incrementWarnings() {
            warningCount++;
        }

        public void incrementErrors() {
            errorCount++;
        }
    };

    /**
     * Builds a parser for the wml type, validating or not, that reports to counter and skips
     * messages listed in ignore. Also used for configuration XML with validation off.
     */
    Document parse(String xml, boolean validate, String... ignore) throws Exception {
        DocumentBuilder builder = DomParserFactory.createDocumentBuilder("wml", validate, counter, ignore);
        builder.parse(new InputSource(new StringReader(xml)));
        return builder.getDocument();
    }

    @Test
    void contentTypeSplitsMimeAndCharset() throws IOException {
        // Parameter names match case-insensitively and a later charset replaces an earlier one:
        // CHARSET=ISO-8859-1 followed by charset=UTF-8 leaves UTF-8.
        ContentType ct = new ContentType("text/vnd.wap.wml; CHARSET=ISO-8859-1; charset=UTF-8");
        assertEquals("text/vnd.wap.wml", ct.getMime());
        assertEquals("UTF-8", ct.getEncoding());
        // A charset parameter with no value, with or without =, gives null rather than an empty
        // encoding.
        assertNull(new ContentType("image/png; charset").getEncoding());
        assertNull(new ContentType("image/png;charset=").getEncoding());
        // A header with no MIME type before the separators is rejected.
        assertThrows(IOException.class, () -> new ContentType(";;"));
    }

    @Test
    void cookieJarTakesTheFirstPairOfEachSetCookie() {
        CookieJar jar = new CookieJar();
        assertNull(jar.cookieString());
        Map<String, List<String>> headers = new HashMap<>();
        // The null key carries the status line, the way HttpURLConnection's header map does.
        headers.put(null, List.of("HTTP/1.1 200 OK"));
        // Traces: id=abc def stops at the space, giving id=abc. A bare secure gets its own name as
        // value. flavour=a, b=c keeps only flavour=a.
        headers.put("set-cookie", List.of("id=abc def; Path=/", "secure;", "lone=pair", "flavour=a, b=c"));
        jar.addCookies(headers, false);
        String sent = jar.cookieString();
        for (String pair : List.of("id=abc;", "secure=secure;", "lone=pair;", "flavour=a;")) {
            assertTrue(sent.contains(pair), sent);
        }

        // Adding a cookie with an existing name replaces its value.
        jar.addCookie(new Cookie("id", "new"));
        assertTrue(jar.cookieString().contains("id=new;"));
        assertFalse(jar.cookieString().contains("abc"));
    }

    @Test
    void cookieJarSavesWhatItLoads(@TempDir Path dir) throws IOException {
        CookieJar jar = new CookieJar();
        jar.addCookie(new Cookie("a", "b=c"));
        jar.addCookie(new Cookie("d", "e"));
        String file = dir.resolve("jar").toString();
        // Each cookie becomes one name=value line; the value b=c keeps its =, giving a=b=c.
        jar.save(file);

        CookieJar loaded = new CookieJar();
        loaded.load(file);
        // The jars are compared by hashCode after the round trip.
        assertEquals(jar.hashCode(), loaded.hashCode());
        assertEquals(List.of("a=b=c", "d=e"), Files.readAllLines(Path.of(file)).stream().sorted().toList());
        assertTrue(loaded.cookieString().contains("a=b=c;"));

        CookieJar none = new CookieJar();
        // A missing file loads nothing without throwing: the cookie string is null and the hash
        // code is 0.
        none.load(dir.resolve("missing").toString());
        assertNull(none.cookieString());
        assertEquals(0, none.hashCode());
    }

    @Test
    void robotRulesApplyToTheMatchingAgentGroups() throws Exception {
        RobotEntry entry = new RobotEntry("WurML");
        entry.load(new ByteArrayInputStream(("User-agent: *\nDisallow: /private\nAllow: /private/open\nDisallow: \n\n"
                + "User-agent: wurml\nUser-agent: another\nDisallow: /cgi\nDisallow:\n"
                + "User-agent: other\nDisallow: /other\n\n"
                + "user-agent: *\ndisallow: /lower\n").getBytes(StandardCharsets.US_ASCII)));
        // Allow does not reopen /private/open, and matching is by prefix, so /privateer is caught.
        // The wurml group applies despite case, and the second * group with lowercase field names
        // applies as well.
        assertFalse(entry.allowed("/private/open"));
        assertFalse(entry.allowed("/privateer"));
        assertFalse(entry.allowed("/cgi/x"));
        assertFalse(entry.allowed("/lower"));
        // The group for agent other is not applied, and paths no rule names are allowed.
        assertTrue(entry.allowed("/other"));
        assertTrue(entry.allowed("/index.wml"));

        try (TestSite site = new TestSite()) {
            // Two URLs on the same host cost one robots.txt request, and the mailto URL is allowed
            // without any.
            RobotDb db = new RobotDb("WurML", "WurML-test");
            assertFalse(db.allow(new URL(site.base + "private/secret.wml")));
            assertTrue(db.allow(new URL(site.base + "show.wml")));
            assertTrue(db.allow(new URL("mailto:a@b.example")));
            assertEquals(1, site.requestsFor("/robots.txt").size());
        }
    }

    List<String> expand(Document doc, String orig) throws Exception {
        List<String> rslt = new ArrayList<>();
        // Fixed deck URL, fresh maps and lists, MODE_MIXED and UTF-8. The iterator yields one
        // result per combination of variable values.
        var it = new SubstString(logger, new URL("http://h/deck.wml"), doc, new HashMap(), orig, new ArrayList(),
                "wml", SubstString.MODE_MIXED, "UTF-8").iterator();
        while (it.hasNext()) {
            rslt.add(it.next().toString());
        }
        return rslt;
    }

    @Test
    void substStringExpandsEachReferenceForm() throws Exception {
        // Select a has two options, one with a space and one already percent-encoded; user_id and
        // Color have one option each.
        Document doc = parse("<wml><card><p><select name=\"a\"><option value=\"x y\">1</option>"
                + "<option value=\"z%21\">2</option></select><select name=\"user_id\"><option value=\"7\">7</option>"
                + "</select><select name=\"Color\"><option value=\"red\">r</option></select></p></card></wml>", false);
        // Plain $name and $(name) insert the value unchanged.
        assertEquals(List.of("p?v=x y", "p?v=z%21"), expand(doc, "p?v=$a"));
        assertEquals(List.of("x y.", "z%21."), expand(doc, "$(a)."));
        // :e form-encodes: space becomes + and % becomes %25, so z%21 turns into z%2521.
        assertEquals(List.of("x+y", "z%2521"), expand(doc, "$(a:e)"));
        // :unesc decodes %21 to !.
        assertEquals(List.of("x y", "z!"), expand(doc, "$(a:unesc)"));
        // Two references to one variable take the same value together, giving two results, not
        // four.
        assertEquals(List.of("x y-x+y", "z%21-z%2521"), expand(doc, "$(a:n)-$(a:e)"));
        // $$ is a literal $, so $$5$a gives $5 followed by the value.
        assertEquals(List.of("$5x y", "$5z%21"), expand(doc, "$$5$a"));
        assertEquals(List.of("a$b"), expand(doc, "a$$b"));
        // The name ends at -, so $user_id- gives 7 followed by -.
        assertEquals(List.of("7-"), expand(doc, "$user_id-"));
        // Names are case-sensitive: $color finds no Color and expands to nothing.
        assertEquals(List.of(), expand(doc, "$color"));
        // Each of these throws: an unclosed parenthesis, an empty or unknown conversion, a name
        // starting with a digit, and a trailing $.
        for (String bad : List.of("$(a", "$(a:)", "$(a:q)", "$1", "p?price=5$")) {
            assertThrows(MalformedVariableException.class, () -> expand(doc, bad), bad);
        }
    }

    @Test
    void substStringFindsInputSetvarAndMissingValues() throws Exception {
        WurML.inputContainer = new InputContainer(parse("<wurml><inputs><url>http://h/</url>"
                + "<input name=\"u\"><value>alice</value><value>bob</value></input></inputs></wurml>", false));
        Document doc = parse("<wml><card><p><input name=\"u\"/><input name=\"none\"/></p>"
                + "<onevent><go href=\"x\"><setvar name=\"s\" value=\"set\"/></go></onevent></card></wml>", false);
        // The input's two configured values combine with the setvar value set.
        assertEquals(List.of("alice/set", "bob/set"), expand(doc, "$u/$s"));
        // An input with no configured values and an unknown name both expand to nothing, each
        // logging one warning in that order.
        assertEquals(List.of(), expand(doc, "$none"));
        assertEquals(List.of(), expand(doc, "$nope"));
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0).contains("no configured values to use for <INPUT name = 'none' >"), warnings.get(0));
        assertTrue(warnings.get(1).contains("no variable found with id `nope'"), warnings.get(1));
    }

    @Test
    void itJoinWalksTheCartesianProduct() throws Exception {
        // Suppliers let the second side be started again for each element of the first.
        ItJoin join = new ItJoin(() -> List.of("a", "b").iterator(), () -> List.of("1", "2", "3").iterator());
        List<String> pairs = new ArrayList<>();
        while (join.hasNext()) {
            ItJoin.Pair p = (ItJoin.Pair) join.next();
            pairs.add(p.first + "" + p.second);
        }
        // Pairs run first-major: every second element for a, then for b.
        assertEquals(List.of("a1", "a2", "a3", "b1", "b2", "b3"), pairs);
        // An empty side gives no pairs at all.
        assertFalse(new ItJoin(() -> List.of("a").iterator(), () -> List.of().iterator()).hasNext());
    }

    @Test
    void inputContainerPrefersTheLongestUrlPrefix() throws Exception {
        InputContainer inputs = new InputContainer(parse("<wurml>"
                + "<inputs><url>http://h/</url><input name=\"u\"><value>1</value></input></inputs>"
                + "<inputs><url>http://h/deep/</url><input name=\"u\"><value>2</value><value>3</value></input><input name=\"e\"><value/></input></inputs>"
                + "</wurml>", false));
        assertEquals(List.of("2", "3"), inputs.getValues("http://h/deep/x.wml", "u"));
        assertEquals(List.of("1"), inputs.getValues("http://h/x.wml", "u"));
        // A URL under no prefix gives an empty list, as does a name the chosen block lacks.
        assertEquals(List.of(), inputs.getValues("http://other/", "u"));
        assertEquals(List.of(), inputs.getValues("http://h/deep/x.wml", "v"));
        // An empty value element gives one empty string.
        assertEquals(List.of(""), inputs.getValues("http://h/deep/x.wml", "e"));
    }

    /**
     * consume is called first, as the program does; offset is where the declaration starts, for
     * example 2 after two leading spaces.
     */
    String guess(byte[] bytes, int offset) throws IOException {
        XMLInputStream xis = new XMLInputStream(new ByteArrayInputStream(bytes), logger);
        xis.consume();
        return xis.guessEncoding(offset);
    }

    /**
     * Encodes text in charset after the given raw prefix bytes, such as a byte-order mark.
     */
    static byte[] bytes(String text, String charset, int... prefix) {
        byte[] body = text.getBytes(java.nio.charset.Charset.forName(charset));
        byte[] all = new byte[prefix.length + body.length];
        for (int i = 0; i < prefix.length; i++) {
            all[i] = (byte) prefix[i];
        }
        System.arraycopy(body, 0, all, prefix.length, body.length);
        return all;
    }

    @Test
    void guessEncodingReadsTheDeclaration() throws IOException {
        String decl = "<?xml version=\"1.0\" encoding=\"%s\"?><wml/>";
        // The declared name is returned as written, case kept, for ASCII, UTF-16 and UTF-32
        // layouts with or without a mark, and no warnings result.
        assertEquals("ISO-8859-1", guess(bytes("  " + decl.formatted("ISO-8859-1"), "US-ASCII"), 2));
        assertEquals("iso-8859-1", guess(bytes("<?xml version='1.0' encoding='iso-8859-1'?>", "US-ASCII"), 0));
        assertEquals("UTF-16LE", guess(bytes(decl.formatted("UTF-16LE"), "UTF-16LE"), 0));
        assertEquals("UTF-16", guess(bytes(decl.formatted("UTF-16"), "UTF-16BE"), 0));
        assertEquals("UTF-32LE", guess(bytes(decl.formatted("UTF-32LE"), "UTF-32LE", 0xFF, 0xFE, 0, 0), 0));
        assertEquals("utf-8", guess(bytes(decl.formatted("utf-8"), "UTF-8", 0xEF, 0xBB, 0xBF), 0));
        // A declaration padded with 160 spaces is not found, so null.
        assertNull(guess(bytes("<?xml version=\"1.0\"" + " ".repeat(160) + "encoding=\"UTF-8\"?>", "US-ASCII"), 0));
        assertEquals(List.of(), warnings);

        // A UTF-8 mark with an ISO-8859-1 declaration still returns the declaration but warns of
        // the conflict.
        assertEquals("ISO-8859-1", guess(bytes(decl.formatted("ISO-8859-1"), "UTF-8", 0xEF, 0xBB, 0xBF), 0));
        // An encoding the JVM lacks gives null and a warning; with a UTF-8 mark as well, both
        // warnings appear.
        assertNull(guess(bytes(decl.formatted("X-NOPE"), "US-ASCII"), 0));
        assertNull(guess(bytes("<?xml version='1.0' encoding='x-any'?>", "US-ASCII", 0xEF, 0xBB, 0xBF), 0));
        // warnings was empty before these three calls, so these four come from them, in order.
        assertEquals(4, warnings.size());
        assertTrue(warnings.get(0).contains("disgrees with detected encoding of `UTF-8'"), warnings.get(0));
        assertTrue(warnings.get(1).contains("`X-NOPE' is not support by this JVM"), warnings.get(1));
        assertTrue(warnings.get(2).contains("`x-any' disgrees with detected encoding of `UTF-8'"), warnings.get(2));
        assertTrue(warnings.get(3).contains("`x-any' is not support by this JVM"), warnings.get(3));
    }

    @Test
    void parseErrorsAreCountedUnlessIgnored() throws Exception {
        String dtd = "<!DOCTYPE wml [<!ELEMENT wml EMPTY>]>";
        String ignore = "Attribute \"class\" must be declared for element type \"wml\"";
        // An xhtml builder with validation, told to skip exactly the class-attribute message.
        DocumentBuilder builder = DomParserFactory.createDocumentBuilder("xhtml", true, counter, new String[] {ignore});
        builder.getParseErrorHandler().setDoc("u");
        builder.parse(new InputSource(new StringReader(dtd + "<wml class=\"x\"/>")));
        // The only error is ignored, so nothing is flagged or counted.
        assertFalse(builder.getParseErrorHandler().errorFlag());
        assertEquals(0, warningCount);

        // The id error is not ignored: the flag is set, and the validation error counts as a
        // warning.
        builder.parse(new InputSource(new StringReader(dtd + "<wml class=\"x\" id=\"y\"/>")));
        assertTrue(builder.getParseErrorHandler().errorFlag());
        assertEquals(1, warningCount);
        assertTrue(builder.getParseErrorHandler().toString().startsWith("xml error: u line 1, column "));

        // a fatal error leaves no document; the caller counts that page once, not the handler
        assertThrows(SAXException.class, () -> builder.parse(new InputSource(new StringReader("<wml>"))));
        assertEquals(0, errorCount);
        // Naming the next document clears the flag.
        builder.getParseErrorHandler().setDoc("v");
        assertFalse(builder.getParseErrorHandler().errorFlag());

        // html is not a supported type, so no builder is made.
        SAXException refused = assertThrows(SAXException.class,
                () -> DomParserFactory.createDocumentBuilder("html", true, counter, new String[0]));
        assertEquals("no parser avalable for type `html'", refused.getMessage());
    }

    @Test
    void responseCodesAndContentTypesAreJudged() {
        // 204 is OK; 301, 302 and 303 redirect; 304 counts as a failure.
        assertEquals(WurML.OK, WurML.evaluateResponseCode(204));
        assertEquals(WurML.REDIRECT, WurML.evaluateResponseCode(301));
        assertEquals(WurML.REDIRECT, WurML.evaluateResponseCode(302));
        assertEquals(WurML.REDIRECT, WurML.evaluateResponseCode(303));
        assertEquals(WurML.FAILED, WurML.evaluateResponseCode(304));
        // wml accepts only its WAP type; xhtml also accepts text/html but not WML.
        assertTrue(WurML.mimeFit("wml", "text/vnd.wap.wml"));
        assertFalse(WurML.mimeFit("wml", "text/html"));
        assertTrue(WurML.mimeFit("xhtml", "application/vnd.wap.xhtml+xml"));
        assertTrue(WurML.mimeFit("xhtml", "text/html"));
        assertFalse(WurML.mimeFit("xhtml", "text/vnd.wap.wml"));
    }

    @Test
    void readableHtmlEscapesMarkup() {
        // Each & is escaped, including one that starts an existing entity, so &lt; becomes
        // &amp;lt;.
        assertEquals("a&amp;b&lt;c&gt;&amp;lt;", Utilities.toReadableHTML("a&b<c>&lt;"));
    }
}

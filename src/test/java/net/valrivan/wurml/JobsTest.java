/*
 * Drives the whole program end to end. Each test asks TestSite to start WurML.main in a separate
 * JVM with command-line arguments, then checks four things: the exit code, the console text, the
 * report file left in the working directory, and the requests the local server recorded. All tests
 * share one server, started before the first test and stopped after the last. Its request log is
 * cleared before each test, and inside a test before a later run whose requests are inspected.
 * count and requestsFor match the request URI exactly, query included.
 */
package net.valrivan.wurml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test for each job in JOBS.md: WurML.main run as a user runs it, against the test site.
 */
class JobsTest {
    /**
     * Created once in start, so every run in this class talks to the same port and request log.
     */
    static TestSite site;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // The server is on the loopback interface before any test runs, and base is the URL prefix
        // every page address is built from.
        site = new TestSite();
        base = site.base;
    }

    @AfterAll
    static void stop() {
        // Every child JVM has already exited by now, because each run waits for its process.
        site.close();
    }

    @BeforeEach
    void forgetRequests() {
        // The log lives for the whole class, so requests from an earlier test would otherwise
        // inflate count.
        site.requests.clear();
    }

    /**
     * Each fragment is checked separately, so a failure names the missing one and prints the whole
     * text.
     */
    static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "missing `" + part + "' in:\n" + text);
        }
    }

    /**
     * Mirror of assertHas: fails on the first fragment that does appear.
     */
    static void assertLacks(String text, String... parts) {
        for (String part : parts) {
            assertTrue(!text.contains(part), () -> "unexpected `" + part + "' in:\n" + text);
        }
    }

    /**
     * Exact URI match, query included: "/show.wml" does not match "/show.wml?u=alice".
     */
    int count(String uri) {
        return site.requestsFor(uri).size();
    }

    @Test
    void crawlsWmlSiteFollowingEveryKindOfLink() throws Exception {
        // With no options the crawl follows links of the default type from index.wml, which is
        // reported at depth 1.
        var run = site.run(base + "index.wml");
        assertEquals(0, run.exit());
        assertHas(run.out(), base + "index.wml - 200 - wml - 453 bytes - validates OK", "(depth:1)");
        // Each via value marks one WML linking construct, so every construct must yield its own
        // fetched URL.
        for (String via : List.of("a", "go", "onpick", "timer", "forward", "backward")) {
            assertHas(run.out(), base + "leaf.wml?via=" + via + " - 200 - wml - ");
        }
        // deep.wml is reached at depth 3, and the report file name begins with WurML-.
        assertHas(run.out(), base + "deep.wml - 200 - wml - 150 bytes - validates OK", "(depth:3)",
                base + "index.wml traversal summary:  urls attempted: 13, failures: 0, warnings: 0",
                "summary written to `WurML-");
        // deeper.wml lies one link beyond deep.wml and is never requested under the depth limit of
        // 3 that the report records.
        assertEquals(0, count("/deeper.wml"));
        // The report file repeats the run's settings and the same summary line as the console.
        assertHas(run.report(), "depth = 3, type = `wml'",
                base + "index.wml traversal summary:  urls attempted: 13, failures: 0, warnings: 0");
    }

    @Test
    void reportsInvalidDocuments() throws Exception {
        // The console shows the parser message with line and column, and the report quotes the
        // offending source line prefixed by its number.
        var run = site.run("-l", base + "invalid.wml");
        assertHas(run.out(), "xml error: " + base + "invalid.wml line 5, column 16 - Element type \"bogus\" must be declared.",
                "urls attempted: 1, failures: 1, warnings: 2");
        assertHas(run.report(), "Error: syntax-error in " + base + "invalid.wml", "5:     <p><bogus/></p>");

        // The brief run keeps the message but drops elapsed times, and the report quotes the
        // source line without its number.
        var brief = site.run("-b", base + "invalid.wml");
        assertHas(brief.out(), "invalid.wml - Syntax Warning: xml error: ");
        assertHas(brief.report(), "\n    <p><bogus/></p>");
        assertLacks(brief.out(), "elapsed time");
        assertLacks(brief.report(), "5:     <p>");

        // Without validation the same invalid page passes and nothing is counted against it.
        var unchecked = site.run("-n", base + "invalid.wml");
        assertHas(unchecked.out(), "invalid.wml - 200 - wml - 138 bytes - validates OK", "failures: 0, warnings: 0");
    }

    @Test
    void crawlsXhtmlSiteFollowingLinks() throws Exception {
        // Depth 2 from index.xhtml reaches only the page it links, so two URLs are attempted.
        var run = site.run("-t", "xhtml", "-d", "2", base + "index.xhtml");
        assertHas(run.out(), base + "index.xhtml - 200 - html - ", base + "two.xhtml - 200 - html - ",
                "index.xhtml traversal summary:  urls attempted: 2, failures: 0, warnings: 0");
        assertEquals(1, count("/two.xhtml"));
    }

    @Test
    void checksImagesWithoutConfiguration() throws Exception {
        // Images are checked with no configuration file. A correct WBMP, a PNG without alt text
        // and with the wrong type for a WML page, a 404, and a response with no Content-Type each
        // give one line.
        var run = site.run(base + "images.wml");
        // Four warnings come from the alt text, wrong type, 404 and missing type; the correct WBMP
        // adds none and the page has no failures.
        assertHas(run.out(),
                "image `" + base + "logo.wbmp' loaded successfully, content-type `image/vnd.wap.wbmp', 5 bytes",
                "<IMG src='pic.png'> tag found without `alt' text",
                "image `" + base + "pic.png' reports Content-Type `image/png' - should be `image/vnd.wap.wbmp'",
                "loading image `" + base + "gone.wbmp' gives status code 404",
                "image `" + base + "logo.wbmp?ct=' gives no Content-Type",
                "urls attempted: 1, failures: 0, warnings: 4");
        // Only the exact URI /logo.wbmp is counted; logo.wbmp?ct= is a different request URI.
        assertEquals(1, count("/logo.wbmp"));
    }

    @Test
    void checksLocalReferences() throws Exception {
        var run = site.run(base + "anchors.wml");
        // One page holds three local-reference problems: a fragment naming no element, a fragment
        // whose target is not a card, and a duplicated id.
        assertHas(run.out(), "`#nowhere' used as target in <a> but no tag found with that id",
                "target of local reference `#para' in <a> is not a <CARD>",
                "more than one tag with id `two'", "failures: 0, warnings: 3");
        // The # references are resolved inside the loaded page, so anchors.wml is requested only
        // once.
        assertEquals(1, count("/anchors.wml"));
    }

    @Test
    void expandsVariablesIntoRequests() throws Exception {
        var run = site.run("-P", base + "vars.wml");
        // URIs are matched as received: the space in dark blue arrives form-encoded as +, and $5
        // arrives unescaped.
        assertEquals(1, count("/show.wml?c=red&s=big&cost=$5"));
        assertEquals(1, count("/show.wml?c=dark+blue&s=big&cost=$5"));
        var posts = site.requestsFor("/post.wml");
        // Both form posts arrive, red before dark+blue, with form-encoded bodies and no
        // Content-Encoding header.
        assertEquals(List.of("color=red", "color=dark+blue"), posts.stream().map(TestSite.Request::body).toList());
        for (var post : posts) {
            assertEquals("POST", post.method());
            assertEquals("application/x-www-form-urlencoded", post.contentType());
            assertEquals(null, post.contentEncoding());
        }
        // The console prints post parameters decoded, with a space where the body has +.
        assertHas(run.out(), "[post param] color=red", "[post param] color=dark blue",
                "urls attempted: 5, failures: 0, warnings: 0");
    }

    @Test
    void obeysRobotsUnlessIgnored() throws Exception {
        var run = site.run(base + "robots.wml");
        assertHas(run.out(), "skipping `private/secret.wml' as per robot text",
                "not following any urls loaded from `" + base + "nofollow.wml' as per <META name=\"robots\">");
        // The two counts are summed, so neither the disallowed page nor the page linked from
        // nofollow.wml is requested.
        assertEquals(0, count("/private/secret.wml") + count("/show.wml"));

        site.requests.clear();
        // With -i both pages are fetched once, and robots.txt itself is not even requested.
        site.run("-i", base + "robots.wml");
        assertEquals(1, count("/private/secret.wml"));
        assertEquals(1, count("/show.wml"));
        assertEquals(0, count("/robots.txt"));
    }

    @Test
    void collectsSendsAndSavesCookies() throws Exception {
        var run = site.run("-s", base + "cookie.wml");
        // cookie.wml sets session and the /moved redirect sets trail, and the stored session is
        // sent back on later requests.
        assertHas(run.out(), "Set-Cookie: session=abc123", "Set-Cookie: trail=moved",
                "Cookie: session=abc123;", "redirecting `moved' to `leaf.wml'");
        // The first request for leaf.wml carries both cookies, so a cookie set on a redirect
        // response is kept too.
        String sent = site.requestsFor("/leaf.wml").get(0).cookie();
        assertHas(sent, "session=abc123;", "trail=moved;");
        // Cookies are saved to the default file wurml-cookies in the working directory, one
        // name=value per line.
        assertHas(run.files().get("wurml-cookies"), "session=abc123\n", "trail=moved\n");

        site.requests.clear();
        // A fresh run loads the file named by --saved-cookies; its value itself contains =, and
        // the cookie is sent whole as saved=a=b;.
        var saved = site.run(Map.of("jar", "saved=a=b\n"), "--saved-cookies=jar", base + "show.wml");
        assertEquals("saved=a=b;", site.requestsFor("/show.wml").get(0).cookie());
        // The named file is written back unchanged, and the default file is not created.
        assertEquals("saved=a=b\n", saved.files().get("jar"));
        assertEquals(null, saved.files().get("wurml-cookies"));
    }

    @Test
    void followsRedirectsAndReportsFailingLinks() throws Exception {
        // A page with many kinds of bad links gives seven failures and two warnings in total.
        var run = site.run("-h", base + "links.wml");
        String other = "http://localhost:" + site.port + "/gone.wml Error: status 404 - failed to load";
        assertHas(run.out(), "Warning: can not follow `mailto:a@b.example', only HTTP supported",
                "redirect loop detected:\n\t" + base + "loop-a\n\t" + base + "loop-b\n",
                base + "gone.wml Error: status 404 - failed to load",
                "redirecting `moved' to `leaf.wml'", base + "leaf.wml - 200 - wml",
                other, base + "show.wml - 200 - wml",
                base + "malformed.wml Status 200 (", base + "nodtd.wml nodtd.wml- IOException",
                "charset=x-bogus - Unsupported Character Encoding: x-bogus" + System.lineSeparator(),
                base + "links.wml traversal summary:  urls attempted: 11, failures: 7, warnings: 2");
        // the failing link to another host shows its response headers
        assertTrue(run.out().indexOf("HTTP/1.1 404 Not Found") > run.out().indexOf(other));
        // show.wml is requested exactly once in this run.
        assertEquals(1, count("/show.wml"));
        // each failing page is named in the report, with its own elapsed time
        assertHas(run.report(), "Error: syntax-error in malformed.wml", "Error: io-error in nodtd.wml",
                "Error: io-error in show.wml?ct=text/vnd.wap.wml;charset=x-bogus");
        // (?s) lets .* span the report's newlines; the elapsed time may have one to five digits.
        assertTrue(run.report().matches("(?s).*IO error while fetching url nodtd.wml from " + base
                + "links.wml - elapsed time \\d{1,5} ms.*"), run.report());

        // Even with depth 1, the 303 redirect from see-other is followed to leaf.wml without a
        // failure.
        var seeOther = site.run("-d", "1", base + "see-other");
        assertHas(seeOther.out(), "redirecting `" + base + "see-other' to `leaf.wml'", base + "leaf.wml - 200 - wml",
                "failures: 0, warnings: 0");
    }

    @Test
    void configurationFileInTheExampleForm() throws Exception {
        // Starts from the example configuration in the project directory, points it at this
        // server, and puts a User-Agent header ahead of the first configured header.
        String example = Files.readString(Path.of("wurml-config.xml")).replace("localhost:8080", "127.0.0.1:" + site.port)
                .replaceFirst("<header>", "<header><name>User-Agent</name><value>Phone/1</value></header><header>");
        // The DTD is placed beside the configuration so the configuration can be validated in the
        // working directory.
        var files = Map.of("wurml-config.xml", example, "wurml-config.dtd", Files.readString(Path.of("wurml-config.dtd")));
        var run = site.run(files, "-c", "wurml-config.xml", base + "config.wml");
        assertLacks(run.out(), "Error", "Warning");
        // the undeclared class attribute is ignored and the page is read as ISO-8859-1
        assertHas(run.out(), base + "config.wml - 200 - wml - ", "validates OK",
                "image `" + base + "pic.png' loaded successfully, content-type `image/png'",
                "urls attempted: 3, failures: 0, warnings: 0");
        // The configured input values alice and bob each produce one request, and logout.wml is
        // never requested under this configuration.
        assertEquals(1, count("/show.wml?u=alice"));
        assertEquals(1, count("/show.wml?u=bob"));
        assertEquals(0, count("/logout.wml"));
        // The configured X-Test header and the inserted User-Agent both reach the server.
        assertEquals("wurml", site.requestsFor("/config.wml").get(0).test());
        assertEquals("Phone/1", site.requestsFor("/config.wml").get(0).agent());

        // Without its DOCTYPE the configuration has no DTD, and a run without -x reports an error
        // for that.
        String bare = example.replaceFirst("<!DOCTYPE[^>]*>", "");
        assertHas(site.run(Map.of("c.xml", bare), "-c", "c.xml", base + "show.wml").out(), "[Error]");
        // Clearing here makes get(0) below the request from the -x run, not from the run before
        // it.
        site.requests.clear();
        assertLacks(site.run(Map.of("c.xml", bare), "-x", "-a", "Agent/1", "-c", "c.xml", base + "show.wml").out(), "[Error]");
        // -a overrides the configured User-Agent
        assertEquals("Agent/1", site.requestsFor("/show.wml").get(0).agent());
    }

    @Test
    void usageVersionAndRefusals() throws Exception {
        // Help and version exit normally without fetching anything.
        var usage = site.run("-u");
        assertEquals(0, usage.exit());
        assertHas(usage.out(), "Usage: wurml [OPTIONS] url1 [url2 ...]", "-C, --saved-cookies[=FILE]");
        assertHas(site.run("-v").out(), "WurML version 0.1.6");

        // An unknown option, a missing URL and an unsupported type each exit with status 1.
        var unknown = site.run("-Z", base + "show.wml");
        assertEquals(1, unknown.exit());
        assertHas(unknown.out(), "Unrecognized option `-Z'", "Usage: wurml");
        var noUrl = site.run("-d", "2");
        assertEquals(1, noUrl.exit());
        assertHas(noUrl.out(), "Usage: wurml");
        var type = site.run("-t", "foo", base + "show.wml");
        assertEquals(1, type.exit());
        assertHas(type.out(), "can't handle `foo'");
        // The log was cleared before this test, so zero shows that none of these five runs touched
        // the server.
        assertEquals(0, site.requests.size());
    }

    @Test
    void crawlOptionsShapeTheTraversal() throws Exception {
        // Host header value seen on requests sent to 127.0.0.1.
        String local = "127.0.0.1:" + site.port;
        site.run("-d", "2", "-k", base + "dup.wml");
        assertEquals(1, count("/show.wml"));
        assertEquals(1, count("/leaf.wml"));
        assertEquals(0, count("/deep.wml"));
        assertTrue(site.requests.stream().allMatch(r -> r.host().equals(local)));

        site.requests.clear();
        var again = site.run("-d", "2", "-r", "-a", "Agent/1", base + "dup.wml");
        assertEquals(2, site.requestsFor("/show.wml").stream().filter(r -> r.host().equals(local)).count());
        assertEquals(1, site.requestsFor("/show.wml").stream().filter(r -> !r.host().equals(local)).count());
        assertHas(again.out(), "http://localhost:" + site.port + "/show.wml - 200 - wml", "(depth:-1)");
        assertEquals("Agent/1", site.requestsFor("/dup.wml").get(0).agent());

        site.requests.clear();
        // -y lists the links and images found without fetching any of them.
        var dry = site.run("-y", base + "dup.wml");
        assertHas(dry.out(), "found link: GET - " + base + "show.wml", "found link: GET - " + base + "leaf.wml",
                "found image `" + base + "logo.wbmp'");
        assertEquals(0, count("/show.wml") + count("/logo.wbmp"));

        site.requests.clear();
        // The reserved .invalid name cannot resolve, so this page can only arrive through the test
        // server acting as proxy. The request then holds the absolute URL, and the Host header
        // keeps wap.invalid.
        var proxied = site.run("-S", "-p", local, "http://wap.invalid/show.wml");
        assertHas(proxied.out(), "starting with `http://wap.invalid/show.wml'\nhttp://wap.invalid/show.wml - 200 - wml");
        assertEquals("wap.invalid", site.requestsFor("http://wap.invalid/show.wml").get(0).host());
    }

    @Test
    void readsCharacterEncodings() throws Exception {
        // Five cases: leading spaces before the declaration, Latin-1 from the Content-Type
        // charset, UTF-16LE, a byte-order mark, and a declared encoding the JVM lacks.
        var run = site.run("-m", base + "spaced.wml", base + "latin.wml?ct=text/vnd.wap.wml;charset=ISO-8859-1",
                base + "utf16le.wml", base + "bom.wml", base + "nope.wml");
        // With -m the decoded page text appears, so é and the UTF-16 card must come out intact.
        assertHas(run.out(), base + "spaced.wml - 200 - wml - 149 bytes - validates OK",
                "Warning: leading spaces at the start of the document", "<p>café</p>",
                "charset=ISO-8859-1 - 200 - wml - 124 bytes - validates OK",
                base + "utf16le.wml - 200 - wml - 286 bytes - validates OK", "<card id=\"wide\">",
                base + "bom.wml - 200 - wml - ", "nope.wml traversal summary:  urls attempted: 1, failures: 0, warnings: 1",
                "Encoding type declared in XML header `X-NOPE' is not support by this JVM",
                "total urls attempted: 5, errors: 0, warnings: 2");
        // None of these pages gives a warning that the declared and detected encodings differ.
        assertLacks(run.out(), "disgrees");

        // -E turns the leading spaces in spaced.wml into a validation error.
        var strict = site.run("-E", base + "spaced.wml");
        assertLacks(strict.out(), "validates OK");
        assertHas(strict.out(), "validation error");
    }

    @Test
    void summarisesSeveralUrls() throws Exception {
        // Two start URLs give one summary each, plus a total over both.
        var run = site.run(base + "show.wml", base + "gone.wml");
        String total = "total urls attempted: 2, errors: 1, warnings: 0";
        assertHas(run.out(), base + "show.wml traversal summary:  urls attempted: 1, failures: 0, warnings: 0",
                base + "gone.wml traversal summary:  urls attempted: 1, failures: 1, warnings: 0", total);
        // The report file includes the gone.wml traversal and the same total.
        assertHas(run.report(), "starting with `" + base + "gone.wml'", total);
    }
}

/*
 * Combines a JDK HttpServer bound to loopback with a launcher for the program. handle records
 * every request before answering it, so tests can later read methods, headers and bodies through
 * requestsFor. run starts WurML.main in a child JVM that uses this JVM's java binary and class
 * path. It returns the exit code, the merged console output and the files left in a temporary
 * working directory, which is then deleted. The server runs until close.
 */
package net.valrivan.wurml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Serves the pages under src/test/resources/site on 127.0.0.1 (an ephemeral port) and runs
 * WurML.main in a child JVM inside a temporary directory, as a user runs the program.
 * "@PORT@" in a served file becomes the server's port; the query "ct=TYPE" replaces the
 * Content-Type ("ct=" sends none). /moved redirects to leaf.wml setting a cookie, /see-other
 * redirects there with 303, /loop-a and /loop-b redirect to each other, and cookie.wml sets a
 * cookie.
 */
final class TestSite implements AutoCloseable {

    /** One request as the server saw it. */
    record Request(String method, String uri, String host, String agent, String cookie,
                   String contentType, String contentEncoding, String test, String body) {
    }

    /** What one run of the program left: its exit code, its output, and the files it wrote. */
    record Run(int exit, String out, Map<String, String> files) {
        /**
         * Takes the first file, in sorted name order, whose name starts with WurML-; null when the
         * run wrote none.
         */
        String report() {
            return files.entrySet().stream().filter(e -> e.getKey().startsWith("WurML-"))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }
    }

    private final HttpServer server;
    final int port;
    final String base;
    /**
     * Server threads append while tests read, hence the synchronized wrapper; iterating still
     * needs its lock, which requestsFor takes.
     */
    final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    TestSite() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 means the default; the real
        // port is read back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + port + "/";
    }

    private void handle(HttpExchange x) throws IOException {
        var in = x.getRequestHeaders();
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getRawQuery();
        // Recorded before any response, so 404s and redirects appear too. The body is read as
        // ISO-8859-1, so each byte maps to one char.
        requests.add(new Request(x.getRequestMethod(), x.getRequestURI().toString(), in.getFirst("Host"),
                in.getFirst("User-Agent"), in.getFirst("Cookie"), in.getFirst("Content-Type"),
                in.getFirst("Content-Encoding"), in.getFirst("X-Test"),
                new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        var out = x.getResponseHeaders();
        switch (path) {
            case "/moved" -> redirect(x, 302, "leaf.wml", "trail=moved; Path=/");
            case "/see-other" -> redirect(x, 303, "leaf.wml", null);
            case "/loop-a" -> redirect(x, 302, "loop-b", null);
            case "/loop-b" -> redirect(x, 302, "loop-a", null);
            default -> {
                byte[] data;
                // Pages come from the class path under /site.
                try (InputStream is = TestSite.class.getResourceAsStream("/site" + path)) {
                    // Missing resources and directory paths get 404; -1 means no body.
                    if (is == null || path.endsWith("/")) {
                        x.sendResponseHeaders(404, -1);
                        x.close();
                        return;
                    }
                    // Decoding and re-encoding as ISO-8859-1 keeps every byte, so non-ASCII and
                    // UTF-16 files pass through unchanged apart from any @PORT@ text.
                    data = new String(is.readAllBytes(), StandardCharsets.ISO_8859_1)
                            .replace("@PORT@", String.valueOf(port)).getBytes(StandardCharsets.ISO_8859_1);
                }
                String type = typeOf(path);
                if (query != null && query.startsWith("ct=")) {
                    // The raw query is decoded here, so ct=text%2Fhtml and ct=text/html give the
                    // same type; ct= alone leaves the type empty.
                    type = URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8);
                }
                // An empty type sends no Content-Type header at all.
                if (!type.isEmpty()) {
                    out.set("Content-Type", type);
                }
                if (path.equals("/cookie.wml")) {
                    out.set("Set-Cookie", "session=abc123; Path=/");
                }
                // The length is known, so a fixed Content-Length is sent.
                x.sendResponseHeaders(200, data.length);
                x.getResponseBody().write(data);
            }
        }
        // Ends the exchange for redirects as well as pages.
        x.close();
    }

    private static void redirect(HttpExchange x, int status, String location, String cookie) throws IOException {
        x.getResponseHeaders().set("Location", location);
        if (cookie != null) {
            x.getResponseHeaders().set("Set-Cookie", cookie);
        }
        // -1 sends the status with no body.
        x.sendResponseHeaders(status, -1);
    }

    private static String typeOf(String path) {
        // Without a dot, lastIndexOf gives -1, so the whole path is taken and falls to text/plain;
        // /robots.txt also gets text/plain.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        return switch (ext) {
            case "wml" -> "text/vnd.wap.wml";
            case "xhtml" -> "application/xhtml+xml";
            case "wbmp" -> "image/vnd.wap.wbmp";
            case "png" -> "image/png";
            case "dtd" -> "application/xml-dtd";
            default -> "text/plain";
        };
    }

    /** The requests for a path (with its query), in the order they came. */
    List<Request> requestsFor(String uri) {
        synchronized (requests) {
            // Exact match on the URI as sent, query included; proxied requests carry the absolute
            // URL.
            return requests.stream().filter(r -> r.uri().equals(uri)).toList();
        }
    }

    Run run(String... args) throws Exception {
        return run(Map.of(), args);
    }

    /** Runs the program with these files placed in its working directory first. */
    Run run(Map<String, String> files, String... args) throws Exception {
        // A fresh directory per run keeps one run's report and cookie files out of the next.
        Path dir = Files.createTempDirectory("wurml-test");
        try {
            for (var f : files.entrySet()) {
                // Written as ISO-8859-1, matching how files are read back below.
                Files.writeString(dir.resolve(f.getKey()), f.getValue(), StandardCharsets.ISO_8859_1);
            }
            // Runs the program's main class with this JVM's java binary and class path, so the
            // classes under test are the ones loaded.
            List<String> command = new ArrayList<>(List.of(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), WurML.class.getName()));
            command.addAll(List.of(args));
            // stderr is merged into stdout, so one stream holds all output in order.
            Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
            // Closing stdin gives the child end of input at once.
            p.getOutputStream().close();
            // Reads until the child closes its output, normally at exit; the timeout below applies
            // only after that.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new AssertionError("wurml did not finish: " + out);
            }
            // TreeMap keeps names sorted, which makes Run.report's choice of file repeatable.
            Map<String, String> left = new TreeMap<>();
            try (Stream<Path> list = Files.list(dir)) {
                for (Path f : list.toList()) {
                    left.put(f.getFileName().toString(), Files.readString(f, StandardCharsets.ISO_8859_1));
                }
            }
            return new Run(p.exitValue(), out, left);
        } finally {
            // Reverse order deletes files before their directories; this runs even when the
            // program failed.
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}

/*
 * Stand-in for the URL rating server that UrlRating asks (through the native "wtp" library,
 * whose stand-in is stubs/wtp/wtp.c). The real server can't be had; this one answers the
 * stub library's requests over HTTP on loopback (127.0.0.1) from a table that it is given,
 * host -> {type, score, risk}, with type a category of GlobalConstants' WTP group maps.
 * A host not in the table gets UNKNOWN (type 90, one of WTP_GROUP_UNKNOWN_MAP).
 *
 * Protocol (as documented in stubs/wtp/wtp.c):
 *   GET /rating?host=<host>&path=<path>&port=<port>  ->  200 "type=<t>;score=<s>;risk=<r>\n"
 *   anything else -> 404.
 * It may also stand in for an HTTP proxy: a request in absolute form
 * ("GET http://<server>/rating?... HTTP/1.1") is answered the same way, and every request
 * target is recorded as it arrived (see getRequests()), so a test can tell whether the
 * client went through it as a proxy.
 * Built as a test source (build-helper add-test-source in pom.xml).
 */
package com.pelsavio.stubs.wtp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RatingServer {
    public static final int[] UNKNOWN = {90, 0, 0};

    private final Map<String, int[]> table = new HashMap<String, int[]>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    /** Starts the server on a free loopback port; table maps a host to {type, score, risk}. */
    public RatingServer(Map<String, int[]> ratings) throws IOException {
        for (Map.Entry<String, int[]> e : ratings.entrySet()) {
            table.put(e.getKey().toLowerCase(), e.getValue());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the "wtp.server" setting that points the stub library here. */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Request targets as received: a path for direct requests, an absolute URI through a proxy. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        String host = "GET".equals(exchange.getRequestMethod()) && "/rating".equals(uri.getPath())
                ? param(uri.getRawQuery(), "host") : null;
        byte[] body;
        int status;
        if (host == null) {
            status = 404;
            body = "not found\n".getBytes("UTF-8");
        } else {
            int[] r = table.get(host.toLowerCase());
            if (r == null) {
                r = UNKNOWN;
            }
            status = 200;
            body = ("type=" + r[0] + ";score=" + r[1] + ";risk=" + r[2] + "\n").getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String param(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }
}

package com.pelsavio.updateagent;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test support: a loopback HTTP server that the JVM uses as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so the code's own addresses stay as they are
 * and no real host is called. It answers the absolute-URI requests from pages.
 */
public class LoopbackProxy {
    public static final String LIST_URL =
            "http://mobileapp.vendor.example/activeupdate/china/mobilerecommend/recommend.xml";

    public final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** status for every request; 200 serves pages (404 if unknown) */
    public volatile int status = 200;
    /** the declared length exceeds the body by this many bytes: a cut download */
    public volatile int missingBytes = 0;
    /** answers without a length (chunked) */
    public volatile boolean chunked = false;
    private HttpServer server;

    public LoopbackProxy start() throws IOException {
        // Port 0 takes a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request target is the absolute URL, so it matches the full-URL
            // keys of pages.
            String url = exchange.getRequestURI().toString();
            requests.add(url);
            byte[] body = pages.get(url);
            if (status != 200 || body == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(status != 200 ? status : 404, -1);
            } else {
                // A length of 0 means chunked. A declared length above the body makes the client
                // see the stream end early.
                exchange.sendResponseHeaders(200, chunked ? 0 : body.length + missingBytes);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.flush();
            }
            exchange.close();
        });
        server.start();
        // These properties are set after start, when the chosen port is known.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        // They are cleared so later tests do not send HTTP to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    public static String list(String... apps) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<APPS>\n");
        for (String app : apps) {
            sb.append(app).append('\n');
        }
        return sb.append("</APPS>\n").toString();
    }

    public static String app(String name, String pkg, int version, String url) {
        return "<APP name=\"" + name + "\"><url>" + url + "</url><apkname>" + pkg + "</apkname>"
                + "<version>" + version + "</version><what_is_new><item>更快更稳定</item></what_is_new></APP>";
    }

    /** Idles the main looper until cond holds; the code's tasks run on real threads. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        // The wait gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // This runs what background tasks posted to the main thread before cond is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no AsyncTask runs, then idles the main looper. */
    public static void settle() throws InterruptedException {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A queued task is not yet active, so both the active count and the queue are checked.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

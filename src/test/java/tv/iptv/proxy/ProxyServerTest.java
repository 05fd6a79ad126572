/*
 * Puts a ProxyServer in front of a local JDK HttpServer that serves 30000 seeded random bytes. It
 * checks URL rewriting, byte-exact passthrough, interceptor calls, throttling while paused, a
 * restart after stop, chunked bodies and the handling of a blank request. The origin's query
 * chooses the reply: none sends every byte with a length, a number sends that many bytes, and
 * "chunked" sends every byte with chunked transfer. fetch speaks raw HTTP over a socket, so the
 * header block the proxy itself sends is parsed here.
 */
package tv.iptv.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {

    private HttpServer origin;
    /**
     * JUnit builds a new test instance for each test, so each test gets its own proxy, which
     * tearDown stops.
     */
    private ProxyServer proxy = new ProxyServer();
    private byte[] stream = new byte[30000];

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(stream);
        // Port 0 lets the system choose a free port, which originUrl reads back.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery();
            boolean chunked = "chunked".equals(q);
            int n = q == null || chunked ? stream.length : Integer.parseInt(q);
            // In the JDK server a length of 0 selects chunked transfer.
            ex.sendResponseHeaders(200, chunked ? 0 : n);
            ex.getResponseBody().write(stream, 0, n);
            // Closing the exchange ends the body, so the proxy sees end of stream.
            ex.close();
        });
        origin.start();
    }

    @After
    public void tearDown() {
        proxy.stop();
        origin.stop(0);
    }

    private String originUrl(String query) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + "/live/1.ts" + (query == null ? "" : "?" + query);
    }

    // Fetches as the player does and returns the body (after the header block ending in an empty line).
    private static byte[] fetch(String url) throws Exception {
        URL u = new URL(url);
        try (Socket s = new Socket("127.0.0.1", u.getPort())) {
            s.getOutputStream().write(("GET " + u.getFile() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ASCII"));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) all.write(buf, 0, n);
            byte[] raw = all.toByteArray();
            String head = new String(raw, "ISO-8859-1");
            assertTrue(head, head.startsWith("HTTP/1.1 200"));
            // The body starts right after the first pair of line feeds.
            int body = head.indexOf("\n\n") + 2;
            return Arrays.copyOfRange(raw, body, raw.length);
        }
    }

    /**
     * The counters are static because the proxy works with copies made by copy(), so the test
     * reads the totals from the class instead of from the instance it passed in.
     */
    static class Recorder extends Interceptor {
        static ByteArrayOutputStream seen = new ByteArrayOutputStream();
        static int calls;

        public int getBlockSize() {
            return 188;
        }

        public int intercept(byte[] buffer, int count) {
            calls++;
            seen.write(buffer, 0, count);
            // Setting the inherited stopped flag after the first block is what keeps calls at 1
            // while the whole stream still reaches the client.
            stopped = true;
            return count;
        }

        public Interceptor copy() {
            return new Recorder();
        }
    }

    @Test
    public void fetchesARewrittenUrlAndLetsAnInterceptorSeeTheBytes() throws Exception {
        proxy.start(200, new Recorder());
        String url = proxy.toProxyUrl(originUrl(null));
        // The rewritten form is the proxy's loopback address followed by /http/<origin
        // host:port>/<path>.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/http/127.0.0.1:" + origin.getAddress().getPort() + "/live/1.ts"));
        // A URL that is not plain http is returned unchanged.
        assertEquals("https://a.example/x", proxy.toProxyUrl("https://a.example/x"));

        assertArrayEquals(stream, fetch(url));
        // The interceptor saw the first block as sent, then asked to stop and saw no more.
        assertEquals(1, Recorder.calls);
        byte[] seen = Recorder.seen.toByteArray();
        assertTrue(seen.length > 0);
        // What the interceptor saw is an exact prefix of the stream.
        assertArrayEquals(Arrays.copyOf(stream, seen.length), seen);
    }

    @Test
    public void pauseThrottlesAndResumeRestores() throws Exception {
        proxy.start(200, null);
        proxy.pause();
        long t0 = System.nanoTime();
        assertArrayEquals(Arrays.copyOf(stream, 400), fetch(proxy.toProxyUrl(originUrl("400"))));
        long pausedMs = (System.nanoTime() - t0) / 1000000;
        // 8 bytes per pass and 10 ms after each: 400 bytes take at least 50 passes.
        assertTrue("paused fetch took " + pausedMs + " ms", pausedMs >= 500);

        proxy.resume();
        t0 = System.nanoTime();
        // The full 30000-byte body comes back once the proxy has resumed.
        assertArrayEquals(stream, fetch(proxy.toProxyUrl(originUrl(null))));
        long resumedMs = (System.nanoTime() - t0) / 1000000;
        // Throttled, these 30000 bytes would take over 37 s.
        assertTrue("resumed fetch took " + resumedMs + " ms", resumedMs < 3000);
    }

    @Test
    public void startsAgainAfterStopPassesChunkedBodiesOnAndClosesABlankRequest() throws Exception {
        proxy.start(200, null);
        proxy.stop();
        // The same instance has to start again after stop.
        proxy.start(200, null);
        // Read as the player reads it, through the headers the proxy sends.
        HttpURLConnection c = (HttpURLConnection) new URL(proxy.toProxyUrl(originUrl("chunked"))).openConnection();
        c.setReadTimeout(3000);
        assertArrayEquals(stream, c.getInputStream().readAllBytes());

        // The connection was opened on the rewritten URL, so its port is the proxy's.
        try (Socket s = new Socket("127.0.0.1", c.getURL().getPort())) {
            s.setSoTimeout(3000);
            s.getOutputStream().write("\r\n".getBytes("ASCII"));
            // A request that is only a blank line gets no reply and the connection is closed; the
            // 3 s timeout makes a hang fail the test instead of blocking it.
            assertEquals(-1, s.getInputStream().read());
        }
    }
}

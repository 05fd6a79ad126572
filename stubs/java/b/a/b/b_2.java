// Stand-in for the speed-test library's tester (obfuscated b.a.b.b_2), which no registry serves.
// Written from SettingsFragment.SpeedTestTask: a(listener) registers, a(host, port, uri) downloads
// uri from host:port over HTTP on the calling thread and reports the measured rates, b() ends it.
package b.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class b_2 {
    private a_2 listener;
    private HttpURLConnection connection;
    private volatile boolean stopped;

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(String host, int port, String uri) {
        stopped = false;
        long bytes = 0;
        long start = System.nanoTime();
        try {
            connection = (HttpURLConnection) new URL("http", host, port, uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                listener.a(status, connection.getResponseMessage());
                return;
            }
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[16384];
            long lastTime = start;
            long lastBytes = 0;
            int n;
            while (!stopped && (n = in.read(buffer)) != -1) {
                bytes += n;
                long now = System.nanoTime();
                if (now - lastTime >= 100000000L) {
                    int percent = length > 0 ? (int) (bytes * 100 / length) : 0;
                    listener.b(percent, bitsPerSecond(bytes, now - start), bitsPerSecond(bytes - lastBytes, now - lastTime));
                    lastTime = now;
                    lastBytes = bytes;
                }
            }
            if (!stopped)
                listener.a(100, bitsPerSecond(bytes, System.nanoTime() - start), bytes);
        } catch (IOException e) {
            if (!stopped)
                listener.a(-1, e.toString());
        }
    }

    public void b() {
        stopped = true;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private static float bitsPerSecond(long bytes, long nanos) {
        return nanos > 0 ? bytes * 8f * 1e9f / nanos : 0;
    }
}

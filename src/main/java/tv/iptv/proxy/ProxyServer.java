package tv.iptv.proxy;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;




public class ProxyServer implements Runnable {

    private static final String TAG = ProxyServer.class.getName();
    /**
     * Stays 0 until the first successful start, which asks for any free port; later starts request
     * that same port again.
     */
    private int port = 0;
    private ServerSocket serverSocket;
    /**
     * Volatile because stop clears it from another thread while run loops on it.
     */
    private volatile boolean running = true;
    /**
     * Read by every connection's copy loop to throttle streaming while set.
     */
    private boolean paused = false;
    private Thread serverThread;
    private Interceptor interceptor;
    /**
     * Live connections; every access synchronizes on this list.
     */
    private ArrayList<ProxyConnection> clients = new ArrayList<ProxyConnection>();

    // Rewrites a plain HTTP URL so that it is fetched through this local proxy
    public String toProxyUrl(String url) {
        if (url.startsWith("http://")) {
            return "http://127.0.0.1:" + Integer.toString(port) + "/" + url.replaceFirst("http://", "http/");
        }
        // Any other scheme, https included, is returned unchanged and bypasses the proxy.
        return url;
    }

    public void resume() {
        paused = false;
    }

    public void start(int soTimeout, Interceptor interceptor) {
        paused = false;
        running = true;
        this.interceptor = interceptor;
        try {
            // Binding to the loopback address means only this device can connect; a port of 0 lets
            // the system pick a free one.
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            // accept then throws SocketTimeoutException every soTimeout ms, so run can recheck
            // running; 0 would block without limit.
            serverSocket.setSoTimeout(soTimeout);
            port = serverSocket.getLocalPort();
            Log.d(TAG, "port " + port + " obtained");
        } catch (UnknownHostException e) {
            Log.e(TAG, "Error initializing server", e);
            // On failure, no accept thread is started.
            return;
        } catch (IOException e) {
            Log.e(TAG, "Error initializing server", e);
            return;
        }

        serverThread = new Thread(this);
        serverThread.start();
    }

    public void removeClient(ProxyConnection conn) {
        synchronized (clients) {
            // Called from each connection's own thread when its request ends; removing an absent
            // entry does nothing.
            clients.remove(conn);
        }

    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        // Clearing running first stops the accept loop from registering new clients while the
        // existing ones are shut down.
        running = false;
        closeClients();

        if (serverSocket != null) {
            try {
                // Closing the socket makes a blocked accept throw, so run ends without waiting out
                // the timeout.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        serverSocket = null;

        if (serverThread != null) {
            serverThread.interrupt();

            try {
                // Waits at most 5 s for the accept loop to finish.
                serverThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        serverThread = null;
    }

    public void closeClients() {
        ArrayList<ProxyConnection> connections = new ArrayList<ProxyConnection>();

        synchronized (clients) {
            // A snapshot is taken and the list cleared under the lock, so connections accepted
            // later are not mixed in.
            connections.addAll(clients);
            clients.clear();
            for (ProxyConnection conn : connections) {
                conn.shutdown();
            }
        }

        // Joining happens outside the lock because each connection thread ends by calling
        // removeClient, which needs this same lock. Joining while holding it would make every join
        // wait its full 5 s.
        for (ProxyConnection conn : connections) {
            conn.awaitThread();
        }

        // Streaming starts unthrottled for any later clients.
        paused = false;
    }

    @Override
    public void run() {
        Log.d(TAG, "running Proxy Thread");
        // stop may clear the field while this loop runs; the closed socket then fails accept.
        ServerSocket socket = serverSocket;
        while (running) {

            try {
                // Throws SocketTimeoutException every soTimeout; the exception is ignored so the
                // loop can check running.
                Socket clientSocket = socket.accept();
                if (clientSocket != null) {
                    Log.d(TAG, "client connected");

                    synchronized (clients) {
                        // Rechecked under the lock because stop may have cleared the list since
                        // accept returned; such a late connection would otherwise never be shut
                        // down.
                        if (running) {
                            // Enables keep-alive and a 128 KiB send buffer for the streamed
                            // response.
                            clientSocket.setKeepAlive(true);
                            clientSocket.setSendBufferSize(1024 * 128);

                            // Each connection gets its own copy, so interceptor state is never
                            // shared between streams.
                            ProxyConnection conn = new ProxyConnection(clientSocket, interceptor != null ? interceptor.copy() : null);
                            clients.add(conn);
                            conn.startThread();
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                // This also catches the exception raised once stop closes the socket; the loop
                // then exits because running is false.
                Log.e(TAG, "Error connecting to client", e);
            }

        }
        Log.d(TAG, "Proxy interrupted. Shutting down.");
    }

    /**
     * Serves one client socket on its own thread: one request and one remote fetch, after which
     * the socket is closed.
     */
    protected class ProxyConnection implements Runnable {

        private Socket clientSocket;
        /**
         * The open remote connection, published under this object's monitor so shutdown can
         * disconnect it from another thread.
         */
        private HttpURLConnection connection;
        /**
         * Cleared by shutdown; the copy loop checks it before each read.
         */
        private boolean active = true;
        private Thread thread;
        /**
         * Per-connection interceptor copy; it is set to null for the rest of the stream once it
         * throws or raises stopped.
         */
        private Interceptor interceptor;

        ProxyConnection(Socket clientSocket, Interceptor interceptor) {
            this.clientSocket = clientSocket;
            this.interceptor = interceptor;
        }

        private class ProxyRequest {
            String url;
            String method;
        }

        private HttpURLConnection openConnection(String url, String method) {
            HttpURLConnection connection = null;
            try {

                if (!url.startsWith("http/")) {
                    Log.i(TAG, "Can't download URL " + url);
                    return null;
                }
                URL u = new URL(url.replaceFirst("http/", "http://"));
                // The rebuilt URL must still use the http scheme.
                if (!"http".equalsIgnoreCase(u.getProtocol())) {
                    Log.i(TAG, "Can't download URL " + url);
                    return null;
                }
                // Nothing is sent yet; the request goes out when handleRequest asks for the
                // response code.
                connection = (HttpURLConnection) u.openConnection();
                if (connection != null) {
                    connection.setDoInput(true);
                    connection.setRequestMethod(method);
                    connection.setUseCaches(false);
                }
            } catch (Exception e) {
                Log.i(TAG, "Can't download URL " + url + ", " + e.getLocalizedMessage());
                // Any failure maps to null, which handleRequest answers with a 404.
                connection = null;
            }
            return connection;
        }

        private ProxyRequest readRequest(Socket clientSocket) {
            ProxyRequest proxyRequest = null;
            try {
                InputStream is = clientSocket.getInputStream();
                // Only the request line is read; the client's headers and any body are ignored and
                // not forwarded.
                String line = new BufferedReader(new InputStreamReader(is), 8192).readLine();
                if (line == null) {
                    Log.i(TAG, "Proxy client closed connection without a request.");
                } else {
                    StringTokenizer st = new StringTokenizer(line);
                    String method = st.nextToken();
                    String uri = st.nextToken();
                    Log.d(TAG, uri);
                    // For example, "GET /http/host/a.ts HTTP/1.1" gives method GET and url
                    // "http/host/a.ts" after the leading slash is dropped.
                    String url = uri.substring(1);
                    Log.d(TAG, url);

                    proxyRequest = new ProxyRequest();
                    proxyRequest.url = url;
                    proxyRequest.method = method;
                }
            } catch (IOException | NoSuchElementException e) {
                Log.e(TAG, "Error parsing request", e);
            }

            return proxyRequest;
        }

        private void handleRequest(ProxyRequest request, Socket clientSocket) {
            if (request != null) {

                Log.d(TAG, "processing");
                HttpURLConnection connection = openConnection(request.url, request.method);
                synchronized (this) {
                    // Published before active is checked, so a later shutdown can always reach and
                    // disconnect it.
                    this.connection = connection;
                }

                // If shutdown has already run, it has closed the client socket, so nothing more is
                // done.
                if (!active) {
                    return;
                }

                if (connection == null) {
                    try {
                        // A bare 404 with no body is sent when the URL was rejected or could not
                        // be opened.
                        String error = "HTTP/1.0 404 Not Found\r\n" + "\r\n";
                        clientSocket.getOutputStream().write(error.getBytes("ASCII"));
                        clientSocket.close();
                    } catch (IOException e) {
                    }
                } else {
                    Log.d(TAG, "downloading...");

                    boolean intercept = true;

                    try {
                        // An error status has its body on the error stream and is passed on too.
                        InputStream connectionIs = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        Log.d(TAG, "reading headers");
                        StringBuilder headers = new StringBuilder();
                        // The entry with a null key holds the status line, so the response is
                        // passed on with its original status first.
                        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                            if (header.getKey() == null) {
                                String value = TextUtils.join(";", header.getValue());
                                headers.append(value).append("\n");
                            } else if (!"Transfer-Encoding".equalsIgnoreCase(header.getKey())) {
                                // The body is passed on as the connection decodes it, so a chunked
                                // transfer encoding is not.
                                headers.append(header.getKey()).append(": ").append(TextUtils.join(";", header.getValue()))
                                        .append("\n");
                            }
                        }
                        // A blank line ends the header block before the body follows.
                        headers.append("\n");

                        Log.d(TAG, "headers done:\n" + headers.toString());

                        int bytesRead = 0;
                        try {
                            // Encoded with the platform default charset.
                            byte[] headerBytes = headers.toString().getBytes();

                            Log.d(TAG, "writing to client");
                            clientSocket.getOutputStream().write(headerBytes, 0, headerBytes.length);

                            // Block length is a multiple of the interceptor's block size
                            int blockLen = 1024 * 8;
                            if (interceptor != null) {
                                // 1024 / size is integer division. For example, a block size of
                                // 188 gives 5 * 188 * 8 = 7520 bytes, a multiple of 188. Without
                                // an interceptor the buffer is 8192 bytes.
                                blockLen = (int) Math.ceil(1024 / interceptor.getBlockSize()) * interceptor.getBlockSize() * 8;
                            }

                            byte[] buffer = new byte[blockLen];

                            // While paused, each read asks for at most 8 bytes. The loop ends at
                            // EOF (-1) or once shutdown clears active.
                            while (active && (bytesRead = connectionIs.read(buffer, 0, (paused ? 8 : buffer.length))) != -1) {
                                if (intercept && interceptor != null) {
                                    try {
                                        // A negative return stops interception for this stream,
                                        // but the chunk is still forwarded.
                                        if (interceptor.intercept(buffer, bytesRead) < 0) {
                                            intercept = false;
                                            Log.e(TAG, "Interceptor Stop");
                                        }
                                    } catch (Exception e) {
                                        // An exception drops the interceptor for the rest of the
                                        // stream; the chunk is still sent.
                                        intercept = false;
                                        Log.e(TAG, "Interceptor error " + e.getMessage(), e);
                                        interceptor = null;
                                    }

                                    // stopped is read after every intercepted chunk, so the
                                    // interceptor can end its own use.
                                    if (interceptor != null && interceptor.stopped) {
                                        intercept = false;
                                        Log.e(TAG, "Stop interceptor by request");
                                        interceptor = null;
                                    }
                                }
                                // Whatever the buffer holds after intercept is what the client
                                // receives.
                                clientSocket.getOutputStream().write(buffer, 0, bytesRead);
                                int amount = 0;
                                // While paused there is at most one 10 ms sleep per chunk, so with
                                // 8-byte reads the stream runs at no more than about 800 bytes per
                                // second.
                                while (paused && active && amount < 1) {
                                    amount++;
                                    Thread.sleep(10);
                                }
                            }
                            // bytesRead is -1 at EOF, or the size of the last chunk if active was
                            // cleared.
                            Log.i(TAG, "Stopped because EOF " + Integer.toString(bytesRead));
                        } catch (Exception e) {
                            // A client disconnect, a shutdown closing either side, or an
                            // interrupted sleep ends the copy here.
                            Log.e("", e.getMessage(), e);
                        } finally {
                            if (connectionIs != null) {
                                connectionIs.close();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("", e.getMessage(), e);
                    }

                    try {
                        // The client socket is closed after every response, so each connection
                        // carries exactly one request.
                        clientSocket.close();
                    } catch (IOException e) {
                    }
                    Log.d(TAG, "request processed");
                }
            } else {
                try {
                    // With no parsable request, the socket is simply closed.
                    clientSocket.close();
                } catch (IOException e) {
                }
            }
        }

        public void startThread() {
            thread = new Thread(this);
            thread.start();
        }

        public void shutdown() {
            // Clearing active first lets the copy loop stop at its next check, even if the closes
            // below fail.
            active = false;

            if (clientSocket != null) {
                try {
                    // Closing the socket makes a pending write to the client fail.
                    clientSocket.close();
                } catch (IOException e) {
                }
            }

            synchronized (this) {
                if (connection != null) {
                    // Disconnecting makes a pending read from the remote stream fail.
                    connection.disconnect();
                    connection = null;
                }
            }

            if (thread != null) {
                // The interrupt wakes the copy loop if it is sleeping while paused, ending the
                // stream.
                thread.interrupt();
            }
        }

        public void awaitThread() {
            if (thread != null) {
                try {
                    // Waits up to 5 s; the fields are cleared afterward even if the thread is
                    // still running.
                    thread.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            clientSocket = null;
            thread = null;
        }


        @Override
        public void run() {
            // Handles the whole request on this thread, then unregisters from the server's list;
            // if closeClients already cleared it, removal does nothing.
            handleRequest(readRequest(clientSocket), clientSocket);
            removeClient(this);
        }

    }

}

// Stand-in for AndroidVideoCache's HttpProxyCacheServer (library not served): a loopback HTTP server
// on 127.0.0.1. A request for a proxy URL downloads the source into the cache folder
// (<cacheDir>/video-cache, file named by Md5FileNameGenerator) if it is not there yet, then serves
// the file, with Range support. A fully cached URL is handed out as a file:// URI instead.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.Md5FileNameGenerator;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final String TEMP_SUFFIX = ".download";

    private final File cacheRoot;
    private final int maxCacheFilesCount;
    private final Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
    private final ServerSocket serverSocket;
    private final ExecutorService clientExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "video-cache-client");
            thread.setDaemon(true);
            return thread;
        }
    });
    // Client sockets and downloads in use per source URL; shutdown(url) closes them.
    private final Map<String, Set<Closeable>> openResources = new HashMap<>();
    private final Map<String, Object> downloadLocks = new HashMap<>();

    private HttpProxyCacheServer(File cacheRoot, int maxCacheFilesCount) {
        this.cacheRoot = cacheRoot;
        this.maxCacheFilesCount = maxCacheFilesCount;
        cacheRoot.mkdirs();

        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "cannot start the proxy server", e);
        }
        serverSocket = socket;
        if (socket != null) {
            Thread acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptClients();
                }
            }, "video-cache-proxy");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
    }

    /**
     * A file:// URI when the whole video is cached, else the proxy URL.
     *
     * @throws ProxyCacheException when the proxy server could not be started
     */
    public String getProxyUrl(String url) throws ProxyCacheException {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        if (serverSocket == null) {
            // The library returns the source URL unchanged when its proxy is not running, rather
            // than throwing.
            throw new ProxyCacheException("proxy server is not running");
        }
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ProxyCacheException("cannot encode " + url, e);
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    /**
     * Stops the download and the client connections of this URL; a partly downloaded file is
     * dropped.
     */
    public void shutdown(String url) {
        List<Closeable> resources;
        synchronized (openResources) {
            Set<Closeable> open = openResources.remove(url);
            resources = open == null ? new ArrayList<Closeable>() : new ArrayList<>(open);
        }
        for (Closeable resource : resources) {
            closeQuietly(resource);
        }
    }

    private File cacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url));
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                clientExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        serveClient(socket);
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "accept failed", e);
            }
        }
    }

    private void serveClient(Socket socket) {
        String url = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String[] requestLine = String.valueOf(reader.readLine()).split(" ");
            if (requestLine.length < 2 || !requestLine[1].startsWith("/")) {
                throw new IOException("bad request " + Arrays.toString(requestLine));
            }
            String method = requestLine[0];
            url = URLDecoder.decode(requestLine[1].substring(1), "UTF-8");

            long rangeStart = -1;
            long rangeEnd = -1;
            String header;
            while ((header = reader.readLine()) != null && !header.isEmpty()) {
                if (header.toLowerCase().startsWith("range:")) {
                    // Range: bytes=<start>-[<end>]
                    String range = header.substring(header.indexOf('=') + 1).trim();
                    int dash = range.indexOf('-');
                    rangeStart = Long.parseLong(range.substring(0, dash).trim());
                    String end = range.substring(dash + 1).trim();
                    // The end position is honoured here; the library reads only a Range header's
                    // start and sends from there to the end of the file.
                    rangeEnd = end.isEmpty() ? -1 : Long.parseLong(end);
                }
            }

            register(url, socket);
            // The whole source is downloaded before any byte is served, where the library streams
            // bytes to the player while still caching them, so playback here waits for the full
            // download.
            File file = cachedFile(url);
            serveFile(socket.getOutputStream(), method, url, file, rangeStart, rangeEnd);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "proxy request for " + url + " failed", e);
        } finally {
            if (url != null) {
                unregister(url, socket);
            }
            closeQuietly(socket);
        }
    }

    private void serveFile(OutputStream out, String method, String url, File file, long rangeStart, long rangeEnd) throws IOException {
        long length = file.length();
        boolean partial = rangeStart >= 0;
        long from = partial ? rangeStart : 0;
        long to = partial && rangeEnd >= 0 ? Math.min(rangeEnd, length - 1) : length - 1;
        if (partial && from >= length) {
            out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            return;
        }

        String path = Uri.parse(url).getPath();
        String contentType = path == null ? null : URLConnection.guessContentTypeFromName(path);
        StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        head.append("Content-Length: ").append(to - from + 1).append("\r\n");
        if (partial) {
            head.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));

        if (!"HEAD".equals(method)) {
            InputStream in = new FileInputStream(file);
            try {
                long skipped = 0;
                while (skipped < from) {
                    skipped += in.skip(from - skipped);
                }
                byte[] buffer = new byte[64 * 1024];
                long remaining = to - from + 1;
                int read;
                while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            } finally {
                in.close();
            }
        }
        out.flush();
    }

    /**
     * The cache file of the URL, downloaded first if missing. One download per URL at a time.
     */
    private File cachedFile(String url) throws IOException {
        File file = cacheFile(url);
        Object lock;
        synchronized (downloadLocks) {
            lock = downloadLocks.get(url);
            if (lock == null) {
                lock = new Object();
                downloadLocks.put(url, lock);
            }
        }
        synchronized (lock) {
            if (!file.exists()) {
                download(url, file);
            }
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    private void download(String url, File file) throws IOException {
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        Closeable disconnect = new Closeable() {
            @Override
            public void close() {
                connection.disconnect();
            }
        };
        register(url, disconnect);
        boolean done = false;
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            done = temp.renameTo(file);
            if (!done) {
                throw new IOException("cannot move " + temp + " to " + file);
            }
        } finally {
            unregister(url, disconnect);
            connection.disconnect();
            if (!done) {
                temp.delete();
            }
        }
        trimCache();
    }

    // Keeps the maxCacheFilesCount most recently used files.
    private void trimCache() {
        File[] files = cacheRoot.listFiles();
        if (files == null) {
            return;
        }
        List<File> cached = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && !f.getName().endsWith(TEMP_SUFFIX)) {
                cached.add(f);
            }
        }
        Collections.sort(cached, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = maxCacheFilesCount; i < cached.size(); i++) {
            cached.get(i).delete();
        }
    }

    private void register(String url, Closeable resource) {
        synchronized (openResources) {
            Set<Closeable> open = openResources.get(url);
            if (open == null) {
                open = new HashSet<>();
                openResources.put(url, open);
            }
            open.add(resource);
        }
    }

    private void unregister(String url, Closeable resource) {
        synchronized (openResources) {
            Set<Closeable> open = openResources.get(url);
            if (open != null) {
                open.remove(resource);
                if (open.isEmpty()) {
                    openResources.remove(url);
                }
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }

    public static final class Builder {

        private final File cacheRoot;
        /**
         * Left at this value nothing is trimmed; the library's default instead caps the cache at
         * 512 MB in total.
         */
        private int maxCacheFilesCount = Integer.MAX_VALUE;

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, maxCacheFilesCount);
        }
    }
}

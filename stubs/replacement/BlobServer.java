// Replacement for Azure Blob Storage (not served), used by tests and the start command: a loopback
// HTTP server keeping containers and block blobs in memory, answering the REST calls azure-storage's
// CloudBlobContainer.exists/create/uploadPermissions and CloudBlockBlob.upload* make, and GET of a blob.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class BlobServer {
    /** The account name in every path: http://127.0.0.1:PORT/ACCOUNT/container/blob. */
    public static final String ACCOUNT = "lovely";

    private final Set<String> containers = ConcurrentHashMap.newKeySet();
    /** Blob bytes by "container/name" (each upload is one Put Blob: the client's stories stay under its 32 MB single-put size). */
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final int port;
    private HttpServer server;

    public BlobServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + ACCOUNT + "/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The blob endpoint the app's storage setting names. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + ACCOUNT;
    }

    /** The bytes of a stored blob ("container/name"), or null. */
    public byte[] blob(String path) {
        return blobs.get(path);
    }

    private void serve(HttpExchange ex) throws IOException {
        // Requests are served without checking an Authorization header or shared-key signature,
        // unlike Azure Storage, which rejects unsigned requests to a private account.
        String path = java.net.URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").substring(ACCOUNT.length() + 2);
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String method = ex.getRequestMethod();
        byte[] body = Http.readAll(ex.getRequestBody());
        int slash = path.indexOf('/');
        String container = slash < 0 ? path : path.substring(0, slash);
        if (query.contains("restype=container")) {
            if (query.contains("comp=acl")) {
                // Get and Set Container ACL both only report whether the container exists in this
                // stub, and no access level is stored, unlike Azure, which keeps and returns the
                // container's access policy.
                send(ex, containers.contains(container) ? 200 : 404, "ContainerNotFound", null);
            } else if (method.equals("PUT")) {
                if (containers.add(container)) send(ex, 201, null, null);
                else send(ex, 409, "ContainerAlreadyExists", null);
            } else {
                send(ex, containers.contains(container) ? 200 : 404, "ContainerNotFound", null);
            }
            return;
        }
        if (!containers.contains(container)) {
            send(ex, 404, "ContainerNotFound", null);
            return;
        }
        if (method.equals("PUT")) {
            // Any blob PUT stores the body as the whole blob, whatever its query, unlike Azure,
            // where a comp=block Put Block stages a block and Put Blob needs an x-ms-blob-type
            // header.
            blobs.put(path, body);
            send(ex, 201, null, null);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] blob = blobs.get(path);
            if (blob == null) send(ex, 404, "BlobNotFound", null);
            else send(ex, 200, null, method.equals("GET") ? blob : null);
        } else {
            send(ex, 405, "UnsupportedHttpVerb", null);
        }
    }

    /** Answers with the headers the storage client reads; an error code also goes in the XML error body. */
    private static void send(HttpExchange ex, int status, String errorCode, byte[] content) throws IOException {
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        String now = rfc1123.format(new Date());
        ex.getResponseHeaders().set("Date", now);
        ex.getResponseHeaders().set("Last-Modified", now);
        ex.getResponseHeaders().set("ETag", "\"0x" + Long.toHexString(System.nanoTime()) + "\"");
        ex.getResponseHeaders().set("x-ms-request-id", Long.toHexString(System.nanoTime()));
        ex.getResponseHeaders().set("x-ms-version", "2019-02-02");
        byte[] bytes = content;
        if (status >= 300) {
            ex.getResponseHeaders().set("x-ms-error-code", errorCode);
            ex.getResponseHeaders().set("Content-Type", "application/xml");
            bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + errorCode
                    + "</Code><Message>" + errorCode + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        } else if (content != null) {
            ex.getResponseHeaders().set("x-ms-blob-type", "BlockBlob");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (bytes == null || head) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}

// Part of the shop's replacement servers: an HTTP server on a loopback port serving each exchange on
// its own thread, so that long polls can wait on this object's monitor until stop() wakes them.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class LoopbackServer {
    private final int port;
    private volatile HttpServer server;
    private ExecutorService executor;

    LoopbackServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
        synchronized (this) {
            closing();
            notifyAll();
        }
        if (executor != null) executor.shutdownNow();
    }

    boolean running() {
        return server != null;
    }

    /** The port it listens on (a free one when started on 0). */
    int boundPort() {
        return server.getAddress().getPort();
    }

    /** Called under the monitor as stop() wakes the waiting polls. */
    void closing() {
    }

    abstract void serve(HttpExchange ex) throws IOException;
}

/*
 * Stand-in for the licence server, which cannot be had here. It answers every request, the
 * /register and /state calls that license.LicenseChecker makes among them, with 403 Forbidden:
 * it unlocks nothing and starts no trial.
 * Start: java stubs/LicenseServerStub.java [port]   (default 8765, on this machine only)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LicenseServerStub {
    private LicenseServerStub() {
    }

    /** Starts the server on port (0 picks a free one); getAddress().getPort() tells which. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Licence server stand-in refusing on port " + server.getAddress().getPort());
    }
}

/*
 * Stand-in for the game's backend server, which is not rebuilt here. A small https server on
 * 127.0.0.1:443 that answers every request under /api/v3/ with 200 and the request's own body.
 * Its key and certificate are in stubs/backend.p12, given as the default key and trust store;
 * stubs/hosts points backend.example at this machine.
 */
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

public final class Backend {
    private Backend() {
    }

    public static HttpsServer start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/v3/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}

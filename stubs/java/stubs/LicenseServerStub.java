package stubs;

// Stands in for the licence server: HTTP on 127.0.0.1; it reads the key a client sends
// ("key=...") and always refuses it.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
    final HttpServer server;

    public LicenseServerStub(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = body.startsWith("key=") ? java.net.URLDecoder.decode(body.substring(4), StandardCharsets.UTF_8) : "";
            byte[] b = (key.length() > 0 ? "no,key not valid: " + key : "no,no key").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** Args: port. */
    public static void main(String[] args) throws Exception {
        LicenseServerStub s = new LicenseServerStub(Integer.parseInt(args[0]));
        System.out.println("licence server stub on 127.0.0.1:" + s.port());
    }
}

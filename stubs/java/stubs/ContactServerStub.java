package stubs;

// Stands in for the contact server and the geo server: HTTP on 127.0.0.1. POST /contacts with
// "name,name,..." answers "name:status,..." for the asked names it holds (GET: all of them);
// GET /geo answers the location of the asking address from its table ("unknown" when missing).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactServerStub {
    /** Contact name to status. */
    public final Map<String, String> contacts = new ConcurrentHashMap<>();
    /** Client address to location. */
    public final Map<String, String> locations = new ConcurrentHashMap<>();
    final HttpServer server;

    public ContactServerStub(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/contacts", this::contacts);
        server.createContext("/geo", ex -> reply(ex, locations.getOrDefault(ex.getRemoteAddress().getAddress().getHostAddress(), "unknown")));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    void contacts(HttpExchange ex) throws java.io.IOException {
        String asked = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        StringBuilder sb = new StringBuilder();
        for (String n : asked.length() > 0 ? asked.split(",") : contacts.keySet().toArray(new String[0])) {
            String st = contacts.get(n.trim());
            if (st != null) {
                sb.append(sb.length() > 0 ? "," : "").append(n.trim()).append(':').append(st);
            }
        }
        reply(ex, sb.toString());
    }

    static void reply(HttpExchange ex, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length > 0 ? b.length : -1);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Args: port, then "name=status" contacts and "geo:address=location" entries. */
    public static void main(String[] args) throws Exception {
        ContactServerStub s = new ContactServerStub(Integer.parseInt(args[0]));
        for (int k = 1; k < args.length; k++) {
            String[] kv = args[k].split("=", 2);
            if (kv[0].startsWith("geo:")) {
                s.locations.put(kv[0].substring(4), kv[1]);
            } else {
                s.contacts.put(kv[0], kv[1]);
            }
        }
        System.out.println("contact server stub on 127.0.0.1:" + s.port());
    }
}

package stubs;

// Stands in for an HTTPS proxy: a TLS listener on a loopback address taking "CONNECT host:port". Without
// valid credentials it answers 407 with a Basic or a Digest (RFC 2617, MD5, qop=auth) challenge;
// it checks the Proxy-Authorization it is given, and on success answers 200 and relays the bytes
// inside its TLS connection to and from the target over plain TCP.

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyStub {
    /** Tunnels opened, and requests refused although they carried credentials. */
    public final AtomicInteger accepted = new AtomicInteger();
    public final AtomicInteger rejected = new AtomicInteger();
    final ServerSocket server;
    final String user;
    final String password;
    final boolean digest;
    final Set<String> nonces = ConcurrentHashMap.newKeySet();

    public ProxyStub(String host, int port, String user, String password, boolean digest) throws Exception {
        server = TunnelStub.listen(host, port, true);
        this.user = user;
        this.password = password;
        this.digest = digest;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> handle(s));
                } catch (Exception e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (Exception e) {
        }
    }

    void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder();
            int c;
            while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
                head.append((char) c);
            }
            // Only CONNECT is served: any other request, such as a GET with an absolute URI, gets
            // 400, where a forwarding HTTP proxy would relay it.
            Matcher req = Pattern.compile("^CONNECT (\\S+):(\\d+) HTTP").matcher(head);
            Matcher auth = Pattern.compile("(?im)^Proxy-Authorization:[ \\t]*([^\\r\\n]*)").matcher(head);
            if (!req.find()) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.close();
                return;
            }
            if (!auth.find() || !valid(auth.group(1))) {
                if (auth.find(0)) {
                    rejected.incrementAndGet();
                }
                String nonce = Long.toHexString(TunnelStub.rnd.nextLong());
                nonces.add(nonce);
                String ch = digest ? "Digest realm=\"stub\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"op1\"" : "Basic realm=\"stub\"";
                out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: " + ch + "\r\nContent-Length: 0\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                s.close();
                return;
            }
            Socket t = new Socket(req.group(1), Integer.parseInt(req.group(2)));
            accepted.incrementAndGet();
            out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            daemon(() -> pump(t, s));
            pump(s, t);
        } catch (Exception e) {
            try {
                s.close();
            } catch (Exception x) {
            }
        }
    }

    static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) >= 0) {
                out.write(b, 0, n);
                out.flush();
            }
        } catch (Exception e) {
        }
        try {
            from.close();
            to.close();
        } catch (Exception e) {
        }
    }

    /** Checks a Proxy-Authorization value against the user, password and the nonces given out. */
    boolean valid(String a) throws Exception {
        if (!digest) {
            // Basic credentials must match this string exactly, so a scheme sent as "basic" is
            // refused, although HTTP treats auth scheme names case-insensitively.
            return a.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (!a.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(a);
        while (m.find()) {
            p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
        if (!user.equals(p.get("username")) || !nonces.contains(p.getOrDefault("nonce", "")) || !"stub".equals(p.get("realm"))) {
            return false;
        }
        String ha1 = SipServerStub.md5(user + ":stub:" + password);
        String ha2 = SipServerStub.md5("CONNECT:" + p.getOrDefault("uri", ""));
        String expect = "auth".equals(p.get("qop"))
                ? SipServerStub.md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                : SipServerStub.md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expect.equals(p.get("response"));
    }

    /** Args: host port user password [digest]. */
    public static void main(String[] args) throws Exception {
        ProxyStub s = new ProxyStub(args[0], Integer.parseInt(args[1]), args[2], args[3], args.length > 4 && args[4].equals("digest"));
        System.out.println("proxy stub on " + args[0] + ":" + s.port());
        Thread.currentThread().join();
    }
}

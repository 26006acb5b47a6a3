package stubs;

// Stands in for the tunnel server of transport modes 3, 4 and 5: a TLS listener on 127.0.0.1
// (plain TCP when it sits behind the proxy stand-in). It speaks the phone's tunnel format: it
// takes the phone's key packet and XOR-ed SIP, answers with its own key packet, XORs what it
// sends with its key, codes and marker-frames each packet (a first answer may go as the body of
// an HTTP response), and answers each SIP request but ACK with the SIP stand-in's 200 OK (to INVITE
// with a To-tag and an SDP answer).

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelStub {
    static final byte[] KEY_TAG = {(byte) 0xF3, 0x4B, 0x59, (byte) 0xC1};
    static final byte[] CODE_TAG = {0x11, (byte) 0xE4, 0x5C, (byte) 0xA7};
    static final byte[] MARK = {(byte) 0xA5, (byte) 0x9A, (byte) 0xC3, 0x5E, (byte) 0xF0}; // start byte, xor 2..5
    static final Random rnd = new Random();

    /** What the phone sent: SIP messages, "KEY n" for its key packets, "PONG:text" for keepalive answers. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final ServerSocket server;
    final boolean httpFirst;
    volatile Conn conn = null;

    /**
     * @param httpFirst the first answer on a connection goes as the body of an HTTP response (phone in mode 0)
     */
    public TunnelStub(int port, boolean tls, boolean httpFirst) throws Exception {
        server = listen("127.0.0.1", port, tls);
        this.httpFirst = httpFirst;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    conn = c;
                    Thread r = new Thread(c::read);
                    r.setDaemon(true);
                    r.start();
                } catch (Exception e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** A listener on host with the test key store (/stubs/localhost.p12) when tls. */
    static ServerSocket listen(String host, int port, boolean tls) throws Exception {
        if (!tls) {
            return new ServerSocket(port, 50, InetAddress.getByName(host));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = TunnelStub.class.getResourceAsStream("/stubs/localhost.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
            if (conn != null) {
                conn.s.close();
            }
        } catch (Exception e) {
        }
    }

    /** A coded item: tag, XOR byte, 2-byte length, the data XOR-ed. */
    public static byte[] code(byte[] p) {
        byte k = (byte) (1 + rnd.nextInt(255));
        byte[] c = new byte[p.length + 7];
        System.arraycopy(CODE_TAG, 0, c, 0, 4);
        c[4] = k;
        c[5] = (byte) (p.length >> 8);
        c[6] = (byte) p.length;
        for (int i = 0; i < p.length; i++) {
            c[i + 7] = (byte) (p[i] ^ k);
        }
        return c;
    }

    /** A packet as sent in the stream: coded (a media packet keeps its leading 'g' plain), then a marker. */
    public static byte[] frame(byte[] p) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int g = (p.length > 0 && p[0] == 'g') ? 1 : 0;
        b.write(p, 0, g);
        b.writeBytes(code(java.util.Arrays.copyOfRange(p, g, p.length)));
        byte r = (byte) rnd.nextInt(256);
        b.writeBytes(new byte[] {MARK[0], r, (byte) (r ^ MARK[1]), (byte) (r ^ MARK[2]), (byte) (r ^ MARK[3]), (byte) (r ^ MARK[4])});
        return b.toByteArray();
    }

    /** Sends the packets framed, in one write, on the latest connection. */
    public void send(byte[]... packets) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            b.writeBytes(frame(p));
        }
        conn.write(b.toByteArray());
    }

    /** Sends bytes as they are (XOR-ed when the phone uses a key). */
    public void sendRaw(byte[] data) throws Exception {
        conn.write(data);
    }

    /** Sends a keepalive and expects the phone's answer. */
    public void keepalive(String ka) throws Exception {
        conn.pongs++;
        conn.write(ka.getBytes(StandardCharsets.ISO_8859_1));
    }

    class Conn {
        final Socket s;
        final OutputStream out;
        byte key = 0; // this server's key, once the phone sent its own
        int phoneKey = 0;
        int phoneKeys = 0;
        volatile int pongs = 0;
        boolean first = true;
        ByteArrayOutputStream held = null; // writes wait until the phone answered our key packet

        Conn(Socket s) throws Exception {
            this.s = s;
            out = s.getOutputStream();
        }

        synchronized void write(byte[] data) throws Exception {
            byte[] b = data.clone();
            for (int i = 0; i < b.length; i++) {
                b[i] ^= key;
            }
            if (held != null) {
                held.writeBytes(b);
            } else {
                out.write(b);
                out.flush();
            }
        }

        void read() {
            try {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[20000];
                int len = 0;
                int n;
                while ((n = in.read(buf, len, buf.length - len)) >= 0) {
                    len += n;
                    int used;
                    while (len > 0 && (used = take(buf, len)) > 0) {
                        System.arraycopy(buf, used, buf, 0, len - used);
                        len -= used;
                    }
                    if (len == buf.length) {
                        len = 0; // nothing this stand-in can read
                    }
                }
            } catch (Exception e) {
            }
        }

        /** Takes one key packet, keepalive answer or SIP message from the start of b; 0 when incomplete. */
        int take(byte[] b, int len) throws Exception {
            if (len >= 7 && b[1] == KEY_TAG[0] && b[2] == KEY_TAG[1] && b[3] == KEY_TAG[2] && b[4] == KEY_TAG[3]
                    && b[6] == (byte) (b[0] ^ b[5] ^ 0x5A)) {
                phoneKey = (b[5] & 0x0F) == 3 ? (byte) (b[0] + 7) : b[0];
                received.add("KEY " + phoneKey);
                synchronized (this) {
                    if (++phoneKeys == 1) {
                        key = (byte) (1 + rnd.nextInt(127));
                        byte[] k = {(byte) (key - 7), KEY_TAG[0], KEY_TAG[1], KEY_TAG[2], KEY_TAG[3], 0x13, 0};
                        k[6] = (byte) (k[0] ^ 0x13 ^ 0x5A);
                        out.write(k);
                        out.flush();
                        held = new ByteArrayOutputStream();
                    } else if (held != null) {
                        out.write(held.toByteArray());
                        out.flush();
                        held = null;
                    }
                }
                return 7;
            }
            String t = new String(b, 0, len, StandardCharsets.ISO_8859_1);
            if (pongs > 0 && (t.startsWith("  \r\n") || t.startsWith("\r\n"))) {
                pongs--;
                String p = t.substring(0, t.indexOf('\n') + 1);
                received.add("PONG:" + p);
                return p.length();
            }
            byte[] d = new byte[len];
            for (int i = 0; i < len; i++) {
                d[i] = (byte) (b[i] ^ phoneKey);
            }
            t = new String(d, StandardCharsets.ISO_8859_1);
            int h = t.indexOf("\r\n\r\n");
            if (h < 0) {
                return 0;
            }
            Matcher m = Pattern.compile("(?im)^(content-length|l)\\s*:\\s*(\\d+)").matcher(t.substring(0, h));
            int total = h + 4 + (m.find() ? Integer.parseInt(m.group(2)) : 0);
            if (total > len) {
                return 0;
            }
            String msg = t.substring(0, total);
            received.add(msg);
            if (!msg.startsWith("SIP/")) {
                answer(msg);
            }
            return total;
        }

        /** 200 OK for a SIP request but ACK, as the SIP stand-in answers it: to INVITE with a To-tag and an SDP answer. */
        void answer(String req) throws Exception {
            if (req.startsWith("ACK ")) {
                return;
            }
            int h = req.indexOf("\r\n\r\n");
            boolean invite = req.startsWith("INVITE ");
            String ok = SipServerStub.response(req.substring(0, h).split("\r\n"), "200 OK", invite ? UUID.randomUUID().toString().substring(0, 8) : "",
                    invite ? "Content-Type: application/sdp\r\n" : "", invite ? SipServerStub.answer(req.substring(h + 4)) : "");
            byte[] p = ok.getBytes(StandardCharsets.ISO_8859_1);
            if (httpFirst && first) {
                byte[] body = code(p);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.writeBytes(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                b.writeBytes(body);
                write(b.toByteArray());
            } else {
                write(frame(p));
            }
            first = false;
        }
    }

    /** Args: port [plain] [http] ("plain": TCP behind the proxy; "http": first answer as an HTTP body). */
    public static void main(String[] args) throws Exception {
        String opts = String.join(" ", args);
        TunnelStub s = new TunnelStub(Integer.parseInt(args[0]), !opts.contains("plain"), opts.contains("http"));
        System.out.println("tunnel server stub on 127.0.0.1:" + s.port());
        while (true) {
            System.out.println(s.received.take());
        }
    }
}

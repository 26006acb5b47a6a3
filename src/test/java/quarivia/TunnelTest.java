/*
 * Exercises the tunnel transports of TlsConnection against TunnelStub, which plays the far end,
 * and ProxyStub, an authenticating proxy in front of it. Each test builds a PhoneCore in a given
 * transport mode and registers through register(). It then checks what the stub received, what
 * reached the recording session as SIP text and what reached the recording endpoint as media.
 * Connections and stubs are closed in finally blocks so a failed check leaves no listeners or
 * threads behind.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.ProxyStub;
import stubs.TunnelStub;

class TunnelTest {

    /**
     * The body is empty, so the header ends in "Content-Length: 0"; tests rewrite its tail "th: 0"
     * to fit a body.
     */
    static final String REG = "REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TLS 127.0.0.1;branch=z9hG4bK1\r\n"
            + "From: <sip:100@127.0.0.1>;tag=1\r\nTo: <sip:100@127.0.0.1>\r\nCall-ID: c1\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";

    static class RecSession extends Session {
        final BlockingQueue<String> sip = new LinkedBlockingQueue<>();

        RecSession(PhoneCore core) {
            super(core);
        }

        @Override
        boolean processPacket(String host, int port, byte[] buf, int len, int localPort, int transport, Endpoint ep, Object extra,
                TlsConnection conn) {
            // ISO-8859-1 maps each byte to one char and back, so these strings compare byte for
            // byte with b() output.
            sip.add(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
            return true;
        }
    }

    static class RecEndpoint extends Endpoint {
        final BlockingQueue<String> media = new LinkedBlockingQueue<>();

        RecEndpoint(Session s) {
            super(s);
        }

        @Override
        boolean receivePacket(String host, int port, byte[] buf, int len, int channel, InetSocketAddress from, boolean tunnel) {
            // Keeps only the first len bytes, rendered as Arrays.toString so tests compare against
            // expected arrays by string.
            media.add(Arrays.toString(Arrays.copyOf(buf, len)));
            return true;
        }
    }

    static PhoneCore core(int mode) {
        PhoneCore core = new PhoneCore();
        core.transportMode = mode;
        // xorMode is static, so this setting is shared by every core in the JVM.
        PhoneCore.xorMode = 1;
        return core;
    }

    /** Connects and sends the REGISTER; returns the connection once the 200 OK came back. */
    static TlsConnection register(RecSession s, RecEndpoint ep, int port) throws Exception {
        TlsConnection conn = new TlsConnection(s);
        byte[] reg = REG.getBytes(StandardCharsets.ISO_8859_1);
        // The endpoint goes along so media arriving through the tunnel has a receiver.
        conn.startSend("127.0.0.1", port, reg, reg.length, ep, false, 5000);
        // Waits up to ten seconds for the registrar's answer.
        String ok = s.sip.poll(10, TimeUnit.SECONDS);
        assertNotNull(ok);
        assertTrue(ok.startsWith("SIP/2.0 200 OK\r\n") && ok.contains("Call-ID: c1\r\n"), ok);
        return conn;
    }

    static String next(BlockingQueue<String> q, String prefix) throws Exception {
        // Skips entries not starting with prefix; each poll waits up to five seconds, and null
        // means the queue stayed empty that long.
        for (String s; (s = q.poll(5, TimeUnit.SECONDS)) != null;) {
            if (s.startsWith(prefix)) {
                return s;
            }
        }
        return null;
    }

    static byte[] b(String s) {
        // Single-byte charset, so each char becomes exactly one byte, as frame() and the raw
        // arrays need.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void xorTunnelKeysAndKeepalives() throws Exception {
        TunnelStub stub = new TunnelStub(0, true, false);
        PhoneCore core = core(4);
        RecSession s = new RecSession(core);
        TlsConnection conn = register(s, new RecEndpoint(s), stub.port());
        try {
            // the phone's first packet is its key packet; its REGISTER came XOR-ed with that key
            assertEquals("KEY " + core.xorKey, stub.received.poll(1, TimeUnit.SECONDS));
            assertEquals(REG, next(stub.received, "REGISTER"));
            // INVITE is answered with a To-tag and an SDP from the offer; ACK is not answered
            String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
            // "th: 0" matches only the end of Content-Length: 0, which becomes the SDP length, 71
            // for this offer (5 + 20 + 24 + 22 characters).
            conn.sendString("127.0.0.1", stub.port(), REG.replace("REGISTER", "INVITE").replace("th: 0", "th: " + sdp.length()) + sdp, null, false);
            String ok = s.sip.poll(5, TimeUnit.SECONDS);
            // The answer's audio port is 4002 where the offer had 4000.
            assertTrue(ok.matches("(?s)SIP/2.0 200 OK\r\n.*To: <sip:100@127.0.0.1>;tag=\\w+\r\n.*m=audio 4002 RTP/AVP 0\r\n.*"), ok);
            conn.sendString("127.0.0.1", stub.port(), REG.replace("REGISTER", "ACK"), null, false);
            assertNotNull(next(stub.received, "ACK"));
            // 300 ms of silence shows the ACK got no answer.
            assertNull(s.sip.poll(300, TimeUnit.MILLISECONDS));
            // keepalives (sent XOR-ed) are answered
            stub.keepalive("Da6A \r\nDa6A");
            assertEquals("PONG:  \r\n", next(stub.received, "PONG"));
            stub.keepalive(" \r\n");
            assertEquals("PONG:  \r\n", next(stub.received, "PONG"));
            stub.keepalive("\r\n\r\n");
            assertEquals("PONG:\r\n", next(stub.received, "PONG"));
        } finally {
            conn.shutdown();
            stub.close();
        }
    }

    @Test
    void markerFramingAfterFirstHttpAnswer() throws Exception {
        TunnelStub stub = new TunnelStub(0, true, true);
        // The core starts in mode 0; the first assertion checks the switch.
        PhoneCore core = core(0);
        RecSession s = new RecSession(core);
        RecEndpoint ep = new RecEndpoint(s);
        TlsConnection conn = register(s, ep, stub.port());
        try {
            assertEquals(3, core.transportMode); // the HTTP-framed first answer switched the transport
            // rtp1 travels raw after "g" and rtp2 is encoded by TunnelStub.code after "gJU7,";
            // both must reach the endpoint as the original bytes.
            byte[] rtp1 = {(byte) 0x80, 0, 1, 2, 'D', 'a', '6', (byte) 0xA5, 0, 0x11};
            byte[] rtp2 = {(byte) 0x80, 8, (byte) 0xFF, 0x67, 3};
            String opt = "OPTIONS sip:100@127.0.0.1 SIP/2.0\r\nCall-ID: o1\r\nContent-Length: 0\r\n\r\n";
            String bye = "BYE sip:100@127.0.0.1 SIP/2.0\r\nCall-ID: b1\r\nContent-Length: 0\r\n\r\n";
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Five packets joined into one stream, then split below at arbitrary points so the
            // framing must survive partial reads.
            all.writeBytes(TunnelStub.frame(b(opt)));
            all.writeBytes(TunnelStub.frame(cat(b("g"), rtp1)));
            all.writeBytes(TunnelStub.frame(cat(b("gJU7,"), TunnelStub.code(rtp2))));
            all.writeBytes(TunnelStub.frame(b("gCC:ping")));
            all.writeBytes(b(bye + "Da6A")); // plain packet, 4-byte marker
            byte[] a = all.toByteArray();
            int cut = TunnelStub.frame(b(opt)).length + 30; // inside the JU packet
            stub.sendRaw(Arrays.copyOf(a, cut));
            Thread.sleep(100);
            stub.sendRaw(Arrays.copyOfRange(a, cut, cut + 3)); // a read with no marker in it
            Thread.sleep(100);
            stub.sendRaw(Arrays.copyOfRange(a, cut + 3, a.length));

            // Both SIP messages reach the session whole, the marker stripped from the plain one.
            assertEquals(opt, s.sip.poll(5, TimeUnit.SECONDS));
            assertEquals(bye, s.sip.poll(5, TimeUnit.SECONDS));
            assertEquals(Arrays.toString(rtp1), ep.media.poll(1, TimeUnit.SECONDS));
            assertEquals(Arrays.toString(rtp2), ep.media.poll(1, TimeUnit.SECONDS));
            assertNull(ep.media.poll(200, TimeUnit.MILLISECONDS)); // CC: dropped
            assertNull(s.sip.poll(1, TimeUnit.MILLISECONDS));
        } finally {
            conn.shutdown();
            stub.close();
        }
    }

    static byte[] cat(byte[] x, byte[] y) {
        byte[] r = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, r, x.length, y.length);
        return r;
    }

    @Test
    void proxyTunnelWithDigestBasicAndWrongCredentials() throws Exception {
        TunnelStub stub = new TunnelStub(0, false, false);
        ProxyStub digest = new ProxyStub("127.0.0.9", 0, "alice", "s3cret", true);
        ProxyStub basic = new ProxyStub("127.0.0.9", 0, "alice", "s3cret", false);
        try {
            // The digest proxy challenges first; the header built to answer it is kept on the
            // core.
            PhoneCore core = proxied(digest, stub, "s3cret");
            RecSession s = new RecSession(core);
            TlsConnection conn = register(s, new RecEndpoint(s), stub.port());
            conn.shutdown();
            assertTrue(core.proxyAuthHeader.startsWith("Proxy-Authorization: Digest username=\"alice\""), core.proxyAuthHeader);
            // Exactly one tunnel was accepted by that proxy.
            assertEquals(1, digest.accepted.get());
            assertEquals("KEY " + core.xorKey, stub.received.poll(1, TimeUnit.SECONDS)); // XOR inside the tunnel

            core = proxied(basic, stub, "s3cret");
            conn = new TlsConnection(new Session(core));
            assertTrue(conn.connectWithTimeout("127.0.0.1", stub.port(), 5000) > 0);
            conn.shutdown();
            // For the basic proxy the stored header equals core.authHeader with an empty first
            // argument and the same credentials.
            assertEquals(core.authHeader("", "alice", "s3cret"), core.proxyAuthHeader);
            assertEquals(10, core.proxyStatus);

            // wrong credentials: the tunnel is not opened; the transport falls back to direct mode 4
            core = proxied(basic, stub, "wrong");
            conn = new TlsConnection(new Session(core));
            // The return value is ignored; the checks are on what the core falls back to.
            conn.connectWithTimeout("127.0.0.1", stub.port(), 5000);
            conn.shutdown();
            assertEquals("", core.proxyAuthHeader);
            // accepted stays at one from the earlier successful basic run; at least three
            // rejections show repeated attempts before giving up.
            assertEquals(1, basic.accepted.get());
            assertTrue(basic.rejected.get() >= 3);
            assertEquals(4, core.transportMode);
        } finally {
            stub.close();
            digest.close();
            basic.close();
        }
    }

    static PhoneCore proxied(ProxyStub proxy, TunnelStub target, String password) {
        PhoneCore core = core(5);
        // The target's port goes into transportPort while the core dials the proxy on 127.0.0.9.
        core.transportPort = target.port();
        core.defaultProxyHost = "127.0.0.9";
        core.defaultProxyPort = proxy.port();
        core.proxyUsername = "alice";
        core.proxyPassword = password;
        return core;
    }
}

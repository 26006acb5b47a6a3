/*
 * Exercises the TLS transport against a local TLS listener built from PKCS12 stores under the
 * stubs folder. Each test makes a PhoneCore with a temporary work folder and a validation level,
 * then wraps it in a recording Session. It drives a TlsConnection through connect, send, read and
 * reconnect, checking both what the listener's accepted socket reads and what the connection hands
 * the session. The listener queues every accepted socket so a test can take the next one and talk
 * to it directly. The connection itself runs as a thread that a test shuts down and joins.
 */
package quarivia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsConnectionTest {

    /**
     * Relative path, so the tests must run with the project folder as working directory; store
     * names are appended to it directly.
     */
    static final String STUBS = "stubs/resources/stubs/";

    /** A TLS listener on 127.0.0.1 with a key store of stubs/; it asks for (and trusts) the client certificate. */
    static class Tls implements AutoCloseable {
        final SSLServerSocket ss;
        /**
         * Accepted sockets in arrival order; next() removes them, so a test that made earlier
         * connections clears this queue before waiting for a new one.
         */
        final BlockingQueue<SSLSocket> conns = new LinkedBlockingQueue<>();
        /**
         * Every accepted socket, kept even after next() took it from the queue, so close() can
         * close them all.
         */
        final List<SSLSocket> all = new CopyOnWriteArrayList<>();

        Tls(String store, int port) throws Exception {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store and the key inside it share one password.
            kmf.init(load(store), "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trusting the client store lets the handshake accept the certificate the connection
            // presents in the client-certificate test.
            tmf.init(load("client.p12"));
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
            // Set before bind so a new listener can take the same port again while old connections
            // linger, as the reconnect test does.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", port));
            // Wanted rather than needed: a client without a certificate still completes the
            // handshake.
            ss.setWantClientAuth(true);
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        // Blocks until a client connects; closing ss makes it throw, which ends
                        // the loop and the thread.
                        SSLSocket s = (SSLSocket) ss.accept();
                        // A read on the accepted side fails after five seconds instead of hanging
                        // the test.
                        s.setSoTimeout(5000);
                        conns.add(s);
                        all.add(s);
                        // The handshake runs on its own thread so one slow or failing client does
                        // not hold up accepting the next; its errors are ignored and the tests
                        // judge the outcome from the client side.
                        new Thread(() -> {
                            try {
                                s.startHandshake();
                            } catch (Exception e) {
                            }
                        }).start();
                    }
                } catch (Exception e) {
                }
            });
            // Daemon, so a listener that is never closed does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        static KeyStore load(String name) throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loads stubs/ plus the given name; a missing file throws and fails the test.
            try (InputStream in = Files.newInputStream(Path.of(STUBS + name))) {
                ks.load(in, "changeit".toCharArray());
            }
            return ks;
        }

        int port() {
            return ss.getLocalPort();
        }

        SSLSocket next() throws Exception {
            // Waits up to ten seconds; a null from the timeout fails the test with the message
            // below.
            SSLSocket s = conns.poll(10, TimeUnit.SECONDS);
            assertNotNull(s, "no connection");
            return s;
        }

        public void close() throws Exception {
            // Closing the server socket ends the accept thread; closing each accepted socket then
            // gives the client end-of-stream, which the reconnect test relies on.
            ss.close();
            for (SSLSocket s : all) {
                s.close();
            }
        }
    }

    /** Records what the transport hands to the SIP engine. */
    static class Rec extends Session {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        Rec(PhoneCore c) {
            super(c);
            active = true;
        }

        @Override
        boolean processPacket(String host, int port, byte[] buf, int len, int localPort, int transport, Endpoint ep, Object extra, TlsConnection c) {
            // Only the first len bytes belong to the message.
            got.add(new String(buf, 0, len, UTF_8));
            return true;
        }

        @Override
        void notifyReconnect(int type, Object obj, int line, String s1, String s2) {
            // Only the last string is kept, so a test can match a fixed reconnect reason.
            got.add("reconnect: " + s2);
        }

        String next() throws Exception {
            // Null after ten seconds without a delivery, which the equality checks then report.
            return got.poll(10, TimeUnit.SECONDS);
        }
    }

    static PhoneCore core(Path dir, int level) {
        PhoneCore core = new PhoneCore();
        core.workFolder = dir.toString();
        core.transportMode = 1;
        // Callers differ only in this level; tests change it, or the client certificate fields, on
        // the returned core.
        core.tlsValidation = level;
        core.settings.serveraddr = "127.0.0.1";
        return core;
    }

    static String msg(String first, String body) {
        // Content-Length counts body characters, which equals bytes only for ASCII bodies as used
        // here; body "v=0\r\n" gives Content-Length: 5.
        return first + "\r\nVia: SIP/2.0/TLS 127.0.0.1\r\nCall-ID: x1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    static String read(SSLSocket s, int n) throws Exception {
        // Blocks until exactly n bytes arrive or the stream ends, bounded by the five-second
        // socket timeout.
        return new String(s.getInputStream().readNBytes(n), UTF_8);
    }

    static void write(SSLSocket s, String text) throws Exception {
        s.getOutputStream().write(text.getBytes(UTF_8));
    }

    @Test
    void connectReturnsLocalPortAndRefusedPortEndsWhenStopped(@TempDir Path dir) throws Exception {
        PhoneCore core = core(dir, 0);
        try (Tls srv = new Tls("localhost.p12", 0)) {
            TlsConnection c = new TlsConnection(new Rec(core));
            // Connecting returns the local port, which must equal the remote port seen on the
            // accepted socket.
            int local = c.connectWithTimeout("127.0.0.1", srv.port(), 3000);
            assertEquals(srv.next().getPort(), local);
            assertTrue(c.isReady());
            // A successful connect records host:port as reachable in the core.
            assertTrue(core.wasReachable("127.0.0.1:" + srv.port()));
            c.closeConnection();
        }

        int dead;
        // Binding port 0 and closing at once yields a free port with nothing listening, so
        // connects to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        TlsConnection c = new TlsConnection(new Rec(core));
        // Setting stopped after 300 ms must end the retry loop; the ten-second bound below shows
        // connect returned because of it.
        CompletableFuture.runAsync(() -> {
            PhoneCore.pause(300);
            c.stopped = true;
        });
        long t0 = PhoneCore.now();
        assertEquals(-1, c.connectWithTimeout("127.0.0.1", dead, 1000));
        assertTrue(PhoneCore.now() - t0 < 10000);
        assertFalse(core.wasReachable("127.0.0.1:" + dead));
        // failed counts refused attempts for the host; above one proves it retried before the
        // stop.
        assertTrue(core.hosts.get("127.0.0.1").failed > 1, "retried");
    }

    @Test
    void runLoopSendsAnswersKeepaliveFramesAndReconnects(@TempDir Path dir) throws Exception {
        PhoneCore core = core(dir, 0);
        Rec session = new Rec(core);
        TlsConnection c = new TlsConnection(session);
        Tls srv = new Tls("localhost.p12", 0);
        int port = srv.port();
        try {
            String reg = msg("REGISTER sip:127.0.0.1 SIP/2.0", "");
            byte[] b = reg.getBytes(UTF_8);
            // startSend opens the connection and writes the REGISTER; the listener must read
            // exactly those bytes first.
            c.startSend("127.0.0.1", port, b, b.length, null, false, 3000);
            SSLSocket s = srv.next();
            assertEquals(reg, read(s, b.length));

            // The listener sends a keepalive and expects the four-character answer back before any
            // SIP traffic.
            write(s, "Da6A \r\nDa6A");
            assertEquals("  \r\n", read(s, 4));

            // two messages in one read, the second with the compact form l:
            String m1 = msg("SIP/2.0 200 OK", "v=0\r\n");
            String m2 = "OPTIONS sip:phone SIP/2.0\r\nCall-ID: x2\r\nl: 3\r\n\r\nabc";
            String m3 = msg("NOTIFY sip:phone SIP/2.0", "state=active");
            write(s, m1 + m2);
            // one message in two reads
            write(s, m3.substring(0, 40));
            // The pause makes the two halves arrive as separate reads.
            Thread.sleep(200);
            write(s, m3.substring(40));
            // Messages must come out whole and in order, each cut at its Content-Length.
            assertEquals(m1, session.next());
            assertEquals(m2, session.next());
            assertEquals(m3, session.next());

            String bye = msg("BYE sip:peer SIP/2.0", "");
            // Reuses the open connection; the listener must read the BYE unchanged.
            assertTrue(c.sendString("127.0.0.1", port, bye, null, false));
            assertEquals(bye, read(s, bye.length()));

            // EOF: the reconnect is refused at first, then the listener is back
            srv.close();
            // Polls up to five seconds (50 × 100 ms) for the connection to notice end-of-stream
            // and mark a reconnect.
            for (int i = 0; i < 50 && !c.reconnectPending; i++) {
                Thread.sleep(100);
            }
            assertTrue(c.reconnectPending);
            // Same port as before, which setReuseAddress allows; the pending reconnect must reach
            // this new listener.
            srv = new Tls("localhost.p12", port);
            srv.next();
            assertEquals("reconnect: tls reconnect", session.next());
        } finally {
            // Stops the connection thread and waits up to five seconds, so isAlive below shows it
            // ended.
            c.shutdown();
            c.join(5000);
            srv.close();
        }
        assertFalse(c.isAlive());
    }

    @Test
    void validationLevelsClientCertificateAndRequest(@TempDir Path dir) throws Exception {
        try (Tls srv = new Tls("localhost.p12", 0)) {
            // 2: trust-all, the session must be secured
            PhoneCore core = core(dir, 2);
            TlsConnection c = new TlsConnection(new Rec(core));
            // A positive result is the local port of a completed connection.
            assertTrue(c.connectWithTimeout("127.0.0.1", srv.port(), 3000) > 0);
            c.closeConnection();
            // 3: the JDK's trust does not know the server
            core.tlsValidation = 3;
            // The same listener is refused once the level needs a certificate the JDK's trust
            // store knows.
            assertEquals(-1, c.connectWithTimeout("127.0.0.1", srv.port(), 3000));

            // the client certificate goes with a request/answer over a fresh connection
            core.tlsValidation = 0;
            core.clientCertPath = STUBS + "client.p12";
            core.keyStorePassword = "changeit";
            TlsConnection r = new TlsConnection(new Rec(core));
            // Drops sockets from the earlier connects so next() returns the request's own
            // connection.
            srv.conns.clear();
            String req = "OPTIONS sip:127.0.0.1 SIP/2.0\r\nContent-Length: 0\r\n\r\n";
            // Runs on another thread since sendRequest blocks until the answer, which the test
            // writes only after reading the request.
            CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> r.sendRequest("127.0.0.1", srv.port(), req, 3000));
            SSLSocket s = srv.next();
            assertEquals(req, read(s, req.length()));
            // The listener trusts client.p12, so this principal proves the configured certificate
            // was sent.
            assertTrue(s.getSession().getPeerPrincipal().getName().contains("CN=phone-client"));
            write(s, "SIP/2.0 200 OK\r\nContent-Length: 0\r\n\r\n");
            assertEquals("SIP/2.0 200 OK\r\nContent-Length: 0\r\n\r\n", answer.get(10, TimeUnit.SECONDS));
            r.closeStreams();
        }
    }

    @Test
    void downloadedCertificateIsTrustedAndHostNameChecked(@TempDir Path dir) throws Exception {
        try (Tls srv = new Tls("localhost.p12", 0)) {
            // Level 4 refuses the listener's certificate until it is downloaded; serverport tells
            // the download task where to fetch it.
            PhoneCore core = core(dir, 4);
            core.settings.serverport = srv.port();
            TlsConnection c = new TlsConnection(new Rec(core));
            assertEquals(-1, c.connectWithTimeout("127.0.0.1", srv.port(), 3000));

            // The download task stores the server's chain as tlscerts.pem in the work folder and
            // builds the core's sslContext.
            AsyncTaskThread t = new AsyncTaskThread(core, AsyncTaskThread.MATASK_TLSCERTDOWNLOAD);
            t.join(10000);
            assertTrue(Files.readString(dir.resolve("tlscerts.pem")).contains("BEGIN CERTIFICATE"));
            assertNotNull(core.sslContext);

            // The connection now uses the downloaded trust and succeeds.
            assertTrue(c.connectWithTimeout("127.0.0.1", srv.port(), 3000) > 0);
            c.closeConnection();
            // connectWithDomain checks the given name against the certificate; localhost is the
            // name it carries.
            assertTrue(c.connectWithDomain("127.0.0.1", srv.port(), 3000, "localhost") > 0);
            c.closeConnection();
            // the certificate names localhost, not the domain asked for
            assertEquals(-1, c.connectWithDomain("127.0.0.1", srv.port(), 3000, "other.example"));

            // the next start trusts the stored chain; a server showing another certificate stays refused
            PhoneCore next = core(dir, 3);
            // A fresh core at level 3 sharing the work folder; the init task loads the stored
            // chain, so the listener is trusted without a new download.
            new AsyncTaskThread(next, AsyncTaskThread.MATASK_COMMONINIT2).join(10000);
            TlsConnection n = new TlsConnection(new Rec(next));
            assertTrue(n.connectWithTimeout("127.0.0.1", srv.port(), 3000) > 0);
            n.closeConnection();
            try (Tls other = new Tls("other.p12", 0)) {
                // The other store's certificate is not in the stored chain, so this listener stays
                // refused.
                assertEquals(-1, n.connectWithTimeout("127.0.0.1", other.port(), 3000));
            }
        }
    }
}

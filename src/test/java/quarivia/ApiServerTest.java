/*
 * Drives the phone's line-based command interface end to end: a client writes comma-separated
 * commands ended by a newline and reads back OK, ERROR or EVENT lines. Each test builds a
 * PhoneCore wired to its own SipStack, starts server parts through AsyncTaskThread task types, and
 * talks to them over plain TCP, TLS, UDP or an outgoing connection. One test instead runs the
 * program in a child JVM from a settings file. SipServerStub acts as the registrar. The static
 * helpers retry connects and scan lines so that events arriving between replies do not break the
 * checks.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SipServerStub;

class ApiServerTest {
    static final String P12 = "stubs/resources/stubs/localhost.p12";
    /**
     * Each test method gets a fresh instance, so each one gets a fresh core; the constructor links
     * it to a SipStack and uses the stack's api object as its phone.
     */
    PhoneCore core = new PhoneCore();

    ApiServerTest() {
        core.sipStack = new SipStack(core);
        core.phone = core.sipStack.api;
    }

    @AfterEach
    void stop() {
        // Marks the core as shutting down after every test; threads started by the test are not
        // joined here.
        core.shuttingDown = true;
    }

    /**
     * Binds port 0 so the OS picks an unused port, and closes the socket before returning, so the
     * number is only known to have been free at that moment.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Connects, retrying while the server starts. */
    static Socket connect(SSLContext tls, int port) throws Exception {
        // Makes up to 102 attempts (i from 0 to 101), 100 ms apart, so a server that takes about
        // ten seconds to bind is still reached. Any error other than a refused connection fails at
        // once. A null context gives a plain socket.
        for (int i = 0; ; i++) {
            try {
                Socket s = tls == null ? new Socket("127.0.0.1", port) : tls.getSocketFactory().createSocket("127.0.0.1", port);
                // The ten-second read timeout keeps a missing reply from hanging the test.
                s.setSoTimeout(10000);
                return s;
            } catch (java.net.ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Sends one command and returns the first reply line; a fresh reader is made on each call, so
     * it suits only single-line exchanges.
     */
    static String talk(Socket s, String cmd) throws Exception {
        s.getOutputStream().write((cmd + "\n").getBytes());
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    /** Reads lines until a line starting with each of starts was read; all of them, one a line. */
    static String readUntil(BufferedReader in, String... starts) throws Exception {
        // Starting with a newline lets the first line read match "\n" + prefix like every later
        // one. Each prefix is searched in all text read so far, so for readUntil(in, "OK,",
        // "EVENT,2") an EVENT line that came before the OK line already satisfies the second
        // prefix and nothing more is read. A stream that ends early fails the assert, with the
        // text so far as the message.
        StringBuilder sb = new StringBuilder("\n");
        for (String x : starts) {
            while (sb.indexOf("\n" + x) < 0) {
                String l = in.readLine();
                assertNotNull(l, sb.toString());
                sb.append(l).append("\n");
            }
        }
        return sb.toString();
    }

    @Test
    void programStartsFromSettingsFileRegistersAndExitsOverApi(@TempDir Path dir) throws Exception {
        SipServerStub sip = new SipServerStub(0, "alice", "secret");
        int api = freePort();
        Path f = dir.resolve("phone.properties");
        // The child reads this settings file; the apiPort value is the port the test then connects
        // to.
        Files.writeString(f, "serveraddr=127.0.0.1\nserverport=" + sip.port() + "\nusername=alice\npassword=secret\napiPort=" + api + "\n");
        // Classpath of the running tests' compiled classes, so the child JVM runs the same
        // PhoneCore.
        String classes = Path.of(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The child's output goes to a log file in the temp dir, so its pipe never fills and
        // blocks it.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes,
                "quarivia.PhoneCore", f.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
        try (Socket s = connect(null, api)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // The first EVENT,1,-1 line seen must be the REGISTERED one, and it must be the last
            // line read.
            assertTrue(readUntil(in, "EVENT,1,-1,").endsWith("\nEVENT,1,-1,REGISTERED,200 OK\n"));
            assertTrue(sip.registered);
            s.getOutputStream().write("API_Exit\n".getBytes());
            assertTrue(readUntil(in, "OK,").endsWith("\nOK,API_Exit\n"));
            // Exit must end the child with status 0 within 15 s, and it must leave the stub
            // unregistered.
            assertTrue(p.waitFor(15, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            assertFalse(sip.registered);
        } finally {
            // Kills the child if an assert failed before it exited.
            p.destroyForcibly();
            sip.stop();
        }
    }

    @Test
    void tcpClientPlacesAndEndsCallWithNotifications() throws Exception {
        SipServerStub sip = new SipServerStub(0, "alice", "secret");
        try {
            core.settings.serveraddr = "127.0.0.1";
            core.settings.serverport = sip.port();
            core.settings.username = "alice";
            core.settings.password = "secret";
            core.apiPort = freePort();
            // Pre-init runs to completion first (joined for up to 5 s); the other two tasks keep
            // running, so their constructors are relied on to start the threads.
            new AsyncTaskThread(core, AsyncTaskThread.MATASK_MAINLOGICPREINIT).join(5000);
            new AsyncTaskThread(core, AsyncTaskThread.MATASK_DELAYEDSTARTUPTASKS);
            new AsyncTaskThread(core, AsyncTaskThread.MATASK_WPAPI_TCPSERVER);
            try (Socket s = connect(null, core.apiPort)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Waits for the registration event before placing the call.
                readUntil(in, "EVENT,1,-1,REGISTERED");
                s.getOutputStream().write("API_Call,-1,100\n".getBytes());
                // Reads until both the OK reply and the CONNECTED event have arrived. The order
                // checks below show that CALLING is sent right before the OK.
                String got = readUntil(in, "OK,API_Call,1", "EVENT,2,1,CONNECTED");
                assertTrue(got.contains("\nEVENT,2,1,CALLING,100\nOK,API_Call,1\n"), got);
                assertTrue(got.contains("\nEVENT,2,1,RINGING,180\n"), got);
                s.getOutputStream().write("API_Hangup,-1\n".getBytes());
                got = readUntil(in, "OK,");
                // Hangup's ENDED event comes before its OK, and the stub must have seen a BYE for
                // 100.
                assertTrue(got.endsWith("\nEVENT,2,1,ENDED,hangup\nOK,API_Hangup,1\n"), got);
                assertTrue(sip.seen.contains("BYE 100"));
            }
        } finally {
            // Stops the stack in the finally block so its registration and threads do not outlive
            // the test.
            core.sipStack.api.API_Stop(0);
            sip.stop();
        }
    }

    @Test
    void tcpServerAnswersNotifiesAndSurvivesUnknownCommand() throws Exception {
        core.apiPort = freePort();
        new AsyncTaskThread(core, AsyncTaskThread.MATASK_WPAPI_TCPSERVER);
        try (Socket s = connect(null, core.apiPort); Socket s2 = connect(null, core.apiPort)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            BufferedReader in2 = new BufferedReader(new InputStreamReader(s2.getInputStream()));
            // The unknown command gets an ERROR and the empty line gets no reply at all, since the
            // next line read is the answer to API_Stop.
            s.getOutputStream().write("API_Dial,-1,100\n\nAPI_Stop\n".getBytes());
            assertEquals("ERROR,unknown command API_Dial", in.readLine());
            assertEquals("OK,API_Stop", in.readLine());
            // Answers go only to the client that sent the command: the first socket's next line is
            // the STATUS broadcast below, not these replies.
            s2.getOutputStream().write("API_Stop\nAPI_FullStop,3\n".getBytes());
            assertEquals("OK,API_Stop", in2.readLine());
            assertEquals("OK,API_FullStop", in2.readLine());
            // FullStop's argument 3 is kept as the stop reason in static fields, which are reset
            // here so later tests do not see them.
            assertTrue(PhoneCore.fullStopRequested);
            assertEquals(3, PhoneCore.stopReason);
            PhoneCore.fullStopRequested = false;
            PhoneCore.stopReason = 0;
            // A notification is written to every connected client.
            core.sendNotification("STATUS,test");
            assertEquals("STATUS,test", in.readLine());
            assertEquals("STATUS,test", in2.readLine());
        }
    }

    @Test
    void commonInit2StartsTlsServerOutgoingClientAndUdp() throws Exception {
        // A backlog of 1 on loopback is enough, since only the phone's outgoing connection is
        // expected.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                DatagramSocket udp = new DatagramSocket()) {
            peer.setSoTimeout(10000);
            core.apiPort = freePort();
            core.apiTlsPort = freePort();
            core.apiKeyStore = P12;
            core.apiKeyStorePassword = "changeit";
            core.apiHost = "127.0.0.1";
            core.apiHostPort = peer.getLocalPort();
            core.apiUdp = 1;
            // One init task starts the plain TCP server, the TLS server on apiTlsPort with the
            // PKCS12 key store, the outgoing connection to apiHost:apiHostPort and, with apiUdp
            // set, UDP on apiPort.
            new AsyncTaskThread(core, AsyncTaskThread.MATASK_COMMONINIT2);

            // The phone connects out to this peer and then answers commands sent over that
            // connection, just as it does on its own server.
            try (Socket s = peer.accept()) {
                s.setSoTimeout(10000);
                assertEquals("OK,API_Stop", talk(s, "API_Stop"));
            }

            // Trusts the certificate in the server's own key store, so the TLS handshake to
            // localhost succeeds without a CA.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(P12), "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(ks);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            try (Socket s = connect(tls, core.apiTlsPort)) {
                assertEquals("ERROR,unknown command API_None", talk(s, "API_None"));
            }

            udp.setSoTimeout(500);
            byte[] cmd = "API_Stop\n".getBytes();
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            // UDP has no connect to retry on, so the command is resent every 500 ms until a reply
            // comes; 21 timeouts in a row fail the test.
            for (int i = 0; ; i++) {
                udp.send(new DatagramPacket(cmd, cmd.length, InetAddress.getByName("127.0.0.1"), core.apiPort));
                try {
                    udp.receive(answer);
                    break;
                } catch (SocketTimeoutException e) {
                    assertTrue(i < 20);
                }
            }
            // The UDP reply keeps its trailing newline.
            assertEquals("OK,API_Stop\n", new String(answer.getData(), 0, answer.getLength()));
        }
    }
}

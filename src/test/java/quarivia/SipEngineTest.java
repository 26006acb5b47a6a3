/*
 * Runs a real SipStack against SipServerStub over loopback: digest registration, restarts and
 * stops, test calls, cancelled and rejected calls, and requests sent by the server. Each test gets
 * a fresh stub that accepts alice/secret. Cores made by phone are kept in a list so that teardown
 * stops every stack before the stub. The stub records what it saw as strings such as "REGISTER
 * 3600" or "BYE 300", and the tests wait on those counts and on PhoneCore fields with a polling
 * helper.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SipServerStub;

class SipEngineTest {
    SipServerStub server;
    /**
     * Holds every core created in a test, so teardown can stop all of them.
     */
    final List<PhoneCore> cores = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = new SipServerStub(0, "alice", "secret");
    }

    @AfterEach
    void stop() throws Exception {
        for (PhoneCore c : cores) {
            // The stacks are stopped before the stub is.
            c.sipStack.api.API_Stop(0);
        }
        server.stop();
        System.clearProperty("stubs.sound.out");
    }

    PhoneCore phone(String password) {
        PhoneCore core = new PhoneCore();
        core.logLevel = 3;
        core.transportMode = 1;
        core.tlsValidation = 0;
        core.settings.serveraddr = "127.0.0.1";
        core.settings.serverport = server.port();
        core.settings.username = "alice";
        core.settings.password = password;
        core.sipStack = new SipStack(core);
        core.phone = core.sipStack.api;
        cores.add(core);
        return core;
    }

    PhoneCore registered() {
        PhoneCore core = phone("secret");
        core.sipStack.preInit();
        // preInit and then onStartupDelayed, in that order, start the stack and its first
        // REGISTER; registration must finish within 8 s.
        core.sipStack.onStartupDelayed();
        waitFor(() -> core.isRegistered, 8000);
        return core;
    }

    /**
     * Polls every 50 ms until the condition holds or the deadline passes, then asserts it once
     * more.
     */
    static void waitFor(BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
            PhoneCore.pause(50);
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Counts exact matches only, so "REGISTER 3600" and "REGISTER 0" are told apart.
     */
    long seen(String s) {
        return server.seen.stream().filter(s::equals).count();
    }

    static void run(AsyncTaskThread t, long ms) throws Exception {
        t.join(ms);
        assertFalse(t.isAlive());
    }

    @Test
    void registersWithDigestAndAgainOnRestartWrongPasswordStaysUnregistered() {
        PhoneCore core = registered();
        assertEquals(3, core.registerProgress);
        assertEquals(3, core.sipStatus);
        assertTrue(server.registered);
        assertEquals(2, seen("REGISTER 3600")); // challenged, then answered
        assertTrue(core.isRegistered && !core.isRegistering);
        Session session = core.sipStack.session; // a late answer to an earlier REGISTER is not taken
        byte[] stale = ("SIP/2.0 401 Unauthorized\r\nCall-ID: " + session.regCallId + "\r\nCSeq: 1 REGISTER\r\n"
                + "WWW-Authenticate: Digest realm=\"stub\", nonce=\"n1\"\r\nContent-Length: 0\r\n\r\n").getBytes();
        // CSeq 1 belongs to the first REGISTER, which has already been answered; the count staying
        // at 2 shows that no new request was sent for it.
        session.processPacket("127.0.0.1", server.port(), stale, stale.length, 0, 0, null, null, session.conn);
        assertTrue(core.isRegistered);
        assertEquals(2, seen("REGISTER 3600"));

        long before = seen("REGISTER 3600");
        TlsConnection old = core.sipStack.session.conn;
        // A forced restart opens a new connection, stops the old one and registers again with two
        // more REGISTERs, a challenge and then an answer.
        core.sipStack.restart(true, 1);
        waitFor(() -> seen("REGISTER 3600") == before + 2 && core.isRegistered && !core.isRegistering, 8000);
        assertNotSame(old, core.sipStack.session.conn);
        assertTrue(old.stopped);

        PhoneCore bad = phone("wrong");
        bad.sipStack.preInit();
        bad.sipStack.onStartupDelayed();
        // With the wrong password, registration ends with registerProgress 4 and neither flag set.
        waitFor(() -> bad.registerProgress == 4, 8000);
        assertFalse(bad.isRegistered);
        assertFalse(bad.isRegistering);
    }

    @Test
    void stackControlTasks() throws Exception {
        // This leftover stderr log in the working directory must be deleted by the delayed startup
        // tasks.
        File left = new File("quarivia_lin64.bin.stderr.log");
        Files.writeString(left.toPath(), "left over");
        PhoneCore core = phone("secret");
        // Pre-init creates the session and its connection but leaves the session inactive.
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_MAINLOGICPREINIT), 5000);
        Session session = core.sipStack.session;
        assertNotNull(session.conn);
        assertFalse(session.active);

        AsyncTaskThread delayed = new AsyncTaskThread(core, AsyncTaskThread.MATASK_DELAYEDSTARTUPTASKS);
        run(delayed, 10000);
        // The delayed startup task returns 2 and starts the registration.
        assertEquals(2, delayed.result);
        assertFalse(left.exists());
        waitFor(() -> core.isRegistered, 8000);

        // Stopping unregisters with REGISTER 0, stops the connection and sets registerProgress 5;
        // a call afterwards fails with -1.
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_API_Stop, core.sipStack), 8000);
        assertEquals(2, seen("REGISTER 0")); // challenged, then answered
        assertFalse(server.registered);
        assertFalse(core.isRegistered);
        assertEquals(5, core.registerProgress);
        assertTrue(session.conn.stopped);
        assertFalse(session.active);
        assertEquals(-1, core.phone.API_Call(-1, "testivr3"));

        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_API_FullStop, core.sipStack), 8000);
        assertTrue(PhoneCore.fullStopRequested);
        // The static flag is reset so it does not leak into other tests.
        PhoneCore.fullStopRequested = false;
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_API_Exit, core.sipStack), 8000);
        assertTrue(core.exiting && core.shuttingDown);
        // Exit sets both exit flags and clears apiHandle.
        assertNull(core.sipStack.apiHandle);

        PhoneCore other = registered();
        // ExitEx on a second registered core also unregisters: two more REGISTER 0 requests, four
        // in all.
        run(new AsyncTaskThread(other, AsyncTaskThread.MATASK_API_ExitEx, other.sipStack), 8000);
        assertTrue(other.exiting && other.shuttingDown);
        assertEquals(4, seen("REGISTER 0"));
        assertNull(other.sipStack.apiHandle);
    }

    @Test
    void testTaskPlacesCallsAndHangsThemUp() throws Exception {
        PhoneCore core = registered();
        AsyncTaskThread test = new AsyncTaskThread(core, AsyncTaskThread.MATASK_TEST);
        // The test task places ten calls to testivr3, and each one is answered and acknowledged;
        // the task is then joined for up to 20 s.
        waitFor(() -> seen("ACK testivr3") == 10 && core.isInCall(), 8000);
        run(test, 20000);
        assertEquals(10, seen("INVITE testivr3"));
        // Each call is hung up with its own BYE, leaving no call in progress.
        waitFor(() -> seen("BYE testivr3") == 10, 3000);
        assertFalse(core.isInCall());
    }

    @Test
    void cancelBeforeAnswerAndRejectedCallEndTheCall() throws Exception {
        File out = File.createTempFile("ringback", ".raw");
        out.deleteOnExit();
        System.setProperty("stubs.sound.out", out.getPath());
        // A 10 s answer delay keeps the call ringing long enough for the ring back tone to play
        // and for the call to be cancelled.
        server.answerDelay = 10000;
        PhoneCore core = registered();
        Session session = core.sipStack.session;
        assertEquals(1, core.phone.API_Call(-1, "201"));
        assertEquals(-1, core.phone.API_Call(1, "202")); // line taken
        waitFor(() -> session.calls.get(0).callState == 2, 3000);
        waitFor(() -> out.length() > 3200, 3000); // the ring back tone plays while it rings
        assertNotEquals(0, PcmUtil.readShort(Files.readAllBytes(out.toPath()), 20, false));
        // Hanging up before the answer sends a CANCEL; the ring back tone stops and the call ends.
        assertEquals(1, core.phone.API_Hangup(-1));
        waitFor(() -> core.phone.ringTone == null, 3000);
        assertFalse(core.isInCall());
        waitFor(() -> seen("ACK 201") == 1 && session.calls.isEmpty(), 3000); // the 487 is acknowledged
        assertEquals(1, seen("CANCEL 201"));

        // The stub rejects a call to 486; the final response is acknowledged and the call is
        // removed.
        assertEquals(1, core.phone.API_Call(-1, "486"));
        waitFor(() -> seen("ACK 486") == 1 && !core.isInCall() && session.calls.isEmpty(), 3000);
    }

    @Test
    void serverRequestsGet200AndServerByeEndsTheCall() throws Exception {
        PhoneCore core = registered();
        assertEquals(1, core.phone.API_Call(-1, "300"));
        Session session = core.sipStack.session;
        waitFor(() -> session.calls.size() == 1 && session.calls.get(0).callState == 3, 3000);
        Endpoint ep = session.calls.get(0);
        // The answered call's SDP gives PCMU on type 0, and the remote contact comes from the
        // answer.
        assertEquals("a=rtpmap:0 PCMU/8000", ep.sdpMedia.getFormatLine(0));
        assertTrue(ep.remoteContact.startsWith("sip:300@127.0.0.1:"));
        waitFor(() -> ep.rtpSocket != null, 3000); // the media start task ran
        waitFor(() -> core.phone.ringTone == null, 3000); // the ring back tone ends at the answer

        // OPTIONS and NOTIFY sent by the server, and a BYE with the call's Call-ID, each get a 200
        // OK.
        server.request("OPTIONS", "o1");
        server.request("NOTIFY", "n1");
        server.request("BYE", ep.callId);
        waitFor(() -> server.responses.containsAll(List.of("200 OK OPTIONS", "200 OK NOTIFY", "200 OK BYE")), 3000);
        waitFor(() -> !core.isInCall(), 1000);
        // The server's BYE ends the call and stops its RTP socket, and the phone sends no BYE of
        // its own.
        assertTrue(ep.rtpSocket.stopped);
        assertEquals(0, seen("BYE 300"));
    }
}

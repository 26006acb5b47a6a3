/*
 * Checks the audio tasks run through AsyncTaskThread: starting call media from a remote SDP, the
 * ring tone, closing the player and recorder lines, stopping an AudioClip, and mixer queries.
 * Sound output goes to the file named by the stubs.sound.out system property, so played audio is
 * checked as 16-bit samples read back with PcmUtil.readShort. Each task is started and then joined
 * by run with a 10 s limit. Results come from the task's result field or from PhoneCore state such
 * as isAudioActive.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AudioClip;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Audio tasks on the stand-in sound card (stubs.SoundCard), whose output goes to a file. */
class AudioTaskTest {

    @AfterEach
    void noSoundFile() {
        // The property is global to the JVM; clearing it keeps later tests from writing into a
        // temp dir that has already been removed.
        System.clearProperty("stubs.sound.out");
    }

    /**
     * Joins for up to 10 s and fails if the task is still running; it returns the task so its
     * result can be read.
     */
    static AsyncTaskThread run(AsyncTaskThread t) throws Exception {
        t.join(10000);
        assertFalse(t.isAlive());
        return t;
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about 5 s, then asserts once more so that a
     * condition that never came true fails.
     */
    static void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * The fields are set before start so the new thread sees them: p1b true starts the tone, false
     * stops it, and p2s names the kind.
     */
    static AsyncTaskThread ringTask(PhoneCore core, boolean start, String kind) {
        AsyncTaskThread t = new AsyncTaskThread(core);
        t.taskType = AsyncTaskThread.MATASK_PLAYRINGTONE;
        t.p1b = start;
        t.p2s = kind;
        t.start();
        return t;
    }

    /**
     * File.length gives 0 while the output file does not exist yet.
     */
    static long size(Path p) {
        return p.toFile().length();
    }

    @Test
    void startMediaPlaysReceivedAndSendsRecordedRtp(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("call.raw");
        System.setProperty("stubs.sound.out", out.toString());
        PhoneCore core = new PhoneCore();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket peer = new DatagramSocket(0, lo)) {
            peer.setSoTimeout(5000);
            Endpoint ep = new Endpoint(new Session(core));
            // no PCMU/PCMA: no media
            ep.sdpMedia.remoteSdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 9 101\r\n";
            // With only payload types 9 and 101 offered, the task returns -1 and opens no RTP
            // socket.
            assertEquals(-1, run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_STARTMEDIA, ep, "call")).result);
            assertNull(ep.rtpSocket);
            // the c= of the video section does not move the audio
            ep.sdpMedia.remoteSdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio " + peer.getLocalPort()
                    + " RTP/AVP 101 8 0\r\nm=video 5000 RTP/AVP 96\r\nc=IN IP4 127.0.0.2\r\n";
            // Media goes to the audio section's port on the session-level address 127.0.0.1. Of
            // the offered 101 8 0, the call uses 8, as the packet check below shows.
            assertEquals(1, run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_STARTMEDIA, ep, "call")).result);
            assertTrue(core.isAudioActive());

            // recorded silence goes out as A-law RTP
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            peer.receive(p);
            byte[] b = p.getData();
            // The packet is a 12-byte RTP header plus 160 payload bytes, which is one 20 ms frame
            // of 8 kHz G.711. Byte 0 is 0x80 (version 2, no padding, extension or CSRC), and 0xd5
            // is A-law silence.
            assertEquals(12 + 160, p.getLength());
            assertEquals(0x80, b[0] & 0xff);
            assertEquals(8, b[1] & 0x7f);
            assertEquals((byte) 0xd5, b[12 + 80]);

            // a received packet with a header extension and padding: only its payload is played
            byte[] rtp = new byte[12 + 8 + 160 + 4];
            // 0xb0 is version 2 with the padding bit (0x20) and the extension bit (0x10) set. The
            // 4-byte extension header plus one 4-byte word puts the payload at 12 + 4 + 4 = 20.
            // The last byte, 4, marks 4 bytes of padding, leaving 184 - 20 - 4 = 160 payload
            // bytes.
            rtp[0] = (byte) 0xb0;
            rtp[1] = 8;
            rtp[12 + 3] = 1; // one extension word
            for (int i = 20; i < 180; i++) {
                rtp[i] = (byte) 0x80; // A-law 5504
            }
            rtp[rtp.length - 1] = 4;
            peer.send(new DatagramPacket(rtp, rtp.length, lo, ep.localRtpPort));
            // The 160 A-law samples become 320 bytes of 16-bit PCM; the pause then shows that
            // nothing more, such as the extension or padding bytes, was played.
            waitFor(() -> size(out) >= 320);
            Thread.sleep(100);
            byte[] played = Files.readAllBytes(out);
            assertEquals(320, played.length);
            for (int i = 0; i < 320; i += 2) {
                assertEquals(5504, PcmUtil.readShort(played, i, false));
            }
            // not the call's payload type, or not RTP: not taken
            rtp[1] = 0;
            // Type 0 is not the type the call uses, so the packet is refused.
            assertFalse(ep.receivePacket("127.0.0.1", 5060, rtp, rtp.length, -1, null, false));
            assertFalse(ep.receivePacket("127.0.0.1", 5060, new byte[] {'S', 'I', 'P'}, 3, -1, null, false));

            // Stopping the RTP socket ends the media: audio becomes inactive and ep.aec reports
            // done.
            ep.rtpSocket.stop();
            waitFor(() -> !core.isAudioActive() && ep.aec.done);
        }
    }

    @Test
    void ringToneStartStopAndStopDuringStart(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("ring.raw");
        System.setProperty("stubs.sound.out", out.toString());
        PhoneCore core = new PhoneCore();
        core.phone = new PhoneApi(core, null);
        // Once the outgoingcall tone starts, audio counts as active and more than 3200 bytes are
        // written; the sample at byte 20 is not silence.
        run(ringTask(core, true, "outgoingcall"));
        assertTrue(core.isAudioActive());
        waitFor(() -> size(out) > 3200);
        byte[] tone = Files.readAllBytes(out);
        assertNotEquals(0, PcmUtil.readShort(tone, 20, false));
        // After the stop the file no longer grows: its size is unchanged 100 ms later.
        run(ringTask(core, false, ""));
        assertFalse(core.isAudioActive());
        long stopped = size(out);
        Thread.sleep(100);
        assertEquals(stopped, size(out));

        // a stop comes while the start waits for the ring tone: the start stops it again
        AsyncTaskThread start;
        AsyncTaskThread stop;
        // The start task reaches ringstate 1 and then waits while this thread holds core.phone's
        // monitor, so the stop task sets ringstate to 0 first. Once the monitor is released, the
        // start sees the stop and undoes its own tone, leaving no ringTone and no active audio.
        synchronized (core.phone) {
            start = ringTask(core, true, "");
            waitFor(() -> AsyncTaskThread.ringstate == 1);
            stop = ringTask(core, false, "");
            waitFor(() -> AsyncTaskThread.ringstate == 0);
        }
        run(start);
        run(stop);
        assertNull(core.phone.ringTone);
        assertFalse(core.isAudioActive());

        // muted: a start stops the ring tone
        run(ringTask(core, true, ""));
        assertTrue(core.isAudioActive());
        // With ringtoneMuted set, a start request turns the playing tone off instead.
        core.ringtoneMuted = true;
        run(ringTask(core, true, ""));
        assertFalse(core.isAudioActive());
    }

    @Test
    void closePlayerAndRecorder() throws Exception {
        PhoneCore core = new PhoneCore();
        RingToneHandler player = new RingToneHandler(core);
        StatusListener recorder = new StatusListener(core);
        assertTrue(player.openPlayer());
        assertTrue(recorder.openRecorder());
        SourceDataLine out = player.line;
        TargetDataLine in = recorder.line;
        // 3200 bytes of silence, 200 ms at 8 kHz 16-bit mono, are queued before the close.
        player.play(new byte[3200], 3200);
        // not now: what is buffered (200 ms) is played first
        long t0 = PhoneCore.tickMs();
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_AUDICLOSE_PLAYER, player));
        // Closing drains the queued audio, so at least 100 ms pass; the line is then closed and
        // the field cleared.
        assertTrue(PhoneCore.tickMs() - t0 >= 100);
        assertFalse(out.isOpen());
        assertNull(player.line);
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_AUDICLOSE_RECORDER, recorder));
        assertFalse(in.isOpen());
        // A read after the recorder is closed returns 0 bytes.
        assertEquals(0, recorder.read(new byte[320], 320));
        assertFalse(core.isAudioActive());
    }

    @Test
    void stopAudioClipIsActiveUntilTheDelayedPass() throws Exception {
        PhoneCore core = new PhoneCore();
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger stops = new AtomicInteger();
        // The clip's first stop blocks on the latch for up to 10 s, so the task stays inside it
        // while the test checks the state.
        AudioClip clip = new AudioClip() {
            public void play() {
            }

            public void loop() {
            }

            public void stop() {
                // the first stop hangs
                if (stops.incrementAndGet() == 1) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        AsyncTaskThread t = new AsyncTaskThread(core, AsyncTaskThread.MATASK_STOPAUDIOCLIP, clip);
        waitFor(() -> stops.get() == 1);
        // While the first stop hangs, the clip stays recorded as the active one.
        assertSame(clip, core.activeAudioClip);
        // the delayed pass clears the clip and stops it again
        Thread.sleep(3000);
        waitFor(() -> stops.get() == 2);
        assertNull(core.activeAudioClip);
        // Releasing the latch lets the first stop return so the task can finish; the clip stays
        // cleared.
        release.countDown();
        run(t);
        assertNull(core.activeAudioClip);
    }

    @Test
    void mixersAndAudioConfig() throws Exception {
        PhoneCore core = new PhoneCore();
        // GETMIXERINFO reports at least one mixer, refreshMixers lists the sound card, and after
        // GETAUDIOCFG returns 3 audioReady is set.
        assertTrue(run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_GETMIXERINFO)).result >= 1);
        assertEquals(1, run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_REFRESHMIXERS)).result);
        assertTrue(core.refreshMixers().contains("Stand-in sound card"));
        assertEquals(3, run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_GETAUDIOCFG)).result);
        assertTrue(core.audioReady);
    }
}

/*
 * Tests the AEC thread through its fields and methods with 8000 Hz audio in 160-sample frames. The
 * helper start configures an AEC and waits for its thread to start, and stop ends the thread and
 * checks that it has stopped. Seeded noise and sine tones are packed into frames with PcmUtil, and
 * energy measures the result. The tests cover echo removal, unchanged audio when the canceller is
 * off or the mic is muted, error counting for bad buffers, the native library's silence
 * suppression and denoising, and downloading the library when it is not installed.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.LibraryServerStub;

/** The echo canceller: 8000 Hz, 16-bit audio in 320-byte (20 ms) frames. */
class AecTest {
    /**
     * 320 bytes hold 160 16-bit samples, which is 20 ms at 8000 Hz.
     */
    static final int FRAME = 320;

    /**
     * configure must return 1; the thread is then polled up to 200 times, 10 ms apart, so it has 2
     * s to set started.
     */
    static AEC start(PhoneCore pc, int denoise, int aec, int silence) throws Exception {
        AEC a = new AEC(null, pc);
        assertEquals(1, a.configure(0, denoise, 0, aec, silence, 1f, 8000, FRAME));
        a.start();
        for (int i = 0; i < 200 && !a.started; i++) {
            Thread.sleep(10);
        }
        assertTrue(a.started);
        return a;
    }

    /**
     * Setting done asks the thread to end; within 3 s it must have exited and cleared started.
     */
    static void stop(AEC a) throws Exception {
        a.done = true;
        a.join(3000);
        assertFalse(a.isAlive());
        assertFalse(a.started);
    }

    /**
     * A fixed seed makes each test get the same samples on every run.
     */
    static short[] noise(int n, int seed) {
        Random r = new Random(seed);
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (r.nextGaussian() * 3000);
        }
        return s;
    }

    /**
     * Gain is applied before the cast to short; the array needs from + 160 samples.
     */
    static byte[] pcm(short[] s, int from, double gain) {
        byte[] b = new byte[FRAME];
        for (int k = 0; k < FRAME / 2; k++) {
            PcmUtil.writeShort((short) (s[from + k] * gain), b, 2 * k, false);
        }
        return b;
    }

    /**
     * Returns the sum of the squared samples.
     */
    static double energy(byte[] b) {
        double e = 0;
        for (int k = 0; k < b.length / 2; k++) {
            e += Math.pow(PcmUtil.readShort(b, 2 * k, false), 2);
        }
        return e;
    }

    @Test
    void cancelsTheEchoOfPlayedAudio() throws Exception {
        PhoneCore pc = new PhoneCore();
        pc.logLevel = 3;
        pc.aecFilterLength = 2400; // longer than the built-in default
        AEC a = start(pc, 0, 1, 0);
        // A delay of 80 samples is 10 ms at 8000 Hz; played has 80 extra samples so the last
        // far-end frame fits: 499·160 + 80 + 160 = 80080.
        int frames = 500, delay = 80;
        short[] played = noise(frames * 160 + delay, 7);
        double in = 0, out = 0;
        for (int f = 0; f < frames; f++) {
            // Far-end frame f starts 80 samples after mic frame f, so the mic signal is the
            // far-end signal delayed by 10 ms.
            a.storeReceivedAudio(pcm(played, f * 160 + delay, 1), FRAME, new PeerState());
            byte[] rec = pcm(played, f * 160, 0.5); // what was played 10 ms ago, at half level
            double e = energy(rec);
            a.processRecordedAudio(rec, FRAME);
            // Only the last 50 frames (1 s) are measured, after 450 frames (9 s) of adaptation.
            if (f >= frames - 50) { // the last second
                in += e;
                out += energy(rec);
            }
        }
        // Residual energy below 1% of the input means the echo is cut by at least 20 dB.
        assertTrue(out < in * 0.01, "echo energy ratio " + out / in);
        stop(a);
    }

    @Test
    void passesAudioWhenOffOrMutedAndCountsBadBuffers() throws Exception {
        PhoneCore pc = new PhoneCore();
        pc.logLevel = 3;
        short[] s = noise(8000, 3);
        AEC off = start(pc, 0, 0, 0);
        off.storeReceivedAudio(pcm(s, 0, 1), FRAME, new PeerState());
        byte[] rec = pcm(s, 160, 1);
        // With aec and denoise both 0, the frame comes back full length and unchanged.
        assertEquals(FRAME, off.processRecordedAudio(rec, FRAME));
        assertArrayEquals(pcm(s, 160, 1), rec);
        stop(off);

        AEC a = start(pc, 0, 1, 0);
        // The mute lasts 60 s, long enough to cover these five frames, which must pass through
        // unchanged.
        pc.micMutedUntil = PhoneCore.now() + 60000;
        for (int f = 0; f < 5; f++) {
            a.storeReceivedAudio(pcm(s, f * 160, 1), FRAME, new PeerState());
            rec = pcm(s, f * 160 + 80, 1);
            assertEquals(FRAME, a.processRecordedAudio(rec, FRAME));
            assertArrayEquals(pcm(s, f * 160 + 80, 1), rec);
        }
        pc.micMutedUntil = 0;
        // One full frame is processed before the error count is taken, so only the bad buffer
        // below is counted.
        a.processRecordedAudio(pcm(s, 0, 1), FRAME);
        int errors = pc.audioErrors;
        // A 40-byte buffer is not a whole frame: it is returned untouched with length 40 and
        // counted as one error.
        byte[] shortBuf = Arrays.copyOf(pcm(s, 0, 1), 40);
        assertEquals(40, a.processRecordedAudio(shortBuf, 40));
        assertArrayEquals(Arrays.copyOf(pcm(s, 0, 1), 40), shortBuf);
        assertEquals(errors + 1, pc.audioErrors);

        // a played packet larger than the buffer keeps only its last maxBuffer bytes
        byte[] big = new byte[a.maxBuffer + 400];
        new Random(5).nextBytes(big);
        a.storeReceivedAudio(big, big.length, new PeerState());
        assertEquals(a.maxBuffer, a.bufferedLen);
        // The kept bytes are those from offset 400 on, that is, the newest maxBuffer bytes, and
        // the trim is counted as a second error.
        assertArrayEquals(Arrays.copyOfRange(big, 400, big.length), Arrays.copyOf(a.recvBuffer, a.maxBuffer));
        assertEquals(errors + 2, pc.audioErrors);
        stop(a);
    }

    @Test
    void silenceSuppressionOfTheNativeCanceller() throws Exception {
        PhoneCore pc = new PhoneCore();
        pc.logLevel = 3;
        // The real vendor is restored in the finally block, so later tests see the JVM's own
        // value.
        String vendor = System.getProperty("java.vendor");
        System.setProperty("java.vendor", "The Android Project"); // there AEC runs the library's canceller
        AEC a, denoised;
        try {
            a = start(pc, 0, 0, 1);
            denoised = start(pc, 1, 0, 0);
        } finally {
            System.setProperty("java.vendor", vendor);
        }
        // gotjava false shows the library's canceller is used, not the Java one.
        assertFalse(a.gotjava);
        for (int f = 0; f < 20; f++) {
            // With silence suppression on, silent frames return 0 bytes.
            assertEquals(0, a.processRecordedAudio(new byte[FRAME], FRAME));
        }
        // Two sines with amplitudes 6000 and 3000, stepping 0.4 and 1.3 radians a sample; 1600
        // samples make 10 frames.
        short[] tone = new short[1600];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (6000 * Math.sin(i * 0.4) + 3000 * Math.sin(i * 1.3));
        }
        for (int f = 0; f < 10; f++) {
            byte[] rec = pcm(tone, f * 160, 1);
            assertEquals(FRAME, a.processRecordedAudio(rec, FRAME));
            assertArrayEquals(pcm(tone, f * 160, 1), rec);
        }
        stop(a);
        // denoise alone: the library's output comes back, not the raw input
        short[] s = noise(1600, 9);
        boolean changed = false;
        for (int f = 0; f < 10; f++) {
            byte[] rec = pcm(s, f * 160, 1);
            assertEquals(FRAME, denoised.processRecordedAudio(rec, FRAME));
            changed |= !Arrays.equals(pcm(s, f * 160, 1), rec);
        }
        // At least one of the 10 frames must differ from its input.
        assertTrue(changed);
        stop(denoised);
    }

    @Test
    void downloadsTheLibraryWhenNotOnTheSystem(@TempDir Path dir) throws Exception {
        // One stub serves an empty folder, the other java.library.path, where the library file
        // lies.
        LibraryServerStub empty = new LibraryServerStub(0, dir.toString());
        LibraryServerStub web = new LibraryServerStub(0, System.getProperty("java.library.path"));
        try {
            PhoneCore pc = new PhoneCore();
            pc.logLevel = 3;
            pc.badFiles.add("mediaenchx64"); // System.loadLibrary failed before
            pc.workDir = dir.toString();
            // codeBase points at the stub without the file, so success here means the file came
            // from defaultServer.
            pc.codeBase = "http://127.0.0.1:" + empty.port() + "/lib";
            pc.defaultServer = "http://127.0.0.1:" + web.port();
            pc.useDefaultServer = 1;
            AEC a = new AEC(null, pc);
            a.configure(0, 0, 0, 1, 0, 1f, 8000, FRAME);
            assertEquals(1, a.initAec());
            assertTrue(a.started);
            // The download is saved in workDir and must match the library file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(System.getProperty("java.library.path"), "mediaenchx64.so").toPath()),
                    Files.readAllBytes(dir.resolve("mediaenchx64.so")));
            a.stopAec();

            // no workDir: the download goes to a folder of the phone's own, not the shared temp folder
            Path shared = Files.createDirectory(dir.resolve("shared"));
            String tmp = System.getProperty("java.io.tmpdir");
            // tmpdir is pointed at a fresh folder so the test can check nothing lands there; the
            // finally block restores it.
            System.setProperty("java.io.tmpdir", shared.toString());
            pc = new PhoneCore();
            pc.logLevel = 3;
            pc.badFiles.add("mediaenchx64");
            pc.defaultServer = "http://127.0.0.1:" + web.port();
            a = new AEC(null, pc);
            a.configure(0, 0, 0, 1, 0, 1f, 8000, FRAME);
            try {
                assertEquals(1, a.initAec());
            } finally {
                System.setProperty("java.io.tmpdir", tmp);
            }
            a.stopAec();
            assertFalse(Files.exists(shared.resolve("mediaenchx64.so")));
            // The library must be in pc.privateTemp; the folder can only be deleted once it is
            // empty.
            assertTrue(new File(pc.privateTemp, "mediaenchx64.so").delete() && new File(pc.privateTemp).delete());

            // a file missing on the server: the echo canceller gives up
            pc = new PhoneCore();
            pc.logLevel = 3;
            pc.badFiles.add("mediaenchx64");
            // workDir is a folder that does not exist, and defaultServer is the stub without the
            // file.
            pc.workDir = dir.resolve("none").toString();
            pc.defaultServer = "http://127.0.0.1:" + empty.port();
            a = new AEC(null, pc);
            a.configure(0, 0, 0, 1, 0, 1f, 8000, FRAME);
            assertEquals(0, a.initAec());
            assertTrue(pc.aecFailed);
            // Once aecFailed is set, configure refuses with 0.
            assertEquals(0, a.configure(0, 0, 0, 1, 0, 1f, 8000, FRAME));
        } finally {
            // Both stub servers are closed even when an assertion fails.
            empty.close();
            web.close();
        }
    }
}

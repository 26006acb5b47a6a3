package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Holds an audio output line: call playback and the ring tone.
 */
public class RingToneHandler {
    /** Call audio: 8 kHz, 16-bit, mono, little-endian (as AEC reads it). */
    static final AudioFormat FORMAT = new AudioFormat(8000, 16, 1, true, false);
    PhoneCore core;
    volatile SourceDataLine line = null;

    public RingToneHandler(PhoneCore core) {
        this.core = core;
    }

    /** Opens and starts the output line; false when there is none. */
    boolean openPlayer() {
        try {
            SourceDataLine l = AudioSystem.getSourceDataLine(FORMAT);
            // 3200 bytes is 200 ms of audio at this format: 8000 samples/s × 2 bytes = 16000
            // bytes/s.
            l.open(FORMAT, 3200);
            l.start();
            line = l;
            core.audioLines.incrementAndGet();
            core.lastAudioStart = PhoneCore.tickMs();
            core.audioReady = true;
            return true;
        } catch (Throwable t) {
            core.logException(3, "open audio output", t);
            return false;
        }
    }

    void play(byte[] buf, int len) {
        SourceDataLine l = line;
        if (l != null) {
            l.write(buf, 0, len);
            core.lastPlaybackTime = PhoneCore.now();
        }
    }

    /**
     * Plays a ring tone from a thread of its own until the player is closed: incoming 440+480 Hz
     * 2 s on 4 s off, outgoing (ring back) 425 Hz 1 s on 4 s off.
     */
    void ring(boolean outgoing) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[320];
            // One frame is 160 samples at 8 kHz, so 20 ms. Outgoing: 50 frames (1 s) on in a
            // 250-frame (5 s) period. Incoming: 100 frames (2 s) on in a 300-frame (6 s) period.
            int on = outgoing ? 50 : 100; // in 20 ms frames
            int period = outgoing ? 250 : 300;
            // Ends only when closePlayer clears line. Each play blocks on the line's buffer, which
            // paces the loop to real time.
            for (long i = 0; line != null; i++) {
                for (int j = 0; j < 160; j++) {
                    // Time comes from the absolute sample index, so the phase carries over from
                    // frame to frame without a jump.
                    double s = (i * 160 + j) * 2 * Math.PI / 8000;
                    // Halving the sum of two sines keeps v within ±1, so v × 8000 stays well
                    // inside the short range.
                    double v = i % period >= on ? 0 : outgoing ? Math.sin(425 * s) : (Math.sin(440 * s) + Math.sin(480 * s)) / 2;
                    PcmUtil.writeShort((short) (v * 8000), buf, j * 2, false);
                }
                play(buf, buf.length);
            }
        }, "ringtone");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the output line: now drops what is still buffered, else it is played first. */
    void closePlayer(boolean now) {
        SourceDataLine l;
        // Taking and clearing the line under the lock lets only one caller close it, so audioLines
        // is decremented once.
        synchronized (this) {
            l = line;
            line = null;
        }
        if (l == null) {
            return;
        }
        if (now) {
            l.flush();
        } else {
            l.drain();
        }
        l.stop();
        l.close();
        core.audioLines.decrementAndGet();
    }
}

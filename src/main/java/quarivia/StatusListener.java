package quarivia;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Holds an audio input line: call recording.
 */
public class StatusListener {
    PhoneCore core;
    volatile TargetDataLine line = null;

    public StatusListener(PhoneCore core) {
        this.core = core;
    }

    /** Opens and starts the input line in the call format; false when there is none. */
    boolean openRecorder() {
        try {
            TargetDataLine l = AudioSystem.getTargetDataLine(RingToneHandler.FORMAT);
            // The line gets a 3200-byte buffer.
            l.open(RingToneHandler.FORMAT, 3200);
            l.start();
            line = l;
            // Counted here, and uncounted once in closeRecorder.
            core.audioLines.incrementAndGet();
            core.lastAudioStart = PhoneCore.tickMs();
            core.audioReady = true;
            return true;
        } catch (Throwable t) {
            core.logException(3, "open audio input", t);
            return false;
        }
    }

    /** Reads len bytes (blocks until recorded); 0 once closed. */
    int read(byte[] buf, int len) {
        // The field is read once, so a close between the check and the read cannot give a null.
        TargetDataLine l = line;
        return l == null ? 0 : l.read(buf, 0, len);
    }

    /** Closes the input line: unless now, a read in progress first returns with what was recorded. */
    void closeRecorder(boolean now) {
        TargetDataLine l;
        // The swap is atomic, so when two callers close, only the one that took the line closes it
        // and decrements the count.
        synchronized (this) {
            l = line;
            line = null;
        }
        if (l == null) {
            return;
        }
        if (!now) {
            // Stop lets a blocked read return with what was recorded; close alone can drop it.
            l.stop();
        }
        l.close();
        core.audioLines.decrementAndGet();
    }
}

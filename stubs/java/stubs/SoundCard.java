/*
 * Offers Java Sound one mixer whose lines pace audio by the system clock instead of hardware. The
 * provider hands out the shared Card, and Card.getLine builds a SoundLine in the first requested
 * format, or 44100 Hz mono 16-bit when that format has no rate. The line's byte clock advances at
 * the frame rate between start and stop. So write blocks while the buffer is full, and read waits
 * until enough time has passed.
 */
package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stands in for a sound card (these machines have none): a Java Sound mixer provider, registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, with one mixer. Its output lines take
 * 16-bit PCM at the real rate into nothing, or append it to the file -Dstubs.sound.out; its input
 * lines give silence at the real rate, or the raw PCM of the file -Dstubs.sound.in (looped).
 * main lists the mixers Java Sound sees.
 */
public class SoundCard extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "stubs", "silence in, nothing out", "1.0") { };
    static final AudioFormat[] FORMATS = {format(1, false), format(1, true), format(2, false), format(2, true)};
    static final DataLine.Info OUT = new DataLine.Info(SourceDataLine.class, FORMATS, 32, AudioSystem.NOT_SPECIFIED);
    static final DataLine.Info IN = new DataLine.Info(TargetDataLine.class, FORMATS, 32, AudioSystem.NOT_SPECIFIED);
    static final Card CARD = new Card();

    public static void main(String[] args) {
        for (Mixer.Info i : AudioSystem.getMixerInfo()) {
            System.out.println(i.getName() + ": " + i.getDescription());
        }
    }

    static AudioFormat format(int channels, boolean bigEndian) {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, channels, 2 * channels,
                AudioSystem.NOT_SPECIFIED, bigEndian);
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !INFO.equals(info)) {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return CARD;
    }

    /** Parts of Line that the mixer and its lines share: no controls, no listeners. */
    abstract static class Part implements Line {
        volatile boolean open = false;

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events ever arrive, unlike Java
         * Sound lines, which send LineEvents to registered listeners.
         */
        public void addLineListener(LineListener l) {
        }

        public void removeLineListener(LineListener l) {
        }
    }

    static class Card extends Part implements Mixer {
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {OUT};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {IN};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(OUT) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(IN) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(OUT) || info.matches(IN);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            AudioFormat f = new AudioFormat(44100, 16, 1, true, false);
            AudioFormat[] asked = ((DataLine.Info) info).getFormats();
            if (asked.length > 0 && asked[0].getSampleRate() > 0) {
                f = asked[0];
            }
            return new SoundLine(info.matches(OUT), f);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * This is always empty, even with lines open, whereas Mixer.getSourceLines in Java Sound
         * lists the mixer's open source lines; getTargetLines below does the same for target
         * lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * An output or input line run by the clock: the position moves at the frame rate while started.
     * An output line plays no further than what was written; an input line keeps one buffer.
     */
    static class SoundLine extends Part implements SourceDataLine, TargetDataLine {
        final boolean output;
        AudioFormat format;
        int frameSize = 2;
        int bufferSize = 0;
        volatile boolean running = false;
        volatile long pos = 0; // bytes written (output) or read (input)
        volatile long clockBase = 0; // bytes played or captured until the last start
        volatile long startNanos = 0;
        FileOutputStream sink = null;
        RandomAccessFile source = null;

        SoundLine(boolean output, AudioFormat format) {
            this.output = output;
            this.format = format;
        }

        long rawClock() {
            long c = clockBase;
            if (running) {
                c += (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate()) * frameSize;
            }
            return c;
        }

        long clock() {
            return output ? Math.min(rawClock(), pos) : rawClock();
        }

        static void nap() {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(output ? SourceDataLine.class : TargetDataLine.class, format);
        }

        public void open() throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open(AudioFormat f) throws LineUnavailableException {
            open(f, AudioSystem.NOT_SPECIFIED);
        }

        public synchronized void open(AudioFormat f, int size) throws LineUnavailableException {
            if (open) {
                return;
            }
            format = f;
            frameSize = f.getFrameSize();
            bufferSize = size > 0 ? size - size % frameSize : (int) (f.getFrameRate() / 2) * frameSize;
            String file = System.getProperty(output ? "stubs.sound.out" : "stubs.sound.in", "");
            try {
                if (file.length() > 0 && output) {
                    sink = new FileOutputStream(file, true);
                } else if (file.length() > 0) {
                    source = new RandomAccessFile(file, "r");
                }
            } catch (IOException e) {
                throw new LineUnavailableException(e.toString());
            }
            pos = 0;
            clockBase = 0;
            open = true;
        }

        public synchronized void close() {
            open = false;
            running = false;
            try {
                if (sink != null) {
                    sink.close();
                }
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
            }
            sink = null;
            source = null;
        }

        public int write(byte[] b, int off, int len) {
            // A partial frame at the end is dropped silently; Java Sound's SourceDataLine.write
            // throws IllegalArgumentException for a length that is not a whole number of frames.
            len -= len % frameSize;
            if (rawClock() > pos) {
                clockBase = pos; // ran dry: playing goes on from here
                startNanos = System.nanoTime();
            }
            int done = 0;
            while (done < len && open) {
                int n = (int) Math.min(len - done, bufferSize - (pos - clock()));
                if (n < frameSize) {
                    nap();
                    continue;
                }
                n -= n % frameSize;
                synchronized (this) {
                    try {
                        if (sink != null) {
                            sink.write(b, off + done, n);
                        }
                    } catch (IOException e) {
                        return done;
                    }
                }
                pos += n;
                done += n;
            }
            return done;
        }

        public int read(byte[] b, int off, int len) {
            // As in write, a trailing partial frame is dropped, where TargetDataLine.read in Java
            // Sound throws IllegalArgumentException.
            len -= len % frameSize;
            if (clock() - pos > bufferSize) {
                pos = clock() - bufferSize; // the oldest audio was lost
            }
            while (open && running && clock() - pos < len) {
                nap();
            }
            int n = (int) Math.max(0, Math.min(len, clock() - pos));
            java.util.Arrays.fill(b, off, off + n, (byte) 0);
            synchronized (this) {
                try {
                    int got = 0;
                    while (source != null && got < n && source.length() > 0) {
                        int r = source.read(b, off + got, n - got);
                        if (r < 0) {
                            source.seek(0);
                        } else {
                            got += r;
                        }
                    }
                } catch (IOException e) {
                }
            }
            pos += n;
            return n;
        }

        public synchronized void start() {
            if (!running) {
                startNanos = System.nanoTime();
                running = true;
            }
        }

        public synchronized void stop() {
            if (running) {
                clockBase = clock();
                running = false;
            }
        }

        public void drain() {
            while (output && open && running && clock() < pos) {
                nap();
            }
        }

        public synchronized void flush() {
            clockBase = clock();
            startNanos = System.nanoTime();
            pos = clockBase;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running && (!output || clock() < pos);
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return (int) (output ? bufferSize - (pos - clock()) : Math.min(clock() - pos, bufferSize));
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getLongFramePosition() {
            return clock() / frameSize;
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}

package quarivia;

/**
 * The Java binding of the native media library, used on Windows. It is usable only where its
 * library is loaded; elsewhere AEC does not call it.
 */
public class Mediaench {
    static int version = 1;
    static boolean loaded = false;
    static boolean loadTried = false;

    PhoneCore pc;
    int instance;

    public Mediaench(PhoneCore pc, int instance, boolean x) {
        this.pc = pc;
        this.instance = instance;
    }

    /**
     * Loads the Windows library once; false where it is not loaded.
     */
    static synchronized boolean isUsable() {
        // Synchronized, so the load is tried only once across threads; a failure is not tried
        // again, and off Windows loaded stays false.
        if (!loadTried && PhoneCore.isWindows()) {
            loadTried = true;
            try {
                // The 64-bit library unless the JVM is 32-bit.
                System.loadLibrary(PhoneCore.is32Bit() ? "mediaench" : "mediaenchx64");
                loaded = true;
            } catch (Throwable t) {
                loaded = false;
            }
        }
        return loaded;
    }

    int checkLoaded() {
        return isUsable() ? 1 : 0;
    }

    native int init(int instance, int playback, int denoise, int agc, int aec, int silence, float vol, int rate, int frame);

    native int process(int instance, byte[] rec, int reclen, byte[] play, int playlen);

    native int destroy(int instance);
}

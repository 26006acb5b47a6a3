package quarivia;

/**
 * The Java binding of the native media library, used on Windows.
 */
public class Mediaench {
    static int version = 1;

    PhoneCore pc;
    int instance;

    public Mediaench(PhoneCore pc, int instance, boolean x) {
        this.pc = pc;
        this.instance = instance;
    }

    static boolean isUsable() {
        return false;
    }

    int checkLoaded() {
        return 0;
    }

    int init(int instance, int playback, int denoise, int agc, int aec, int silence, float vol, int rate, int frame) {
        return 0;
    }

    int process(int instance, byte[] rec, int reclen, byte[] play, int playlen) {
        return -1;
    }

    int destroy(int instance) {
        return 0;
    }
}

package quarivia;

/**
 * Holds an audio output line.
 */
public class RingToneHandler {

    void closePlayer(boolean now) {
    }
}

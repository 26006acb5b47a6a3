package quarivia;

/**
 * Holds an audio input line.
 */
public class StatusListener {

    void closeRecorder(boolean now) {
    }
}

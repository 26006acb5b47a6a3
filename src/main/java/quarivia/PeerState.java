package quarivia;

/**
 * State of one received audio stream.
 */
public class PeerState {
    /** A second stream mixed into this one, or null. */
    Object extraStream = null;
    /**
     * 0 until the first reset or resync is recorded.
     */
    long lastResetTime = 0;
    long lastResyncTime = 0;
}

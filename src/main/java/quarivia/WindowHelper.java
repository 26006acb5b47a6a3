package quarivia;

/**
 * Closes the windows of the video players.
 */
public class WindowHelper {
    PhoneCore core;

    WindowHelper(PhoneCore core) {
        this.core = core;
    }

    boolean closeWindow(String title, int flags) {
        return false;
    }
}

package quarivia;

/**
 * Closes the windows of the video players.
 */
public class WindowHelper {
    PhoneCore core;

    WindowHelper(PhoneCore core) {
        this.core = core;
    }

    /**
     * Closes the windows with exactly this title: xdotool finds them and sends each the quit key
     * of the players. True when one was found.
     */
    boolean closeWindow(String title, int flags) {
        // xdotool takes a regex, so regex characters in the title are escaped and the title is
        // anchored with ^ and $. Only exact titles match.
        String ids = core.runTool("xdotool", "search", "--name", "^" + title.replaceAll("[\\\\.\\[\\]{}()*+?^$|]", "\\\\$0") + "$").trim();
        boolean found = false;
        for (String id : ids.split("\\s+")) {
            // Skips the empty string that split gives for no output.
            if (id.matches("\\d+")) {
                core.log(5, "EVENT,close window " + id + " " + title);
                core.runTool("xdotool", "key", "--window", id, "q");
                found = true;
            }
        }
        return found;
    }
}

package quarivia;

/**
 * The remote SDP of a call.
 */
public class SdpMedia {
    volatile String remoteSdp = "";

    /**
     * The a=rtpmap and a=fmtp lines of the payload type in the remote SDP, joined by a space; "" when none.
     */
    String getFormatLine(int payloadType) {
        String r = "";
        // Both CRLF and bare LF line ends are accepted.
        for (String l : remoteSdp.split("\r?\n")) {
            l = l.trim();
            // The trailing space keeps payload type 9 from matching the lines of 96.
            if (l.startsWith("a=rtpmap:" + payloadType + " ") || l.startsWith("a=fmtp:" + payloadType + " ")) {
                r += (r.length() > 0 ? " " : "") + l;
            }
        }
        return r;
    }
}

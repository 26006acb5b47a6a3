package quarivia;

/**
 * The remote SDP of a call.
 */
public class SdpMedia {
    String remoteSdp = "";

    String getFormatLine(int payloadType) {
        return "";
    }
}

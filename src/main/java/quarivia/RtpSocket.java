package quarivia;

/**
 * An RTP socket of an endpoint.
 */
public class RtpSocket {

    void stop() {
    }
}

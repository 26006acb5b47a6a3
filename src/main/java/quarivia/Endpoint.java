package quarivia;

import java.net.InetSocketAddress;

/**
 * One call: its signalling state and its media.
 */
public class Endpoint {
    PhoneCore core;
    Session session;
    int line = -1;
    String callId = "";
    int endpointId = 0;
    int endpointType = 7;
    String info = "";
    String remoteContact = "";
    String remoteUserAgent = "";
    int localRtpPort = 0;
    int localVideoPort = 0;
    int aecStatus = 0;
    SdpMedia sdpMedia = new SdpMedia();
    RtpSocket videoSocket = null;

    public Endpoint(Session session) {
        this.session = session;
        this.core = session.core;
    }

    int startMedia(int line, String reason) {
        return 0;
    }

    boolean receivePacket(String host, int port, byte[] buf, int len, int channel, InetSocketAddress from, boolean tunnel) {
        return false;
    }

    void releaseVideoSocket() {
    }

    String getVideoRecTarget() {
        return "";
    }

    String getVideoPlayTarget() {
        return "";
    }
}

package quarivia;

/**
 * The SIP user agent.
 */
public class Session {
    PhoneCore core;
    volatile boolean active = false;

    public Session(PhoneCore core) {
        this.core = core;
    }

    boolean processPacket(String host, int port, byte[] buf, int len, int localPort, int transport, Endpoint ep, Object extra, TlsConnection conn) {
        return false;
    }

    void notifyReconnect(int type, Object obj, int line, String s1, String s2) {
    }
}

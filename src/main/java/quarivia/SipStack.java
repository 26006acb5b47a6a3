package quarivia;

/**
 * The SIP stack: its session, its transport and the phone API.
 */
public class SipStack {
    PhoneCore core;
    PhoneApi api;
    Object apiHandle = null;
    Session session = null;

    public SipStack(PhoneCore core) {
        this.core = core;
        api = new PhoneApi(core, this);
        apiHandle = api;
    }

    void preInit() {
    }

    void onStartupDelayed() {
    }

    void restart(boolean force, int reason) {
    }

    void raiseEvent(int type, Object obj, int line, String s1, String s2) {
    }
}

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

    /**
     * Creates the session and its transport.
     */
    void preInit() {
        session = new Session(core);
    }

    /**
     * Connects the transport and registers when an account is set.
     */
    void onStartupDelayed() {
        // The session may not exist yet, because preInit runs only on demand.
        if (session == null) {
            preInit();
        }
        // With an empty username the transport connects but does not register.
        session.start(core.settings.username.length() > 0);
    }

    /**
     * Drops the transport, connects to the current server address and registers again when it
     * was registered; without force only when the transport is down.
     */
    void restart(boolean force, int reason) {
        core.log(3, "EVENT,sip stack restart " + PhoneCore.str(reason));
        // The restart time is stamped even when nothing restarts, whether the session is null or
        // the transport is ready without force.
        core.lastStackRestart = PhoneCore.tickMs();
        if (session != null && (force || !session.conn.isReady())) {
            // Registers again only if it was registered or in the middle of registering.
            session.start(core.isRegistered || core.isRegistering);
        }
    }

    /**
     * A notification to the API clients: "EVENT,type,line,s1,s2".
     */
    void raiseEvent(int type, Object obj, int line, String s1, String s2) {
        // s1 and s2 are inserted as they are, so each comma in them adds a field.
        core.sendNotification("EVENT," + PhoneCore.str(type) + "," + PhoneCore.str(line) + "," + s1 + "," + s2);
    }
}

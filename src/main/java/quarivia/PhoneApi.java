package quarivia;

/**
 * The phone API: calls, hangups, stop and exit, ring tones.
 */
public class PhoneApi {
    PhoneCore core;
    SipStack stack;
    WpApi wpapi;
    int auto_register = 0;

    public PhoneApi(PhoneCore core, SipStack stack) {
        this.core = core;
        this.stack = stack;
        wpapi = new WpApi(core);
    }

    /**
     * Calls number on line (below 1: the first free line); the line, or -1.
     */
    int API_Call(int line, String number) {
        // A stack that is not started or not active gives -1 and no call.
        Session s = stack.session;
        if (s == null || !s.active) {
            core.log(2, "ERROR,call: sip stack not started");
            return -1;
        }
        return s.call(line, number);
    }

    /**
     * Hangs up line (-1: the newest call, -2: every line); the number of calls hung up.
     */
    int API_Hangup(int line) {
        Session s = stack.session;
        // No session: nothing hung up, 0.
        return s == null ? 0 : s.hangup(line);
    }

    /**
     * Hangs up, unregisters and closes the transport.
     */
    void API_Stop(int reason) {
        core.log(3, "EVENT,sip stack stop " + PhoneCore.str(reason));
        if (stack.session != null) {
            stack.session.stop();
        }
    }

    /**
     * Stops the stack and ends the program.
     */
    void API_Exit() {
        // The stack stops first; the flags then let main's 200 ms loop end the program with
        // System.exit.
        API_Stop(PhoneCore.stopReason);
        core.shuttingDown = true;
        core.exiting = true;
    }

    /**
     * The same as API_Exit.
     */
    void API_ExitEx() {
        API_Exit();
    }

    /** The ring tone playing now, or null. */
    RingToneHandler ringTone = null;

    /**
     * Stops the ring tone that plays, then with start plays one (the ring back tone when
     * outgoing) on the audio output until the next call.
     */
    synchronized void PlayRingToneInner(boolean start, int line, boolean outgoing) {
        core.log(5, "EVENT,ring tone " + (start ? "start" : "stop") + " line " + PhoneCore.str(line));
        // Any old tone is closed first, so at most one player rings; synchronized keeps two
        // callers from each opening one.
        if (ringTone != null) {
            ringTone.closePlayer(true);
            ringTone = null;
        }
        if (start) {
            RingToneHandler p = new RingToneHandler(core);
            // A player that cannot open leaves ringTone null, and no tone plays.
            if (p.openPlayer()) {
                ringTone = p;
                p.ring(outgoing);
            }
        }
    }
}

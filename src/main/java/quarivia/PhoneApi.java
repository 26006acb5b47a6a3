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

    int API_Call(int line, String number) {
        return 0;
    }

    int API_Hangup(int line) {
        return 0;
    }

    void API_Stop(int reason) {
    }

    void API_Exit() {
    }

    void API_ExitEx() {
    }

    void PlayRingToneInner(boolean start, int line, boolean outgoing) {
    }
}

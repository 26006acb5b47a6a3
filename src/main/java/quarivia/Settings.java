package quarivia;

/**
 * The SIP account and server settings, loaded from the settings file by PhoneCore.
 */
public class Settings {
    String serveraddr = "";
    /**
     * 5061 is the well-known port for SIP over TLS.
     */
    int serverport = 5061;
    String serverdomainandport = "";
    String proxyaddr = "";
    int proxyport = 0;
    String username = "";
    String password = "";
    String authusername = "";
    String displayname = "";
    /**
     * 1 while the transport waits for proxy credentials; 3 when they were given, 4 when the
     * request was canceled, 0 on error.
     */
    volatile int asyncneedproxyauthui = 0;
}

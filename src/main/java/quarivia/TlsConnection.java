/*
 * Keeps one client TLS socket to a signaling server and runs as a thread that reads from it,
 * reconnects it and hands inbound data to a Session or Endpoint. A caller builds it for a Session
 * or an Endpoint, then calls startSend, which stores the first host, port and packet and starts
 * the thread; run calls threadInit, which connects through connectLoop and sends that packet, and
 * then loops on blocking reads. connectLoop picks an initSocket variant on each retry and, on
 * success, fills input, output, localPort and initialized, which sendBytes and run depend on.
 * sendBytes never connects by itself: when the socket is not ready it records targetHost and
 * targetPort and returns false, and run's loop reconnects. Inbound bytes are framed by
 * Content-Length (parseStream and extractPacket) when core.transportMode is below 3 and by in-band
 * markers (parseReceived and handleIncoming) otherwise, with an optional single-byte XOR in modes
 * 4 and 5.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Extends Thread so that run can hold the blocking read loop. Its fields are shared between that
 * reader thread and callers of sendBytes and sendString; only stopped is volatile.
 */
public class TlsConnection extends Thread {

    /**
     * Local port of the connected socket. It is 0 while closed, -1 after connectLoop refuses a
     * connection during validation, and 8888 when the socket reports a port below 1. isReady and
     * sendBytes require a value above 0.
     */
    public int localPort = 0;
    URL serverUrl = null;
    SSLSocket sslSocket = null;
    SSLSocketFactory socketFactory = null;
    InetAddress address = null;
    /**
     * Cached host state. resolveHostState returns it directly when it is 1 or 2; any other value
     * makes it ask core again.
     */
    int hostState = 0;
    Endpoint lastEndpoint = null; // last endpoint which was used in send
    Endpoint lastRtpEndpoint = null; // endpoint which receives the media packets
    Session engine = null;
    Settings settings = null;
    boolean initialized = false;
    volatile boolean stopped = false;
    boolean viaEndpoint = false;
    PhoneCore core = null;
    InputStream input = null;
    OutputStream output = null;
    /**
     * Filled lazily from core.xorKey on the first XOR send or on the first inbound key packet.
     * connectLoop and a successful connect both reset it to 0, so each connection starts without a
     * key.
     */
    byte xorKey = 0; // if > 0 then sent packets are XOR-ed with it
    byte recvXorKey = 0; // if > 0 then received packets are XOR-ed with it
    boolean firstPacket = true; // if true then the key packet is sent before the first XOR-ed packet
    /**
     * Set after any write and after any read with data. While it is false, connectLoop refreshes
     * DNS for the host, and failed sends or reads mark connectHost as failed.
     */
    boolean sentData = false;
    // Set by the connect calls
    String connectHost = "";
    /**
     * Starts at 1. connectLoop overwrites it with the resolved port before any attempt, so it
     * holds the last host and port asked for.
     */
    int connectPort = 1;
    String defaultHost = "";
    /**
     * Stays below 9 until the first connectLoop copies that call's server and port into
     * defaultHost and defaultPort. These then serve as the last fallback when a later call gives
     * neither a host nor a port.
     */
    int defaultPort = 1;
    /**
     * connectLoop resets this to 0 before its attempt loop, and run passes it as the pause
     * argument of connectWithTimeout.
     */
    int baseAttempt = 0;
    /**
     * Largest frame the parsers accept. The parse buffers are bufferSize + 350 bytes long, which
     * leaves room for the look-ahead reads past parseLength in parseReceived and for the
     * terminator that parseStream writes.
     */
    int bufferSize = 10000;
    static int instances = 0;
    /**
     * targetHost and targetPort are the peer a sender asked for. When targetPort is above 0 and
     * differs from connectHost or connectPort, run rebuilds the connection toward it.
     */
    String targetHost = "";
    int targetPort = 0;
    int pendingState = 0;
    String serverDomain = ""; // from serverdomainandport
    /**
     * Written by connectLoop on every attempt. After a successful connect it is copied into
     * preferredMode, so later reconnects reuse the method that worked.
     */
    int connectMode = -1;
    int preferredMode = -1; // if >= 0 then only this connect mode is used
    /**
     * Set when a connect attempt throws. The next successful connect may then call
     * engine.notifyReconnect, and the flag is cleared after that.
     */
    boolean reconnectPending = false;
    /**
     * tlsVersion is the protocol name last passed to SSLContext.getInstance, and connectLoop
     * toggles it on every third retry. A successful connect copies it into preferredTls, which
     * pins later contexts and stops the toggling.
     */
    String tlsVersion = "";
    String preferredTls = "";
    String validationDomain = ""; // domain for peer certificate validation
    long lastWarnTime = 0;
    /**
     * Counts reconnect requests that sendBytes logged for a different peer. Once it reaches 5, the
     * first redirect rule in sendBytes no longer applies.
     */
    int redirectCount = 0;

    /**
     * initHost through initTimeout hold startSend's arguments until threadInit uses them on the
     * reader thread.
     */
    String initHost = "";
    int initPort = 0;
    byte[] initData = null;
    int initLength = 0;
    Endpoint initEndpoint = null;
    boolean initMedia = false;
    int initTimeout = 0;
    boolean threadStarted = false;
    boolean hasSent = false;
    /**
     * Any value above 0 makes run rebuild the connection: 1 after end of stream, 2 after repeated
     * read timeouts, 3 after any other read error. connectLoop sets it back to 0.
     */
    int connectionError = -1;
    int timeoutCount = 0;
    /**
     * Collects inbound fragments for both parsers, with parseLength counting the valid bytes.
     * Whatever follows the last complete frame stays at the front for the next read.
     */
    byte parseBuffer[] = new byte[bufferSize + 350];
    int parseLength = 0;
    /**
     * Holds the one frame that extractPacket has cut out, with packetLength as its size, before it
     * is dispatched.
     */
    byte packetBuffer[] = new byte[bufferSize + 350];
    int packetLength = 0;
    /**
     * parseReceived dispatches only spans shorter than 3000 bytes, so a span always fits here.
     */
    byte packetTemp[] = new byte[3200]; // for passing single packets on
    int pendingCount = 0;
    long lastReceiveTime = 0;
    /**
     * Scratch target for core.decodeInto; the decoded result is copied back over the source
     * buffer.
     */
    byte decryptBuffer[] = new byte[bufferSize + 350];

    /**
     * Creates the TLS connection for an endpoint
     * 
     * @param ep
     *            endpoint which uses the connection
     */
    public TlsConnection(Endpoint ep) {
        // Names the thread and records ep through rememberEndpoint. Because lastRtpEndpoint is
        // still null at this point, ep becomes both the last endpoint and the media endpoint.
        // Session, core and settings are all taken from ep.
        setName("TTLSep");
        localPort = 0;
        rememberEndpoint(ep);
        engine = ep.session;
        initialized = false;
        stopped = false;
        viaEndpoint = true;
        core = ep.core;
        settings = core.settings;
        loadServerDomain();
    }

    /**
     * Creates the TLS connection for a session
     * 
     * @param session
     *            session which uses the connection
     */
    public TlsConnection(Session session) {
        // Without an endpoint, lastRtpEndpoint stays null until sendBytes calls rememberEndpoint.
        // Media packets that arrive before then only log an error in handleIncoming.
        setName("TTLSmain");
        localPort = 0;
        engine = session;
        initialized = false;
        stopped = false;
        viaEndpoint = false;
        core = engine.core;
        settings = core.settings;
        loadServerDomain();
    }

    /**
     * Take the server domain and port for certificate validation
     */
    public void loadServerDomain() {
        // serverDomain is set only when serverdomainandport, serveraddr and proxyaddr are all
        // non-empty and the server differs from the proxy in host (ignoring case) or in port. For
        // example, the same host with server port 5061 and proxy port 443 still counts as
        // different. Otherwise serverDomain keeps its previous value, which is initially empty.
        try {
            // only used if the server differs from the proxy
            if ((settings.serverdomainandport.length() > 0) && (settings.serveraddr.length() > 0)
                    && (settings.proxyaddr.length() > 0)
                    && ((!settings.serveraddr.equalsIgnoreCase(settings.proxyaddr)) || (settings.serverport != settings.proxyport))) {
                serverDomain = settings.serverdomainandport;
            }
        } catch (Throwable t) {
            core.handleError(3, "tls Init0", t);
        }
    }

    /**
     * stopped is set first so that the run loop and connectLoop leave at their next check. Closing
     * the socket then makes a read blocked in run end with an exception.
     */
    public void shutdown() {
        stopped = true;
        closeConnection();
    }

    /**
     * Each close sits in its own try so that a failure on one stream does not skip the others.
     * Unlike closeStreams, this also clears localPort and initialized, so isReady becomes false
     * and run will reconnect.
     */
    public void closeConnection() {
        try {
            localPort = 0;
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t) {
                }
            }
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable t) {
                }
            }
            initialized = false;
            serverUrl = null;
            sslSocket = null;
            socketFactory = null;
            input = null;
            output = null;
            initialized = false;
        } catch (Throwable e) {
            core.handleError(3, "tls destroy", e);
        }
    }

    /**
     * Drops the socket and streams but keeps localPort and initialized. connectLoop calls it
     * between attempts, and establishProxyTunnel calls it before resending a request, so
     * sendRequest then opens a fresh socket.
     */
    void closeStreams() {
        try {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t) {
                }
            }
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable t) {
                }
            }
            input = null;
            output = null;
            sslSocket = null;
            socketFactory = null;
        } catch (Throwable t) {
        }
    }

    /**
     * Sends one text request and collects the reply as a string; establishProxyTunnel uses it for
     * CONNECT exchanges. It opens a socket only when none is connected, and it reads until end of
     * stream, an empty read, no more queued bytes after a 100 ms pause, a second read after a
     * "Connection: close" header, or pause milliseconds. Every failure ends in an empty or partial
     * reply rather than an exception.
     */
    String sendRequest(String server, int port, String reqstr, int pause) {
        String response = "";
        try {
            byte req[] = PhoneCore.toBytes(reqstr);
            boolean close = false;
            try {
                if (core.logLevel > 3) {
                    // the request may carry proxy credentials, so only its size is logged
                    core.log(4, "EVENT, tls tls req " + PhoneCore.toStr(reqstr.length()) + " bytes");
                }
                byte[] b = new byte[9000];
                // Reuses the current socket when it and both streams exist, which is the case when
                // connectLoop calls establishProxyTunnel on a fresh connection.
                if ((sslSocket == null) || (input == null) || (output == null) || (sslSocket.isConnected() == false)) {
                    // Ports below 7 fall back to 5061, the registered port for SIP over TLS.
                    if (port < 7) {
                        port = 5061;
                    }
                    // This replaces sslSocket. When tlsValidation is below 4, initSocket returns
                    // an unconnected socket, and the connect below targets server and port. At 4
                    // or more, initSocket has already connected the underlying socket to
                    // connectHost and connectPort, so that connect is skipped.
                    connectWithProxy(Proxy.NO_PROXY);
                    try {
                        // pause serves as the read timeout while connecting. It is replaced
                        // further down by the fixed 60000 ms timeout, so the reply loop then
                        // limits itself by elapsed time instead.
                        sslSocket.setSoTimeout(pause);
                    } catch (Throwable t) {
                    }
                    if (core.logLevel >= 5) {
                        core.log(5, "EVENT,tls connecting to " + core.hostPort(server, port) + " " + validationDomain
                                + " (allowmultiple: " + PhoneCore.toStr(core.allowMultiple) + ")");
                    }
                    if (sslSocket.isConnected() == false) {
                        sslSocket.connect(new InetSocketAddress(server, port), pause);
                    }
                    input = sslSocket.getInputStream();
                    output = sslSocket.getOutputStream();
                    if (core.logLevel >= 5) {
                        core.log(5, "EVENT,tls connected");
                    }
                    // Applies the same traffic-class, latency, Nagle and buffer-size options as
                    // initSocket, because this path creates its own connection.
                    if (core.transportMode >= 3) {
                        if ((!core.randomTrafficClass) || (core.random(0, 100) > 15)) {
                            sslSocket.setTrafficClass(0x10);
                        }
                    } else if (core.trafficClass == 1) {
                        sslSocket.setTrafficClass(0x4);
                    } else if (core.trafficClass > 1) {
                        sslSocket.setTrafficClass(core.trafficClass);
                    }
                    sslSocket.setPerformancePreferences(1, 5, 1);
                    if (core.tcpNoDelay != 0) {
                        sslSocket.setTcpNoDelay(true); // Disable Nagle algorithm
                    }
                    sslSocket.setSoTimeout(60000);
                    if (core.socketBufferSize(false, 1, 1) > 0) {
                        sslSocket.setReceiveBufferSize(core.socketBufferSize(false, 1, 1));
                        sslSocket.setSendBufferSize(core.socketBufferSize(true, 1, 1));
                    }
                }
                // Missing streams give an empty reply after a connectivity check. closeStreams
                // makes the next call start over.
                if ((input == null) || (output == null)) {
                    core.log(4, "WARNING, tls tls no input/output");
                    core.checkConnectivity();
                    closeStreams();
                    return "";
                }
                output.write(req, 0, req.length);
                sentData = true;
                if (hostState == 0) {
                    hostState = core.resolveHostState(server, hostState);
                }
                int recbuflen;
                long startTime = PhoneCore.now();
                for (int i = 0; (i < 100) && (stopped == false); i++) {
                    // The read leaves 3 bytes free so that the terminator written at b[recbuflen]
                    // always stays inside the array.
                    recbuflen = input.read(b, 0, b.length - 3);
                    if (recbuflen == -1) {
                        core.log(4, "EVENT, tls tcp read eof j");
                        break;
                    } else {
                        if (recbuflen > 0) {
                            b[recbuflen] = 0;
                            core.lastReceiveTime = PhoneCore.now();
                            core.networkUnreachable = 0;
                            response += PhoneCore.decodeString(b, 0, recbuflen);
                        } else {
                            if (response.length() < 1) {
                                core.log(4, "EVENT, tls tls read eof");
                            }
                            break;
                        }
                    }
                    // close was set on the previous pass, so after the header appears the loop
                    // performs exactly one more read before it stops.
                    if (close) {
                        core.log(4, "EVENT, tls tls close request2");
                        break;
                    }
                    // indexOf must be above 0, so the header counts only when it does not start
                    // the reply.
                    if (response.indexOf("Connection: close") > 0) {
                        close = true;
                    }
                    PhoneCore.pause(100);
                    // After a 100 ms pause, an empty input queue is taken to mean the proxy has
                    // sent its whole reply.
                    if (input.available() < 1) {
                        core.log(4, "EVENT, tls tls close request1");
                        break;
                    }
                    if (PhoneCore.now() - startTime > pause) {
                        if (response.length() < 1) {
                            core.log(4, "EVENT, tls tls read timeout");
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                core.logException(4, "TTLSTLSRequest1", t);
            }
            // An empty reply makes core re-check the network before the caller retries.
            if (response.length() < 1) {
                core.checkConnectivity();
            }
            // When the proxy announced a close, the streams are dropped so that the next request
            // reconnects instead of writing to a closed peer.
            if (close) {
                closeStreams();
            }
            if (core.logLevel > 3) {
                if (response.length() < 1) {
                    core.log(4, "EVENT, tls tls nothing received");
                } else {
                    core.log(4, "EVENT, tls tls rec " + PhoneCore.toStr(response.length()) + " bytes\r\n" + response);
                }
            }
            return response;
        } catch (Throwable t) {
            core.logException(3, "TLSTLSRequest2", t);
        }
        return response;
    }

    /**
     * Opens an HTTP CONNECT tunnel to connectHost:core.transportPort through the peer of the
     * current socket. It returns true when the proxy answers 200 or 202, first without credentials
     * and then through up to three authentication rounds. On success the caller keeps the same
     * socket and streams for SIP traffic; on failure the streams are closed.
     */
    boolean establishProxyTunnel() {
        try {
            boolean connected = false;
            int pause = 7000;
            String proxyurl = core.hostPort(connectHost, core.transportPort);
            String request = "";
            int proxyport = 0;
            boolean skipfirst = false;
            // The host and port are parsed back out of proxyurl only as a check; the request goes
            // to the socket's actual peer address and port, taken on the next lines.
            String proxy = core.parseHost("", proxyurl);
            proxyport = core.parsePort(proxyport, proxyurl);
            if ((proxyport < 1) || (proxy.length() < 2)) {
                core.log(5, "EVENT,tls proxyconnect no proxy address found");
                return false;
            }
            proxy = sslSocket.getInetAddress().getHostAddress(); // retries reconnect to the proxy, not the target
            proxyport = sslSocket.getPort();
            // A cached core.proxyAuthHeader from an earlier successful tunnel is sent at once,
            // which can avoid a challenge round.
            request = "" + "CONNECT " + proxyurl + " HTTP/1.0\r\n";
            if (core.proxyAuthHeader.length() > 0) {
                request += core.proxyAuthHeader + "\r\n";
            }
            request += "User-agent: httpswebphone\r\n";
            request += "\r\n";
            String response = sendRequest(proxy, proxyport, request, pause);
            // A status counts only when it starts within the first six characters of the reply, so
            // a "200" deeper in the text is ignored. The chain tries both HTTP versions with both
            // accepted codes.
            int status = response.indexOf("HTTP/1.0 200");
            if ((status < 0) || (status > 5)) {
                status = response.indexOf("HTTP/1.1 200");
            }
            if ((status < 0) || (status > 5)) {
                status = response.indexOf("HTTP/1.0 202");
            }
            if ((status < 0) || (status > 5)) {
                status = response.indexOf("HTTP/1.1 202");
            }
            if ((status < 0) || (status > 5)) {
                status = response.indexOf("HTTP/1.0 200");
            }
            if ((status >= 0) && (status <= 5)) {
                connected = true;
                // proxyStatus is capped at 10 once a tunnel is open.
                if (core.proxyStatus > 10) {
                    core.proxyStatus = 10;
                }
                core.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
            }
            int retries = 0;
            String challenge = "";
            if (connected == false) {
                for (retries = 0; (retries < 3) && (stopped == false); retries++) {
                    // The header is searched after a newline in a lower-cased copy of the reply;
                    // the offset found is also valid in the original reply, because only case
                    // changes.
                    int authIndex = response.toLowerCase(PhoneCore.locale).indexOf("\nproxy-authenticate:");
                    if (authIndex < 1) {
                        authIndex = response.toLowerCase(PhoneCore.locale).indexOf("\nwww-authenticate:");
                    }
                    if (authIndex < 1) {
                        core.log(3, "WARNING,tls proxyconnect no ok and no auth request");
                        break;
                    }
                    core.log(3, "WARNING,tls proxyconnect auth try");
                    // The user is asked when no username or password is stored, or when the
                    // previous credentials were just refused (skipfirst), and only if
                    // core.canAskUser allows it. The flag is then polled every 100 ms up to 2800
                    // times, which gives the UI about 280 seconds to answer with 0 (error), 3
                    // (done) or 4 (canceled).
                    if ((skipfirst || (core.proxyPassword.length() < 1) || (core.proxyUsername.length() < 1)) && core.canAskUser()) {
                        int xx = 0;
                        if (core.proxyStatus > 18) {
                            core.proxyStatus = 18;
                        }
                        settings.asyncneedproxyauthui = 1;
                        for (xx = 0; xx < 2800; xx++) {
                            PhoneCore.pause(100);
                            if (settings.asyncneedproxyauthui == 0) {
                                core.log(3, "WARNING,tls proxyconnect auth ui err");
                                break;
                            } else if (settings.asyncneedproxyauthui == 3) {
                                core.log(3, "WARNING,tls proxyconnect auth done");
                                break;
                            } else if (settings.asyncneedproxyauthui == 4) {
                                core.log(3, "WARNING,tls proxyconnect auth canceled");
                                break;
                            }
                        }
                    }
                    // The UI may finish without storing credentials; in that case the rounds stop,
                    // because resending would fail the same way.
                    if ((core.proxyPassword.length() < 1) || (core.proxyUsername.length() < 1)) {
                        core.log(3, "WARNING,tls proxyconnect auth done but no result");
                        break;
                    }
                    // Takes the challenge line from after its newline up to the next CR. If no CR
                    // follows, indexOf returns -1, substring throws, and the outer catch returns
                    // false.
                    challenge = response.substring(authIndex + 1, response.indexOf(13, authIndex + 10)).trim();
                    String authLine = "";
                    // A challenge naming digest gets core.digestAuth with method CONNECT; any
                    // other scheme goes through core.authHeader.
                    if (challenge.toLowerCase(PhoneCore.locale).indexOf("digest") >= 0) { // digest auth
                        authLine = core.digestAuth(challenge, "", "CONNECT", core.proxyUsername, core.proxyPassword);
                    } else {
                        authLine = core.authHeader(challenge, core.proxyUsername, core.proxyPassword);
                    }
                    if (authLine.length() <= 0) {
                        core.log(3, "WARNING,tls proxyconnect auth alg ret null");
                        break;
                    }
                    request = "" + "CONNECT " + proxyurl + " HTTP/1.0\r\n";
                    request += authLine + "\r\n";
                    request += "User-agent: httpswebphone\r\n";
                    request += "\r\n";
                    // The streams are closed before resending, so sendRequest opens a new
                    // connection to the same proxy address rather than reusing one the proxy may
                    // have ended after its challenge.
                    closeStreams();
                    response = sendRequest(proxy, proxyport, request, pause);
                    status = response.indexOf("HTTP/1.0 200");
                    if ((status < 0) || (status > 5)) {
                        status = response.indexOf("HTTP/1.1 200");
                    }
                    if ((status < 0) || (status > 5)) {
                        status = response.indexOf("HTTP/1.0 202");
                    }
                    if ((status < 0) || (status > 5)) {
                        status = response.indexOf("HTTP/1.1 202");
                    }
                    if ((status < 0) || (status > 5)) {
                        status = response.indexOf("HTTP/1.0 200");
                    }
                    if ((status >= 0) && (status <= 5)) {
                        // The accepted authorization line is kept in core so that later tunnels
                        // send it in their first request.
                        core.proxyAuthHeader = authLine;
                        connected = true;
                        if (core.proxyStatus > 10) {
                            core.proxyStatus = 10;
                        }
                        core.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
                        break;
                    }
                    // The stored credentials have now failed once, so the next round asks the user
                    // again.
                    skipfirst = true;
                    core.log(3, "WARNING,tls proxyconnect auth failed " + PhoneCore.toStr(retries));
                }
            }
            if (connected == false) {
                closeStreams();
                core.log(3, "WARNING,tls proxyconnect connect not connected");
                return false;
            }
            core.log(3, "EVENT,tls proxyconnect connect succeed");
            return true;
        } catch (Throwable t) {
            core.logException(3, "TCPProxyConnectDetect", t);
            closeStreams();
            return false;
        }
    }

    /**
     * connectDirect and connectWithProxy(Proxy.NO_PROXY) behave the same in initSocket: both build
     * the socket for connectHost and connectPort. Only a real Proxy routes differently.
     */
    boolean connectDirect() {
        return initSocket(null, "", 0);
    }

    boolean connectWithProxy(Proxy pr) {
        return initSocket(pr, "", 0);
    }

    /**
     * host and port take effect only when host is non-empty and port is at least 1; otherwise
     * initSocket uses connectHost and connectPort.
     */
    boolean connectToHost(String host, int port) {
        return initSocket(null, host, port);
    }

    /**
     * Open and initialize JSSE SSLSocket
     * 
     * @param pr
     *            Proxy for connecting
     * @param forcedConnectHost
     *            Forced host to connect to
     * @param forcedConnectPort
     *            Forced Port to connect to
     * @return true if initialized
     */
    boolean initSocket(Proxy pr, String forcedConnectHost, int forcedConnectPort) {
        // oop records how far setup got and is logged with any exception. The steps are: drop the
        // old socket, choose a host, load optional client keys, choose a socket factory, create
        // the socket, optionally enable hostname checks, set options, and hand-shake if already
        // connected. A true result can still mean an unconnected socket, which the caller must
        // connect.
        int oop = 0;
        try {
            oop = 1;
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable t) {
                }
            }
            sslSocket = null;
            socketFactory = null;
            oop = 2;

            // Forced hostname and port for outbound TCP connection
            String host = forcedConnectHost;
            // A bracketed IPv6 literal is unwrapped so that InetSocketAddress receives the bare
            // address.
            if (host != null && host.length() > 1 && host.charAt(0) == '[') {
                host = core.substringBetween(host, "[", "]");
            }
            int port = forcedConnectPort;

            // No forced hostname/port: take the default one
            if (host.length() < 1 || port < 1) {
                oop = 3;
                host = connectHost;
                port = connectPort;
            }

            if (core.logLevel >= 5) {
                core.log(5, "EVENT, TLS connect to " + core.hostPort(host, port) + " " + validationDomain);
            }

            SSLContext ctx;

            oop = 5;
            KeyManager[] keyManagers = null;

            // Load client private key and certificates
            if (core.clientCertPath.length() > 0) {
                oop = 410;
                try {
                    oop = 411;
                    // An empty keystore type becomes the JVM default, or pkcs12 if that is empty
                    // too, and is stored back in core so later calls skip this step.
                    if (core.keyStoreType.length() < 1) {
                        oop = 4111;
                        core.keyStoreType = KeyStore.getDefaultType();
                        if (core.keyStoreType.length() < 1) {
                            core.keyStoreType = "pkcs12";
                        }
                    }
                    oop = 4112;
                    KeyStore keyStore = KeyStore.getInstance(core.keyStoreType);
                    oop = 412;
                    keyStore.load(new FileInputStream(core.clientCertPath), core.keyStorePassword.toCharArray());
                    oop = 413;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    oop = 414;
                    kmf.init(keyStore, core.keyStorePassword.toCharArray());
                    oop = 415;
                    keyManagers = kmf.getKeyManagers();
                } catch (Throwable t) {
                    core.logException(5, "Cannot load specified TLS client certificate (" + PhoneCore.toStr(oop) + ")", t);
                    socketFactory = null;
                }
            }

            oop = 416;
            // A context prepared by core takes precedence. When tlsValidation is below 2,
            // core.prepareSsl runs before its factory is taken.
            if (core.sslContext != null) {
                try {
                    if (core.tlsValidation < 2) {
                        core.prepareSsl();
                    }
                    oop = 417;
                    socketFactory = core.sslContext.getSocketFactory();
                } catch (Throwable t) {
                    core.logException(5, "SSLInstallTrustedCert0", t);
                    socketFactory = null;
                }
            }

            oop = 418;
            // The self-built contexts below are tried only when core supplied no usable factory
            // and tlsValidation is below 3.
            if ((socketFactory == null) && (core.tlsValidation < 3)) {
                oop = 419;
                // Create a trust manager that does not validate certificate chains
                TrustManager[] trustAllCerts = null;
                try {
                    core.prepareSsl();

                    try {
                        trustAllCerts = new TrustManager[]{new X509TrustManager() {
                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }

                            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            }

                            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                            }
                        }};
                    } catch (Throwable e) {
                        core.logException(5, "GettrustAllCerts", e);
                    }

                    oop = 420;
                    try {
                        // The version is chosen in this order: preferredTls from an earlier
                        // success, then core.tlsProtocol, then the current tlsVersion, with "TLS"
                        // when all three are empty.
                        if (preferredTls.length() > 0) {
                            tlsVersion = preferredTls;
                        } else if (core.tlsProtocol.length() > 0) {
                            tlsVersion = core.tlsProtocol;
                        } else if (tlsVersion.length() < 1) {
                            tlsVersion = "TLS";
                        }
                        ctx = SSLContext.getInstance(tlsVersion);
                        ctx.init(keyManagers, trustAllCerts, new SecureRandom());
                        socketFactory = ctx.getSocketFactory();
                    } catch (Throwable e) {
                        core.logException(5, "SSLInstallTrustedCert1", e);
                        socketFactory = null;
                    }

                    // retry with the other protocol version
                    if ((socketFactory == null) && ((core.tlsValidation < 3) || (core.tlsProtocol.length() < 1))) {
                        try {
                            if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                tlsVersion = "TLS";
                            } else {
                                tlsVersion = "TLSv1.2";
                            }
                            ctx = SSLContext.getInstance(tlsVersion);
                            ctx.init(keyManagers, trustAllCerts, null);
                            socketFactory = ctx.getSocketFactory();
                        } catch (Throwable e) {
                            core.logException(5, "SSLInstallTrustedCert1b", e);
                            socketFactory = null;
                        }
                    }
                } catch (Throwable t) {
                    core.logException(5, "SSLInstallTrustedCert2", t);
                }
            }

            oop = 10;
            // Here the trust managers are null, so SSLContext.init uses the JVM's default trust
            // store. This tier runs only when core.tlsProtocol is set and tlsValidation is below
            // 3, and it repeats the same version fallback.
            if (socketFactory == null) {
                if (core.tlsProtocol.length() > 0 && (core.tlsValidation < 3)) {
                    try {
                        if (preferredTls.length() > 0) {
                            tlsVersion = preferredTls;
                        } else if (core.tlsProtocol.length() > 0) {
                            tlsVersion = core.tlsProtocol;
                        } else if (tlsVersion.length() < 1) {
                            tlsVersion = "TLS";
                        }
                        ctx = SSLContext.getInstance(tlsVersion);
                        ctx.init(keyManagers, null, new SecureRandom());
                        socketFactory = ctx.getSocketFactory();
                    } catch (Throwable e) {
                        socketFactory = null;
                        core.logException(5, "SSLInstallTrustedCert2x1", e);
                    }
                    if (socketFactory == null) {
                        try {
                            if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                tlsVersion = "TLS";
                            } else {
                                tlsVersion = "TLSv1.2";
                            }
                            ctx = SSLContext.getInstance(tlsVersion);
                            ctx.init(keyManagers, null, null);
                            socketFactory = ctx.getSocketFactory();
                        } catch (Throwable e) {
                            socketFactory = null;
                            core.logException(5, "SSLInstallTrustedCert2x2", e);
                        }
                    }
                    // The last custom attempt drops the client keys, in case loading them is what
                    // made the earlier contexts fail.
                    if (socketFactory == null && (keyManagers != null) && (core.tlsValidation < 3)) {
                        try {
                            ctx = SSLContext.getInstance("TLS");
                            ctx.init(null, null, null);
                            socketFactory = ctx.getSocketFactory();
                        } catch (Throwable e) {
                            socketFactory = null;
                            core.logException(5, "SSLInstallTrustedCert2x3", e);
                        }
                    }
                }
                // The JVM default factory is the final fallback. With tlsValidation 3 or more and
                // no core.sslContext, it is the only factory used.
                if (socketFactory == null) {
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }
            }

            oop = 11;
            // Building of SSLSocket
            Socket proxySocket = null; // plain socket below the TLS layer
            // A real proxy, or hostname validation at level 4 and above, needs a plain socket
            // connected first with TLS layered over it. Otherwise an unconnected TLS socket is
            // returned for the caller to connect.
            if ((core.tlsValidation >= 4) || (pr != null && pr != Proxy.NO_PROXY)) {
                oop = 1112;
                String proxyHost = host;
                int proxyPort = port;

                if (pr != null && pr != Proxy.NO_PROXY) {
                    oop = 1113;
                    core.log(5, "EVENT, TLS using proxy for " + core.hostPort(host, port));
                    // Socket(pr) sends the connection through the given java.net proxy, so the
                    // later connect names the final host, not the proxy.
                    proxySocket = new Socket(pr);
                    oop = 1114;
                    // proxyHost and proxyPort are the peer identity passed to createSocket.
                    // Through a proxy they become the proxy's own address, unless it has no usable
                    // host or port.
                    InetSocketAddress proxySocketAddress = (InetSocketAddress) pr.address();
                    oop = 1115;
                    if (proxySocketAddress != null) {
                        oop = 1116;
                        proxyHost = core.addressHost(proxySocketAddress);
                        proxyPort = proxySocketAddress.getPort();
                        if ((proxyPort < 1) || proxyHost.length() < 1) {
                            proxyHost = host;
                            proxyPort = port;
                        }
                    }
                } else {
                    core.log(5, "EVENT, TLS using domain validation for " + core.hostPort(host, port) + " (" + validationDomain + ")");
                    proxySocket = new Socket();
                    // When the target is an IP address, a name is chosen for the certificate
                    // check: validationDomain if set; otherwise, for an unknown IP,
                    // core.domainForPort(443); and the original IP again if that is also an IP.
                    if (core.isIpAddress(proxyHost)) {
                        String tmpHost = proxyHost;
                        if (validationDomain.length() > 0) {
                            proxyHost = validationDomain;
                        }
                        if (core.isIpAddress(proxyHost) && !core.isKnownHost(proxyHost)) {
                            proxyHost = core.domainForPort(443);
                            if (core.isIpAddress(proxyHost)) {
                                proxyHost = tmpHost;
                            }
                        }
                    }
                }
                // The plain connect uses a timeout picked by core.random between 6000 and 25000
                // ms.
                proxySocket.connect(new InetSocketAddress(host, port), core.random(6000, 25000));
                // autoClose is true, so closing sslSocket also closes the plain socket underneath.
                sslSocket = (SSLSocket) socketFactory.createSocket(proxySocket, proxyHost, proxyPort, true);
            } else {
                oop = 1111;
                sslSocket = (SSLSocket) socketFactory.createSocket();
            }

            // If domain validation is enabled build a javax.net.ssl.SSLParameters via reflection and set it to the
            // SSLSocket.
            if (core.tlsValidation >= 4) {
                try {
                    core.log(5, "EVENT, domain validation init");
                    oop = 3410;
                    Class<?> sslParamClass = Class.forName("javax.net.ssl.SSLParameters");
                    oop = 3411;
                    Object sslParamInstance = sslParamClass.newInstance();
                    oop = 3412;
                    Class<?>[] paramTypes = {String.class};
                    oop = 3413;
                    Method method = sslParamClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", paramTypes);
                    oop = 3414;
                    Object[] args = {"HTTPS"};
                    oop = 3415;
                    method.invoke(sslParamInstance, args);

                    oop = 3416;
                    Class sslSockClass = Class.forName("javax.net.ssl.SSLSocket");
                    oop = 3417;
                    Class[] sargs = {sslParamClass};
                    oop = 3418;
                    method = sslSockClass.getDeclaredMethod("setSSLParameters", sargs);
                    oop = 3419;
                    Object[] ssargs = {sslParamInstance};
                    oop = 3420;
                    method.invoke(sslSocket, ssargs);
                    oop = 3421;
                    core.log(5, "EVENT, domain validation successfully set");
                } catch (Throwable t) {
                    oop = 3427;
                    core.logException(3, "tlssetdomainverify (" + PhoneCore.toStr(oop) + ")", t);
                    oop = 3428;
                    try {
                        sslSocket.close();
                    } catch (Throwable ct) {
                    }
                    try {
                        if (proxySocket != null) {
                            proxySocket.close();
                        }
                    } catch (Throwable ct) {
                    }
                    return false;
                }
            }

            // Failures setting options are logged but do not fail the connect.
            try {
                oop = 51141;
                sslSocket.setUseClientMode(true);
                oop = 51142;
                sslSocket.setNeedClientAuth(false);
                oop = 51143;
                sslSocket.setWantClientAuth(false);
                oop = 51144;
                sslSocket.setEnableSessionCreation(true);
                oop = 51145;
                if (core.transportMode >= 3) {
                    oop = 51146;
                    // With randomTrafficClass set, the class is left unset whenever core.random(0,
                    // 100) returns 15 or less.
                    if ((!core.randomTrafficClass) || (core.random(0, 100) > 15)) {
                        sslSocket.setTrafficClass(0x10);
                    }
                } else if (core.trafficClass == 1) {
                    sslSocket.setTrafficClass(0x4);
                } else if (core.trafficClass > 1) {
                    sslSocket.setTrafficClass(core.trafficClass);
                }
                oop = 51147;
                // Ranks latency above connection time and bandwidth, as the three arguments of
                // setPerformancePreferences.
                sslSocket.setPerformancePreferences(1, 5, 1);
                oop = 51148;
                if (core.tcpNoDelay != 0) {
                    oop = 51149;
                    sslSocket.setTcpNoDelay(true); // Disable Nagle algorithm
                }
                oop = 51150;
                // Each read may block for up to 60 s. run reacts only after six consecutive
                // timeouts, which is about 360 s of silence.
                sslSocket.setSoTimeout(60000);
                oop = 51151;
                if (core.socketBufferSize(false, 1, 1) > 0) {
                    sslSocket.setReceiveBufferSize(core.socketBufferSize(false, 1, 1));
                    sslSocket.setSendBufferSize(core.socketBufferSize(true, 1, 1));
                }
                oop = 51153;
            } catch (Throwable t) {
                core.logException(3, "tlssetparams (" + PhoneCore.toStr(oop) + ")", t);
            }
            oop = 51190;
            // Only the layered path is connected at this point. An unconnected socket hand-shakes
            // later, when connectLoop calls getSession or the first read or write takes place.
            if (sslSocket.isConnected()) { // start the handshake
                oop = 51191;
                sslSocket.startHandshake();
                oop = 51192;
            }
            oop = 12;
            // The host state is refreshed from core for the host this socket was built for.
            hostState = core.resolveHostState(host, hostState);
            return true;
        } catch (Throwable t) {
            core.logException(3, "InitTLSSocket (" + PhoneCore.toStr(oop) + ")", t);
        }
        return false;
    }

    /**
     * Delegates with retries 0; the method's result is connectLoop's result, meaning local port or
     * -1.
     */
    public int connectWithTimeout(String server, int port, int pause) {
        return connectLoop(server, port, pause, 0);
    }

    /**
     * validationDomain persists, so run's later reconnects use the same name for certificate
     * checks.
     */
    public int connectWithDomain(String server, int port, int pause, String domain) {
        validationDomain = domain;
        return connectLoop(server, port, pause, 0);
    }

    /**
     * Closes any old connection and then makes up to 30 attempts (attempt runs from 0 to 58 in
     * steps of 2). Each attempt picks a connect method from retry, preferredMode and the proxy
     * settings. It returns the new local port, or -1 when the attempts run out, stopped is set, or
     * validation refuses the peer.
     */
    public int connectLoop(String server, int port, int pause, int retries) {
        closeConnection();
        // In transport modes 4 and 5, core.transportPort overrides any port the caller passed.
        if (core.transportPort > 0 && (core.transportMode == 4 || core.transportMode == 5)) {
            port = core.transportPort;
        }
        if (core.onlineTime == 0) {
            core.onlineTime = PhoneCore.now(); // Now we were at least once online
        }
        if (server != null && server.length() > 1 && server.charAt(0) == '[') {
            server = core.substringBetween(server, "[", "]");
        }
        // An empty server or a port below 1 falls back first to the last connect values and then
        // to the defaults. Each value falls back on its own.
        if (port < 1) {
            port = connectPort;
        }
        if (server.length() < 1) {
            server = connectHost;
        }
        if (port < 1) {
            port = defaultPort;
        }
        if (server.length() < 1) {
            server = defaultHost;
        }
        connectHost = server;
        connectPort = port;
        // A reconnect before any data has flowed asks core for a fresh address, since the old one
        // may be why nothing arrived.
        if (sentData == false && initialized == true) {
            String newdns = core.refreshAddress(server);
            if (newdns.length() > 0) {
                core.log(3, "EVENT,change connect ip from " + server + " to " + newdns);
                server = newdns;
            }
        }
        if (defaultPort < 9) { // to initialize first send
            defaultHost = server;
            defaultPort = port;
        }
        int oop = 101;
        int retry = 0;
        // Each call starts with no XOR keys, no pending target and no error, so a new peer must
        // send its own key packet again.
        baseAttempt = 0;
        targetPort = 0;
        xorKey = 0;
        recvXorKey = 0;
        firstPacket = true;
        connectionError = 0;

        String connHost = connectHost;
        int connPort = connectPort;
        // In mode 5 the socket goes to the configured proxy host and port, falling back to
        // connectHost when either cannot be parsed.
        if (core.transportMode == 5) { // connect to the proxy address and port
            connHost = core.parseHost(core.defaultProxyHost, connectHost);
            connPort = core.parsePort(core.defaultProxyPort, connectHost);
            if ((connPort < 1) || (connHost.length() < 1)) {
                connHost = connectHost;
                connPort = connectPort;
            }
        }
        oop = 103;
        int procmode = 0;
        for (int attempt = baseAttempt; attempt < baseAttempt + 60; attempt += 2) {
            try {
                oop = 104;
                retry++;
                if (stopped) {
                    break;
                }
                // While nothing has flowed yet, DNS is refreshed on even retries (2, 4, 6, ...).
                if (sentData == false) {
                    if ((retry > 1) && ((retry % 2) == 0)) {
                        String newdns = core.refreshAddress(connHost);
                        if (newdns.length() > 0) {
                            connHost = newdns;
                        }
                    }
                }

                // Unless a version is pinned, every third retry (3, 6, 9, ...) switches between
                // "TLSv1.2" and "TLS" for the next initSocket.
                if (preferredTls.length() < 1) {
                    if ((retry > 1) && ((retry % 3) == 0) && ((core.tlsValidation < 3) || (core.tlsProtocol.length() < 1))) {
                        if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                            tlsVersion = "TLS";
                        } else {
                            tlsVersion = "TLSv1.2";
                        }
                    }
                }

                // On the third retry, mode 5 is given up globally: core.transportMode becomes 4
                // and later attempts go straight to connectHost.
                if (core.transportMode == 5 && retry == 3) { // Via Proxy 1st
                    oop = 105;
                    core.log(3, "EVENT,tls proxy switch to direct tls");
                    core.transportMode = 4;
                    connHost = connectHost;
                    connPort = connectPort;
                }
                oop = 106;
                closeStreams();

                // Ports below 7 fall back to 5061, as in sendRequest.
                if (connPort < 7) {
                    if (core.logLevel >= 5) {
                        core.log(5, "EVENT,auto set tls port to 5061");
                    }
                    connPort = 5061;
                }
                if (core.logLevel >= 5) {
                    core.log(3,
                            "EVENT,tls connecting to " + core.hostPort(connHost, connPort) + " " + validationDomain + " from " + PhoneCore.toStr(0)
                                    + " (retry: " + PhoneCore.toStr(retry) + ", allowmultiple: " + PhoneCore.toStr(core.allowMultiple) + ")");
                }
                oop = 107;
                connectMode = -1; // -1 = unknown, 0 = proxy, 1 = direct, 2 = TCP
                boolean res2 = false;
                // Only with specified preferred connect mode
                if (preferredMode == 0) {
                    procmode = 51;
                    res2 = connectWithProxy(Proxy.NO_PROXY);
                } else if (preferredMode == 1) {
                    procmode = 52;
                    res2 = connectDirect();
                } else if (preferredMode == 2) {
                    procmode = 53;
                    res2 = connectToHost(connHost, connPort);
                } else if (core.transportMode == 5 && (retry % 2) == 0) {
                    procmode = 1;
                    res2 = connectWithProxy(Proxy.NO_PROXY);
                    connectMode = 0;
                } else if (baseAttempt > 0) {
                    if (!core.preferProxy && retry < 2) {
                        procmode = 2;
                        res2 = connectWithProxy(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if (retry == 3) {
                        procmode = 3;
                        res2 = connectWithProxy(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if ((retry >= 5 && retry <= 10) || retry >= 13) {
                        if (retry > 13 && retry < 16) {
                            procmode = 5;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        } else if (retry > 30 && (retry % 7) == 0) {
                            procmode = 27;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        } else if (retry > 20 && (retry % 5) == 0) {
                            procmode = 25;
                            res2 = connectWithProxy(Proxy.NO_PROXY);
                            connectMode = 0;
                        } else if (retry > 20 && (retry % 4) == 0) {
                            procmode = 26;
                            res2 = connectDirect();
                            connectMode = 1;
                        } else {
                            procmode = 6;
                            res2 = connectDirect();
                            connectMode = 1;
                        }
                    } else {
                        procmode = 4;
                        res2 = connectToHost(connHost, connPort);
                        connectMode = 2;
                    }
                } else if (core.proxyEnabled == false && core.proxyAddress.length() <= 0 && core.proxy == null) {
                    if (!core.preferProxy && retry < 2) {
                        procmode = 14;
                        res2 = connectWithProxy(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if (retry == 3) {
                        procmode = 15;
                        res2 = connectWithProxy(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if ((retry >= 5 && retry <= 10) || retry >= 13) {
                        if (retry > 14 && retry < 17) { // Only 2 attempts
                            procmode = 17;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        } else if (retry > 30 && (retry % 7) == 0) {
                            procmode = 41;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        } else if (retry > 20 && (retry % 5) == 0) {
                            procmode = 21;
                            res2 = connectWithProxy(Proxy.NO_PROXY);
                            connectMode = 0;
                        } else if (retry > 20 && (retry % 3) == 0) {
                            procmode = 20;
                            res2 = connectDirect();
                            connectMode = 1;
                        } else {
                            procmode = 18;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        }
                    } else {
                        procmode = 16;
                        res2 = connectDirect();
                        connectMode = 1;
                    }
                } else {
                    // When a proxy is configured, retry 1 uses core.proxy or a direct socket. If
                    // neither applies, nothing is attempted and sslSocket stays null, so the loop
                    // moves on.
                    if (retry < 2) {
                        if (core.proxy != null) {
                            procmode = 7;
                            res2 = connectWithProxy(core.proxy);
                        } else if (core.proxyAddress.length() > 0) {
                            procmode = 8;
                            res2 = connectDirect();
                            connectMode = 1;
                        } else {
                            procmode = 9;
                        }
                    } else if (retry == 3) {
                        procmode = 10;
                        res2 = connectWithProxy(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if ((retry >= 5 && retry <= 10) || retry >= 13) {
                        if (retry > 13 && retry < 16) { // Only 2 attempts
                            procmode = 12;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        } else if (retry > 25 && (retry % 5) == 0) {
                            procmode = 30;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        } else if (retry > 20 && (retry % 5) == 0) {
                            procmode = 23;
                            res2 = connectWithProxy(Proxy.NO_PROXY);
                            connectMode = 0;
                        } else if (retry > 20 && (retry % 4) == 0) {
                            procmode = 24;
                            res2 = connectDirect();
                            connectMode = 1;
                        } else {
                            procmode = 13;
                            res2 = connectToHost(connHost, connPort);
                            connectMode = 2;
                        }
                    } else {
                        procmode = 11;
                        res2 = connectDirect();
                        connectMode = 1;
                    }
                }
                oop = 108;
                // A null socket means initSocket failed, and the loop moves to the next attempt.
                if (sslSocket != null) {
                    // With validation at 4 or more, a failed setup or an unconnected socket ends
                    // the whole loop with -1 and marks the host failed, instead of trying further
                    // methods.
                    if (!res2 && core.tlsValidation >= 4) {
                        core.log(1, "ERROR,tls failed to init with domain validation to " + core.hostPort(connHost, connPort) + " ("
                                + PhoneCore.toStr(preferredMode) + " " + PhoneCore.toStr(procmode) + ")");
                        localPort = -1;
                        core.markFailed(connHost);
                        return -1;
                    } else if (sslSocket.isConnected()) {
                        if (res2 == false) {
                            core.log(4, "EVENT,tls socket connected with noinit to " + core.hostPort(connHost, connPort) + " ("
                                    + PhoneCore.toStr(preferredMode) + ")");
                        }
                    } else {
                        if (core.tlsValidation >= 4) {
                            core.log(1, "ERROR,tls failed to connect with domain validation to " + core.hostPort(connHost, connPort)
                                    + " (" + PhoneCore.toStr(preferredMode) + " " + PhoneCore.toStr(procmode) + ")");
                            localPort = -1;
                            core.markFailed(connHost);
                            return -1;
                        }
                        oop = 109;
                        // Connection timeout: 12000 ms normally, or 4500 ms when core wants short
                        // timeouts and the host has not been reached before.
                        int timeout = 12000;
                        if (core.shortTimeouts()) {
                            if (!core.wasReachable(core.hostPort(connHost, connPort))) {
                                timeout = 4500;
                            }
                        }
                        core.log(4, "EVENT,tls socket connecting to " + core.hostPort(connHost, connPort) + " " + PhoneCore.flagStr(res2) + " " + PhoneCore.toStr(timeout) + "...");
                        sslSocket.connect(new InetSocketAddress(connHost, connPort), timeout);
                        oop = 110;
                        if (sslSocket.isConnected() == false) {
                            core.log(5, "WARNING,tls failed to connect to " + core.hostPort(connHost, connPort) + " ("
                                    + PhoneCore.toStr(preferredMode) + " " + PhoneCore.toStr(procmode) + ")");
                            core.checkConnectivity();
                            continue;
                        }
                    }
                    oop = 104520;
                    core.log(4, "EVENT,tls socket connected to " + core.hostPort(connHost, connPort) + " (proxy: " + PhoneCore.toStr(procmode) + " "
                            + PhoneCore.toStr(preferredMode) + " " + PhoneCore.toStr(connectMode) + " " + PhoneCore.toStr(core.transportMode) + ")");
                    // When validation is above 1, getSession runs the handshake if it has not
                    // happened yet. JSSE returns a session that is not valid when the handshake
                    // fails, and that closes the socket and returns -1.
                    if (core.tlsValidation > 1) {
                        oop = 104521;
                        // check certificate
                        SSLSession sslSession = sslSocket.getSession();
                        oop = 104522;
                        if (sslSession.isValid()) {
                            core.log(4, "EVENT,tls session is secured");
                        } else {
                            if (core.tlsValidation >= 2) {
                                core.log(2, "ERROR,TLS session securing failed");
                                oop = 104523;
                                localPort = -1;
                                sslSocket.close();
                                core.markFailed(connHost);
                                return -1;
                            }
                            core.log(4, "WARNING,TLS session securing failed");
                        }
                    }

                    {
                        oop = 111;
                        input = sslSocket.getInputStream();
                        oop = 1111;
                        output = sslSocket.getOutputStream();
                        oop = 112;
                        // In mode 5 the CONNECT exchange runs over this connection through
                        // sendRequest, which finds the socket and streams already set and so
                        // reuses them.
                        if (core.transportMode == 5) {
                            oop = 113;
                            // open the tunnel through the HTTP proxy
                            if (establishProxyTunnel() == false || (sslSocket == null)) {
                                core.markFailed(connHost);
                                continue;
                            }
                        }
                    }
                    if (input == null || output == null) {
                        core.markFailed(connHost);
                        continue;
                    }
                    oop = 114;
                    // The placeholder 8888 keeps isReady and sendBytes working when the socket
                    // reports no local port.
                    localPort = sslSocket.getLocalPort();
                    if (localPort < 1) {
                        localPort = 8888;
                    }
                    hostState = core.resolveHostState(server, hostState);
                    xorKey = 0;
                    recvXorKey = 0;
                    // Pins the version that worked, so later initSocket calls and retries no
                    // longer switch it.
                    if (tlsVersion.length() > 0) {
                        preferredTls = tlsVersion;
                    }
                    firstPacket = true;
                    initialized = true;
                    targetPort = 0;
                    oop = 11435;
                    if (connectMode >= 0) {
                        preferredMode = connectMode;
                    }
                    oop = 11436;
                    // After a recovery that followed a thrown attempt, the session is told to
                    // reconnect only if auto-reconnect is on, more than 6000 ms have passed since
                    // the last event, core allows it, the engine is active and core.activeCount is
                    // below 1.
                    if (reconnectPending && engine != null && core.autoReconnect && (PhoneCore.now() - core.lastEventTime) > 6000 && core.canReconnect() && engine.active
                            && core.activeCount < 1) {
                        oop = 11437;
                        engine.notifyReconnect(5, null, -2, "", "tls reconnect");
                    }
                    reconnectPending = false;
                    oop = 115;
                    if (core.logLevel >= 5) {
                        core.log(5, "EVENT,tls connected and initialized ok");
                    }
                    return localPort;
                } else {
                    continue;
                }
            } catch (Throwable t) {
                core.logException(3, "tls init (proxy: " + PhoneCore.toStr(procmode) + " " + PhoneCore.toStr(preferredMode) + " " + PhoneCore.toStr(connectMode)
                        + " " + PhoneCore.toStr(core.transportMode) + " oop: " + PhoneCore.toStr(oop) + " rtry: " + PhoneCore.toStr(retry) + ")", t);
                core.markFailed(connHost);
                reconnectPending = true;
            }
            // Backoff between attempts: none for retries up to 7, a minimal sleep(0, 1) for 8 to
            // 15, retry × 100 ms for 16 to 30 (1.6 s to 3.0 s), and 12 s after that. Connectivity
            // is re-checked on retry 1 and on every fifth retry.
            try {
                // Sleep and retry
                oop = 116;
                if (stopped) {
                    break;
                }
                if (retry < 2 || (retry % 5 == 0)) {
                    core.checkConnectivity();
                }
                if (retry > 30) {
                    sleep(12000);
                } else if (retry > 15) {
                    PhoneCore.pause(retry * 100);
                } else if (retry > 7) {
                    sleep(0, 1);
                }
            } catch (Throwable t) {
                core.logException(3, "tls init sleep (" + PhoneCore.toStr(oop) + ")", t);
            }
        }
        // Reached only when all 30 attempts failed or stopped was set.
        core.log(1, "ERROR,tls cannot connect to " + core.hostPort(server, port) + " from " + PhoneCore.toStr(0));
        targetPort = 0;
        return -1;
    }

    /**
     * Media text goes through PhoneCore.toBytes and signaling text through PhoneCore.encodeBytes
     * before sendBytes. A success sets hasSent, which run's idle tracking reads, and a failure
     * moves core.sendState from 1 to 2.
     */
    public boolean sendString(String host, int port, String tosend, Endpoint ep, boolean media) {
        try {
            if (core.transportPort > 0 && (core.transportMode == 4 || core.transportMode == 5)) {
                port = core.transportPort;
            }
            byte[] data;
            if (media) {
                data = PhoneCore.toBytes(tosend);
            } else {
                data = PhoneCore.encodeBytes(tosend);
            }
            boolean res = sendBytes(host, port, data, data.length, ep, media);
            if (res == false && core.logLevel > 4) {
                core.log(5, "WARNING,tls send failed");
            }
            if (res) {
                hasSent = true;
            } else {
                if (core.sendState == 1) {
                    core.sendState = 2;
                }
            }
            return res;
        } catch (Throwable t) {
            core.handleError(3, "tls send string", t);
        }
        return false;
    }

    /**
     * lastEndpoint always follows the latest endpoint. lastRtpEndpoint takes the first endpoint
     * seen and afterwards changes only to one whose endpointType is 7 to 14: for types 3 then 9,
     * the type-9 endpoint replaces it, and a later type 3 does not.
     */
    void rememberEndpoint(Endpoint ep) {
        if (ep == null) {
            return;
        }
        if (lastEndpoint != ep) {
            lastEndpoint = ep;
        }
        if (lastRtpEndpoint == null || (lastRtpEndpoint != ep && (ep.endpointType >= 7 && ep.endpointType < 15))) {
            lastRtpEndpoint = ep;
        }
    }

    /**
     * The packet is copied into initData with 256 spare bytes, so the caller may reuse its array.
     * Calling this a second time on the same object makes Thread.start throw, which is caught, and
     * false is returned. With packetlen below 1, only the connect runs.
     */
    public boolean startSend(String host, int port, byte[] packet, int packetlen, Endpoint ep, boolean media, int pause) {
        try {
            initHost = host;
            initPort = port;
            if (packetlen > 0) {
                initData = new byte[packetlen + 256];
                System.arraycopy(packet, 0, initData, 0, packetlen);
                initLength = packetlen;
            }
            initEndpoint = ep;
            initMedia = media;
            initTimeout = pause;
            start();
            return true;
        } catch (Throwable t) {
            core.handleError(2, "tls InitStartAndSend", t);
            return false;
        }
    }

    /**
     * Runs on the reader thread before its loop starts. It connects to the host stored by
     * startSend and sends the stored packet. core.failureCount rises by 1 on each failure, falls
     * by 1 on a connect without data, and falls by 3 after a successful send.
     */
    boolean threadInit() {
        try {
            if (stopped) {
                return false;
            }
            if (core.logLevel > 5) {
                core.log(5, "EVENT, tls init from thread");
            }
            // A zero port with an empty host gives nothing to connect to; run's loop then handles
            // the first connect itself.
            if (initPort <= 0 && initHost.length() <= 0) {
                return false;
            }
            int connectResult = connectWithTimeout(initHost, initPort, initTimeout);
            if (connectResult <= 0) {
                core.failureCount++;
                return false;
            }
            if (stopped) {
                return false;
            }
            if (initLength < 1) {
                core.failureCount--;
                return true;
            }
            boolean sendResult = sendBytes(initHost, initPort, initData, initLength, initEndpoint, initMedia);
            if (sendResult == false) {
                core.failureCount++;
                return false;
            } else {
                core.failureCount = core.failureCount - 3;
            }
            return true;

        } catch (Throwable t) {
            core.handleError(2, "tls CheckThreadedInit", t);
        }
        return false;
    }

    /**
     * All four conditions must hold; a socket that reports connected before connectLoop has
     * finished still counts as not ready.
     */
    public boolean isReady() {
        if ((localPort > 0) && (sslSocket != null) && (initialized) && (sslSocket.isConnected())) {
            return true;
        }
        return false;

    }

    /**
     * Sending of TLS data.
     * 
     * @param server
     *            Hostname/IP of external UA
     * @param port
     *            Port of external UA
     * @param packet
     *            Data
     * @param packetlen
     *            Size of data
     * @param ep
     *            Endpoint to identify external UA
     * @param media
     *            true for a media (RTP) packet, false for SIP
     * @return true if success
     */
    public boolean sendBytes(String server, int port, byte[] packet, int packetlen, Endpoint ep, boolean media) {
        int oop = 0;
        try {
            oop = 1;
            if (core.transportPort > 0 && (core.transportMode == 4 || core.transportMode == 5)) {
                port = core.transportPort;
            }

            // check params
            if ((packetlen < 1) || (packetlen > bufferSize) || (packet == null) || (port < 1)) {
                core.log(3, "WARNING,invalid tls packet on send");
                return false;
            }

            // check resource
            if (server != null && server.length() > 1 && server.charAt(0) == '[') {
                server = core.substringBetween(server, "[", "]");
            }
            // The warning is throttled to one every 5000 ms through lastWarnTime, while the target
            // is recorded on every call.
            if (localPort < 1 || !initialized || sslSocket == null) {
                oop = 2888;
                if (lastWarnTime == 0 || (PhoneCore.now() - lastWarnTime) > 5000) {
                    lastWarnTime = PhoneCore.now();
                    core.log(3, "WARNING,tls need first connect from " + core.hostPort(connectHost, connectPort) + " to "
                            + core.hostPort(server, port) + " because " + PhoneCore.numToStr(localPort) + " " + PhoneCore.boolToStr(initialized));
                }
                if (port < 7 && media == false) {
                    port = 5061;
                }
                if (port > 0 && server != null && server.length() > 0) {
                    targetHost = server;
                    targetPort = port;
                }
                pendingState = localPort;
                return false;
            } else if (core.transportMode != 5 && port > 0 && server != null && server.length() > 0) {
                // not outbound proxy and target peer differs from the connected one
                if ((redirectCount < 5 && (core.singleConnection == false && (port != connectPort || !server.equals(connectHost)))
                        && (core.transportMode != 3))
                        || ((!server.equals(connectHost)) && core.transportMode == 3 && (media == false))) {
                    oop = 2;
                    if (lastWarnTime == 0 || (PhoneCore.now() - lastWarnTime) > 5000) {
                        // redirectCount grows only when the throttled warning is logged, so the
                        // limit of 5 counts at most one redirect per 5000 ms.
                        redirectCount++;
                        lastWarnTime = PhoneCore.now();
                        core.log(3, "WARNING,tls need to connect from " + core.hostPort(connectHost, connectPort) + " to "
                                + core.hostPort(server, port) + " old addr: " + server + ", old port: " + PhoneCore.toStr(port));
                    }
                    targetHost = server;
                    targetPort = port;
                    pendingState = localPort;
                    return false;
                } else if (core.logLevel >= 5 && core.transportMode != 3 && !media && (port != connectPort || !server.equals(connectHost))) {
                    core.log(5, "EVENT,(warn) tls should connect from " + core.hostPort(connectHost, connectPort) + " to "
                            + core.hostPort(server, port) + " old addr: " + server + ", old port: " + PhoneCore.toStr(port) + " "
                            + PhoneCore.toStr(redirectCount) + " " + PhoneCore.flagStr(core.singleConnection));
                }
            }
            oop = 3;
            rememberEndpoint(ep);
            // XOR encryption mode
            if ((core.transportMode == 4 || core.transportMode == 5) && PhoneCore.xorMode >= 1) {
                if (xorKey < 1) {
                    xorKey = core.xorKey;
                    core.log(5, "EVENT,sendk0 " + PhoneCore.toStr(xorKey));
                }
                // Whenever first write: actually first packet is the key!
                if (firstPacket) {
                    firstPacket = false;
                    byte[] data = new byte[1024];
                    int written = core.buildKeyPacket(data, core.xorKey, false, false, true);
                    core.log(5, "EVENT,tls send first packet " + PhoneCore.toStr(written));
                    output.write(data, 0, written);
                    sentData = true;
                    output.flush();
                    PhoneCore.pause(0);
                    PhoneCore.pause(1);
                }
                // Each byte is XOR-ed with the same key in place, so the caller's array no longer
                // holds the clear data after the call.
                for (int i = 0; i < packetlen; i++) {
                    packet[i] ^= xorKey;
                }
            }
            oop = 14;
            output.write(packet, 0, packetlen);
            oop = 15;
            sentData = true;
            if (hostState == 0) {
                hostState = core.resolveHostState(server, hostState);
            }
            if (core.logLevel > 7) {
                core.log(8, "EVENT,tls write " + PhoneCore.toStr(packetlen));
            }
            return true;
        } catch (Throwable t) {
            core.handleError(2, "tls send buff (" + PhoneCore.toStr(packetlen) + ") to " + core.hostPort(server, port) + "  " + PhoneCore.toStr(oop),
                    t);
            core.lastErrorTime = PhoneCore.now();
            // The host is marked failed only when nothing has flowed on this connection yet and
            // the send targeted connectHost (compared ignoring case).
            if (sentData == false && server.equalsIgnoreCase(connectHost)) {
                core.markFailed(connectHost);
            }
            if (core.sendState == 1) {
                core.sendState = 2;
            }

            String err = "";
            if (t != null && t.getMessage() != null) {
                err = t.getMessage();
            }
            // The substring without its first letter matches the message whether it starts with a
            // capital or not.
            if (err.contains("etwork is unreachable") || err.contains("ENETUNREACH")) {
                if (core.networkUnreachable < 1) {
                    core.networkUnreachable = 1;
                }
            } else if (PhoneCore.permissionDenied || PhoneCore.apiLevel < 26) {
            } else if ((err.contains("peration not permitte") || err.contains("EPERM")) && (core.connectionType() != 2) && !core.isPermissionBlocked()) {
                PhoneCore.permissionDenied = true;
            }
            // The pending target is pointed back at the current host, so run does not switch
            // peers. core.listenPort goes into pendingState.
            try {
                core.log(4, "WARNING, tls need reconnect because cannot send");
                core.checkConnectivity();
                targetHost = connectHost;
                targetPort = connectPort;
                pendingState = core.listenPort;
            } catch (Throwable tt) {
                core.handleError(2, "tls reconnect", tt);
            }
        }
        return false;
    }

    /**
     * Reading from the TLS socket; reconnects when needed.
     */
    @Override
    public void run() {
        // Everything after the first connect happens here: threadInit connects and sends once,
        // then each pass either rebuilds the connection or performs one blocking read and
        // dispatches it. The loop ends only when stopped is set, and then shutdown closes the
        // socket.
        try {
            if (stopped)
                return;
            core.registerThread("TTLS");
            byte[] b = new byte[bufferSize + 350];
            int recbuflen = 0, retry = 0;
            int timerec = 0;
            core.markActive("tcp333");
            threadInit();
            while (stopped == false) {
                try {
                    // rebuild the channel if needed
                    if ((initialized == false) || (connectionError > 0)
                            || (targetPort > 0 && (targetPort != connectPort || !targetHost.equals(connectHost)))
                            || (sslSocket == null) || (sslSocket.isConnected() == false)) {
                        String reason = "";
                        if (initialized == false) {
                            reason = "not initialized";
                        } else if (connectionError > 0) {
                            reason = "reconnect required " + PhoneCore.numToStr(connectionError);
                        } else if (targetPort > 0 && (targetPort != connectPort || !targetHost.equals(connectHost))) {
                            reason = "reconnect requested";
                        } else if (sslSocket != null && sslSocket.isConnected()) {
                            reason = "unknown reason";
                        } else {
                            reason = "no socket";
                        }
                        core.log(4, "WARNING, tls need (re)reconnect to " + core.hostPort(targetHost, targetPort) + " from "
                                + core.hostPort(connectHost, connectPort) + " (" + PhoneCore.toStr(retry) + ") because " + reason);
                        if (core.resetRetries) {
                            core.resetRetries = false;
                            retry = 0;
                        }
                        // The first try is immediate and later ones wait retry × 100 ms, capped at
                        // 5000 ms. Setting core.resetRetries brings this back to an immediate try.
                        if (++retry > 1) {
                            if (retry > 50) {
                                retry = 50;
                            }
                            sleep(retry * 100);
                        }
                        if (stopped) {
                            break;
                        }
                        // connectLoop falls back to connectHost and connectPort when targetHost is
                        // empty or targetPort is 0.
                        if (connectWithTimeout(targetHost, targetPort, baseAttempt) < 1) {
                            sleep(100);
                        }
                        continue;
                    } else if (timerec != 1 && core.isIdle()) {
                        timerec = 1;
                        core.markIdle("tcp1");
                        hasSent = false;
                    } else if (timerec != 3 && core.isBackground() && hasSent && core.singleConnection
                            && (core.transportMode == 3 || core.transportMode == 4 || core.transportMode == 5)) {
                        timerec = 3;
                        core.markBackground("tcp2");
                    } else if (timerec == 1) {
                        if (hasSent && !core.isIdle()) {
                            timerec = 2;
                            core.markActive("tcp3");
                        }
                    }
                    recbuflen = 0;
                    recbuflen = input.read(b, 0, bufferSize);
                    // End of stream sets connectionError, so the next pass reconnects.
                    if (recbuflen == -1) {
                        // the connection was closed
                        connectionError = 1;
                        core.log(4, "EVENT, tls tcp read eof c");
                        continue;
                    } else if (recbuflen < 1) {
                        sleep(0, 1);
                        continue;
                    } else {
                        sentData = true;
                        core.lastReceiveTime = PhoneCore.now();
                        core.networkUnreachable = 0;
                    }
                    if (recbuflen > bufferSize) {
                        if (recbuflen < (bufferSize + 400)) {
                            recbuflen = bufferSize - 20;
                        } else {
                            sleep(0, 1);
                            continue; // drop
                        }
                    }
                    timeoutCount = 0;
                    // check for unencrypted first packet inbound (which is the key)
                    if (recbuflen > 6 && recvXorKey < 1 && core.keyPacketType(b, recbuflen) > 0) {
                        if (core.transportMode == 4 || core.transportMode == 5) {
                            if (core.keyPacketType(b, recbuflen) == 3) {
                                if (PhoneCore.keyOffset <= 1) {
                                    recvXorKey = (byte) (b[0] + 7);
                                } else {
                                    recvXorKey = (byte) (b[0] + PhoneCore.keyOffset);
                                }
                            } else {
                                recvXorKey = b[0];
                            }
                            core.log(5, "EVENT,reckk = " + PhoneCore.toStr(recvXorKey));

                        }
                        if (xorKey < 1) {
                            xorKey = core.xorKey;
                            core.log(5, "EVENT,sendk2 " + PhoneCore.toStr(xorKey));
                        }
                        int sent = core.buildKeyPacket(b, core.xorKey, false, false, true);
                        output.write(b, 0, sent);
                        continue;
                    } else {
                        // Every received byte is decoded with the receive key before any framing
                        // checks.
                        if (recvXorKey > 0 && (core.transportMode == 4 || core.transportMode == 5)) {
                            for (int i1 = 0; i1 < recbuflen; i1++) {
                                b[i1] = (byte) (b[i1] ^ recvXorKey);
                            }
                        }
                        // Chunks that begin with three zero bytes are dropped unparsed.
                        if (b[0] == 0 && b[1] == 0 && b[2] == 0) {
                            // discard
                        } else if (recbuflen > 6 && recvXorKey < 1 && core.keyPacketType(b, recbuflen) > 0) {
                            if (core.transportMode == 4 || core.transportMode == 5) {
                                if (core.keyPacketType(b, recbuflen) == 3) {
                                    if (PhoneCore.keyOffset <= 1) {
                                        recvXorKey = (byte) (b[0] + 7);
                                    } else {
                                        recvXorKey = (byte) (b[0] + PhoneCore.keyOffset);
                                    }
                                } else {
                                    recvXorKey = b[0];
                                }
                                core.log(5, "EVENT,reckk2 = " + PhoneCore.toStr(recvXorKey));
                            }
                            if (xorKey < 1) {
                                xorKey = core.xorKey;
                                core.log(5, "EVENT,sendk3 " + PhoneCore.toStr(xorKey));
                            }
                            int sent = core.buildKeyPacket(b, core.xorKey, false, false, true);
                            output.write(b, 0, sent);

                        } else if (recbuflen == 11
                                && b[4] == 32 && b[5] == 13 && b[6] == 10
                                && b[0] == 68 && b[1] == 97 && b[2] == 54 && b[3] == 65
                                && b[7] == 68 && b[8] == 97 && b[9] == 54 && b[10] == 65) { // keepalive
                            String keep = "  \r\n";
                            byte[] data = PhoneCore.toBytes(keep);
                            output.write(data, 0, data.length);
                        } else if (recbuflen == 3 && (core.transportMode == 4 || core.transportMode == 5) && b[0] == 32 && b[1] == 13 && b[2] == 10) { // keepalive
                            String keep = "  \r\n";
                            byte[] data = PhoneCore.toBytes(keep);
                            output.write(data, 0, data.length);
                        } else if (recbuflen == 4 && (core.transportMode == 4 || core.transportMode == 5) && b[0] == 13 && b[1] == 10 && b[2] == 13 && b[3] == 10) { // keepalive
                            String keep = "\r\n";
                            byte[] data = PhoneCore.toBytes(keep);
                            output.write(data, 0, data.length);
                        } else {
                            if (recbuflen > 0) {
                                // Below mode 3, frames carry Content-Length headers; otherwise
                                // they are separated by in-band markers.
                                if (core.transportMode < 3) {
                                    parseStream(b, recbuflen); // packets with Content-Length headers
                                } else {
                                    parseReceived(b, recbuflen); // packets split by markers
                                }
                            }
                        }
                    }
                    // Any successful pass resets the backoff used by the reconnect branch.
                    retry = 0;
                } catch (SocketTimeoutException ste) {
                    // Only the sixth consecutive timeout (about 360 s at the 60 s read timeout)
                    // forces a reconnect; any read with data sets the count back to 0.
                    timeoutCount++;
                    if (timeoutCount > 5) {
                        core.log(5, "WARNING, tls read timeout");
                        connectionError = 2;
                        timeoutCount = 0;
                    }
                } catch (Throwable t) {
                    connectionError = 3;
                    core.lastErrorTime = PhoneCore.now();
                    if (core.quietErrors == false) {
                        core.traceException(5, "tls rec ", t);
                    }
                    // indexOf must be above 0 here, so the text has to appear after the start of
                    // the message.
                    if (t != null && t.getMessage() != null && t.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (core.networkUnreachable < 1) {
                            core.networkUnreachable = 1;
                        }
                    } else if (sentData == false) {
                        core.markFailed(connectHost);
                    }
                }
                try {
                    if (stopped == false) {
                        // The 1 ns sleep yields the CPU between passes.
                        sleep(0, 1);
                    }
                } catch (Throwable t) {
                    core.handleError(2, "tls sleep", t);
                }
            }
            shutdown();
        } catch (Throwable t) {
            PhoneCore.fatal("FATALCATCH: jredffdsd");
        }
        try {
            if (core != null) {
                core.log(3, "EVENT, tls terminated");
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Reassembles marker-framed data: chunks are decoded by core.decodeInto and appended to
     * parseBuffer, which is then cut at each marker. A span is dispatched only when the next
     * marker arrives, so the tail after the last marker waits for more data. A lone 'T' byte is
     * accepted and ignored.
     */
    public boolean parseReceived(byte[] recbuff, int recbuflen) {
        int oop = 0;
        try {
            oop = 1;
            if ((recbuflen == 1) && (recbuff[0] == 'T')) {
                return true;
            } else {
                if (core.logLevel > 5) {
                    String data = PhoneCore.bytesToText(recbuff, 0, recbuflen);
                    core.log(6, "EVENT, tls rec " + PhoneCore.toStr(recbuflen) + " (" + PhoneCore.toStr(parseLength) + ") bytes\r\n" + data);
                }

                // check parameter and resources
                if ((recbuflen < 1) || (recbuflen >= bufferSize)) {
                    core.log(4, "WARNING, tls dropping 10 " + PhoneCore.toStr(recbuflen));
                    return false;
                }

                // packet fragment reassembly

                // reset buffer on inactivity
                if (PhoneCore.now() - lastReceiveTime > 8000 && lastReceiveTime != 0) {
                    parseLength = 0; // drop previous fragment
                }
                lastReceiveTime = PhoneCore.now();

                // full buffer: discard
                if (recbuflen + parseLength >= bufferSize) {
                    core.log(4, "WARNING, tls dropping 110 " + PhoneCore.toStr(recbuflen) + " " + PhoneCore.toStr(parseLength));
                    parseLength = 0;
                }

                // concat
                parseLength = core.decodeInto(parseBuffer, parseLength, recbuff, recbuflen);
                if (parseLength < 1) {
                    return false;
                }

                int markerLength = 4;
                int lastStart = 0;
                // search packet markers
                for (int xi = 0; xi <= parseLength; xi++) {
                    boolean startSign = false;
                    if ((parseBuffer[xi] == 68) && (parseBuffer[xi + 1] == 97)
                            && (parseBuffer[xi + 2] == 54) && (parseBuffer[xi + 3] == 65)
                            || (((parseBuffer[xi + 0] == '.') || (parseBuffer[xi + 0] == core.markerStart))
                                    && (parseBuffer[xi + 2] == (parseBuffer[xi + 1] ^ core.markerXor2))
                                    && (parseBuffer[xi + 3] == (parseBuffer[xi + 1] ^ core.markerXor3))
                                    && (parseBuffer[xi + 4] == (parseBuffer[xi + 1] ^ core.markerXor4))
                                    && (parseBuffer[xi + 5] == (parseBuffer[xi + 1] ^ core.markerXor5)))) {
                        startSign = true;
                    }
                    int len1 = 0;
                    if (parseBuffer[xi] == 68) {
                        len1 = 0;
                    } else {
                        len1 = 1;
                    }
                    if (startSign) {
                        // Spans are dispatched only when they are 2 to 2999 bytes long, which
                        // keeps them within packetTemp. A span starting with 103 loses that byte
                        // and goes out as media.
                        if (((xi - lastStart) < 3000) && ((xi - lastStart) > 1)) {
                            if (parseBuffer[lastStart] == 103) { // media packet
                                int clen = xi - lastStart - 1;
                                System.arraycopy(parseBuffer, lastStart + 1, packetTemp, 0, clen);
                                handleIncoming(packetTemp, clen, true);
                            } else {
                                int clen = xi - lastStart;
                                System.arraycopy(parseBuffer, lastStart, packetTemp, 0, clen);
                                handleIncoming(packetTemp, clen, false);
                            }
                        }
                        if (len1 == 0) {
                            markerLength = 4;
                        } else {
                            markerLength = 6;
                        }
                        // For example, with a four-byte marker, 10 data bytes and another marker
                        // (parseLength 18), the first marker sets lastStart to 4, and the second
                        // at xi = 14 dispatches 10 bytes and sets lastStart to 18. The shift below
                        // then leaves parseLength at 0.
                        lastStart = xi + markerLength; // skip the marker
                        xi += markerLength - 1;
                    }
                }

                // shift buffer; with no marker in it, it holds the rest of a packet and stays
                if (lastStart > 0 && parseLength >= lastStart) {
                    System.arraycopy(parseBuffer, lastStart, parseBuffer, 0, parseLength - lastStart);
                    parseLength = parseLength - lastStart;
                } else if (lastStart > 0) {
                    parseLength = 0;
                }

                return true;
            }
        } catch (Throwable t) {
            core.handleError(2, "tls parse received " + PhoneCore.toStr(oop), t);
        }
        return false;
    }

    /**
     * Decodes one marker-framed frame in place and delivers it. Media goes to lastRtpEndpoint and
     * signaling to the session. The return codes match extractPacket's: 1 when core blocks
     * incoming data, 2 when dropped or refused, 3 when handled, and 0 after an exception.
     */
    public int handleIncoming(byte[] rawpack, int rawlen, boolean media) {
        int oop = 0;
        try {
            oop = 13;
            boolean con = false;

            // Incoming packet dropping test
            if ((core.blockIncoming)) {
                if (core.logLevel >= 5) {
                    core.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) " + PhoneCore.numToStr(rawlen));
                }
                return 1; // processed
            }

            // rawpack is overwritten with its decoded form, so the caller's packetTemp no longer
            // holds the received bytes.
            int tmplen = core.decodeInto(decryptBuffer, 0, rawpack, rawlen);
            System.arraycopy(decryptBuffer, 0, rawpack, 0, tmplen);
            rawlen = tmplen;

            if (rawlen < 1) {
                return 2; // no response or drop
            }

            if (media == true) { // media packet
                oop = 14;
                if (lastRtpEndpoint != null) {
                    // Media frames that start with "CC:" are counted as handled without being
                    // delivered.
                    if (rawpack[0] == 'C' && rawpack[1] == 'C' && rawpack[2] == ':') {
                        return 3;
                    } else if (rawpack[0] == 'J' && rawpack[1] == 'U') { // wrapped packet: unwrap after the comma
                        for (int comma = 2; comma < rawlen; comma++) {
                            if (rawpack[comma] == ',') {
                                if (core.logLevel > 5) {
                                    core.log(6, "EVENT, tls rtp rec8 " + PhoneCore.toStr(rawlen) + " bytes");
                                }
                                int payloadLen = rawlen - comma - 1;
                                System.arraycopy(rawpack, comma + 1, decryptBuffer, 0, payloadLen);
                                payloadLen = core.decodeInto(rawpack, 0, decryptBuffer, payloadLen);
                                if (rawpack[0] == 'C' && rawpack[1] == 'C' && rawpack[2] == ':') {
                                    con = true;
                                } else if (lastRtpEndpoint.receivePacket(connectHost, connectPort, rawpack, payloadLen,
                                        -1, null, false) == false) {
                                    return 2;
                                }
                                return 3;
                            }
                        }
                        return 3;
                    }

                    oop = 15; // pure RTP / RTCP packet
                    if (core.logLevel > 5) {
                        core.log(6, "EVENT, tls rtp rec3 " + PhoneCore.toStr(rawlen) + " bytes");
                    }
                    con = lastRtpEndpoint.receivePacket(connectHost, connectPort, rawpack, rawlen, -1, null, false);
                } else {
                    oop = 16;
                    if (core.logLevel >= 4) {
                        core.log(4, "ERROR, no lastrtpep found5");
                    }
                }

            } else { // SIP Signaling
                if (engine != null) {
                    oop = 17;
                    core.onlineTime = 1;
                    // Signaling is reported as coming from connectHost and connectPort on this
                    // connection, with this object passed along as the transport for replies.
                    con = engine.processPacket(connectHost, connectPort, rawpack, rawlen, localPort, 2, null, null, this);
                    hasSent = true;
                }
            }

            if (con) {

            } else {
                return 2; // no response or drop
            }

            return 3; // Response should be sent
        } catch (Throwable t) {
            core.handleError(2, "tls parse received innerseconf " + PhoneCore.toStr(oop), t);
        }
        return 0;
    }

    /**
     * Appends raw bytes without decoding, waits for at least 20 bytes, then calls extractPacket
     * repeatedly, continuing only while each call returns 2 or more, meaning a frame was taken
     * out. More than 50 frames in one call clears the buffer.
     */
    public boolean parseStream(byte[] data, int dataLen) {
        int oop = 0;
        try {
            oop = 1;
            // check parameter and resources
            if ((dataLen >= 1) && (dataLen < bufferSize)) {

                // reset buffer on inactivity
                if (PhoneCore.now() - lastReceiveTime > 8000) {
                    parseLength = 0; // drop previous fragment
                }
                lastReceiveTime = PhoneCore.now();

                // full buffer: discard
                if (dataLen + parseLength >= bufferSize) {
                    parseLength = 0;
                }

                System.arraycopy(data, 0, parseBuffer, parseLength, dataLen);
                parseLength += dataLen;
                // The zero byte after the data lies within the buffer's spare bytes and marks the
                // end for scans that read past parseLength.
                parseBuffer[parseLength] = 0;

                if (parseLength < 20) {
                    return true; // insufficient, read on
                }
                long parseStart = 0;
                if (core.logLevel > 4) {
                    parseStart = PhoneCore.now();
                }
                int loopcount = 0;
                int result = 0;
                oop = 6;
                for (int loops = 0; loops < 60; loops++) {
                    loopcount++;
                    if (loopcount > 80) {
                        break;
                    }
                    result = extractPacket();
                    if (result == 0) { // purge buffer
                        parseLength = 0;
                    }
                    if (result < 2) {
                        break;
                    }
                }
                if (loopcount > 50) {
                    core.log(4, "WARNING, (tls) recv too many loops");
                    parseLength = 0;
                }
                if (core.logLevel > 4 && (PhoneCore.now() - parseStart) > 180) {
                    core.log(4, "WARNING, (tls) parsing time was " + PhoneCore.longToStr(PhoneCore.now() - parseStart)
                            + " msec for " + PhoneCore.numToStr(dataLen) + " bytes in " + PhoneCore.numToStr(loopcount)
                            + " loops, ret: " + PhoneCore.numToStr(result));
                }

            }
        } catch (Throwable e) {
            core.handleError(2, "tls parse received" + PhoneCore.toStr(oop), e);
        }
        return false;
    }

    /**
     * Cuts one Content-Length framed message out of parseBuffer and delivers it. When
     * core.transportMode is 0, 4 or 5 it first switches core to mode 3 globally, so later reads go
     * to parseReceived instead of this parser. In mode 3 only the decoded body is delivered; in
     * modes 1 and 2 the headers are delivered with it.
     */
    public int extractPacket() {
        int oop = 0;
        try {
            packetLength = 0;
            oop = 1;
            if (core.transportMode == 0 || core.transportMode == 4 || core.transportMode == 5) {
                core.log(3, "EVENT,tls transport set to http");
                core.transportMode = 3;
            }
            if (core.blockIncoming) { // Drop incoming packets on test
                if (core.logLevel >= 5) {
                    core.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
                }
                return 1;
            }
            oop = 3;
            int contentlen = -1;
            int contentlenidx = -1;
            // Finds the first compact "l:" header after a line feed, or a "content-length:" header
            // in any letter case. Only the first match is used.
            for (int i1 = 1; i1 < parseLength - 4; i1++) {
                if (((parseBuffer[i1] == 108) // 0x6C (l), compact form "l:"
                        && (parseBuffer[i1 - 1] == 0xa) && (parseBuffer[i1 + 1] == ':'))
                        || ((i1 < (parseLength - (16 + 1)))
                                && ((parseBuffer[i1] == 99) || (parseBuffer[i1] == 67)) // 0x63, 0x43
                                && ((parseBuffer[i1 + 1] == 111) || (parseBuffer[i1 + 1] == 79)) // 0x6f, 0x4F
                                && ((parseBuffer[i1 + 2] == 110) || (parseBuffer[i1 + 2] == 78)) // 0x6e, 0x4E
                                && ((parseBuffer[i1 + 3] == 116) || (parseBuffer[i1 + 3] == 84)) // 0x74, 0x54
                                && ((parseBuffer[i1 + 4] == 101) || (parseBuffer[i1 + 4] == 69)) // 0x65, 0x45
                                && ((parseBuffer[i1 + 5] == 110) || (parseBuffer[i1 + 5] == 78)) // 0x6e, 0x4E
                                && ((parseBuffer[i1 + 6] == 116) || (parseBuffer[i1 + 6] == 84)) // 0x74, 0x54
                                && (parseBuffer[i1 + 7] == '-')
                                && ((parseBuffer[i1 + 8] == 108) || (parseBuffer[i1 + 8] == 76)) // 0x6c, 0x4c
                                && ((parseBuffer[i1 + 9] == 101) || (parseBuffer[i1 + 9] == 69)) // 0x65, 0x45
                                && ((parseBuffer[i1 + 10] == 110) || (parseBuffer[i1 + 10] == 78)) // 0x6e, 0x4e
                                && ((parseBuffer[i1 + 11] == 103) || (parseBuffer[i1 + 11] == 71)) // 0x67, 0x47
                                && ((parseBuffer[i1 + 12] == 116) || (parseBuffer[i1 + 12] == 84)) // 0x74, 0x54
                                && ((parseBuffer[i1 + 13] == 104) || (parseBuffer[i1 + 13] == 72)) // 0x68, 0x48
                                && (parseBuffer[i1 + 14] == ':'))) { // 0x3a
                    oop = 4;
                    int advanced = 0;
                    int preleninc = 1 + 14;
                    if (parseBuffer[i1] == 108) { // compact form
                        preleninc = 1 + 1;
                    }
                    // The value may be at most six characters, ending early at CR or LF. For
                    // "Content-Length: 120\r\n", the scan starts at the space and parses " 120",
                    // which trims to 120. A value that is negative, unparsable or at least
                    // bufferSize clears the buffer.
                    for (int ad = i1 + preleninc; ad < parseLength; ad++) {
                        advanced++;
                        if ((parseBuffer[ad] == 0xD) || (parseBuffer[ad] == 0xA) || (advanced > 6)) {
                            oop = 5;
                            String slen = PhoneCore.bytesToText(parseBuffer, ((i1 + preleninc)), ad - ((i1 + preleninc))).trim();
                            if (slen.length() > 0) {
                                contentlen = PhoneCore.parseInt(slen, -1);
                            }
                            if ((contentlen < 0) || (contentlen >= bufferSize)) {
                                contentlen = -1;
                                parseLength = 0;
                            }
                            contentlenidx = ad;
                            break;
                        }
                    }
                    break; // sufficient
                }
            }
            if (contentlen > 0 || (contentlen == 0 && core.transportMode < 3)) {
                oop = 6;
                if (contentlenidx < 0) {
                    contentlenidx = 0;
                }
                int al = 0;
                // The blank line that ends the headers must appear within 1500 bytes of the header
                // value. For example, a blank line found at uu = 80 gives plen 84; with contentlen
                // 120 and parseLength 250, 166 bytes remain, the message takes bytes 0 to 203, and
                // the last 46 bytes move to the front.
                for (int uu = contentlenidx; uu < parseLength - 3; uu++) {
                    al++;
                    if (al > 1500) {
                        break;
                    }
                    if ((parseBuffer[uu] == 0xD) && (parseBuffer[uu + 1] == 0xA)
                            && (parseBuffer[uu + 2] == 0xD) && (parseBuffer[uu + 3] == 0xA)) {
                        oop = 7;
                        int plen = uu + 4;
                        int max = parseLength - plen; // maximum available bytes of this packet
                        if (max >= contentlen) {
                            if (core.transportMode == 3) { // body only
                                System.arraycopy(parseBuffer, plen, packetBuffer, 0, contentlen);
                                packetLength = contentlen;
                            } else {
                                System.arraycopy(parseBuffer, 0, packetBuffer, 0, plen + contentlen);
                                packetLength = plen + contentlen;
                            }
                        } else {
                            break; // body not complete yet
                        }
                        int remaining = parseLength - (plen + contentlen);
                        if (remaining < 0) {
                            core.log(3, "ERROR, tls minus remainings (" + PhoneCore.toStr(remaining) + ")");
                            remaining = 0;
                        }
                        if (remaining > 0) {
                            System.arraycopy(parseBuffer, plen + contentlen, parseBuffer, 0, remaining);
                        }
                        parseLength = remaining; // advance the buffer
                        break; // sufficient
                    }
                }
            }
            if (packetLength < 1) {
                // Up to 1500 bytes without a complete message are kept while more data arrives;
                // beyond that the buffer is cleared and 0 returned, which stops parseStream's
                // loop.
                if (parseLength > 1500) { // maximum parselength w/o content
                    if (core.logLevel >= 3) {
                        core.log(3, "ERROR, tls no valid packet found (" + PhoneCore.toStr(parseLength) + " " + PhoneCore.toStr(packetLength)
                                + " " + PhoneCore.toStr(contentlen) + " " + PhoneCore.toStr(core.transportMode) + ")");
                    }
                    parseLength = 0;
                    return 0; // terminate loop
                } else {
                    if (core.logLevel >= 9) {
                        core.log(9, "EVENT,tls wait for more data (" + PhoneCore.toStr(parseLength) + " " + PhoneCore.toStr(packetLength) + " "
                                + PhoneCore.toStr(contentlen) + " " + PhoneCore.toStr(core.transportMode) + ")");
                    }
                    return 1; // wait for more data
                }
            } else if (core.transportMode == 3) {
                oop = 9;
                // In mode 3 the body is decoded through decryptBuffer; a body that decodes to
                // nothing is dropped with code 2.
                packetLength = core.decodeInto(decryptBuffer, 0, packetBuffer, packetLength);
                System.arraycopy(decryptBuffer, 0, packetBuffer, 0, packetLength);
                if (packetLength < 1) {
                    return 2;
                }
            }

            oop = 11;
            if (packetLength < 1) {
                parseLength = 0;
                core.log(3, "ERROR, tls no currbufflen");
                return 0;
            }

            int add = 0;
            // In mode 3 a leading 103 marks media; it is removed and the rest goes to
            // lastRtpEndpoint. Frames without it go to the session.
            if ((core.transportMode == 3) && (packetBuffer[0] == 103)) { // media packet
                oop = 12;
                add = 1;
                System.arraycopy(packetBuffer, 1, packetBuffer, 0, packetLength - 1);
                packetLength--;
            }

            // response:
            // 0 = error, buffer purged
            // 1 = wait for more data
            // 2 = no resp or drop
            // 3 = resp
            oop = 13;
            boolean con = false;
            if (add != 0) {
                if (lastRtpEndpoint != null) {
                    con = lastRtpEndpoint.receivePacket(connectHost, connectPort, packetBuffer, packetLength,
                            -1, null, false);
                }
            } else {
                if (engine != null) {
                    core.onlineTime = 1;
                    con = engine.processPacket(connectHost, connectPort, packetBuffer, packetLength, localPort,
                            2, null, null, this);
                    hasSent = true;
                }
            }
            if (con) {

            } else {
                return 2; // no response or drop
            }

            return 3; // Response should be sent
        } catch (Throwable e) {
            core.handleError(2, "tls parse received inner" + PhoneCore.toStr(oop), e);
        }
        return 0;
    }

    /**
     * Host state of the connection
     * 
     * @return host state, resolved for the current host if unknown
     */
    int getHostState() {

        // Uses 0 as the fallback and allows the default host to be used.
        return resolveHostState(0, false);
    }

    /**
     * Resolve the host state
     * 
     * @param defaultState
     *            value used if nothing can be resolved
     * @param skipDefaultHost
     *            if true then the default host is not used
     * @return resolved or default value
     */
    int resolveHostState(int defaultState, boolean skipDefaultHost) {

        // Values 1 and 2 are final and returned as they are. Otherwise core resolves the first
        // non-empty host among targetHost, connectHost and, unless skipDefaultHost is set,
        // defaultHost; that result is not stored back into hostState. With all three empty,
        // defaultState is returned.
        if (hostState == 1 || hostState == 2) {
            return hostState;
        }

        if (targetHost.length() > 0) {
            return core.resolveHostState(targetHost, defaultState);
        }

        if (connectHost.length() > 0) {
            return core.resolveHostState(connectHost, defaultState);
        }

        if (skipDefaultHost == false && defaultHost.length() > 0) {
            return core.resolveHostState(defaultHost, defaultState);
        }

        return defaultState;
    }

}

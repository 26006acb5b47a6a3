/*
 * Builds SIP requests and responses as text, sends them over a TlsConnection to the proxy or
 * server chosen by start(), and parses each incoming message in processPacket. REGISTER keeps one
 * Call-ID and tag for the whole session with a rising CSeq, and it retries once with digest
 * credentials on a 401 or 407. Each outgoing call is an Endpoint in calls whose callState goes 1
 * calling, 2 ringing, 3 connected, 4 cancelling, 0 ended. processPacket advances that state from
 * INVITE responses, and end() removes the call. start() has to run first, since it sets the host,
 * port and domain that every message uses.
 */
package quarivia;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SIP user agent: registers with the server and places calls, over one TlsConnection.
 * core.registerProgress: 1 REGISTER sent, 2 answered a challenge, 3 registered, 4 failed, 5 unregistered.
 * core.sipStatus: 1 created, 2 started, 3 registered.
 */
public class Session {
    /**
     * Registration lifetime in seconds, used by start and on reconnect; register(0) unregisters
     * instead.
     */
    static final int EXPIRES = 3600;
    /**
     * Maps lower-cased long header names to the one-letter compact forms that header() also
     * accepts.
     */
    static final Map<String, String> COMPACT = Map.of("via", "v", "from", "f", "to", "t", "call-id", "i", "contact", "m");

    PhoneCore core;
    volatile boolean active = false;
    TlsConnection conn = null;
    /**
     * Copy-on-write, so the for-each loops see a snapshot while end() removes calls.
     */
    final List<Endpoint> calls = new CopyOnWriteArrayList<>();
    String host = "";
    int port = 0;
    String domain = "";
    /**
     * Fixed for the session, so processPacket can tell REGISTER answers apart by this Call-ID.
     */
    String regCallId = token() + "@quarivia";
    String regTag = token();
    int regCseq = 0;
    int regExpires = EXPIRES;
    /**
     * Counts digest retries of the current registration; register() resets it, so each
     * registration gets one authenticated retry.
     */
    int regAuthTries = 0;

    public Session(PhoneCore core) {
        this.core = core;
        conn = new TlsConnection(this);
        core.sipStatus = 1;
    }

    static String token() {
        // Masking off the sign bit keeps the hex unsigned, e.g. -1 becomes 7fffffffffffffff.
        return Long.toHexString(PhoneCore.rnd.nextLong() & Long.MAX_VALUE);
    }

    static String branch() {
        return "z9hG4bK" + token();
    }

    /**
     * Connects a fresh transport to the server of the settings; registers when reg is true.
     */
    synchronized void start(boolean reg) {
        // A thread can be started only once, so a connection that has already run or was stopped
        // is replaced.
        if (conn.getState() != Thread.State.NEW || conn.stopped) {
            conn.shutdown();
            conn = new TlsConnection(this);
        }
        Settings s = core.settings;
        host = s.proxyaddr.length() > 0 ? s.proxyaddr : s.serveraddr;
        port = s.proxyaddr.length() > 0 ? s.proxyport : s.serverport;
        // When getCurrentAddress gives an IP for the host, that IP is used instead of the name.
        String current = core.getCurrentAddress(host, false);
        if (core.isIpAddress(current)) {
            host = current;
        }
        // The domain for URIs falls back to the server address when none is set, and it does not
        // depend on any proxy.
        domain = s.serverdomainandport.length() > 0 ? s.serverdomainandport : s.serveraddr;
        active = true;
        core.sipStatus = 2;
        if (reg) {
            register(EXPIRES);
        } else {
            // Without registration, an empty send only starts the transport so it is ready for
            // calls.
            conn.startSend(host, port, null, 0, null, false, 10000);
        }
    }

    /**
     * Hangs up, unregisters (waiting up to 3 s for the answer) and closes the transport.
     */
    void stop() {
        hangup(-2);
        if (core.isRegistered && conn.isReady()) {
            register(0);
            // Polls every 100 ms, 30 times at most, until processPacket clears isRegistering on
            // the final answer.
            for (int i = 0; i < 30 && core.isRegistering; i++) {
                PhoneCore.pause(100);
            }
        }
        active = false;
        conn.shutdown();
        calls.clear();
        core.isRegistered = false;
        core.isRegistering = false;
        core.sipStatus = 0;
    }

    synchronized void register(int expires) {
        regExpires = expires;
        regAuthTries = 0;
        core.isRegistering = true;
        core.registerProgress = 1;
        // The first REGISTER goes out without credentials; a challenge leads to the one
        // authenticated retry.
        sendRegister("");
    }

    private void sendRegister(String auth) {
        // Each REGISTER, the retry included, needs a new CSeq; processPacket accepts only answers
        // carrying this value.
        regCseq++;
        String user = "<sip:" + core.settings.username + "@" + domain + ">";
        send(request("REGISTER", "sip:" + domain, branch(), regTag, user, regCallId, regCseq + " REGISTER",
                contact() + "Expires: " + regExpires + "\r\n" + auth, ""), null);
    }

    void notifyReconnect(int type, Object obj, int line, String s1, String s2) {
        core.log(4, "EVENT,sip reconnected (" + s2 + ")");
        // Re-registers only while started and with a username configured.
        if (active && core.settings.username.length() > 0) {
            register(EXPIRES);
        }
    }

    boolean inCall() {
        for (Endpoint ep : calls) {
            // States 1 to 3 are calling, ringing and connected; states 4 and 0 don't count.
            if (ep.callState >= 1 && ep.callState <= 3) {
                return true;
            }
        }
        return false;
    }

    private Endpoint onLine(int line) {
        for (Endpoint ep : calls) {
            if (ep.line == line && ep.callState >= 1 && ep.callState <= 3) {
                return ep;
            }
        }
        return null;
    }

    /**
     * Sends an INVITE to number on line (below 1: the first free line); the line, or -1.
     */
    synchronized int call(int line, String number) {
        if (line < 1) {
            for (line = 1; onLine(line) != null; line++) {
            }
        } else if (onLine(line) != null) {
            return -1;
        }
        Endpoint ep = new Endpoint(this);
        ep.line = line;
        ep.info = number;
        ep.requestUri = "sip:" + number + "@" + domain;
        ep.toUri = "<" + ep.requestUri + ">";
        ep.callState = 1;
        if (ep.localRtpPort < 1) {
            // Binding port 0 lets the system pick a free port, which is then released so its
            // number can go into the SDP.
            try (DatagramSocket ds = new DatagramSocket(0)) {
                ep.localRtpPort = ds.getLocalPort();
            } catch (Throwable t) {
                core.logException(3, "sip rtp port", t);
            }
        }
        calls.add(ep);
        event(2, line, "CALLING", number);
        // An INVITE that can't be sent ends the call at once, raising ENDED, and the method
        // returns -1.
        if (!invite(ep, "")) {
            end(ep, "send failed");
            return -1;
        }
        return line;
    }

    private boolean invite(Endpoint ep, String auth) {
        // Each INVITE, the authenticated one included, gets a new branch and CSeq; the branch is
        // kept for CANCEL and for the ACK of a failure.
        ep.branch = branch();
        ep.cseq++;
        String ip = localIp();
        // Offers PCMU (0) and PCMA (8) on the local RTP port; the o= session version follows the
        // CSeq.
        String sdp = "v=0\r\no=- " + ep.endpointId + " " + ep.cseq + " IN IP4 " + ip + "\r\ns=quarivia\r\nc=IN IP4 " + ip
                + "\r\nt=0 0\r\nm=audio " + ep.localRtpPort + " RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=sendrecv\r\n";
        return send(request("INVITE", ep.requestUri, ep.branch, ep.localTag, ep.toUri, ep.callId, ep.cseq + " INVITE",
                contact() + auth + "Content-Type: application/sdp\r\n", sdp), ep);
    }

    /**
     * Hangs up line (-1: the newest call, -2: every line): CANCEL before the answer, else BYE.
     * Returns the number of calls hung up.
     */
    synchronized int hangup(int line) {
        int count = 0;
        // Walks back from the newest call, so with -1 only the newest live call is taken; after
        // that count is 1 and the rest are skipped.
        for (int i = calls.size() - 1; i >= 0; i--) {
            Endpoint ep = calls.get(i);
            if (ep.callState < 1 || ep.callState > 3 || (line >= 0 && ep.line != line) || (line == -1 && count > 0)) {
                continue;
            }
            count++;
            // Answered calls get a BYE and end now; unanswered ones are cancelled.
            if (ep.callState == 3) {
                bye(ep);
                end(ep, "hangup");
            } else {
                if (ep.callState == 2) {
                    ringBack(ep, false);
                }
                ep.callState = 4; // kept until the INVITE's final answer
                // The CANCEL reuses the INVITE's branch and CSeq number so it matches the pending
                // transaction.
                send(request("CANCEL", ep.requestUri, ep.branch, ep.localTag, ep.toUri, ep.callId, ep.cseq + " CANCEL", "", ""), ep);
                event(2, ep.line, "ENDED", "cancel");
            }
        }
        return count;
    }

    private void bye(Endpoint ep) {
        ep.cseq++;
        // Sent to the remote Contact inside the dialog, with the remote tag added to To.
        send(request("BYE", ep.remoteContact, branch(), ep.localTag, ep.toUri + ";tag=" + ep.remoteTag, ep.callId, ep.cseq + " BYE", "", ""), ep);
    }

    private void end(Endpoint ep, String reason) {
        int was = ep.callState;
        ep.callState = 0;
        calls.remove(ep);
        // A ringing call still has its ring back tone playing, so the tone is stopped.
        if (was == 2) {
            ringBack(ep, false);
        }
        if (ep.rtpSocket != null) {
            ep.rtpSocket.stop(); // the call audio ends with its socket
        }
        // hangup already raised ENDED for a cancelled call (4), so it is not raised twice.
        if (was != 4) {
            event(2, ep.line, "ENDED", reason);
        }
    }

    /**
     * Takes one received SIP message: answers requests, acts on the responses to REGISTER and INVITE.
     */
    synchronized boolean processPacket(String fromHost, int fromPort, byte[] buf, int len, int localPort, int transport, Endpoint ep, Object extra,
            TlsConnection from) {
        String text = PhoneCore.bytesToText(buf, 0, len);
        // Headers and body split at the first blank line; without one the whole text is headers
        // and the body is empty.
        int split = text.indexOf("\r\n\r\n");
        String body = split < 0 ? "" : text.substring(split + 4);
        String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
        String[] first = lines[0].split(" ", 3);
        String callId = header(lines, "Call-ID");
        if (core.logLevel >= 5) {
            core.log(5, "EVENT,sip rec " + lines[0] + " " + header(lines, "CSeq"));
        }
        // A first line needs three parts: method, URI and version, or version, code and reason.
        if (first.length < 3) {
            return false;
        }
        if (!first[0].startsWith("SIP/")) {
            if (first[0].equals("ACK")) {
                return true;
            }
            Endpoint call = find(callId);
            if (first[0].equals("BYE") && call != null) {
                end(call, "remote hangup");
            }
            // BYE, OPTIONS and NOTIFY get 200 OK, and any other request gets 501.
            boolean ok = first[0].equals("BYE") || first[0].equals("OPTIONS") || first[0].equals("NOTIFY");
            send(response(lines, ok ? "200 OK" : "501 Not Implemented"), null);
            return true;
        }
        int code = PhoneCore.parseInt(first[1], 0);
        String cseq = header(lines, "CSeq");
        // The method is the CSeq value after its number, e.g. "2 INVITE" gives INVITE.
        String method = cseq.replaceAll("^\\d+\\s+", "");
        // Only final answers to the latest REGISTER count; others fall through and are ignored
        // further down.
        if (method.equals("REGISTER") && callId.equals(regCallId) && cseq.startsWith(regCseq + " ") && code >= 200) {
            // regAuthTries is 0 on the first challenge, so a second 401 or 407 ends as a failure.
            if ((code == 401 || code == 407) && regAuthTries++ < 1) {
                core.registerProgress = 2;
                sendRegister(authorization(lines, code, "sip:" + domain, "REGISTER"));
                return true;
            }
            core.isRegistering = false;
            // A 2xx with expires 0 means unregistered (progress 5, UNREGISTERED); codes of 300 and
            // up give 4 and REGFAILED.
            core.isRegistered = code < 300 && regExpires > 0;
            core.registerProgress = core.isRegistered ? 3 : (code < 300 ? 5 : 4);
            core.sipStatus = core.isRegistered ? 3 : (active ? 2 : 0);
            event(1, -1, core.isRegistered ? "REGISTERED" : (code < 300 ? "UNREGISTERED" : "REGFAILED"), first[1] + " " + first[2]);
            return true;
        }
        Endpoint call = find(callId);
        // Responses to other methods, unknown calls and codes below 180 are ignored.
        if (!method.equals("INVITE") || call == null || code < 180) {
            return true;
        }
        if (code < 200) {
            // Only the first 18x moves calling to ringing and starts the ring back tone.
            if (call.callState == 1) {
                call.callState = 2;
                event(2, call.line, "RINGING", first[1]);
                ringBack(call, true);
            }
            return true;
        }
        // Both the success and failure paths need the remote tag for ACK and BYE.
        call.remoteTag = param(header(lines, "To"), "tag");
        if (code < 300) {
            // Keeps the URI inside the angle brackets of Contact; an empty header gives an empty
            // value, and the request URI is used then.
            call.remoteContact = header(lines, "Contact").replaceAll("^[^<]*<([^>]*)>.*$", "$1");
            if (call.remoteContact.length() < 1) {
                call.remoteContact = call.requestUri;
            }
            call.remoteUserAgent = header(lines, "Server") + header(lines, "User-Agent");
            // A 2xx is acknowledged to the remote Contact with a fresh branch.
            ack(call, call.remoteContact, branch());
            // A call cancelled before this 2xx arrived was answered anyway, so it is acknowledged
            // and then closed with a BYE.
            if (call.callState == 4) {
                bye(call);
                end(call, "cancelled");
            } else if (call.callState != 3) {
                if (call.callState == 2) {
                    ringBack(call, false);
                }
                call.callState = 3;
                call.sdpMedia.remoteSdp = body;
                event(2, call.line, "CONNECTED", call.remoteUserAgent);
                // Media starts in an async task, after the remote SDP has been stored.
                new AsyncTaskThread(core, AsyncTaskThread.MATASK_STARTMEDIA, call, call.line);
            }
            return true;
        }
        // Failure responses are acknowledged with the INVITE's own branch and request URI, and the
        // status becomes the end reason.
        ack(call, call.requestUri, call.branch);
        end(call, first[1] + " " + first[2]);
        return true;
    }

    /**
     * Starts or stops the ring back tone of an outgoing call in a ring tone task.
     */
    private void ringBack(Endpoint ep, boolean start) {
        AsyncTaskThread t = new AsyncTaskThread(core);
        t.taskType = AsyncTaskThread.MATASK_PLAYRINGTONE;
        t.p1b = start;
        t.p1i = ep.line;
        t.p2s = "outgoingcall";
        t.start();
    }

    private void ack(Endpoint ep, String uri, String branch) {
        send(request("ACK", uri, branch, ep.localTag, ep.toUri + ";tag=" + ep.remoteTag, ep.callId, ep.cseq + " ACK", "", ""), ep);
    }

    private Endpoint find(String callId) {
        for (Endpoint ep : calls) {
            if (ep.callId.equals(callId)) {
                return ep;
            }
        }
        return null;
    }

    private String authorization(String[] lines, int code, String uri, String method) {
        // 401 challenges come in WWW-Authenticate and 407 challenges in Proxy-Authenticate.
        String name = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
        String user = core.settings.authusername.length() > 0 ? core.settings.authusername : core.settings.username;
        return core.digestAuth(name + ": " + header(lines, name), uri, method, user, core.settings.password) + "\r\n";
    }

    private boolean send(String msg, Endpoint ep) {
        if (core.logLevel >= 5) {
            core.log(5, "EVENT,sip send " + msg.substring(0, msg.indexOf('\r')));
        }
        // The first message starts the connection thread with its data; later ones go through the
        // running connection.
        if (conn.getState() == Thread.State.NEW) {
            byte[] data = PhoneCore.encodeBytes(msg);
            return conn.startSend(host, port, data, data.length, ep, false, 10000);
        }
        return conn.sendString(host, port, msg, ep, false);
    }

    private String request(String method, String uri, String branch, String fromTag, String to, String callId, String cseq, String extra,
            String body) {
        Settings s = core.settings;
        // Content-Length counts the encoded bytes of the body, not its characters.
        return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/TLS " + localAddress() + ";branch=" + branch + ";rport\r\nMax-Forwards: 70\r\n"
                + "From: \"" + s.displayname + "\" <sip:" + s.username + "@" + domain + ">;tag=" + fromTag + "\r\nTo: " + to + "\r\nCall-ID: "
                + callId + "\r\nCSeq: " + cseq + "\r\nUser-Agent: quarivia\r\n" + extra + "Content-Length: "
                + PhoneCore.encodeBytes(body).length + "\r\n\r\n" + body;
    }

    private String response(String[] lines, String status) {
        String r = "SIP/2.0 " + status + "\r\n";
        for (int i = 1; i < lines.length; i++) {
            // Via, From, Call-ID and CSeq, in long or compact form, are copied unchanged into the
            // response.
            String name = lines[i].replaceAll(":.*$", "").trim().toLowerCase(PhoneCore.locale);
            if (name.equals("via") || name.equals("v") || name.equals("from") || name.equals("f") || name.equals("call-id") || name.equals("i")
                    || name.equals("cseq")) {
                r += lines[i] + "\r\n";
            }
        }
        String to = header(lines, "To");
        // A random To tag is added when the request had none.
        return r + "To: " + to + (to.contains("tag=") ? "" : ";tag=" + token()) + "\r\nContent-Length: 0\r\n\r\n";
    }

    static String header(String[] lines, String name) {
        String lower = name.toLowerCase(PhoneCore.locale);
        // The compact form also matches, e.g. Call-ID matches a line named i.
        String compact = COMPACT.getOrDefault(lower, lower);
        for (int i = 1; i < lines.length; i++) {
            int k = lines[i].indexOf(':');
            // A line with no colon, or starting with one, gets an empty name and never matches.
            String n = k > 0 ? lines[i].substring(0, k).trim().toLowerCase(PhoneCore.locale) : "";
            if (n.equals(lower) || n.equals(compact)) {
                return lines[i].substring(k + 1).trim();
            }
        }
        return "";
    }

    /**
     * A ;name=value parameter of a header value; "" when missing.
     */
    static String param(String value, String name) {
        // The value stops at ;, whitespace, a comma or >, e.g. ";tag=ab12>" gives ab12.
        Matcher m = Pattern.compile(";\\s*" + name + "=([^;\\s,>]+)").matcher(value);
        return m.find() ? m.group(1) : "";
    }

    private String contact() {
        return "Contact: <sip:" + core.settings.username + "@" + localAddress() + ";transport=tls>\r\n";
    }

    private String localAddress() {
        return localIp() + (conn.localPort > 0 ? ":" + conn.localPort : "");
    }

    /**
     * The local address of the route to the server.
     */
    private String localIp() {
        try (DatagramSocket ds = new DatagramSocket()) {
            // Connecting a UDP socket sends nothing but makes the system choose the local address
            // of the route; 5061 is used when no port is set.
            ds.connect(new InetSocketAddress(host, port > 0 ? port : 5061));
            return ds.getLocalAddress().getHostAddress();
        } catch (Throwable t) {
            // When no route is found, the loopback address is used.
            return "127.0.0.1";
        }
    }

    private void event(int type, int line, String s1, String s2) {
        // Events are dropped while no sipStack is attached.
        if (core.sipStack != null) {
            core.sipStack.raiseEvent(type, null, line, s1, s2);
        }
    }
}

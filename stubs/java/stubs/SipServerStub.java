package stubs;

// Stands in for the SIP server: SIP over TLS on 127.0.0.1 (Content-Length framing). REGISTER is
// challenged with a digest nonce and the answer checked (403 when wrong); INVITE gets 100, 180 and,
// after answerDelay ms, 200 with an SDP answer built from the offer (a user part 400-699 gets that
// status instead); BYE, CANCEL (then 487 for the pending INVITE), OPTIONS and NOTIFY get 200.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLServerSocket;

public class SipServerStub {
    final String user, password, realm = "stub";
    final SSLServerSocket server;
    final Set<String> nonces = ConcurrentHashMap.newKeySet();
    final Map<String, String[]> pending = new ConcurrentHashMap<>(); // Call-ID of an unanswered INVITE -> its lines
    final Map<String, String[]> dialogs = new ConcurrentHashMap<>(); // Call-ID -> {phone's From, our To with tag}
    final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** "METHOD userpart" of every request received, REGISTER as "REGISTER expires". */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    /** "status CSeq-method" of every response received. */
    public final List<String> responses = new CopyOnWriteArrayList<>();
    public volatile boolean registered = false;
    public volatile long answerDelay = 0;

    public SipServerStub(int port, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        server = (SSLServerSocket) TunnelStub.listen("127.0.0.1", port, true);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    clients.add(s);
                    new Thread(() -> serve(s)).start();
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws Exception {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                StringBuilder head = new StringBuilder();
                String line;
                int len = 0;
                while ((line = readLine(in)) != null && line.length() > 0) {
                    head.append(line).append("\r\n");
                    if (line.toLowerCase().startsWith("content-length:")) {
                        len = Integer.parseInt(line.substring(15).trim());
                    }
                }
                if (line == null) {
                    return;
                }
                if (head.length() > 0) {
                    handle(head.toString().split("\r\n"), new String(in.readNBytes(len), StandardCharsets.UTF_8), out);
                }
            }
        } catch (Exception e) {
            // connection ends
        }
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
    }

    void handle(String[] lines, String body, OutputStream out) throws Exception {
        String[] first = lines[0].split(" ", 3);
        if (first[0].startsWith("SIP/")) {
            responses.add(first[1] + " " + first[2] + " " + header(lines, "CSeq").replaceAll("^\\d+\\s+", ""));
            return;
        }
        String method = first[0];
        String callId = header(lines, "Call-ID");
        seen.add(method + " " + (method.equals("REGISTER") ? header(lines, "Expires") : first[1].replaceAll("^sips?:([^@;>]*)@.*$", "$1")));
        if (method.equals("REGISTER")) {
            String auth = header(lines, "Authorization");
            if (auth.length() < 1) {
                String nonce = UUID.randomUUID().toString();
                nonces.add(nonce);
                reply(out, lines, "401 Unauthorized", "", "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce
                        + "\", qop=\"auth\", algorithm=MD5\r\n", "");
            } else if (authorized(auth, method)) {
                int expires = Integer.parseInt(header(lines, "Expires"));
                registered = expires > 0;
                reply(out, lines, "200 OK", "", "Contact: " + header(lines, "Contact") + ";expires=" + expires + "\r\n", "");
            } else {
                reply(out, lines, "403 Forbidden", "", "", "");
            }
        } else if (method.equals("INVITE")) {
            String number = first[1].replaceAll("^sips?:([^@;>]*)@.*$", "$1");
            String tag = UUID.randomUUID().toString().substring(0, 8);
            reply(out, lines, "100 Trying", "", "", "");
            if (number.matches("[4-6]\\d\\d")) {
                reply(out, lines, number + " Rejected", tag, "", "");
                return;
            }
            dialogs.put(callId, new String[] {header(lines, "From"), header(lines, "To") + ";tag=" + tag});
            reply(out, lines, "180 Ringing", tag, "", "");
            pending.put(callId, lines);
            new Thread(() -> {
                try {
                    Thread.sleep(answerDelay);
                    if (pending.remove(callId) != null) {
                        // The 2xx is sent once and never resent while waiting for ACK, unlike RFC
                        // 3261, under which the server keeps retransmitting it until the ACK
                        // arrives, even over TLS.
                        reply(out, lines, "200 OK", tag, "Contact: <sip:" + number + "@127.0.0.1:" + port() + ";transport=tls>\r\n"
                                + "Content-Type: application/sdp\r\n", answer(body));
                    }
                } catch (Exception e) {
                    // connection gone
                }
            }).start();
        } else if (!method.equals("ACK")) {
            // Any request other than REGISTER, INVITE or ACK gets 200, including a CANCEL that
            // matches no pending INVITE, where RFC 3261 has the server answer 481.
            reply(out, lines, "200 OK", "", "", "");
            String[] invite = method.equals("CANCEL") ? pending.remove(callId) : null;
            if (invite != null) {
                reply(out, invite, "487 Request Terminated", dialogs.get(callId)[1].replaceAll("^.*;tag=", ""), "", "");
            }
        }
    }

    /** The SDP answer: the first payload type of the offer's audio line, on the port after the offer's. */
    static String answer(String offer) {
        Matcher m = Pattern.compile("m=audio (\\d+) RTP/AVP (\\d+)").matcher(offer);
        if (!m.find()) {
            return "";
        }
        Matcher map = Pattern.compile("a=rtpmap:" + m.group(2) + " [^\r\n]*").matcher(offer);
        return "v=0\r\no=stub 1 1 IN IP4 127.0.0.1\r\ns=stub\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + (Integer.parseInt(m.group(1)) + 2)
                + " RTP/AVP " + m.group(2) + "\r\n" + (map.find() ? map.group() + "\r\n" : "") + "a=sendrecv\r\n";
    }

    boolean authorized(String auth, String method) throws Exception {
        String nonce = param(auth, "nonce");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + param(auth, "uri"));
        String expect = param(auth, "qop").equals("auth")
                ? md5(ha1 + ":" + nonce + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return param(auth, "username").equals(user) && nonces.remove(nonce) && expect.equals(param(auth, "response"));
    }

    /** Sends a request to the newest client: in the dialog of callId when known (BYE), else outside any. */
    public void request(String method, String callId) throws Exception {
        String[] d = dialogs.getOrDefault(callId, new String[] {"<sip:" + user + "@127.0.0.1>", "<sip:stub@127.0.0.1>;tag=stub"});
        String msg = method + " sip:" + user + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TLS 127.0.0.1:" + port() + ";branch=z9hG4bK"
                + UUID.randomUUID() + "\r\nMax-Forwards: 70\r\nFrom: " + d[1] + "\r\nTo: " + d[0] + "\r\nCall-ID: " + callId
                + "\r\nCSeq: 1 " + method + "\r\nContent-Length: 0\r\n\r\n";
        write(clients.get(clients.size() - 1).getOutputStream(), msg);
    }

    void reply(OutputStream out, String[] req, String status, String tag, String extra, String body) throws Exception {
        write(out, response(req, status, tag, extra, body));
    }

    /** A response to the request lines: their Via, From, Call-ID and CSeq, the To with tag (when given), extra headers, body. */
    static String response(String[] req, String status, String tag, String extra, String body) {
        StringBuilder r = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String l : req) {
            String n = l.replaceAll(":.*$", "").trim().toLowerCase();
            if (n.equals("via") || n.equals("from") || n.equals("call-id") || n.equals("cseq")) {
                r.append(l).append("\r\n");
            }
        }
        String to = header(req, "To");
        r.append("To: ").append(to).append(tag.length() > 0 && !to.contains("tag=") ? ";tag=" + tag : "").append("\r\n").append(extra);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        return r + "Content-Length: " + b.length + "\r\n\r\n" + body;
    }

    static void write(OutputStream out, String msg) throws Exception {
        synchronized (out) {
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    static String header(String[] lines, String name) {
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].toLowerCase().startsWith(name.toLowerCase() + ":")) {
                return lines[i].substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    static String param(String header, String name) {
        Matcher m = Pattern.compile("[ ,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : "";
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Args: port user password [answerDelayMs]. */
    public static void main(String[] args) throws Exception {
        SipServerStub s = new SipServerStub(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 3) {
            s.answerDelay = Long.parseLong(args[3]);
        }
        System.out.println("SIP server stand-in on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }
}

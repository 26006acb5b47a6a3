/*
 * Runs the phone's API endpoints: a TCP or TLS server bound to loopback, an outbound TCP client
 * that reconnects, and a UDP listener on loopback. Each endpoint splits its input into lines and
 * passes every line to command, which calls core.phone or starts an AsyncTaskThread task and
 * returns one answer line. The writers of connected stream clients are kept in clients so that
 * sendToClients can broadcast notifications to them. Every write goes through writeLine, which
 * locks the writer. Every loop checks stopped(), so it ends once core.exiting or core.shuttingDown
 * is set.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The API server: commands one a line, notifications back.
 */
public class WpApi {
    PhoneCore core;
    final List<Writer> clients = new ArrayList<>();
    int clientCount = 0;

    public WpApi(PhoneCore core) {
        this.core = core;
    }

    /**
     * 2: TCP server on apiPort, 4: TLS server on apiTlsPort with the key store apiKeyStore. Each
     * accepted client is served by its own MATASK_WPAPI_SRVTCPCLIENT task.
     */
    void startServer(int type) {
        // Type 4 selects the TLS port; every other type value gets a plain TCP server on apiPort.
        int port = type == 4 ? core.apiTlsPort : core.apiPort;
        // The try-with-resources closes the listening socket when the stop flags end the loop or
        // when setup throws.
        try (ServerSocket ss = type == 4 ? tlsContext().getServerSocketFactory().createServerSocket() : new ServerSocket()) {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            // The 500 ms accept timeout makes accept return regularly, so stopped() is checked at
            // least twice a second; the timeout exception is ignored.
            ss.setSoTimeout(500);
            core.log(3, "EVENT,api server " + PhoneCore.str(type) + " listening on port " + PhoneCore.str(ss.getLocalPort()));
            while (!stopped()) {
                try {
                    Socket s = ss.accept();
                    // The client number is incremented before use, so the first accepted client is
                    // 1; the socket is handed to the new task, so this loop goes straight back to
                    // accept.
                    new AsyncTaskThread(core, AsyncTaskThread.MATASK_WPAPI_SRVTCPCLIENT, s, ++clientCount);
                } catch (SocketTimeoutException e) {
                }
            }
        } catch (Throwable t) {
            core.logException(2, "api server " + PhoneCore.str(type) + " on port " + PhoneCore.str(port), t);
        }
    }

    /**
     * Loads a PKCS12 store from core.apiKeyStore, using the same password to open the store and to
     * unlock its keys; passing null trust managers and a null random source makes the context use
     * the JSSE defaults.
     */
    private SSLContext tlsContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = core.apiKeyStorePassword.toCharArray();
        try (InputStream in = new FileInputStream(core.apiKeyStore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private boolean stopped() {
        return core.exiting || core.shuttingDown;
    }

    /**
     * Connects out to apiHost:apiHostPort and serves that connection like a server client; connects
     * again 3 s after it ends or fails.
     */
    void startTcpClient() {
        // Each pass makes a fresh socket, because a closed or failed socket cannot be connected
        // again.
        while (!stopped()) {
            try {
                Socket s = new Socket();
                // The connect gives up after 5000 ms when the host does not answer.
                s.connect(new InetSocketAddress(core.apiHost, core.apiHostPort), 5000);
                core.log(3, "EVENT,api client connected to " + core.apiHost + ":" + PhoneCore.str(core.apiHostPort));
                // This call blocks until the connection ends; it uses index 0 and no task, which
                // marks the outbound connection in the log.
                handleClient(null, 0, s);
            } catch (Throwable t) {
                core.logException(3, "api client " + core.apiHost + ":" + PhoneCore.str(core.apiHostPort), t);
            }
            // The pause follows both a normal end and a failure, so a refused host is retried
            // about every 3 s and the loop does not spin.
            PhoneCore.pause(3000);
        }
    }

    /**
     * Takes commands as UDP datagrams on apiPort and answers to the sender.
     */
    void startTcpUdp() {
        // The datagram socket uses the same port number as the TCP server; UDP and TCP ports are
        // separate, so both can be bound.
        try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), core.apiPort))) {
            ds.setSoTimeout(500);
            // Datagrams longer than 4096 bytes are cut to the buffer size by
            // DatagramSocket.receive.
            byte[] buf = new byte[4096];
            core.log(3, "EVENT,api udp on port " + PhoneCore.str(ds.getLocalPort()));
            while (!stopped()) {
                // A new packet is made for each receive because receive shrinks the packet's
                // length to the size of the last datagram.
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    ds.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Only the received bytes are decoded, from the packet's offset for its length,
                // and not the whole buffer.
                String text = PhoneCore.bytesToText(p.getData(), p.getOffset(), p.getLength());
                // One datagram may carry several commands, and each answer goes back as its own
                // datagram to the sender's address.
                for (String line : text.split("\r?\n")) {
                    String answer = command(line);
                    if (answer != null) {
                        byte[] b = PhoneCore.toBytes(answer + "\n");
                        ds.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                }
            }
        } catch (Throwable t) {
            core.logException(2, "api udp on port " + PhoneCore.str(core.apiPort), t);
        }
    }

    /**
     * Serves one connection: one command a line, one answer line each; notifications are written
     * to it while it is open.
     */
    void handleClient(AsyncTaskThread task, int index, Socket socket) {
        // w is declared outside the try so that the removal below can use it; if opening a stream
        // fails, w stays null and the removal does nothing.
        Writer w = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            // The writer is registered before any line is read, so notifications reach the client
            // from the start.
            synchronized (clients) {
                clients.add(w);
            }
            core.log(4, "EVENT,api client " + PhoneCore.str(index) + " connected");
            String line;
            // readLine returns null when the peer closes the connection; stopped() is only checked
            // between lines, so an idle client keeps this thread blocked until it sends or closes.
            while (!stopped() && (line = in.readLine()) != null) {
                String answer = command(line);
                if (answer != null) {
                    writeLine(w, answer);
                }
            }
        } catch (Throwable t) {
            core.logException(4, "api client " + PhoneCore.str(index), t);
        }
        // This runs after both a normal end and an exception, so a closed client is always dropped
        // from the broadcast list.
        synchronized (clients) {
            clients.remove(w);
        }
        core.log(4, "EVENT,api client " + PhoneCore.str(index) + " disconnected");
    }

    /**
     * Writes a notification line to every connected client.
     */
    void sendToClients(String text) {
        // The list is copied under the lock, so slow writes don't hold the lock and handleClient
        // can add or remove clients meanwhile.
        List<Writer> all;
        synchronized (clients) {
            all = new ArrayList<>(clients);
        }
        for (Writer w : all) {
            try {
                // A write error on one client is logged and the loop goes on to the others.
                writeLine(w, text);
            } catch (Throwable t) {
                core.logException(4, "api notification", t);
            }
        }
    }

    /**
     * Locking on the writer keeps a command answer and a notification from another thread from
     * mixing within one line; the flush sends each line at once.
     */
    private static void writeLine(Writer w, String text) throws Exception {
        synchronized (w) {
            w.write(text + "\n");
            w.flush();
        }
    }

    /**
     * Runs one command line ("API_Call,-1,100") on the phone API; the answer line, null for an
     * empty line.
     */
    String command(String line) {
        // Example: "API_Call,-1,100" gives p = [API_Call, -1, 100], and so API_Call(-1, "100"); an
        // empty line gives p = [""] and no answer.
        String[] p = line.trim().split(",");
        String name = p[0].trim();
        if (name.length() < 1) {
            return null;
        }
        try {
            switch (name) {
                case "API_Call":
                    // A missing third field is passed as an empty string.
                    return "OK,API_Call," + PhoneCore.str(core.phone.API_Call(arg(p, 1, -1), p.length > 2 ? p[2].trim() : ""));
                case "API_Hangup":
                    return "OK,API_Hangup," + PhoneCore.str(core.phone.API_Hangup(arg(p, 1, -1)));
                case "API_Stop":
                    // The current stopReason is the default, so the value only changes when the
                    // command gives a second field.
                    PhoneCore.stopReason = arg(p, 1, PhoneCore.stopReason);
                    // The answer is written only after the stop task has finished; the exit
                    // commands below return at once without waiting.
                    new AsyncTaskThread(core, AsyncTaskThread.MATASK_API_Stop, core.sipStack).waitForCompletion();
                    return "OK,API_Stop";
                case "API_FullStop":
                    PhoneCore.stopReason = arg(p, 1, PhoneCore.stopReason);
                    new AsyncTaskThread(core, AsyncTaskThread.MATASK_API_FullStop, core.sipStack).waitForCompletion();
                    return "OK,API_FullStop";
                case "API_Exit":
                    new AsyncTaskThread(core, AsyncTaskThread.MATASK_API_Exit, core.sipStack);
                    return "OK,API_Exit";
                case "API_ExitEx":
                    new AsyncTaskThread(core, AsyncTaskThread.MATASK_API_ExitEx, core.sipStack);
                    return "OK,API_ExitEx";
                default:
                    return "ERROR,unknown command " + name;
            }
        } catch (Throwable t) {
            core.logException(3, "api command " + line, t);
            return "ERROR," + name + " " + t;
        }
    }

    /**
     * Returns def when field i is missing.
     */
    private static int arg(String[] p, int i, int def) {
        return p.length > i ? PhoneCore.parseInt(p[i], def) : def;
    }
}

/*
 * Receives datagrams on a bound UDP port from a daemon thread and passes each one to its
 * endpoint's receivePacket, together with the sender's host and port and the local port. Outgoing
 * packets leave through the same socket. stop() marks the loop as finished and closes the socket,
 * which breaks a blocked receive so the thread ends.
 */
package quarivia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * An RTP socket of an endpoint: bound at creation, start() hands every received packet to the
 * endpoint from a thread of its own, stop() closes it.
 */
public class RtpSocket implements Runnable {
    Endpoint ep;
    DatagramSocket socket;
    int localPort;
    volatile boolean stopped = false;

    RtpSocket(Endpoint ep, int port) throws SocketException {
        this.ep = ep;
        socket = new DatagramSocket(port);
        // Port 0 binds a port the system picks, so localPort is read back from the socket rather
        // than taken from the argument.
        localPort = socket.getLocalPort();
    }

    void start() {
        Thread t = new Thread(this, "RTP " + localPort);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!stopped) {
            try {
                socket.receive(p);
            } catch (IOException e) {
                break;
            }
            // A failure inside the endpoint is only logged, so one bad packet does not stop
            // reception.
            try {
                ep.receivePacket(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), localPort,
                        (InetSocketAddress) p.getSocketAddress(), false);
            } catch (Throwable t) {
                ep.core.logException(3, "rtp receive", t);
            }
        }
        stop();
    }

    void send(byte[] buf, int len, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(buf, len, to));
    }

    void stop() {
        stopped = true;
        socket.close();
    }
}

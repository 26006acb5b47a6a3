package stubs;

// Stands in for a DNS server: a UDP responder answering SRV and A queries from a table
// (DNS wire format, RFC 1035/2782); NXDOMAIN for names it does not hold.

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsStub extends Thread {
    /** Records by "TYPE name" (lower case): A "1.2.3.4", SRV "priority weight port target". */
    public final Map<String, List<String>> records = new ConcurrentHashMap<>();
    final DatagramSocket socket;

    public DnsStub(int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void add(String type, String name, String value) {
        records.computeIfAbsent(type.toUpperCase() + " " + name.toLowerCase(), k -> new CopyOnWriteArrayList<>()).add(value);
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] r = answer(buf, p.getLength());
                if (r != null) {
                    socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("dns stub: " + e);
                }
            }
        }
    }

    byte[] answer(byte[] q, int len) throws Exception {
        if (len < 17 || ((q[4] << 8 | q[5] & 0xff) != 1)) {
            return null;
        }
        // question: QNAME labels, QTYPE, QCLASS
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (q[i] != 0) {
            int l = q[i] & 0xff;
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(q, i + 1, l, "US-ASCII"));
            i += l + 1;
        }
        int qend = i + 5;
        int qtype = (q[i + 1] & 0xff) << 8 | q[i + 2] & 0xff;
        String n = name.toString().toLowerCase();
        String type = qtype == 1 ? "A" : qtype == 33 ? "SRV" : "";
        boolean known = records.containsKey("A " + n) || records.containsKey("SRV " + n);
        List<String> rs = records.getOrDefault(type + " " + n, List.of());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);
        // Every reply sets the authoritative-answer flag and echoes only the query's RD bit, and
        // the response code comes from whether the name has any A or SRV entry, so a name held
        // only as SRV gets NOERROR with no answers to an A query.
        out.write(0x80 | (q[2] & 0x01) | 0x04);
        out.write(known ? 0x80 : 0x83);
        out.write(new byte[] {0, 1, 0, (byte) rs.size(), 0, 0, 0, 0});
        out.write(q, 12, qend - 12);
        for (String r : rs) {
            // Each answer record carries class IN and a fixed TTL of 60 seconds whatever the
            // query's class, whereas a DNS server under RFC 1035 returns the TTL stored with each
            // record.
            out.write(new byte[] {(byte) 0xc0, 12, 0, (byte) qtype, 0, 1, 0, 0, 0, 60});
            byte[] data;
            if (qtype == 1) {
                data = InetAddress.getByName(r).getAddress();
            } else {
                String[] f = r.trim().split("\\s+");
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                for (int k = 0; k < 3; k++) {
                    int v = Integer.parseInt(f[k]);
                    d.write(v >> 8);
                    d.write(v);
                }
                for (String l : f[3].split("\\.")) {
                    if (l.length() > 0) {
                        d.write(l.length());
                        d.write(l.getBytes("US-ASCII"));
                    }
                }
                d.write(0);
                data = d.toByteArray();
            }
            out.write(data.length >> 8);
            out.write(data.length);
            out.write(data);
        }
        return out.toByteArray();
    }

    /** Args: port, then records "A:name=1.2.3.4" or "SRV:name=priority weight port target". */
    public static void main(String[] args) throws Exception {
        DnsStub s = new DnsStub(Integer.parseInt(args[0]));
        for (int k = 1; k < args.length; k++) {
            String[] tv = args[k].split("=", 2);
            String[] tn = tv[0].split(":", 2);
            s.add(tn[0], tn[1], tv[1]);
        }
        System.out.println("dns stub on 127.0.0.1:" + s.port());
        s.run();
    }
}

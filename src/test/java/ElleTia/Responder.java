/*
 * Serves a small example.test zone over UDP on a loopback port chosen by the system, so that the
 * tests get real DNS messages without a network. The constructor parses ZONE with dnsjava's
 * Master, builds a Zone and starts a daemon thread that answers each datagram until close shuts
 * the socket. Recorder is the listener the tests hand to the clients; it queues one line per
 * callback for next() to take.
 */
package ElleTia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.xbill.DNS.*;

/** A DNS server on 127.0.0.1 for the tests: it answers each query from a small zone with real DNS messages. */
class Responder implements AutoCloseable {

    /**
     * Names are relative to example.test and take a TTL of 300 unless one is given, as with the MX
     * records' 600; the last empty string ends the text with a newline.
     */
    static final String ZONE = String.join("\n",
        "$TTL 300",
        "@ SOA ns hostmaster 3000000000 3600 600 86400 60",
        "@ NS ns",
        "@ 600 MX 20 mail2",
        "@ 600 MX 10 mail1",
        "@ TXT \"v=spf1\"",
        "ns A 192.0.2.53",
        "mail1 A 192.0.2.25",
        "mail2 A 192.0.2.26",
        "www A 192.0.2.80",
        "www A 192.0.2.81",
        "www AAAA 2001:db8::10",
        "two AAAA 2001:db8:0:0:1:0:0:1",
        "long TXT \"v=DKIM1; k=rsa; p=MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDwIDAQAB\"",
        "www HINFO \"x86\" \"Linux\"",
        "alias CNAME www",
        "ptr PTR www",
        "_smtp._tcp SRV 0 5 25 mail1",
        "wks WKS 192.0.2.25 tcp 25 80",
        "wks WKS 192.0.2.26 udp 53",
        "spf SPF \"v=spf1\"", "");

    /**
     * Port 0 lets the system pick a free port, which port() reads back.
     */
    final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final Zone zone;

    Responder() throws IOException {
        Name origin = Name.fromString("example.test.");
        List<org.xbill.DNS.Record> records = new ArrayList<>();
        try (Master master = new Master(new ByteArrayInputStream(ZONE.getBytes()), origin)) {
            for (org.xbill.DNS.Record r; (r = master.nextRecord()) != null; ) records.add(r);
        }
        zone = new Zone(origin, records.toArray(new org.xbill.DNS.Record[0]));
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    int port() { return socket.getLocalPort(); }

    private void serve() {
        byte[] buff = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buff, buff.length);
                socket.receive(packet);
                // Only the bytes received are parsed, and the reply goes back to the sender's
                // address and port.
                byte[] reply = answer(new Message(Arrays.copyOf(buff, packet.getLength()))).toWire();
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }

    /** The answer's records, the addresses of the names they point at, and the SOA where there is no answer. */
    private Message answer(Message query) {
        org.xbill.DNS.Record question = query.getQuestion();
        // The reply takes the query's id and echoes its question.
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.AA);
        reply.addRecord(question, Section.QUESTION);
        SetResponse found = zone.findRecords(question.getName(), question.getType());
        if (found.isNXDOMAIN()) reply.getHeader().setRcode(Rcode.NXDOMAIN);
        // A missing name and a name without the asked type both get the SOA in authority; only the
        // missing name also sets NXDOMAIN.
        if (!found.isSuccessful()) reply.addRecord(zone.getSOA(), Section.AUTHORITY);
        else for (RRset set : found.answers()) {
            for (org.xbill.DNS.Record r : set.rrs(false)) {
                reply.addRecord(r, Section.ANSWER);
                // For a record that names a host, such as an MX exchange, that host's A records go
                // in additional; for example.test MX this adds mail2's and then mail1's.
                RRset address = r.getAdditionalName() == null ? null : zone.findExactMatch(r.getAdditionalName(), Type.A);
                if (address != null) address.rrs(false).forEach(a -> reply.addRecord(a, Section.ADDITIONAL));
            }
        }
        return reply;
    }

    /**
     * Closing the socket makes receive throw, which ends serve's loop.
     */
    public void close() { socket.close(); }

    /** A port on 127.0.0.1 where nothing listens. */
    static int closedPort() throws IOException {
        // The socket is closed on return, so the port is free and nothing listens on it.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** A socket on 127.0.0.1 that never answers. */
    static DatagramSocket silent() throws IOException {
        return new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    /** Writes down what a listener is told, one line each. */
    static class Recorder implements MailListener, DnsListener {
        /**
         * A blocking queue, because the clients' receiving threads add lines while the test thread
         * takes them.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void fireResponse(int id, String query, String mxName, int priority, int ttl, int code, String status, boolean truncated) {
            events.add(id + " " + query + " " + mxName + " " + priority + " " + ttl + " " + code + " " + status);
        }

        public void fireResponse(int id, String name, int code, String status, boolean truncated) {
            events.add(id + " " + name + " " + code + " " + status + " " + truncated);
        }

        public void fireError(int code, String description) { events.add("error " + code); }

        /**
         * Returns null if nothing arrives within two seconds.
         */
        String next() throws InterruptedException { return events.poll(2, TimeUnit.SECONDS); }
    }
}

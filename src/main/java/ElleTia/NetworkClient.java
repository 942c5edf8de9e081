package ElleTia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The UDP transport of the DNS clients: a socket connected to the server
 * while active, and a thread that hands each datagram received to
 * parseResponse while it holds lock.
 */
public abstract class NetworkClient {

    /** The time in seconds that a query waits for its answer. */
    public int timeout = 5;

    protected final Object lock = new Object();
    protected String remoteHost = "";
    protected int remotePort = 53;

    private DatagramSocket socket;
    private long sendTime;

    public NetworkClient(Object listener, Object config) {
    }

    public abstract void parseResponse(byte[] data, String server, int port);

    public abstract void notifyError(int code, String description);

    public int getTimeout() { return timeout; }

    /**
     * A change of server closes an active socket; the next query opens it again.
     */
    protected void setRemoteHost(String host) throws DnsException {
        setActive(false);
        remoteHost = host;
    }

    protected void setRemotePort(int port) throws DnsException {
        setActive(false);
        remotePort = port;
    }

    public boolean isActive() { return socket != null; }

    public void setActive(boolean active) throws DnsException {
        synchronized (lock) {
            if (active == isActive()) return;
            if (!active) {
                socket.close();
                socket = null;
                return;
            }
            try {
                DatagramSocket s = new DatagramSocket();
                s.connect(InetAddress.getByName(remoteHost), remotePort);
                socket = s;
                Thread receiver = new Thread(() -> receive(s), "dns-receive");
                receiver.setDaemon(true);
                receiver.start();
            } catch (IOException e) {
                throw new DnsException(301, e.toString());
            }
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buff = new byte[65535];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            try {
                s.receive(packet);
                synchronized (lock) {
                    parseResponse(Arrays.copyOf(buff, packet.getLength()), packet.getAddress().getHostAddress(), packet.getPort());
                    lock.notifyAll();
                }
            } catch (IOException e) {
                if (s.isClosed()) return;
                synchronized (lock) {
                    notifyError(301, e.toString());
                    lock.notifyAll();
                }
            }
        }
    }

    protected void send(byte[] data) throws DnsException {
        try {
            socket.send(new DatagramPacket(data, data.length));
        } catch (IOException e) {
            throw new DnsException(301, e.toString());
        }
    }

    /** Waits on lock, which it releases meanwhile. */
    protected void waitMillis(int millis) {
        try {
            lock.wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void prepareSend() {
        sendTime = System.currentTimeMillis();
    }

    /**
     * Waits for what the receiving thread hands on; once timeout seconds have
     * passed since prepareSend, the query has timed out.
     */
    protected void doEvents() throws DnsException {
        long left = sendTime + timeout * 1000L - System.currentTimeMillis();
        if (left <= 0) throw new DnsException(201, "Timeout.");
        waitMillis((int) left);
    }

    /** Kept for DnsClient's constructor; nothing depends on it. */
    protected void useMailExchange(boolean use) throws DnsException {
    }
}

/*
 * Looks up the mail exchangers of a domain over DNS. query builds an MX question for the part of a
 * name after '@', sends it through the inherited network methods and, when a timeout is set, waits
 * on lock until the reply arrives or the deadline passes. parseResponse decodes a reply, reports
 * each MX record of class IN through notifyResponse and keeps the one with the lowest preference
 * in mailServer. pendingId links the two sides: query sets it to the ID it waits for, and
 * notifyResponse clears it and wakes the waiter when a reply's ID matches.
 */
package ElleTia;

public class MailExchangeClient extends NetworkClient {

    /**
     * Exchange with the lowest preference in the last reply; cleared when a query starts.
     */
    public String mailServer = "";
    public String lastQuery = "";
    /**
     * ID for the next outgoing query, also advanced by DnsClient.lookup.
     */
    public int queryId = 1;

    /**
     * ID of the query waiting for its reply; 0 means none, and query refuses to start while it is
     * non-zero.
     */
    private int pendingId = 0;
    private String statusText;
    private MailListener listener = null;

    /**
     * Port 53 is the standard DNS port; the listener is kept only if it implements MailListener.
     */
    public MailExchangeClient(Object listener, Object config) {
        super(listener, config);
        this.statusText = "";
        if (listener instanceof MailListener)
            this.listener = (MailListener) listener;
        try {
            setPort(53);
        } catch (DnsException e) {
        }
    }

    public void lookupName(String name) throws DnsException {
            query(name);
    }

    /**
     * A null name makes query clear the results and pendingId and deactivate the client.
     */
    public void cancel() throws DnsException {
        query(null);
    }

    public int getResponseCount() { return remotePort; }

    public void setPort(int port) throws DnsException {
            setRemotePort(port);
    }

    public String getServer() { return remoteHost; }

    public void setServer(String server) throws DnsException {
            setRemoteHost(server);
    }

    public boolean isFinished() { return pendingId == 0; }

    public int getQueryId() {
        synchronized(lock) {
            return queryId;
        }
    }

    /**
     * Non-positive values become 1; others keep their low 15 bits, so 40000 becomes 7232.
     */
    public void setQueryId (int queryId) throws DnsException {
        synchronized(lock) {
            this.queryId = (queryId > 0) ? (queryId & 0x7fff) : 1;
        }
    }

    /**
     * The status text of the last response.
     */
    public String getStatus() { return statusText; }

    /**
     * Same decoding rules as DnsClient.readNameAt but into a StringBuffer; resume uses 0 as "no
     * pointer followed", which is safe because a pointer at offset 0 would still give a resume of
     * 2.
     */
    private int readName(byte[] buff, int offset, StringBuffer name) {
        if (offset < 0 || offset >= buff.length) return buff.length;
        int resume = 0;
        int start = offset;
        while (offset < buff.length) {
            int len = buff[offset];
            if (len == 0) return (resume > 0) ? resume : offset + 1;
            if ((len & 0xC0) != 0) {
                // Compression pointer; continue reading after it once the name is done.
                if (offset + 1 >= buff.length) break;
                // The top two bits mark a pointer and are masked off, leaving the target offset.
                int target = DnsCodec.readInt(buff, offset, 2) & 0x3FFF;
                if (resume == 0) resume = offset + 2;
                // Pointers must go strictly backward, so a pointer loop ends decoding.
                if (target >= start) break;
                start = target;
                offset = target;
            }
            else {
                if (offset + 1 + len > buff.length) break;
                if (name.length() > 0) name.append('.');
                name.append(DnsCodec.bytesToString(buff, offset + 1, len));
                offset += len + 1;
            }
        }
        return (resume > 0) ? resume : buff.length;
    }

    /**
     * An error code is reported once with only the question name; otherwise each MX answer is
     * reported as it is read and the best one is kept.
     */
    public void parseResponse(byte[] resp, String server, int serverPort) {
        StringBuffer buffer = new StringBuffer();
        if (resp.length < 12) return;
        int id = DnsCodec.readInt(resp, 0, 2);
        int rcode = resp[3] & 0x0F;
        int answerCount = 0;
        int offset = 0;
        int truncated = resp[2] & 0x2;
        if (rcode != 0) {
            offset = 12;
            switch(rcode) {
            case 1: statusText = "Format error"; break;
            case 2: statusText = "Server failure"; break;
            case 3: statusText = "Name error"; break;
            case 4: statusText = "Not implemented"; break;
            case 5: statusText = "Refused"; break;
            default: statusText = "Unknown Error"; break;
            }
            // Only the question name is decoded, for the notification.
            offset = readName(resp, offset, buffer);
            notifyResponse(id, buffer.toString(), "", 0, 0, rcode, statusText, truncated != 0);
            return;
        }

        int queryCount = DnsCodec.readInt(resp, 4, 2);
        answerCount = DnsCodec.readInt(resp, 6, 2);

        int nsCount = DnsCodec.readInt(resp, 8, 2);
        int addCount = DnsCodec.readInt(resp, 10, 2);

        // Reported with code 100, as DnsClient does for an empty answer.
        if (answerCount == 0) {
            statusText = "No mail servers were found.";
            notifyResponse(id, buffer.toString(), "", 0, 0, 100, statusText, truncated != 0);
            return;
        }

        offset = 12;

        for (int i = 0; i < queryCount; i++) {
            // Skips the name, then 4 bytes of question type and class.
            offset = readName(resp, offset, buffer);
            offset += 4;
        }
        String bestMX = "";
        // Starts at the largest 16-bit value and compares strictly, so a lone record with
        // preference 65535 is reported but never chosen.
        int bestPref = 65535;
        for (int i = 0; i < answerCount; i++) {
            StringBuffer rrName = new StringBuffer();
            offset = readName(resp, offset, rrName);
            int rType = DnsCodec.readInt(resp, offset, 2);
            offset += 2;
            int rClass = DnsCodec.readInt(resp, offset, 2);
            offset += 2;
            int ttl = DnsCodec.readInt(resp, offset, 4);
            offset += 4;
            int rdLength = DnsCodec.readInt(resp, offset, 2);
            offset += 2;

            // MX records of class IN
            if (rType == 15 && rClass == 1) {
                int preference = DnsCodec.readInt(resp, offset, 2);
                StringBuffer mx = new StringBuffer();
                // The exchange name follows the 2-byte preference; offset is moved on by rdLength,
                // not by the name's decoded length.
                readName(resp, offset + 2, mx);
                if (preference < bestPref) {
                    bestPref = preference;
                    bestMX = mx.toString();
                }
                notifyResponse(id, buffer.toString(), mx.toString(), preference, ttl, rcode, "OK", truncated != 0);
            }
            offset += rdLength;
        }
        mailServer = bestMX;
        statusText = "OK";
        // Answers held no MX record of class IN.
        if (bestMX.length() == 0) {
            statusText = "No mail servers were found.";
            notifyResponse(id, buffer.toString(), "", 0, 0, 100, statusText, truncated != 0);
        }
    }

    /**
     * Only one query may wait at a time. pendingId is set only when timeout is positive; with 0
     * the packet is sent and the call returns without waiting.
     */
    public void query(String name) throws DnsException {
        synchronized (lock) {
            if (name == null || name.length() == 0) {
                mailServer = "";
                statusText = "";
                pendingId = 0;
                try {
                    setActive(false);
                } catch (DnsException e) {
                }
                return;
            }

            if (pendingId != 0) throw new DnsStateException(530);
            if (timeout > 0)
                pendingId = queryId;
        }
        mailServer = "";
        statusText = "";

        lastQuery = name;
        byte[] bName = DnsCodec.toBytes(name);

        // Only the domain part after '@' is queried.
        int lastPart = name.lastIndexOf('@');
        lastPart += 1;

        // 12 header bytes, one length byte per label plus the domain characters (together the
        // domain length + 1), a zero byte, and 4 bytes of type and class: "example.com" needs 12 +
        // 1 + 11 + 4 + 1 = 29.
        byte[] packet = new byte[12 + 1 + name.length() - lastPart + 4 + 1];

        int ptr = 0;
        packet[ptr++] = (byte) (queryId >> 8);
        packet[ptr++] = (byte) (queryId & 0xFF);
        packet[ptr++] = (byte) 1;
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 1;
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 0;

        int index = lastPart;
        int dot;
        int dLength;
        // Writes each dot-separated label after its length byte; the loop ends after the label
        // that has no dot after it.
        do {
            dot = name.indexOf('.', index);
            if (dot == -1) dLength = name.length() - index;
            else dLength = dot - index;
            packet[ptr++] = (byte) dLength;
            System.arraycopy(bName, index, packet, ptr, dLength);
            ptr += dLength;
            index = dot + 1;
        }
        while (dot != -1);

        packet[ptr++] = (byte) 0;

        // Question type 15 (MX) and class 1 (Internet).
        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 15;

        packet[ptr++] = (byte) 0;
        packet[ptr++] = (byte) 1;

        // Keeps IDs within 1..32767: 32767 + 1 masks to 0, which is then moved to 1.
        queryId++;
        queryId = queryId & 0x7fff;
        if (queryId == 0) queryId += 1;


        try {
            // timeout is in seconds; the deadline is this time plus timeout * 1000 milliseconds.
            long startTime = System.currentTimeMillis();

            if (!isActive()) {
                setActive(true);
            }

            send(packet);

            synchronized(lock) {
                // The remaining time is recomputed each pass, so an early wake-up waits only for
                // what is left.
                while (isActive() && (pendingId != 0)) {
                    int remaining = (int) ((startTime + timeout * 1000) - System.currentTimeMillis());
                    if (remaining <= 0)
                        throw new DnsException(201, "Timed out.");
                    waitMillis(remaining);
                }
            }
        } finally {
            // Runs after a reply, a timeout or a failed send, so the next query is not refused as
            // still pending.
            synchronized(lock) {
                pendingId = 0;
            }
        }
    }

	public int getMailServerCount() {
		return 0;
	}
	
    /**
     * Clearing pendingId for a matching ID ends the wait loop in query; lock.notifyAll needs the
     * calling thread to hold lock's monitor.
     */
    public void notifyResponse(int dnsMsgID, String origQuery, String mxName, int priority, int ttl, int responseCode, String status, boolean truncated) {
        if (dnsMsgID == pendingId) {
            pendingId = 0;
            lock.notifyAll();
        }

        if (listener != null)
            listener.fireResponse(dnsMsgID, origQuery, mxName, priority, ttl, responseCode, status, truncated);
    }

    /**
     * Clears pendingId, so the wait loop in query exits on its next check.
     */
    public void notifyError(int errorCode, String description) {
        pendingId = 0;
        if (listener != null) listener.fireError(errorCode, description);
    }

}

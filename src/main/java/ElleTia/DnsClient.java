/*
 * Sends DNS queries for a host name and keeps the last reply so its records can be read by
 * section, index and field. lookup builds a query packet, sends it through the inherited network
 * methods and then calls doEvents until parseResponse sets a status. parseResponse stores the
 * whole reply in responseBuffer and fills parallel tables (type, TTL, name offset, data offset)
 * for at most 256 records. The getters map a 1-based index within the section chosen by
 * recordSection onto those tables, and decodeRecord reparses that record's data on demand into the
 * shared fieldBuffer.
 */
package ElleTia;

public class DnsClient extends MailExchangeClient {

    /**
     * Known record types, each with its number, name, field count and field names. getRecordClass,
     * getRecordTypeName and getFieldName search it linearly by number, so a type missing here
     * yields 0 or an empty string, and decodeRecord has its own switch that must be kept in step
     * with this table.
     */
    private RecordType[] records;

    {

        // Filled in an instance initializer, which runs after the superclass constructor and
        // before the rest of the DnsClient constructor body.
        records = new RecordType[] {
            new RecordType(1, "A", 1, new String[] { "ADDRESS" }),
            new RecordType(2, "NS", 1, new String[] { "DNAME" }),
            new RecordType(3, "MD", 1, new String[] { "MADNAME" }),
            new RecordType(4, "MF", 1, new String[] { "MADNAME" }),
            new RecordType(5, "CNAME", 1, new String[] { "CNAME" }),
            new RecordType(6, "SOA", 7, new String[] { "MNAME", "RNAME", "SERIAL", "REFRESH", "RETRY", "EXPIRE", "MINIMUM" }),
            new RecordType(7, "MB", 1, new String[] { "MADNAME" }),
            new RecordType(8, "MG", 1, new String[] { "MGMNAME" }),
            new RecordType(9, "MR", 1, new String[] { "NEWNAME" }),
            new RecordType(10, "NULL", 0, new String[] { }),
            new RecordType(11, "WKS", 3, new String[] { "ADDRESS", "PROTOCOL", "SERVICEMAP" }),
            new RecordType(12, "PTR", 1, new String[] { "PTRDNAME" }),
            new RecordType(13, "HINFO", 2, new String[] { "CPU", "OS" }),
            new RecordType(14, "MINFO", 2, new String[] { "RMAILBX", "EMAILBX" }),
            new RecordType(15, "MX", 2, new String[] { "PREFERENCE", "EXCHANGE" }),
            new RecordType(16, "TXT", 1, new String[] { "TXT" }),
            new RecordType(17, "RP", 2, new String[] { "MBOXDNAME", "TXTDNAME" }),
            new RecordType(18, "AFSDB", 2, new String[] { "SUBTYPE", "HOSTNAME" }),
            new RecordType(19, "X25", 1, new String[] { "PSDNADDRESS" }),
            new RecordType(20, "ISDN", 1, new String[] { "ISDNADDRESS" }),
            new RecordType(21, "RT", 2, new String[] { "PREFERENCE", "INTERMEDIATE" }),

            new RecordType(28, "AAAA", 1, new String[] { "ADDRESS" }),
            new RecordType(33, "SRV", 4, new String[] { "PRIORITY", "WEIGHT", "PORT", "TARGET" })
        };

    }

    /**
     * Host name given to the last lookup call.
     */
    public String queryName = "";
    /**
     * Its low byte is written as the second byte of the question's type field, so it selects the
     * record type being asked for; resetState sets it to 1, which asks for A records.
     */
    public int nextQueryId = 1;
    /**
     * Written as the low bit of the third header byte, the recursion-desired flag.
     */
    public boolean recursionDesired = true;
    /**
     * 1-based field number used by getFieldName and getFieldValue; with 0, getFieldValue returns
     * the record's raw data, as getRawRecord does.
     */
    public int fieldIndex = 1;
    /**
     * Section selector: 0 for answers, 1 for authority and 2 for additional records, in the order
     * parseResponse reads the header counts. It is public, so it can be set without the range
     * check in setRecordSection.
     */
    public int recordSection = 0;

    /**
     * Header counts of the three sections; records are stored one section after another, so a
     * section's start is the sum of the counts before it.
     */
    private int[] sectionCounts = new int[3];

    /**
     * Set to 0 by resetState and returned by getMailServerCount.
     */
    private int errorCode = 0;
    /**
     * A separate field from MailExchangeClient's private statusText; cleared at the start of
     * lookup and set by parseResponse, and lookup's wait loop ends when it becomes non-empty.
     */
    private String statusText = "";
    /**
     * Holds the complete last response; every stored offset and every compression pointer followed
     * while decoding refers into it.
     */
    private DnsBuffer responseBuffer = new DnsBuffer();
    private DnsBuffer tempBuffer = new DnsBuffer();
    private DnsBuffer fieldBuffer = new DnsBuffer();

    /**
     * Parallel tables indexed by a record's position across all three sections, as computed by
     * toInternalIndex.
     */
    private int[] recordTypes = new int[256];
    private int[] recordTtls = new int[256];
    private int[] recordOffsets = new int[256];
    private int[] dataOffsets = new int[256];

    private DnsListener listener;

    /**
     * The listener is kept only if it implements DnsListener, otherwise responses are not
     * forwarded; the superclass separately keeps it if it is a MailListener. A DnsException from
     * useMailExchange is ignored.
     */
    public DnsClient(Object listener, Object config) {
        super(listener, config);
        if (listener instanceof DnsListener)
            this.listener = (DnsListener) listener;
        this.recursionDesired = true;
        resetState();
        try {
            useMailExchange(true);
        } catch (DnsException e) {
        }
    }

    /**
     * Zeroes the selectors and per-record tables; an offset of 0 in recordOffsets is later read as
     * "no name stored".
     */
    private void resetState() {
        errorCode = 0;
        statusText = "";
        fieldIndex = 1;
        recordSection = 0;
        nextQueryId = 1;
        for (int i = 0; i < 256; i++) {
            recordTypes[i] = 0;
            recordTtls[i] = 0;
            recordOffsets[i] = 0;
            dataOffsets[i] = 0;
        }
        sectionCounts[0] = 0;
        sectionCounts[1] = 0;
        sectionCounts[2] = 0;
    }

    /**
     * Whole call runs under lock. An empty host deactivates the client and returns without
     * sending; a missing server address throws 224 before anything is sent.
     */
    public void lookup(String host) throws DnsException {
        synchronized(lock) {
            statusText = "";
            queryName = host;
            if (queryName.length() == 0) {
                setActive(false);
                return;
            }
            if (getServer().length() == 0) {
                throw new DnsException(224, "Could not determine DNS Server address. Please supply in DNSServer property.");
            }
            if (!isActive()) {
                setActive(true);
            }
            DnsBuffer packet = new DnsBuffer();
            // Message ID, big-endian, from the inherited queryId: 300 is 0x012C, giving bytes 1
            // and 44.
            packet.append((byte) ((super.queryId & 0xff00) >> 8));
            packet.append((byte) (super.queryId & 0xff));
            // Flags: only recursion-desired may be set; all other bits, including the response
            // code, are 0.
            packet.append((byte) (recursionDesired ? 1 : 0));
            packet.append((byte) 0);
            // Question count 1, then zero answer, authority and additional counts.
            packet.append((byte) 0);
            packet.append((byte) 1);
            packet.append((byte) 0);
            packet.append((byte) 0);
            packet.append((byte) 0);
            packet.append((byte) 0);
            packet.append((byte) 0);
            packet.append((byte) 0);
            // Encode the host name as length-prefixed labels.
            int chunkStart = 0;
            byte[] hostStr = DnsCodec.toBytes(queryName);
            while (chunkStart < hostStr.length) {
                int point = chunkStart;
                while (point < hostStr.length && hostStr[point] != '.') point++;
                packet.append((byte) (point - chunkStart));
                packet.appendRange(hostStr, chunkStart, point);
                // Steps past the dot; a trailing dot ends the loop without writing an empty label.
                chunkStart = point < hostStr.length ? point + 1 : hostStr.length;
            }
            packet.append((byte) 0);
            // Question type is 0 then the low byte of nextQueryId; the class is 0, 1, the Internet
            // class.
            packet.append((byte) 0);
            packet.append((byte) nextQueryId);
            packet.append((byte) 0);
            packet.append((byte) 1);
            // Advances the shared ID counter for the next query, kept to 15 bits so 32767 wraps to
            // 0.
            super.queryId++;
            super.queryId = super.queryId & 0x7fff;
            prepareSend();

            send(packet.getBytes());
            // With a timeout of 0 the call returns right after sending, without waiting for a
            // reply.
            if (getTimeout() == 0) {
                return;
            }
            // parseResponse sets statusText to "OK" as its first step, so any reply it handles,
            // even one too short to parse, ends this loop.
            while(statusText.length() == 0) {
                doEvents();
            }

            if (statusText.length() == 0) {
                throw new DnsException(201, "Timeout.");
            }
        }
    }

    /**
     * Converts a 1-based index in the current section to a table position: with 3 answers and 2
     * authority records, index 1 of section 2 maps to 3 + 2 + 1 - 1 = 5.
     */
    private int toInternalIndex(int index) {
        switch (recordSection) {
        case 0: return index - 1;
        case 1: return sectionCounts[0] + index - 1;
        case 2: return sectionCounts[0] + sectionCounts[1] + index - 1;
        default: return index;
        }
    }

    /**
    Sets the address of the server to which queries should be sent.
    An active connection is closed first.
    **/
    public void setServer(String addr) throws DnsException {
        if (isActive()) setActive(false);
        super.setServer(addr);
    }

    /**
    The number of records received from the server in the selected record section.
    **/
    public int getRecordCount() {
            return sectionCounts[recordSection];
    }

    /**
    Used internally.
    **/
    public void checkRecordIndex(int recordIndex) throws DnsException {
        // The range is checked against the count of the currently selected section, not the total.
        if (recordIndex < 1 || recordIndex > getRecordCount()) {
            throw new DnsException(220, "Invalid record index (out of range).");
        }
    }

    /**
     * Field 0 makes decodeRecord return the record data after its length prefix, without parsing.
     */
    public byte[] getRawRecord(int index) throws DnsException {
        return decodeRecord(index, 0);
    }

    public int getMailServerCount() {
        return errorCode;
    }

    /**
    The status text of the last response.
    **/
    public String getStatus() {
        return statusText;
    }

    /**
     * Only 0, 1 and 2 are accepted, matching the three cases of toInternalIndex.
     */
    public void setRecordSection(int section) throws DnsException {
        if (section < 0 || section > 2) throw new DnsException(222, "Invalid record source.");
        recordSection = section;
    }

    /**
    The domain name associated with the given record.
    **/
    public String getRecordName(int index) throws DnsException {
            checkRecordIndex(index);
            int offset = recordOffsets[toInternalIndex(index)];
            // Offset 0 means parseResponse stored no record there, since real names start after
            // the 12-byte header.
            if (offset == 0) return "";
            // readNameAt appends rather than clears, so the buffer is emptied first.
            tempBuffer.clear();
            readNameAt(responseBuffer, offset, tempBuffer);
            return tempBuffer.toString();
    }

    /**
    The numeric DNS record type.

    Known record types (see the RFC for details on the meaning and record
    structures):

    <PRE>
    DNS_TYPE_A           = 1     // Address
    DNS_TYPE_CNAME       = 5     // Alias
    DNS_TYPE_MB          = 7     // Mailbox
    DNS_TYPE_NS          = 2     // Name Server
    DNS_TYPE_SOA         = 6     // SOA
    DNS_TYPE_MR          = 9     // Mail rename domain
    DNS_TYPE_NULL        = 10    // NULL
    DNS_TYPE_WKS         = 11    // WKS
    DNS_TYPE_PTR         = 12    // Pointer
    DNS_TYPE_HINFO       = 13    // HINFO
    DNS_TYPE_TXT         = 16    // TXT
    DNS_TYPE_AAAA        = 28    // IPv6 host
    DNS_TYPE_SRV         = 33    // SRV
    DNS_TYPE_MD          = 3     // Mail Destination
    DNS_TYPE_MF          = 4     // Mail Forwarder
    DNS_TYPE_MG          = 8     // Mail Group
    DNS_TYPE_MINFO       = 14    // Mail Information
    DNS_TYPE_MX          = 15    // Mail Exchange
    DNS_TYPE_RP          = 17    // Responsible Person
    DNS_TYPE_AFSDB       = 18    // AFS Database
    DNS_TYPE_X25         = 19    // X25
    DNS_TYPE_ISDN        = 20    // ISDN
    DNS_TYPE_RT          = 21    // Route Through
    </PRE>
    **/
    public int getRecordType(int index) throws DnsException {
            checkRecordIndex(index);
            return recordTypes[toInternalIndex(index)];
    }

    /**
    The time to live for the given record.

    This represents the number of seconds that the given
    DNS record entry should be cached.
    **/
    public int getRecordTtl(int index) throws DnsException {
            checkRecordIndex(index);
            return recordTtls[toInternalIndex(index)];
    }

    /**
    The number of fields of the given record's type; 0 if the type is unknown.
    **/
    public int getRecordClass(int index) throws DnsException {
        int recordType = getRecordType(index);
        if (recordType == 0) return 0;
        for (int i = 0; i < records.length; i++) {
            if (records[i].type == recordType) return records[i].fieldCount;
        }
        return 0;
    }

    /**
    The name of the given record's type, such as MX; empty if the type is unknown.
    **/
    public String getRecordTypeName(int index) throws DnsException {
        int recordType = getRecordType(index);
        if (recordType == 0) return "";
        for (int i = 0; i < records.length; i++) {
            if (records[i].type == recordType) return records[i].name;
        }
        return "";
    }

    /**
    The name of the field selected by fieldIndex for the given record.

    For an MX record, field 1 is "PREFERENCE" and field 2 is "EXCHANGE".
    Returns an empty string if fieldIndex is out of range or the type is unknown.
    **/
    public String getFieldName(int index) throws DnsException {
            int recordType = getRecordType(index);
            if (recordType == 0) return "";
            for (int i = 0; i < records.length; i++) {
                    if (records[i].type == recordType) {
                            if (fieldIndex < 1 || fieldIndex > records[i].fieldCount) return "";
                            return records[i].fieldNames[fieldIndex - 1];
                    }
            }
            return "";
    }

    /**
    The value of the field selected by fieldIndex for the given record.
    **/
    public byte[] getFieldValue(int index) throws DnsException {
            return decodeRecord(index, fieldIndex);
    }

    /**
     * Shared by getRawRecord and getFieldValue. The record's data is reparsed from responseBuffer
     * on each call; for multi-field types, fields before the requested one are decoded only to
     * advance offset, and each later field clears fieldBuffer before writing.
     */
    public byte[] decodeRecord(int index, int field) throws DnsException {
        byte[] buff = responseBuffer.getBytes();
        checkRecordIndex(index);
        int i = toInternalIndex(index);
        int offset = dataOffsets[i];
        // dataOffsets points at the two-byte length, read big-endian; offset then points at the
        // data itself.
        int length = (buff[offset++] & 0xff) * 256 + (buff[offset++] & 0xff);
        if (field == 0) return responseBuffer.getRange(offset, offset + length);
        fieldBuffer.clear();
        // Chosen by the stored numeric type; a type with no case here throws 223 even if it
        // appears in records.
        switch (recordTypes[i]) {
            case 1:
            {
                if (field > 1) throwInvalidField();
                fieldBuffer.clear();
                fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                fieldBuffer.append((byte) '.');
                fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                fieldBuffer.append((byte) '.');
                fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                fieldBuffer.append((byte) '.');
                fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                break;
            }
            case 5:
            case 7:
            case 2:
            case 12:
            case 9:
            case 8:
            case 3:
            case 4:
            case 20:
            case 19:
            {
                // These types hold one domain name; readName clears fieldBuffer and may follow
                // compression pointers into earlier parts of responseBuffer, which is why the full
                // reply is kept.
                if (field > 1) throwInvalidField();
                readName(responseBuffer, offset, fieldBuffer);
                break;
            }
            case 16:
                {
                    if (field > 1) throwInvalidField();
                    // Character-strings, each after its length byte, to the end of the record.
                    int end = offset + length;
                    // Each pass reads a length byte and that many characters; with lengths 2 "hi"
                    // and 3 "you" the result is "hi.you".
                    while (offset < end) {
                        if (fieldBuffer.length > 0) fieldBuffer.append((byte) '.');
                        fieldBuffer.appendBytes(responseBuffer.getRange(offset + 1, offset + (buff[offset] & 0xff) + 1));
                        offset = offset + (buff[offset] & 0xff) + 1;
                    }
                    break;
                }
            case 10:
                throwInvalidField();
                break;
            case 11:
                {
                    // Field 1 is the address, 2 the protocol number and 3 the list of ports from
                    // the bitmap.
                    if (field > 3) throwInvalidField();
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                    fieldBuffer.append((byte) '.');
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                    fieldBuffer.append((byte) '.');
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                    fieldBuffer.append((byte) '.');
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                    if (field == 1) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + buff[offset++]));
                    if (field == 2) break;
                    fieldBuffer.clear();
                    // Service bitmap: one bit per port, most significant bit first.
                    int mask = 0x80;
                    int count = 0;
                    // The bitmap fills the data after 4 address bytes and 1 protocol byte, so it
                    // has length - 5 bytes; a first bitmap byte of 0x03 has bits 6 and 7 set and
                    // gives "6 7".
                    while (count < (length - 5) * 8) {
                        for (int j = 0; j < 8; j++) {
                            if ((buff[offset] & (mask >> j)) != 0)  {
                                if (fieldBuffer.length > 0) fieldBuffer.append((byte) ' ');
                                fieldBuffer.appendBytes(DnsCodec.toBytes("" + count));
                            }
                            count++;
                        }
                        offset++;
                    }
                    break;
                }
            case 13:
                {
                    // CPU then OS, each a length byte followed by its text; the second is read
                    // only when field 2 is asked for.
                    if (field > 2) throwInvalidField();
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(responseBuffer.getRange(offset + 1, offset + buff[offset] + 1));
                    offset = offset + buff[offset] + 1;
                    if (field == 1) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(responseBuffer.getRange(offset + 1, offset + buff[offset] + 1));
                    offset = offset + buff[offset] + 1;
                    break;
                }
            case 14:
            case 17:
                {
                    // Two domain names in a row; readName returns the offset just after the first
                    // name, or just after its compression pointer if it used one, which is where
                    // the second begins.
                    if (field > 2) throwInvalidField();
                    offset = readName(responseBuffer, offset, fieldBuffer);
                    if (field == 1) break;
                    readName(responseBuffer, offset, fieldBuffer);
                    break;
                }
            case 6:
                {
                    // Fields 1 and 2 are the two names, 3 to 7 are 32-bit unsigned numbers written
                    // in decimal.
                    if (field > 7) throwInvalidField();
                    offset = readName(responseBuffer, offset, fieldBuffer);
                    if (field == 1) break;
                    offset = readName(responseBuffer, offset, fieldBuffer);
                    if (field == 2) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 4)));
                    offset = offset + 4;
                    if (field == 3) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 4)));
                    offset = offset + 4;
                    if (field == 4) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 4)));
                    offset = offset + 4;
                    if (field == 5) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 4)));
                    offset = offset + 4;
                    if (field == 6) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 4)));
                    offset = offset + 4;
                    break;
                }
            case 15:
            case 18:
            case 21:
                {
                    // A 16-bit number (preference or subtype) followed by a name; readName clears
                    // the buffer, so field 2 holds only the name.
                    if (field > 2) throwInvalidField();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 2)));
                    offset = offset + 2;
                    if (field == 1) break;
                    offset = readName(responseBuffer, offset, fieldBuffer);
                    break;
                }
            case 28:
                {
                    // Walks the 16 bytes as eight 2-byte groups, each non-zero group written by
                    // DnsCodec.formatNumber with ":" after all but the last.
                    if (field > 1) throwInvalidField();
                    byte[] colon = DnsCodec.toBytes(":");
                    byte[] doubleColon = DnsCodec.toBytes("::");
                    fieldBuffer.clear();

                    int end = offset + 16;
                    while (offset < end) {
                        // An address starting with "::" ends in dotted IPv4 form.
                        if ((offset == end - 4) && (fieldBuffer.length == 2)) {
                            fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                    fieldBuffer.append((byte) '.');
                            fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                    fieldBuffer.append((byte) '.');
                            fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                    fieldBuffer.append((byte) '.');
                            fieldBuffer.appendBytes(DnsCodec.toBytes("" + (buff[offset++] & 0xff)));
                            break;
                        }
                        // Only the first run of zero groups is written as "::".
                        if (DnsCodec.readUnsigned(buff, offset, 2) == 0 && (fieldBuffer.lastIndexOf(doubleColon) < 0 || fieldBuffer.lastIndexOf(doubleColon) == fieldBuffer.length - 2)) {
                            if (fieldBuffer.length == 0) fieldBuffer.appendBytes(doubleColon);
                            else if (fieldBuffer.lastIndexOf(doubleColon) != fieldBuffer.length - 2) {
                                if (fieldBuffer.lastIndexOf(colon) == fieldBuffer.length - 1)
                                    fieldBuffer.appendBytes(colon);
                                else fieldBuffer.appendBytes(doubleColon);
                            }
                        }
                        else {
                            fieldBuffer.appendBytes(DnsCodec.formatNumber(8, buff, offset, 2));
                            if (offset < end - 2)
                                fieldBuffer.appendBytes(colon);
                        }
                        offset = offset + 2;
                    }
                    break;
                }
            case 33:
                {
                    // Priority, weight and port are 16-bit numbers; field 4 is the target name.
                    if (field > 4) throwInvalidField();
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 2)));
                    offset = offset + 2;
                    if (field == 1) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 2)));
                    offset = offset + 2;
                    if (field == 2) break;
                    fieldBuffer.clear();
                    fieldBuffer.appendBytes(DnsCodec.toBytes("" + DnsCodec.readUnsigned(buff, offset, 2)));
                    offset = offset + 2;
                    if (field == 3) break;
                    readName(responseBuffer, offset, fieldBuffer);
                    break;
                }
            default:
                throw new DnsException(223, "Unknown record type (can't parse fields).");
        }
        return fieldBuffer.getBytes();
    }

    private void throwInvalidField() throws DnsException {
        throw new DnsException(221, "Invalid field index for record type.");
    }

    /**
     * Replaces the base version, which calls query(null); here the client is only deactivated and
     * the stored response stays readable.
     */
    public void cancel() throws DnsException {
            setActive(false);
    }

    public void resolve(String host) throws DnsException {
            lookup(host);
    }

    /**
     * Replaces MailExchangeClient.parseResponse. Records are indexed, not decoded: decodeRecord
     * reparses them when a field is asked for.
     */
    public void parseResponse(byte[] resp, String server, int serverPort) {
        statusText = "OK";
        DnsBuffer nameBuffer = new DnsBuffer();

        // Too short for a header: the tables keep their old contents and no listener is notified.
        if (resp.length < 12) return;
        int id = (resp[0] & 0xff) * 256 + (resp[1] & 0xff);
        int rcode = resp[3] & 0x0F;
        int truncated = resp[2] & 0x2;
        int queryCount = (resp[4] & 0xff) * 256 + (resp[5] & 0xff);
        // Section counts come straight from the header and are stored for getRecordCount.
        int answerCount = sectionCounts[0] = (resp[6] & 0xff) * 256 + (resp[7] & 0xff);
        int nsCount = sectionCounts[1] = (resp[8] & 0xff) * 256 + (resp[9] & 0xff);
        int addCount = sectionCounts[2] = (resp[10] & 0xff) * 256 + (resp[11] & 0xff);
        int offset = 12;
        responseBuffer.setBytes(resp, resp.length);
        // Each question is a name plus 4 bytes of type and class; nameBuffer ends holding the last
        // question name, which is passed to the listener.
        for (int i = 0; i < queryCount; i++) {
            offset = readName(responseBuffer, offset, nameBuffer);
            int qType = resp[offset] * 256 + resp[offset + 1];
            offset += 2;
            int qClass = resp[offset] * 256 + resp[offset + 1];
            offset += 2;
        }
        if (rcode != 0) {
            switch(rcode) {
            case 1: statusText = "Format error"; break;
            case 2: statusText = "Server failure"; break;
            case 3: statusText = "Name error"; break;
            case 4: statusText = "Not implemented"; break;
            case 5: statusText = "Refused"; break;
            default: statusText = "Unknown Error"; break;
            }
        }
        // A successful reply with no answers is reported with code 100 rather than 0.
        if (rcode == 0 && answerCount == 0) {
            rcode = 100;
            statusText = "No records were found.";
        }
        // Reads the answer, authority and additional records as one sequence, stopping at 256 to
        // fit the tables.
        for (int i = 0; i < (answerCount + nsCount + addCount) && i < 256; i++) {
            // Position of the record's owner name, used later by getRecordName.
            recordOffsets[i] = offset;
            DnsBuffer rrName = new DnsBuffer();
            offset = readName(responseBuffer, offset, rrName);
            int rType = resp[offset] * 256 + resp[offset + 1];
            offset = offset + 2;
            int rClass = resp[offset] * 256 + resp[offset + 1];
            offset = offset + 2;

            // Four bytes combined big-endian into the TTL in seconds.
            int ttl = (resp[offset + 0] & 0xff) * 256 * 256 * 256 + (resp[offset + 1] & 0xff) * 256 * 256 + (resp[offset + 2] & 0xff) * 256 + (resp[offset + 3] & 0xff);
            offset += 4;
            recordTypes[i] = rType;
            recordTtls[i] = ttl;
            // Points at the RDLENGTH field preceding the record data.
            dataOffsets[i] = offset;
            int rdLength = (resp[offset] & 0xff) * 256 + (resp[offset + 1] & 0xff);
            offset += 2;
            // Skips the data by its declared length, so the next record is found even when the
            // data is not parsed.
            offset += rdLength;
        }
        notifyRecordResponse(id, nameBuffer.toString(), rcode, statusText, truncated != 0);
    }

    /**
     * Same as readNameAt, but starts from an empty buffer.
     */
    private int readName(DnsBuffer packet, int offset, DnsBuffer name) {
        name.clear();
        return readNameAt(packet, offset, name);
    }

    /**
     * Decodes a possibly compressed name starting at offset, appending labels joined by dots.
     * Returns the offset just after the name's first compression pointer if one was followed,
     * otherwise just after the zero label; for a malformed name it returns the packet length.
     */
    private int readNameAt(DnsBuffer packet, int offset, DnsBuffer name) {
        int length = packet.length;
        if (offset < 0 || offset >= length) return length;
        byte[] buff = packet.getBytes();
        int resume = -1;
        int start = offset;
        while (offset < length) {
            // Bytes are signed, so a pointer byte such as 0xC0 reads as negative, but its top bits
            // still pass the 0xC0 mask test below.
            int len = buff[offset];
            if (len == 0) {
                return (resume >= 0) ? resume : offset + 1;
            }
            if ((len & 0xC0) != 0) {
                // Compression pointer to an earlier name.
                if (offset + 1 >= length) break;
                // Pointer target is the low 14 bits of the two bytes: 0xC0 0x0C points to offset
                // 12.
                int target = (len & 0x3F) * 256 + (buff[offset + 1] & 0xff);
                if (resume < 0) resume = offset + 2;
                // Each pointer must jump strictly before where the current segment started, so
                // pointer loops end instead of repeating forever.
                if (target >= start) break;
                start = target;
                offset = target;
                continue;
            }
            // A label running past the end of the packet stops decoding.
            if (offset + 1 + len > length) break;
            if (name.length > 0) name.append((byte) '.');
            name.appendRange(buff, offset + 1, offset + 1 + len);
            offset = offset + 1 + len;
        }
        return (resume >= 0) ? resume : length;
    }

    /**
     * Sends the result to the DnsListener kept by the constructor, if any.
     */
    public void notifyRecordResponse(int dnsMsgID, String respName, int responseCode, String status, boolean truncated) {
        if (listener != null)
            listener.fireResponse(dnsMsgID, respName, responseCode, status, truncated);
    }

    /**
     * Replaces the base version, which also clears pendingId; this one only forwards the error.
     */
    public void notifyError(int errorCode, String description) {
        if (listener != null) listener.fireError(errorCode, description);
    }

}

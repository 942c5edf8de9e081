package ElleTia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DnsClientTest {

    Responder server;
    Responder.Recorder heard = new Responder.Recorder();
    DnsClient client = new DnsClient(heard, null);

    @BeforeEach
    void start() throws Exception {
        server = new Responder();
        client.setServer("127.0.0.1");
        client.setPort(server.port());
        client.timeout = 1;
    }

    @AfterEach
    void stop() throws Exception {
        client.cancel();
        server.close();
    }

    /**
     * Formats record i of the current section as name, type name, type number, TTL and
     * getRecordClass, which counts the record's fields: 1 for A, 2 for MX, 7 for SOA.
     */
    String record(int i) throws DnsException {
        return client.getRecordName(i) + " " + client.getRecordTypeName(i) + " " + client.getRecordType(i)
            + " " + client.getRecordTtl(i) + " " + client.getRecordClass(i);
    }

    /** The fields of the first answer record of a lookup, as name=value. */
    String fields(String name, int type) throws DnsException {
        // nextQueryId holds the record type of the next lookup; the loop steps fieldIndex, client
        // state that picks which field getFieldName and getFieldValue read.
        client.nextQueryId = type;
        client.lookup(name);
        StringBuilder text = new StringBuilder();
        for (client.fieldIndex = 1; client.fieldIndex <= client.getRecordClass(1); client.fieldIndex++) {
            text.append(client.fieldIndex > 1 ? " " : "").append(client.getFieldName(1)).append('=')
                .append(new String(client.getFieldValue(1), StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }

    int code(Executable call) {
        return assertThrows(DnsException.class, call).getCode();
    }

    @Test
    void looksUpRecordsAndTellsTheListener() throws Exception {
        client.lookup("www.example.test");
        assertEquals("OK", client.getStatus());
        // Recorder format is query id, name, response code, status and truncated; ids start at 1
        // and count up with each lookup.
        assertEquals("1 www.example.test 0 OK false", heard.next());
        client.nextQueryId = 15;
        client.resolve("example.test");
        assertEquals("2 example.test 0 OK false", heard.next());
        // Section 2 holds the additional records, where the Responder puts the A records of mail1
        // and mail2 named by the two MX answers.
        client.setRecordSection(2);
        assertEquals(2, client.getRecordCount());
    }

    @Test
    void readsTheRecordsOfEachSection() throws Exception {
        client.nextQueryId = 15;
        client.lookup("example.test");
        assertEquals(2, client.getRecordCount());
        assertEquals("example.test MX 15 600 2", record(1));
        client.setRecordSection(2);
        assertEquals(2, client.getRecordCount());
        assertEquals("mail2.example.test A 1 300 1", record(1));
        assertEquals("mail1.example.test A 1 300 1", record(2));
        client.setRecordSection(1);
        assertEquals(0, client.getRecordCount());
        // Section 1 and type 15 carry over; www has no MX, so the Responder puts the zone's SOA,
        // with its 7 fields, in authority.
        client.lookup("www.example.test");
        assertEquals(1, client.getRecordCount());
        assertEquals("example.test SOA 6 300 7", record(1));
    }

    @Test
    void decodesTheFieldsOfEachType() throws Exception {
        assertEquals("ADDRESS=192.0.2.80", fields("www.example.test", 1));
        assertArrayEquals(new byte[] { (byte) 192, 0, 2, 80 }, client.getRawRecord(1));
        assertEquals("ADDRESS=2001:db8::10", fields("www.example.test", 28));
        // Only the first of the two equal runs of zero groups collapses to ::.
        assertEquals("ADDRESS=2001:db8::1:0:0:1", fields("two.example.test", 28));
        assertEquals("PREFERENCE=20 EXCHANGE=mail2.example.test", fields("example.test", 15));
        // SERIAL 3000000000 is above Integer.MAX_VALUE, so this checks that the 4-byte field is
        // read unsigned.
        assertEquals("MNAME=ns.example.test RNAME=hostmaster.example.test SERIAL=3000000000 REFRESH=3600 RETRY=600 EXPIRE=86400 MINIMUM=60",
            fields("example.test", 6));
        assertEquals("PRIORITY=0 WEIGHT=5 PORT=25 TARGET=mail1.example.test", fields("_smtp._tcp.example.test", 33));
        assertEquals("TXT=v=spf1", fields("example.test", 16));
        assertEquals("TXT=v=DKIM1; k=rsa; p=MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDwIDAQAB", fields("long.example.test", 16));
        assertEquals("CPU=x86 OS=Linux", fields("www.example.test", 13));
        assertEquals("PTRDNAME=www.example.test", fields("ptr.example.test", 12));
        assertEquals("CNAME=www.example.test", fields("alias.example.test", 5));
        // wks has two WKS records; the first gives the address, protocol 6 for tcp, and ports 25
        // and 80 from its bitmap.
        assertEquals("ADDRESS=192.0.2.25 PROTOCOL=6 SERVICEMAP=25 80", fields("wks.example.test", 11));
    }

    @Test
    void reportsAnswersWithoutRecords() throws Exception {
        client.lookup("nothere.example.test");
        assertEquals("Name error", client.getStatus());
        assertEquals("1 nothere.example.test 3 Name error false", heard.next());
        client.lookup("ptr.example.test");
        // Code 100 and this status come from the client; the server answered ptr without an error
        // code but with no matching record.
        assertEquals("No records were found.", client.getStatus());
        assertEquals("2 ptr.example.test 100 No records were found. false", heard.next());

        client.timeout = 0;
        // With timeout 0 the lookup still waits for and reports its answer.
        client.lookup("www.example.test");
        assertEquals("3 www.example.test 0 OK false", heard.next());

        client.timeout = 1;
        client.setPort(Responder.closedPort());
        // The closed port makes the receiving thread report error 301 to the listener, while
        // lookup itself gives up with 201 after the one-second timeout.
        assertEquals(201, code(() -> client.lookup("www.example.test")));
        assertEquals("error 301", heard.next());
    }

    @Test
    void refusesWhatItCannotAnswer() throws Exception {
        assertEquals(224, code(() -> new DnsClient(heard, null).lookup("www.example.test")));
        client.lookup("www.example.test");
        // www has two A records, so index 3 is out of range.
        DnsException outOfRange = assertThrows(DnsException.class, () -> client.getRecordName(3));
        assertEquals(220, outOfRange.getCode());
        assertEquals("Invalid record index (out of range).", outOfRange.getMessage());
        client.fieldIndex = 2;
        assertEquals(221, code(() -> client.getFieldValue(1)));
        assertEquals(222, code(() -> client.setRecordSection(3)));
        assertEquals(222, code(() -> client.setRecordSection(-1)));
        client.nextQueryId = 99;
        client.lookup("spf.example.test");
        // Type 99 is the SPF record at spf, for which the client has no name or field list, giving
        // an empty type name and 223.
        assertEquals("", client.getRecordTypeName(1));
        assertEquals(223, code(() -> client.getFieldValue(1)));
    }

    @Test
    void setServerSendsTheNextLookupToTheNewServer() throws Exception {
        client.lookup("www.example.test");
        assertTrue(client.isActive());
        client.setServer("127.0.0.2");
        client.timeout = 0;
        heard.events.clear();
        client.lookup("www.example.test");
        assertEquals("error 301", heard.next());
    }
}

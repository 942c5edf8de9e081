/*
 * Checks MailExchangeClient against the Responder zone: which exchanger it picks, what its
 * listener hears for each MX record or failure, and that a second query is refused while one
 * waits. Each test gets a fresh Responder and a one-second timeout.
 */
package ElleTia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailExchangeClientTest {

    Responder server;
    Responder.Recorder heard = new Responder.Recorder();
    MailExchangeClient client = new MailExchangeClient(heard, null);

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

    @Test
    void findsTheMailExchangerWithTheLowestPreference() throws Exception {
        // The address is stripped to example.test; preference 10 beats 20, so mail1 is chosen even
        // though mail2 comes first.
        client.lookupName("someone@example.test");
        assertEquals("mail1.example.test", client.mailServer);
        assertEquals("OK", client.getStatus());
        // Each MX answer is told in the order received, preference 20 before 10, and then nothing
        // more.
        assertEquals("1 example.test mail2.example.test 20 600 0 OK", heard.next());
        assertEquals("1 example.test mail1.example.test 10 600 0 OK", heard.next());
        assertNull(heard.events.poll());
    }

    @Test
    void reportsAnswersWithoutMailServers() throws Exception {
        client.query("nothere.example.test");
        assertEquals("Name error", client.getStatus());
        // With no MX found, mxName is empty and priority and TTL are 0; www has no MX, so even the
        // query name is empty on code 100.
        assertEquals("1 nothere.example.test  0 0 3 Name error", heard.next());
        client.query("www.example.test");
        assertEquals("No mail servers were found.", client.getStatus());
        assertEquals("2   0 0 100 No mail servers were found.", heard.next());
    }

    @Test
    void waitsUpToTheTimeoutForOneQueryAtATime() throws Exception {
        try (DatagramSocket silent = Responder.silent()) {
            client.setPort(silent.getLocalPort());
            long start = System.currentTimeMillis();
            assertEquals(201, assertThrows(DnsException.class, () -> client.lookupName("example.test")).getCode());
            long waited = System.currentTimeMillis() - start;
            // One second of timeout, with half a second allowed for scheduling.
            assertTrue(waited >= 1000 && waited < 1500, "waited " + waited);

            Thread first = new Thread(() -> assertThrows(DnsException.class, () -> client.lookupName("example.test")));
            first.start();
            while (client.isFinished()) Thread.sleep(5);
            assertEquals(530, assertThrows(DnsStateException.class, () -> client.lookupName("example.test")).getCode());
            first.join();
        }
        client.setPort(server.port());
        client.timeout = 0;
        client.lookupName("example.test");
        assertTrue(client.isFinished());
        // With timeout 0 the answer still arrives; the ids went on counting, so this query is 3.
        assertEquals("3 example.test mail2.example.test 20 600 0 OK", heard.next());
    }

    @Test
    void tellsTheListenerWhenTheServerCannotBeReached() throws Exception {
        client.setPort(Responder.closedPort());
        client.lookupName("example.test");
        assertEquals("error 301", heard.next());
    }

    @Test
    void cancelClearsTheAnswerAndClosesTheSocket() throws Exception {
        client.lookupName("example.test");
        assertTrue(client.isActive());
        client.cancel();
        assertEquals("", client.mailServer);
        assertEquals("", client.getStatus());
        assertFalse(client.isActive());
    }

    @Test
    void settingsReachTheNextQuery() throws Exception {
        client.setQueryId(0x7fff);
        client.lookupName("example.test");
        assertTrue(heard.next().startsWith("32767 "));
        // After 32767 (0x7fff) the next id is 1.
        assertEquals(1, client.getQueryId());
        heard.events.clear();
        // The port change reaches the next query, which hears error 301 from the closed port.
        client.setPort(Responder.closedPort());
        client.lookupName("example.test");
        assertEquals("error 301", heard.next());
    }
}

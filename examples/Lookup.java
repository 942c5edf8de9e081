/*
 * Runs one DNS query against the server and port given on the command line, then reads the records
 * back section by section and prints each with its fields. The type comes from TYPES or a number,
 * and defaults to MX for a name with '@' and to A otherwise. For type 15 it then asks a
 * MailExchangeClient on the same server for the mail exchanger, which arrives both through the
 * listener callbacks and in mailServer.
 */
import ElleTia.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Looks up NAME on a DNS server and prints each record of each section.
 * For an MX lookup, or a NAME with '@', it also prints the mail exchanger.
 *   java -cp target/classes examples/Lookup.java SERVER PORT NAME [TYPE]
 */
public class Lookup implements MailListener, DnsListener {

    /**
     * Type names the command line may give, mapped to their DNS type numbers; any other TYPE must
     * be a number for Integer.parseInt.
     */
    static final Map<String, Integer> TYPES = Map.of("A", 1, "NS", 2, "CNAME", 5, "SOA", 6, "PTR", 12,
        "HINFO", 13, "MX", 15, "TXT", 16, "AAAA", 28, "SRV", 33);
    static final String[] SECTIONS = { "answer", "authority", "additional" };

    public void fireResponse(int id, String query, String mxName, int priority, int ttl, int code, String status, boolean truncated) {
        System.out.println("  told: " + query + " MX " + priority + " " + mxName + " ttl=" + ttl + " code=" + code + " " + status);
    }

    /**
     * Left empty because DnsClient results are read back from the client after lookup returns
     * instead of being printed here.
     */
    public void fireResponse(int id, String name, int code, String status, boolean truncated) {
    }

    public void fireError(int code, String description) {
        System.out.println("  told: error " + code + ": " + description);
    }

    public static void main(String[] args) {
        String name = args[2];
        String type = args.length > 3 ? args[3].toUpperCase() : name.contains("@") ? "MX" : "A";
        try {
            DnsClient dns = new DnsClient(new Lookup(), null);
            dns.setServer(args[0]);
            dns.setPort(Integer.parseInt(args[1]));
            dns.nextQueryId = TYPES.containsKey(type) ? TYPES.get(type) : Integer.parseInt(type);
            dns.lookup(name.substring(name.lastIndexOf('@') + 1));
            System.out.println("status: " + dns.getStatus());
            for (int section = 0; section < 3; section++) {
                dns.setRecordSection(section);
                for (int i = 1; i <= dns.getRecordCount(); i++) {
                    StringBuilder line = new StringBuilder(SECTIONS[section] + ": " + dns.getRecordName(i) + " "
                        + dns.getRecordTypeName(i) + " ttl=" + dns.getRecordTtl(i));
                    // fieldIndex selects the field that getFieldName and getFieldValue read; the
                    // tests show getRecordClass giving the record's field count, such as 2 for MX.
                    for (dns.fieldIndex = 1; dns.fieldIndex <= dns.getRecordClass(i); dns.fieldIndex++)
                        line.append(" ").append(dns.getFieldName(i)).append("=")
                            .append(new String(dns.getFieldValue(i), StandardCharsets.ISO_8859_1));
                    System.out.println(line);
                }
            }
            dns.cancel();
            if (dns.nextQueryId == 15) {
                MailExchangeClient mail = new MailExchangeClient(new Lookup(), null);
                mail.setServer(args[0]);
                mail.setPort(Integer.parseInt(args[1]));
                mail.lookupName(name);
                System.out.println("mail exchanger of " + name + ": " + mail.mailServer + " (" + mail.getStatus() + ")");
                mail.cancel();
            }
        } catch (DnsException e) {
            System.out.println("failed: " + e.getCode() + " " + e.getMessage());
        }
    }
}

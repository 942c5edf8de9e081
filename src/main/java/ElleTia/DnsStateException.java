package ElleTia;

/** The client is in the wrong state for the call: 530, a query is already waiting. */
public class DnsStateException extends DnsException {

    public DnsStateException(int code) {
        super(code);
    }
}

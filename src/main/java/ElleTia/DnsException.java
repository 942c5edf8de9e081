/*
 * An exception that carries a numeric code beside its message; given only code 201, the message is
 * Error 201.
 */
package ElleTia;

public class DnsException extends Exception {

    private final int code;

    public DnsException(int code) {
        this(code, "Error " + code + ".");
    }

    public DnsException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() { return code; }
}

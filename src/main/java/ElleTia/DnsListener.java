package ElleTia;

/** Told of each response that DnsClient receives, and of errors. */
public interface DnsListener {

    void fireResponse(int dnsMsgID, String respName, int responseCode, String status, boolean truncated);

    void fireError(int errorCode, String description);
}

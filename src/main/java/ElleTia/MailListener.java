package ElleTia;

/** Told of each mail exchanger that MailExchangeClient finds, and of errors. */
public interface MailListener {

    void fireResponse(int dnsMsgID, String origQuery, String mxName, int priority, int ttl, int responseCode, String status, boolean truncated);

    void fireError(int errorCode, String description);
}

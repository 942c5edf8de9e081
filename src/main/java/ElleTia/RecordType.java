package ElleTia;

/** A DNS record type: its number, name and the names of its fields. */
public class RecordType {

    public final int type;
    public final String name;
    public final int fieldCount;
    public final String[] fieldNames;

    public RecordType(int type, String name, int fieldCount, String[] fieldNames) {
        this.type = type;
        this.name = name;
        this.fieldCount = fieldCount;
        this.fieldNames = fieldNames;
    }
}

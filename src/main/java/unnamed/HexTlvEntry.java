package unnamed;

/** One TLV item of HexTlvParser: the tag and the value as hex text, the length in bytes. */
public class HexTlvEntry {
    private final String tag;
    private final int length;
    private final String value;

    public HexTlvEntry(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }
}

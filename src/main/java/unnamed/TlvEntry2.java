package unnamed;

/** One TLV item of TlvParser2: the tag and the value as hex text, the length in bytes. */
public class TlvEntry2 {
    private final String tag;
    private final int length;
    private final String value;

    public TlvEntry2(String tag, int length, String value) {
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

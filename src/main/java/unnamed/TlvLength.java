package unnamed;

/** A TLV length as HexTlvParser reads it: the length in bytes, and the offset just past its bytes. */
public class TlvLength {
    private final int length;
    private final int offset;

    public TlvLength(int length, int offset) {
        this.length = length;
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }
}

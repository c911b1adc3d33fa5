/*
 * Holds one parsed TLV item: the tag as a hex string, the declared length and the value bytes;
 * nothing checks that length equals the value's size.
 */
package unnamed;

public class TlvEntry {
    String tag;
    int length;
    byte[] value;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}

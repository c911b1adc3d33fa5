/*
 * Builds and checks byte frames that start with the marker 0x4D and end with an XOR checksum, and
 * derives an eight-byte DES value over data with a key that every instance shares. A frame made by
 * the length constructor holds the marker at 0, a two-byte length at 1–2, the command at 3, tag,
 * type and flag at 4–6, a two-byte payload length at 7–8, the payload from 9 and the checksum in
 * the last byte. Callers set the header fields and the payload first and call updateChecksum last,
 * because the checksum covers every byte before it.
 */
package unnamed;

import android.util.Log;

public class ApduBuffer {
    private final static int SEQ_OFFSET = 1;
    private final static int HEADER_OFFSET = 4;
    private final static int LENGTH_FIELD_SIZE = 5;
    private final static int PREFIX_SIZE = 5;
    /**
     * Shared by all frames: setTck overwrites it in place and computeMac reads it.
     */
    private static byte[] tckKey = new byte[8];

    protected ApduBuffer() {
        this.buffer = new byte[0];
        this.declaredLength = 0;
    }

    public ApduBuffer(int length) {
        super();
        this.buffer = new byte[0];
        this.declaredLength = length;
        // The size is the payload length plus ten: four header bytes, five tag/type/flag/length
        // bytes and one checksum byte, so a length of 8 gives 18 bytes.
        this.buffer = new byte[HEADER_OFFSET + LENGTH_FIELD_SIZE + 1 + length];
        this.buffer[SEQ_OFFSET] = 0x00;

        // The length field counts everything after the first four bytes, which is 14 for that
        // 18-byte frame. A one-byte result goes in the low slot [2] with [1] left at zero;
        // otherwise two bytes fill [1] and [2].
        byte[] bytes = ByteUtil.intToHexBytes(this.buffer.length - HEADER_OFFSET);
        if (bytes.length == 1) {
            this.buffer[2] = bytes[0];
        } else {
            this.buffer[1] = bytes[0];
            this.buffer[2] = bytes[1];
        }
        this.buffer[0] = 0x4D;
    }

    public ApduBuffer(byte[] buf) {
        this.declaredLength = 0;
        // The received array is kept as is, so later setters write into the caller's array, and
        // declaredLength ends up equal to buf.length.
        this.buffer = buf;
        this.declaredLength = buf.length - PREFIX_SIZE + LENGTH_FIELD_SIZE;
    }

    /**
     * 注意当设置array时，要跳过前4个字节
     */
    protected void setDataByte(int dataIndex, byte value) {
        // Data indexes start after the four header bytes, so data index 0 is buffer[4]. Unlike
        // getDataByte there is no bounds check here, so an index past the end throws.
        int realIndex = HEADER_OFFSET + dataIndex;
        this.buffer[realIndex] = value;
    }

    protected byte getDataByte(int index) {
        // Reads past the end return 0 instead of throwing, so fields of a short received frame
        // read as zero.
        if (index + HEADER_OFFSET < this.buffer.length)
            return buffer[index + HEADER_OFFSET];
        return 0;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public void setCommand(byte command) {
        this.buffer[HEADER_OFFSET - 1] = command;
    }

    protected byte getCommand() {
        return this.buffer[HEADER_OFFSET - 1];
    }

    public void setTag(byte tag) {
        setDataByte(0, tag);
    }

    public void setType(byte type) {
        setDataByte(1, type);
    }

    protected byte getTag() {
        return getDataByte(0);
    }

    protected byte getType() {
        return getDataByte(1);
    }

    protected byte getFlag() {
        return getDataByte(2);
    }

    public void setPayload(byte[] payload) {
        int pl = payload.length;
        // The high length byte is zeroed first, so a one-byte result from intToHexBytes is stored
        // as 00 followed by that byte.
        setDataByte(3, (byte) 0);
        byte[] bytes = ByteUtil.intToHexBytes(pl);

        if (bytes.length == 1) {
            setDataByte(4, bytes[0]);
        } else {
            setDataByte(3, bytes[0]);
            setDataByte(4, bytes[1]);
        }
        // The payload lands from buffer index 9. It must be no longer than the constructor's
        // length, or it reaches the checksum byte or runs past the array.
        System.arraycopy(payload, 0, this.buffer, HEADER_OFFSET + LENGTH_FIELD_SIZE, payload.length);
    }

    protected byte getPayloadByte(int index) {
        if (index + HEADER_OFFSET + LENGTH_FIELD_SIZE < this.buffer.length)
            return buffer[index + HEADER_OFFSET + LENGTH_FIELD_SIZE];
        return 0;
    }

    public void setFlag(byte flag) {
        setDataByte(2, flag);
    }

    private byte computeChecksum() {
        // XOR of every byte except the last one, which is the checksum slot itself; for a
        // three-byte buffer 4D 01 cs this gives 0x4D ^ 0x01 = 0x4C.
        byte xorSum = (byte) this.buffer[0];

        for (int i = SEQ_OFFSET; i < this.buffer.length - 1; i++)
            xorSum = (byte) (xorSum ^ this.buffer[i]);

        return xorSum;
    }

    protected void setChecksum(byte value) {
        this.buffer[this.buffer.length - 1] = value;
    }

    public void updateChecksum() {
        setChecksum(computeChecksum());
    }

    protected byte getChecksum() {
        return this.buffer[this.buffer.length - 1];
    }

    public boolean isChecksumValid() {
        return computeChecksum() == getChecksum();
    }

    protected boolean isValid() {
        // 'M' is the same byte as the 0x4D marker that the length constructor writes.
        if (this.buffer[0] != 'M') {
            AppLog.error("packet is not valid cause not 0x4D");
            return false;
        }
        return isChecksumValid();
    }

    protected boolean isEmpty() {
        return declaredLength == 0;
    }

    protected int getDeclaredLength() {
        return declaredLength;
    }

    public static void setTck(byte[] tck) {
        // An 8-byte key is taken as is. A 16-byte key is folded by XORing byte i with byte i+8, so
        // 0x12 and 0x34 give 0x26. Any other length only logs and keeps the previous key.
        if (tck.length == 8) {
            System.arraycopy(tck, 0, tckKey, 0, 8);
            Log.i("POS_SDK", "TCK updated");
        } else if (tck.length == 16) {
            // Fold the two key halves into one 8-byte key
            byte key[] = new byte[8];
            for (int i = 0; i < 8; i++)
                key[i] = (byte) (tck[i] ^ tck[i + 8]);

            System.arraycopy(key, 0, tckKey, 0, 8);
            Log.i("POS_SDK", "TCK updated");
        } else
            AppLog.info("TCK length error ");

    }

    void copyInto(byte bytes[], int offset, byte data1[], int length) {

    }

    protected static byte[] computeMac(byte data[], int dataLen) {
        // Padding always adds at least one zero byte and rounds up to a multiple of 8: dataLen 14
        // gives offset 15 and 16 bytes, and dataLen 7 gives offset 8 and also 16 bytes.
        int offset = dataLen + 1;
        int paddedDataLen = offset + (8 - offset % 8);
        byte[] paddedData = new byte[paddedDataLen];
        System.arraycopy(data, 0, paddedData, 0, dataLen);
        for (int i = dataLen; i < paddedDataLen; i++) {
            paddedData[i] = 0;
        }
        byte[] xor8 = new byte[8];
        // Folds the padded data into eight bytes by XORing each byte into column i mod 8, then
        // encrypts that single block with the shared key.
        for (int i = 0; i < paddedDataLen; i++) {
            xor8[i % 8] = (byte) (xor8[i % 8] ^ paddedData[i]);
        }

        byte[] encryData = CryptoUtils.desEncrypt(tckKey, xor8);

        return encryData;
    }


    /**
     * Builds a frame around a fixed payload, sets every header field, seals it, then prints the
     * whole frame and its tag byte in hex. The assert runs only when assertions are enabled.
     */
    protected static void selfTest(String args[]) {
        String test = "3130303031323238";
        byte[] debugTest = ByteUtil.hexToBytes(test);
        ApduBuffer testFrame = new ApduBuffer(debugTest.length);
        testFrame.setCommand((byte) 0x10);
        testFrame.setTag((byte) 0x88);
        testFrame.setType((byte) 0x06);
        testFrame.setFlag((byte) 0x0A);
        testFrame.setPayload(debugTest);
        testFrame.updateChecksum();

        assert testFrame.isChecksumValid();
        System.out.println(ByteUtil.bytesToHex(testFrame.getBuffer()));
        System.out.println(ByteUtil.bytesToHex(
                new byte[]{(byte) testFrame.getDataByte(0)}));

    }

    private byte[] buffer;
    private int declaredLength;

}

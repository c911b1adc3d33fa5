/*
 * Read-only view over an ApduBuffer: the cla, ins, p1 and p2 getters return its command, tag, type
 * and flag fields, the length comes from two data bytes, and byte reads go to the payload. main
 * parses a sample frame from hex and prints its fields.
 */
package unnamed;

public class FrameParser {

    private ApduBuffer buffer;

    public FrameParser(ApduBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * 判断帧是否有效
     *
     * @return
     */
    public boolean checkFlag() {
        // Same check as isValid.
        return buffer.isValid();
    }

    public byte getCla() {
        return buffer.getCommand();
    }

    public byte getIns() {
        return buffer.getTag();
    }

    public byte getP1() {
        return buffer.getType();
    }

    public byte getP2() {
        return buffer.getFlag();
    }

    //获取命令长度
    public int getLength() {
        return ByteUtil.bytesToInt(new byte[]{buffer.getDataByte(3), buffer.getDataByte(4)});
    }

    public byte byteAt(int index) {
        return buffer.getPayloadByte(index);
    }

    //获取帧的报文数据
    public byte[] copyRange(int fromIndex, int length) {
        // Reads payload bytes fromIndex through fromIndex + length - 1; a length of 0 gives an
        // empty array.
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = buffer.getPayloadByte(i + fromIndex);
        }
        return result;
    }

    public byte[] getBytes() {
        return buffer.getBuffer();
    }


    public boolean isValid() {
        return buffer.isValid();
    }

    public static void main(String[] args) {
        byte[] data = ByteUtil.hexToBytes("4D00272116201E002102313003000007201709131751430000000001010156000000DF1BA244BA6A901941");
        FrameParser frame = new FrameParser(new ApduBuffer(data));
        // Copies as many payload bytes as the length field gives, starting at the first.
        byte[] subArr = frame.copyRange(0, frame.getLength());
        System.out.println(ByteUtil.toHexString(subArr));
        System.out.println(ByteUtil.toHexString(new byte[]{frame.getP2()}));
        System.out.println(ByteUtil.toHexString(new byte[]{frame.getCla()}));
        System.out.println(ByteUtil.toHexString(new byte[]{frame.getIns()}));
        System.out.println(ByteUtil.toHexString(new byte[]{frame.getP1()}));
        System.out.println(frame.isValid());
    }

}

package unnamed;

/**
 * Builds a command frame.
 *
 */
public class CommandFrame {

    private ApduBuffer buffer = null;

    /**
     * Constructor
     * <p/>
     * Default command class =0x21
     *
     * @param ins instruction
     * @param p1  param 1
     * @param p2  param 2
     */
    public CommandFrame(int ins, int p1, int p2) {
        this.fill(0x21, ins, p1, p2, new byte[0]);
    }

    /**
     * Constructor
     * <p/>
     *
     * @param cla command class
     * @param ins instruction
     * @param p1  param 1
     * @param p2  param 2
     */
    public CommandFrame(int cla, int ins, int p1, int p2) {
        this.fill(cla, ins, p1, p2, new byte[0]);
    }

    /**
     * Constructor
     *
     * @param cla     command class
     * @param ins     instruction
     * @param p1      param 1
     * @param p2      param 2
     * @param apduCmd APDU command content
     */
    public CommandFrame(int cla, int ins, int p1, int p2, byte[] apduCmd) {
        this.fill(cla, ins, p1, p2, apduCmd);
    }

    /**
     * Constructor
     * <p/>
     * Default command class =0x21
     *
     * @param ins     instruction
     * @param p1      param 1
     * @param p2      param 2
     * @param apduCmd APDU command content
     */
    public CommandFrame(int ins, int p1, int p2, byte[] apduCmd) {
        this.fill(0x21, ins, p1, p2, apduCmd);
    }

    private void fill(int cla, int ins, int p1, int p2, byte[] data) {
        buffer = new ApduBuffer(data.length);
        buffer.setCommand((byte) cla);
        buffer.setTag((byte) ins);
        buffer.setType((byte) p1);
        buffer.setFlag((byte) p2);
        buffer.setPayload(data);
        buffer.updateChecksum();
    }

    public byte byteAt(int index) {
        return buffer.getDataByte(index);
    }

    public byte[] getBytes() {
        return buffer.getBuffer();
    }

}

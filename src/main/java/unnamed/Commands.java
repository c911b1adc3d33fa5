package unnamed;

/**
 * The card reader's "0x68" frames (magnetic-stripe head and chip slot, behind SerialPortManager):
 * 68 68 68, sequence, data length (low, high), 68, command, data, check byte, 16. CardController
 * writes each request's sequence into [3]; the reader echoes it and the command in its reply.
 */
public class Commands {

    /** Is a chip card in the slot? The reply's first byte is 0x33 when one is. */
    public static int[] CHECK_CARD = {0x68, 0x68, 0x68, 0x00, 0x01, 0x00, 0x68, 0x50, 0x00, 0xB5, 0x16};

    /** The same question, the slot made ready first. */
    public static int[] CHECK_CARD_PREPARED = {0x68, 0x68, 0x68, 0x00, 0x01, 0x00, 0x68, 0x50, 0x01, 0xB5, 0x16};

    /** Arms the stripe head: the reply echoes [8]; a swipe then comes as a frame of command 0x52 with this sequence. */
    public static int[] CARD_INSERTED = {0x68, 0x68, 0x68, 0x00, 0x01, 0x00, 0x68, 0x51, 0x01, 0xB5, 0x16};

    /** The last swipe's data: x, track lengths (3), the tracks. */
    public static int[] CARD_DATA = {0x68, 0x68, 0x68, 0x00, 0x00, 0x00, 0x68, 0x53, 0xB5, 0x16};

    /** The slot (0x33: a card) and whether the stripe head is armed. */
    public static int[] CARD_STATUS = {0x68, 0x68, 0x68, 0x00, 0x00, 0x00, 0x68, 0x54, 0xB5, 0x16};

    /** Ends the stripe head's capture and powers the chip slot. */
    public static int[] ACTIVATE = {0x68, 0x68, 0x68, 0x00, 0x00, 0x00, 0x68, 0x5A, 0xB5, 0x16};

    /** Resets the chip card: the reply is 02 and its ATR, or 00 with no card. */
    public static int[] RESET_CARD = {0x68, 0x68, 0x68, 0x00, 0x00, 0x00, 0x68, 0x5B, 0xB5, 0x16};

    /** The head of an APDU's frame (command 0x55); [4] takes the data length. */
    public static int[] PDU_HEADER = {0x68, 0x68, 0x68, 0x00, 0x00, 0x00, 0x68, 0x55};
}

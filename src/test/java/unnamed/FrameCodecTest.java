/*
 * Checks one fixed trade frame three ways: its payload MAC, a byte-for-byte rebuild with
 * CommandFrame, and a read-back of header fields, payload and checksum through FrameParser.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** The "M" frame: packing, header, payload, checksum and the trade MAC (the frame of FrameParser.main). */
public class FrameCodecTest {

    private static final String TRADE_FRAME = "4D00272116201E002102313003000007201709131751430000000001010156000000DF1BA244BA6A901941";

    @Test
    public void packsReadsAndChecksAFrame() {
        byte[] frame = ByteUtil.hexToBytes(TRADE_FRAME);
        // The payload is everything after the 9 header bytes and before the single trailing
        // checksum byte.
        byte[] payload = Arrays.copyOfRange(frame, 9, frame.length - 1);

        // the request's last 8 bytes are the MAC (all-zero key) of the rest
        assertArrayEquals(Arrays.copyOfRange(payload, 25, 33), ApduBuffer.computeMac(payload, 25));
        // Rebuilding from the header values and the payload alone must give back the exact hex, so
        // CommandFrame supplies every other header byte and the checksum itself.
        assertEquals(TRADE_FRAME, ByteUtil.bytesToHex(new CommandFrame(0x16, 0x20, 0x1E, payload).getBytes()));

        FrameParser parser = new FrameParser(new ApduBuffer(frame));
        assertEquals(0x21, parser.getCla());
        assertEquals(0x16, parser.getIns());
        assertEquals(0x20, parser.getP1());
        assertEquals(0x1E, parser.getP2());
        assertEquals(33, parser.getLength());
        assertEquals(2, parser.byteAt(0));
        assertArrayEquals(payload, parser.copyRange(0, parser.getLength()));
        assertTrue(parser.isValid());

        // One bit is flipped in a payload byte of the same array after parsing, and isValid must
        // then turn false.
        frame[12] ^= 1;
        assertFalse(parser.isValid());
    }
}

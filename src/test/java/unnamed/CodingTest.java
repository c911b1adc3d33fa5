package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;

/** The SDK's own coders: Base64, DES/3DES, the BER-TLV parser and the 0x68 reader's frame buffer. */
public class CodingTest {

    private static byte[] hex(String s) {
        return new TlvParser().hexToBytes(s);
    }

    @Test
    public void base64EncodesAndDecodesAsTheJdkDoes() {
        byte[] data = "card reader \u00ff\u0000 payload".getBytes(StandardCharsets.ISO_8859_1);
        String encoded = Base64.encode(data);
        assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
        assertArrayEquals(data, Base64.decode(java.util.Base64.getEncoder().encodeToString(data)));
    }

    @Test
    public void desAndTripleDesMatchKnownVectors() {
        byte[] key = hex("133457799BBCDFF1");
        byte[] plain = hex("0123456789ABCDEF");
        assertEquals("85E813540F0AB405", TlvParser.bytesToHexString(CryptoUtils.desEncrypt(key, plain)));
        assertArrayEquals(plain, CryptoUtils.desDecrypt(key, hex("85E813540F0AB405")));

        // a single-length key makes 3DES plain DES; a double-length key is K1 K2 K1
        assertEquals("85E813540F0AB405", TlvParser.bytesToHexString(CryptoUtils.tripleDesEncrypt(key, plain)));
        byte[] key2 = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] cipher = CryptoUtils.tripleDesEncrypt(key2, plain);
        assertEquals("1A4D672DCA6CB335", TlvParser.bytesToHexString(cipher));
        assertArrayEquals(plain, CryptoUtils.tripleDesEcbDecrypt(key2, cipher));
    }

    @Test
    public void tlvParserReadsBerTagsAndLongLengths() {
        String record = "4F07A0000000031010" + "5F200454455354" + "9F1F03313233" + "9F4D820002AABB";
        List<TlvEntry> items = new TlvParser().parse(record);
        assertEquals(4, items.size());
        assertEquals("4f", items.get(0).getTag());
        assertEquals("A0000000031010", TlvParser.bytesToHexString(items.get(0).getValue()));
        assertEquals("5f20", items.get(1).getTag());
        assertEquals("TEST", new String(items.get(1).getValue(), StandardCharsets.US_ASCII));
        assertEquals("9f1f", items.get(2).getTag());
        assertEquals(3, items.get(2).getLength());
        assertEquals("9f4d", items.get(3).getTag());
        assertEquals(2, items.get(3).getLength());
        assertEquals("AABB", TlvParser.bytesToHexString(items.get(3).getValue()));
    }

    @Test
    public void msrFrameBufferCutsAFrameThatArrivesInTwoParts() {
        int[] frame = {0x68, 0x00, 0x00, 0x31, 0x02, 0x00, 0x68, 0x90, 0xD1, 0xD2, 0x5A, 0x16};
        MsrFrameBuffer buffer = new MsrFrameBuffer();
        buffer.appendByte((byte) 0x55); // noise before the frame
        for (int i = 0; i < 6; i++) buffer.appendByte((byte) frame[i]);
        assertEquals(0, buffer.findFrame(0x31, 0x90));
        for (int i = 6; i < frame.length; i++) buffer.appendByte((byte) frame[i]);
        assertEquals(1, buffer.findFrame(0x31, 0x90));
        assertArrayEquals(new int[] {0xD1, 0xD2}, buffer.extractFrame());
        assertEquals(0, buffer.findFrame(0x31, 0x90));
    }
}

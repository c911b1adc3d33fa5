package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Test;

/** HexTlvParser, the stream coders (Base64Decoder on AbstractStreamDecoder, ByteEncoder) and ParsedSegment. */
public class SdkCodingTest {

    @Test
    public void hexTlvParserReadsShortLongAndTwoByteTags() {
        String tlv = "4F07A0000000031010" + "9F0206000000015000" + "C281050102030405";
        List<HexTlvEntry> list = HexTlvParser.parseTlv(tlv + "5A"); // a trailing bare tag is skipped
        assertEquals(3, list.size());
        assertEquals("9F02", list.get(1).getTag());
        assertEquals("000000015000", list.get(1).getValue());
        assertEquals(5, list.get(2).getLength());

        Map<String, HexTlvEntry> map = HexTlvParser.parseTlvMap(tlv);
        assertEquals("A0000000031010", map.get("4F").getValue());
        assertEquals("0102030405", map.get("C2").getValue());
    }

    @Test(expected = StringIndexOutOfBoundsException.class)
    public void hexTlvParserThrowsOnALengthPastTheEnd() {
        HexTlvParser.parseTlv("5A05AABB");
    }

    @Test
    public void base64DecoderReadsWrappedText() throws IOException {
        byte[] data = new byte[300];
        new Random(7).nextBytes(data);
        String wrapped = java.util.Base64.getMimeEncoder().encodeToString(data); // 76-character lines, CR LF
        assertArrayEquals(data, new Base64Decoder().decode(wrapped));
        assertArrayEquals("ManMaM".getBytes(), new Base64Decoder().decode("TWFu\r\nTWE=\r\nTQ=="));
    }

    @Test
    public void badBase64IsRefused() {
        for (String bad : new String[] {"TW@u", "TWF", "T===", "TQ=x"}) {
            try {
                new Base64Decoder().decode(bad);
                fail(bad);
            } catch (IOException expected) {
                // refused
            }
        }
        assertNull(Base64.decode("TW@u"));
    }

    /** Hex, two bytes a line: the smallest coder to drive ByteEncoder's line loop. */
    private static class HexEncoder extends ByteEncoder {
        protected int bytesPerLine() {
            return 2;
        }

        protected int bytesPerAtom() {
            return 1;
        }

        protected void encodeAtom(OutputStream out, byte[] buffer, int offset, int length) throws IOException {
            out.write(String.format("%02X", buffer[offset]).getBytes());
        }
    }

    @Test
    public void byteEncoderBreaksLinesBetweenFullLines() {
        String nl = System.lineSeparator();
        assertEquals("0102" + nl + "03", new HexEncoder().encodeToString(new byte[] {1, 2, 3}));
        assertEquals("0102" + nl + "03" + nl, new HexEncoder().encodeLoopToString(new byte[] {1, 2, 3}));
    }

    @Test
    public void parsedSegmentAbbreviatesOnlyWithChildren() {
        String decoded = "0123456789".repeat(7);
        ParsedSegment child = new ParsedSegment("9F02", "amount", 4, 8);
        ParsedSegment parent = new ParsedSegment("raw", decoded, 0, 70, Collections.singletonList(child));
        assertEquals(decoded.substring(0, 56) + "...6789", parent.getDisplayText());
        assertEquals(decoded, new ParsedSegment("raw", decoded, 0, 70).getDisplayText());
        assertEquals("raw=[raw] decoded=[" + decoded + "] indexes=[0,70]\nraw=[9F02] decoded=[amount] indexes=[4,8]",
                parent.toString());
        assertEquals(child, new ParsedSegment("9F02", "amount", 4, 8, Arrays.asList()));
    }
}

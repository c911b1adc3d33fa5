/*
 * Decodes Base64 one atom at a time. The base class drives decodeRun with the chunk size of 4 and
 * the line length of 72. Each call reads four significant characters and writes up to three bytes.
 */
package unnamed;

import Decoder.CEStreamExhausted;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Base64 text to bytes on the stream decoder: atoms of 4 characters, lines of 72; line breaks
 * and blanks are skipped, and '=' pads the last atom.
 */
public class Base64Decoder extends AbstractStreamDecoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public byte[] decode(String encoded) throws IOException {
        return decodeToBytes(encoded);
    }

    @Override
    protected int getChunkSize() {
        return 4;
    }

    @Override
    protected int getBlockLength() {
        return 72;
    }

    @Override
    protected void decodeRun(PushbackInputStream in, OutputStream out, int count) throws IOException {
        int bits = 0;
        int chars = 0;
        int pads = 0;
        // Only non-blank characters count toward the four. Input that ends before an atom starts
        // throws CEStreamExhausted; input that ends partway through one throws an IOException.
        while (chars < 4) {
            int c = in.read();
            if (c == -1) {
                if (chars == 0) {
                    throw new CEStreamExhausted();
                }
                throw new IOException("Base64 text ends inside an atom");
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            int value = ALPHABET.indexOf(c);
            // '=' is accepted only in the third or fourth position. Once a pad is seen, any later
            // character other than '=' is rejected.
            if (c == '=' && chars >= 2) {
                pads++;
                value = 0;
            } else if (value < 0 || pads > 0) {
                throw new IOException("not Base64: '" + (char) c + "'");
            }
            bits = bits << 6 | value;
            chars++;
        }
        // One byte less per pad. "TQ==" gives bits 010011 010000 then 12 zero bits, so one byte,
        // 0x4D.
        for (int i = 0; i < 3 - pads; i++) {
            out.write(bits >> (16 - 8 * i));
        }
    }
}

/*
 * Decodes an input stream block by block, with each block split into chunks that a subclass
 * decodes through decodeRun. Hooks run at stream start, after each block and at stream end, and
 * all of them share one PushbackInputStream. The loop ends only when a hook or decodeRun throws
 * CEStreamExhausted. The decodeTo* helpers collect the output in memory.
 */
package unnamed;

import Decoder.CEStreamExhausted;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;

public abstract class AbstractStreamDecoder {

    /**
     * The default throws CEStreamExhausted at once, so a subclass that keeps it makes decode stop
     * at the first block with no output.
     */
    protected void decodeRun(PushbackInputStream in, OutputStream out, int count) throws IOException {
        throw new CEStreamExhausted();
    }

    protected abstract int getChunkSize();

    protected abstract int getBlockLength();

    protected int readBlockLength(PushbackInputStream in, OutputStream out) throws IOException {
        return getBlockLength();
    }

    protected void onBlockEnd(PushbackInputStream in, OutputStream out) throws IOException {
        // Default implementation: no action
    }

    protected void onStreamStart(PushbackInputStream in, OutputStream out) throws IOException {
        // Default implementation: no action
    }

    protected void onStreamEnd(PushbackInputStream in, OutputStream out) throws IOException {
        // Default implementation: no action
    }

    /**
     * Reads one byte at a time into buffer from offset and returns how many it read, or -1 if the
     * stream ends before the first byte; asking for 4 with 2 bytes left fills 2 and returns 2.
     */
    protected int readBytes(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            int byteRead = in.read();
            if (byteRead == -1) {
                return i == 0 ? -1 : i;
            }
            buffer[i + offset] = (byte) byteRead;
        }
        return length;
    }

    public void decode(InputStream in, OutputStream out) throws IOException {
        PushbackInputStream pushbackIn = new PushbackInputStream(in);
        onStreamStart(pushbackIn, out);
        while (true) {
            try {
                int blockLength = readBlockLength(pushbackIn, out);
                int bytesRead = 0;
                // Whole chunks are decoded while one more still fits inside the block. With chunk
                // 4 and block 10, runs cover bytes 0-3 and 4-7 and the else below decodes the last
                // 2; a block of 8 ends in the equal branch with a full chunk of 4.
                while (getChunkSize() + bytesRead < blockLength) {
                    decodeRun(pushbackIn, out, getChunkSize());
                    bytesRead += getChunkSize();
                }
                if (getChunkSize() + bytesRead == blockLength) {
                    decodeRun(pushbackIn, out, getChunkSize());
                } else {
                    decodeRun(pushbackIn, out, blockLength - bytesRead);
                }
                onBlockEnd(pushbackIn, out);
            } catch (CEStreamExhausted e) {
                break;
            }
        }
        onStreamEnd(pushbackIn, out);
    }

    /**
     * Decodes String and return a byte array.
     */
    public byte[] decodeToBytes(String encoded) throws IOException {
        byte[] bytesIn = new byte[encoded.length()];
        // This String.getBytes overload keeps only the low 8 bits of each char, so the text must
        // be single-byte characters.
        encoded.getBytes(0, encoded.length(), bytesIn, 0);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        decode(bais, baos);
        return baos.toByteArray();
    }

    /**
     * Decodes bytes from an InputStream and return a byte array.
     */
    public byte[] decodeToBytes(InputStream encoded) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        decode(encoded, baos);
        return baos.toByteArray();
    }

    /**
     * Decodes String and return a ByteBuffer.
     */
    public ByteBuffer decodeToBuffer(String encoded) throws IOException {
        return ByteBuffer.wrap(decodeToBytes(encoded));
    }

    /**
     * Decodes bytes from an InputStream and return a ByteBuffer.
     */
    public ByteBuffer decodeToBuffer(InputStream encoded) throws IOException {
        return ByteBuffer.wrap(decodeToBytes(encoded));
    }
}

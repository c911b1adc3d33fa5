/*
 * Collects bytes arriving from the serial port and cuts framed messages out of them. appendByte
 * stores each byte as an unsigned value. findFrame looks for a frame with 0x68 at its start and
 * six bytes later, the wanted value and marker, and 0x16 as its last byte, then records its
 * position. extractFrame then removes that frame from the store and returns its content bytes.
 */
package unnamed;

import java.util.Vector;

public class MsrFrameBuffer {

    Vector<Integer> rawBytes;
    boolean capturing;
    /**
     * Start and total length of the last frame found; extractFrame relies on them, so it is
     * meaningful only after findFrame returned 1.
     */
    int frameStart;
    int frameLength;
    public int parsedCount;
    /**
     * A frame is its content length plus 10, so 11 is the size of a frame with one content byte.
     */
    final int minFrameSize = 11;
    final int maxFrameSize = 300;
    final int headerSize = 8;
    public final int valueOffset = 7;
    public final int lengthOffset = 4;
    final int markerOffset = 3;

    public MsrFrameBuffer() {
        frameStart = 0;
        frameLength = 0;
        parsedCount = 0;
        capturing = false;
        rawBytes = new Vector<Integer>();
    }

    public boolean getCapturing() {
        return capturing;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public void reset() {
        rawBytes = new Vector<Integer>();
    }

    public void appendByte(byte b) {
        Integer integer = toUnsigned(b);
        rawBytes.add(integer);
    }

    public void onFrameEnd() {
    }

    public void onFrameStart() {
    }

    public int[] extractFrame() {
        int[] frame = copyRange(frameStart, frameLength);
        // Removing the frame shifts later bytes down, so data received after it stays in order for
        // the next search.
        removeRange(frameStart, frameLength);
        // The content length is little-endian in bytes 4 and 5, and content starts at byte 8; for
        // a length of 3 the frame is 13 bytes, with content at 8-10 and 0x16 at 12.
        int contentLength = (frame[5] << 8) | frame[4];
        int[] data = new int[contentLength];
        System.arraycopy(frame, 8, data, 0, contentLength);
        return data;
    }

    public int findFrame(int value, int marker) {
        int result = 0;
        int available = rawBytes.size();
        if (available < minFrameSize) {
            return 0;
        }
        // Offsets are tried from 0 upward, and bytes 3 and 7 must equal value and marker. The
        // first match whose declared length is fully stored and passes isValidFrame wins,
        // returning 1; a candidate not yet fully received is skipped. Otherwise the result is 0.
        int maxSearch = available - minFrameSize + 1;
        for (int i = 0; i <= maxSearch; i++) {
            int a, b, c, d;
            try {
                a = rawBytes.elementAt(i).intValue();
                b = rawBytes.elementAt(i + 6).intValue();
                c = rawBytes.elementAt(i + 3).intValue();
                d = rawBytes.elementAt(i + 7).intValue();
            } catch (Exception ex) {
                return 0;
            }
            if ((a == 0x68) && (b == 0x68) && (c == value) && (d == marker)) {
                int len = rawBytes.elementAt(i + 4).intValue() | (rawBytes.elementAt(i + 5).intValue() << 8);
                int frameLength = len + 10;
                if (i + frameLength <= rawBytes.size() && isValidFrame(i, frameLength)) {
                    this.frameStart = i;
                    this.frameLength = frameLength;
                    return 1;
                }
            }
        }
        return result;
    }

    void removeRange(int index, int count) {
        for (int i = 0; i < count; i++) {
            rawBytes.remove(index);

        }
    }

    int[] copyRange(int index, int count) {
        int[] array = new int[count];
        for (int i = 0; i < count; i++) {
            array[i] = rawBytes.elementAt(index + i).intValue();
        }
        return array;
    }


    int toUnsigned(byte value) {
        // Maps a signed byte to 0-255: -1 (0xFF) becomes 0x7F | 0x80 = 255, and non-negative bytes
        // stay as they are.
        return (((int) value < 0) ? (value & 0x7f) | 0x80 : value);
    }

    /**
     * An index outside the stored bytes makes the frame invalid instead of throwing.
     */
    boolean isValidFrame(int index, int length) {
        int startMarker, SELocation, footer;
        try {
            startMarker = rawBytes.elementAt(index).intValue();
            SELocation = rawBytes.elementAt(index + 6).intValue();
            footer = rawBytes.elementAt(index + length - 1).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return (0x68 == startMarker) && (0x68 == SELocation) && (0x16 == footer);
    }
}

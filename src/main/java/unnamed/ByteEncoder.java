/*
 * Base class for line-oriented binary-to-text encoders: subclasses supply bytesPerLine,
 * bytesPerAtom and encodeAtom, and may override the prefix, newline and trailer hooks.
 * encodeStream reads one line-sized block at a time through readBlock, cuts each block into atoms
 * and calls the hooks around them. encodeStreamLoop differs only in writing a newline after every
 * line, the last included. The other public methods feed byte arrays and ByteBuffers into these
 * two loops, writing either to a stream or into a String. pStream is set by each encode call and
 * then used by writeNewLine.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 格式转换辅助类
 */

public abstract class ByteEncoder {

    protected PrintStream pStream;

    /**
     * 设置将结果写到printStream中
     */
    protected void setOutput(OutputStream out)
            throws IOException {
        // Replaced on every encode call; writeNewLine depends on it, so it must run before any
        // line is written.
        pStream = new PrintStream(out);
    }

    /**
     * 写一个行结束，可重写这个方法来控制行结束操作
     */
    protected void writeNewLine(OutputStream aStream)
            throws IOException {
        // Writes through pStream and ignores aStream, so it only works after setOutput has wrapped
        // the same output stream.
        pStream.println();
    }

    /**
     * 返回每行的byte数
     */
    protected abstract int bytesPerLine();

    /**
     * 每个原子转换块的byte数
     */
    protected abstract int bytesPerAtom();

    /**
     * 每行开始前的 Hook
     */
    protected void writeLinePrefix(OutputStream aStream, int length)
            throws IOException {
    }

    /**
     * 文件结束 Hook
     * Called once, after the buffer has been completely
     * encoded.
     */
    protected void writeTrailer(OutputStream aStream)
            throws IOException {
    }

    /**
     * 将一个byte[]数据块的读入
     */
    protected int readBlock(InputStream inStream, byte[] buffer)
            throws IOException {
        // Reads byte by byte until the buffer is full or the stream ends, so a short count means
        // end of input. Example: a 10-byte stream with a 4-byte buffer gives 4, 4, 2, then 0.
        int totalInStream = 0;
        for (int index = 0; index < buffer.length; index++) {
            int tempInt = inStream.read();
            if (tempInt == -1) {
                return totalInStream;
            }
            buffer[index] = (byte) tempInt;
            totalInStream++;
        }
        return totalInStream;
    }

    /**
     * 编码块
     */
    protected abstract void encodeAtom(OutputStream outStream, byte buffer[], int offset, int length)
            throws IOException;

    public void encodeStream(InputStream inStream, OutputStream outStream)
            throws IOException {
        int index, nToWrite;
        byte[] tempBuffer = new byte[bytesPerLine()];//将要编码的数值

        setOutput(outStream);
        // A return of 0 means nothing was left, so empty input writes only the trailer.
        while ((nToWrite = readBlock(inStream, tempBuffer)) != 0) {
            writeLinePrefix(outStream, nToWrite);
            // The last atom may be partial. Example: with 3 bytes per atom and nToWrite 10, atoms
            // start at 0, 3 and 6 with length 3, and at 9 with length 1.
            for (index = 0; index < nToWrite; index += bytesPerAtom()) {
                if (bytesPerAtom() + index <= nToWrite)
                    encodeAtom(outStream, tempBuffer, index, bytesPerAtom());
                else
                    encodeAtom(outStream, tempBuffer, index, nToWrite - index);
            }
            // When the input length is an exact multiple of bytesPerLine, this never breaks. The
            // last full line still gets a newline, and the loop ends on the next zero-byte read.
            if (nToWrite < bytesPerLine())
                break;//读到的不足一行，说明已读完
            writeNewLine(outStream);
        }

        writeTrailer(outStream);
    }

    public void encodeBytesTo(byte[] bytesToEncode, OutputStream outStream) throws IOException {
        encodeStream(new ByteArrayInputStream(bytesToEncode), outStream);
    }
    //返回编码后的字符串

    public String encodeToString(byte[] bytesToEncode) {
        ByteArrayOutputStream byteArrayOutputStream;
        ByteArrayInputStream inputStream;

        byteArrayOutputStream = new ByteArrayOutputStream();
        inputStream = new ByteArrayInputStream(bytesToEncode);
        try {
            encodeStream(inputStream, byteArrayOutputStream);
            // ISO-8859-1 maps each byte to exactly one char, so the text matches the encoded bytes
            // one for one. Any exception is rethrown as Error.
            return (byteArrayOutputStream.toString("8859_1"));
        } catch (Exception exception) {
            throw new Error("CharacterEncoder.encode internal error");//不应有异常抛出啊
        }
    }

    private byte[] toByteArray(ByteBuffer byteBuffer) {
        byte[] bytesToEncode = null;
        // The backing array is reused without copying only when it spans the whole buffer and
        // every byte is still unread. Example: a freshly wrapped 8-byte array is returned as is;
        // after position(3), a 5-byte copy is made instead. Either way the buffer ends up fully
        // consumed.
        if (byteBuffer.hasArray()) {
            byte[] array = byteBuffer.array();
            if (array.length == byteBuffer.capacity() && (array.length == byteBuffer.remaining())) {
                bytesToEncode = array;
                ((Buffer) byteBuffer).position(byteBuffer.limit());
            }
        }
        if (bytesToEncode == null) {
            bytesToEncode = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytesToEncode);
        }
        return bytesToEncode;
    }

    public void encodeBufferTo(ByteBuffer aBuffer, OutputStream outStream) throws IOException {
        encodeBytesTo(toByteArray(aBuffer), outStream);
    }

    public String encodeBufferToString(ByteBuffer aBuffer) {
        return encodeToString(toByteArray(aBuffer));
    }

    public void encodeStreamLoop(InputStream inStream, OutputStream outStream)
            throws IOException {
        int index, nToWrite;
        byte[] tempBuffer = new byte[bytesPerLine()];//将要编码的数值

        setOutput(outStream);
        while ((nToWrite = readBlock(inStream, tempBuffer)) != 0) {
            writeLinePrefix(outStream, nToWrite);
            for (index = 0; index < nToWrite; index += bytesPerAtom()) {
                if (bytesPerAtom() + index <= nToWrite)
                    encodeAtom(outStream, tempBuffer, index, bytesPerAtom());
                else
                    encodeAtom(outStream, tempBuffer, index, nToWrite - index);
            }
            // The newline comes before the short-line check, so the final partial line is
            // terminated too.
            writeNewLine(outStream);
            if (nToWrite < bytesPerLine())
                break;//读到的不足一行，说明已读完
        }
        writeTrailer(outStream);
    }

    public void encodeBytesLoop(byte[] bytesToEncode, OutputStream outStream) throws IOException {
        encodeStreamLoop(new ByteArrayInputStream(bytesToEncode), outStream);
    }

    //返回编码后的字符串
    public String encodeLoopToString(byte[] bytesToEncode) {
        ByteArrayOutputStream byteArrayOutputStream;
        ByteArrayInputStream inputStream;

        byteArrayOutputStream = new ByteArrayOutputStream();
        inputStream = new ByteArrayInputStream(bytesToEncode);
        try {
            encodeStreamLoop(inputStream, byteArrayOutputStream);
        } catch (Exception exception) {
            throw new Error("CharacterEncoder.encodeBuffer internal error");
        }

        // Decodes with the platform default charset, unlike encodeToString, which uses ISO-8859-1.
        return (byteArrayOutputStream.toString());
    }

    public void encodeBufferLoop(ByteBuffer aBuffer, OutputStream outStream) throws IOException {
        encodeBytesLoop(toByteArray(aBuffer), outStream);
    }

    public String encodeBufferLoopToString(ByteBuffer aBuffer) {
        return encodeLoopToString(toByteArray(aBuffer));
    }
}

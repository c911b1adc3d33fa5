package com.newland.mtypex;

import com.newland.mtype.DeviceRTException;

/**
 * Stand-in for the Newland ME SDK's device channel (a vendor jar no registry serves): the link to the
 * device that a module's commands travel over. A frame is STX, the body's length (2 bytes), the body,
 * ETX and the XOR of length, body and ETX; the device answers with a frame of the same form.
 */
public interface ChannelContext {

    byte STX = 0x02;
    byte ETX = 0x03;

    /** Sends one frame and returns the device's answer frame, or null when none came within the timeout. */
    byte[] transfer(byte[] frame, long timeoutMillis);

    static byte[] pack(byte[] body) {
        byte[] frame = new byte[body.length + 5];
        frame[0] = STX;
        frame[1] = (byte) (body.length >> 8);
        frame[2] = (byte) body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        frame[frame.length - 2] = ETX;
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** The body of a frame; a frame that is cut short or fails its check is refused. */
    static byte[] unpack(byte[] frame) {
        int length = frame.length < 5 ? -1 : ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        byte lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        if (length + 5 != frame.length || frame[0] != STX || frame[frame.length - 2] != ETX || lrc != frame[frame.length - 1]) {
            throw new DeviceRTException(-103, "bad frame", null);
        }
        byte[] body = new byte[length];
        System.arraycopy(frame, 3, body, 0, length);
        return body;
    }
}

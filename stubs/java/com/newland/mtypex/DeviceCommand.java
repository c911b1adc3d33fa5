package com.newland.mtypex;

/**
 * Stand-in for the Newland ME SDK's device command base (a vendor jar no registry serves): a command
 * is its 2-byte code and its parameters, the body of the frame that a module sends; it reads its
 * result from the data of the device's answer.
 */
public abstract class DeviceCommand {

    private final byte[] body;

    protected DeviceCommand(int code, byte... params) {
        body = new byte[params.length + 2];
        body[0] = (byte) (code >> 8);
        body[1] = (byte) code;
        System.arraycopy(params, 0, body, 2, params.length);
    }

    byte[] body() {
        return body;
    }

    /** The result of the answer's data; commands that answer nothing but success return null. */
    protected Object parse(byte[] data) {
        return null;
    }
}

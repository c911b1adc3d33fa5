package com.newland.mtype;

/** Stand-in for the Newland ME SDK's unchecked device error (a vendor jar no registry serves). */
public class DeviceRTException extends RuntimeException {

    private final int code;

    public DeviceRTException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

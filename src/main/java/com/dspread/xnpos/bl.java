package com.dspread.xnpos;

import android.content.Context;

import unnamed.CommandFrame;
import unnamed.FrameParser;
import unnamed.PacketChannel;

/**
 * The reader's transport base: a link that writes frames to a card reader and reads its replies.
 * PacketChannel holds the send/wait half (busy polling, replies in parts); a link supplies the
 * device half: open c(), close d(), read one frame f(), write a(byte[]).
 */
public abstract class bl extends PacketChannel {

    /** Opens the link. */
    public abstract boolean c();

    /** Closes the link. */
    public abstract void d();

    /** Reads one frame (no bytes when the read was stopped). */
    public abstract byte[] f();

    /** Prepares the link. */
    public abstract boolean a(Context context);

    /** Writes bytes. */
    public abstract void a(byte[] data);

    /** The device's address or path. */
    public abstract String h();

    public abstract boolean i();

    /** Sets the device's address or path. */
    public abstract void b(String address);

    /** Releases the link. */
    public abstract void j();

    protected abstract void clearInstance();

    /** Sends a command frame. */
    public void a(CommandFrame frame) {
        sendCommand(frame);
    }

    /** Waits for the reply, null when none came in time. */
    public FrameParser e(int timeoutSeconds) {
        return receiveResult(timeoutSeconds);
    }

    /** Whether the wait timed out, or reading was stopped. */
    public boolean A() {
        return getTimedOut();
    }

    public void h(boolean stop) {
        setTimedOut(stop);
    }

    @Override
    public void writeBytes(byte[] data) {
        a(data);
    }

    @Override
    public byte[] readBytes() {
        return f();
    }

    @Override
    public boolean openDevice(String devName) {
        b(devName);
        return c();
    }

    @Override
    public void closeDevice() {
        d();
    }
}

/*
 * Stand-in for the USB serial driver library's reader loop (no registry serves the library here):
 * run on an executor, it reads the port and hands each chunk to its listener until stopped.
 */
package com.dspread.xnpos.otg;

import java.io.IOException;
import java.util.Arrays;

import unnamed.UsbSerialPort;

public class SerialIoManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialIoManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = port.read(buffer, 100);
                if (n > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException e) {
            if (running) {
                listener.onRunError(e);
            }
        }
    }
}

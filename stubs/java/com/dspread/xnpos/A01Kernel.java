/*
 * Stand-in for com.dspread.xnpos.A01Kernel, the audio-jack modem's codec (a native library that
 * can't run here): only the members VoiceModem calls. It turns bytes into 16-bit PCM to play and
 * recorded PCM back into bytes, with a plain line code of its own: each bit is a run of samples at
 * +level (1) or -level (0), most significant bit first, and silence between transmissions; a sample
 * counts only past the decoder's thresholds. The reader's side of the jack uses the same code
 * (modulate, Demodulator).
 */
package com.dspread.xnpos;

import java.io.ByteArrayOutputStream;

public class A01Kernel {

    /** Config done, as java_mobile_pull_status gives it. */
    public static final int CONFIGURED = 4;
    /** All the data was played. */
    public static final int SENT = 3;
    private static final int IDLE = 0, SENDING = 1;

    private static A01Kernel instance;

    private final Demodulator receiver = new Demodulator();
    private byte[] playing = new byte[0];
    private byte[] lastSent = new byte[0];
    private int level = 0x4000;
    private int status = IDLE;
    private boolean receiving;

    public static synchronized A01Kernel getInstance() {
        if (instance == null) {
            instance = new A01Kernel();
        }
        return instance;
    }

    /** PCM (16-bit little endian) of the bytes: samplesPerBit samples a bit at +level or -level. */
    public static byte[] modulate(byte[] data, int samplesPerBit, int level) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                int sample = (b >> bit & 1) == 1 ? level : -level;
                for (int i = 0; i < samplesPerBit; i++) {
                    pcm.write(sample);
                    pcm.write(sample >> 8);
                }
            }
        }
        return pcm.toByteArray();
    }

    /** Turns PCM back into bytes, across calls; silence drops a partly heard byte. */
    public static class Demodulator {
        int samplesPerBit = 4;
        int positive = 8000;
        int negative = 8000;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int samples;
        private int bits;
        private int value;
        private int lowByte = -1;

        public Demodulator() {
        }

        public Demodulator(int samplesPerBit, int positive, int negative) {
            this.samplesPerBit = samplesPerBit;
            this.positive = positive;
            this.negative = negative;
        }

        public synchronized void feed(byte[] pcm) {
            for (byte b : pcm) {
                if (lowByte < 0) {
                    lowByte = b & 0xFF;
                    continue;
                }
                int sample = (short) (b << 8 | lowByte);
                lowByte = -1;
                if (sample < positive && sample > -negative) {
                    samples = 0;
                    bits = 0;
                    value = 0;
                } else if (samples++ % samplesPerBit == 0) {
                    value = value << 1 | (sample > 0 ? 1 : 0);
                    if (++bits == 8) {
                        bytes.write(value);
                        bits = 0;
                        value = 0;
                    }
                }
            }
        }

        /** The bytes heard since the last call. */
        public synchronized byte[] take() {
            byte[] heard = bytes.toByteArray();
            bytes.reset();
            return heard;
        }
    }

    public synchronized void java_set_jump_threshold_positive(int positive, int negative) {
        receiver.positive = positive;
        receiver.negative = negative;
    }

    /** Ready to send: nothing left to play, nothing heard kept. */
    public synchronized void java_mobile_init() {
        playing = new byte[0];
        status = IDLE;
        receiving = false;
        receiver.take();
    }

    /** The codec's parameters: samples a bit, then the level's high byte. */
    public synchronized void java_mobile_para_cfg(byte[] paras) {
        if (paras != null && paras.length >= 2) {
            receiver.samplesPerBit = paras[0];
            level = (paras[1] & 0xFF) << 8;
            status = CONFIGURED;
        }
    }

    public synchronized void java_mobile_send_data(byte[] data) {
        lastSent = data;
        playing = modulate(data, receiver.samplesPerBit, level);
        status = SENDING;
        notifyAll();
    }

    /** Plays the last data again. */
    public synchronized void java_mobile_continue_send_data() {
        java_mobile_send_data(lastSent);
    }

    /** The PCM to play next (waits a moment for some), none when there is nothing to send. */
    public synchronized byte[] java_mobile_pull_audio_data() {
        if (playing.length == 0) {
            try {
                wait(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] pcm = playing;
        playing = new byte[0];
        if (pcm.length > 0) {
            status = SENT;
        }
        return pcm;
    }

    public synchronized int java_mobile_pull_status() {
        return status;
    }

    /** Recorded PCM. */
    public void java_mobile_decode_audio(byte[] pcm) {
        receiver.feed(pcm);
    }

    /** From now on java_mobile_get_string gives the bytes heard. */
    public synchronized void java_mobile_init_receive() {
        receiving = true;
    }

    public synchronized void java_mobile_conntinue_receive() {
        receiving = true;
    }

    /** The bytes heard since the last call while receiving; none while sending. */
    public synchronized byte[] java_mobile_get_string() {
        return receiving ? receiver.take() : new byte[0];
    }
}

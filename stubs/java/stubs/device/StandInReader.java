/*
 * Stand-in for the card reader, a device: it speaks the "M" frame protocol on a loopback TCP port
 * (the one android_serialport_newapi.SerialPort's stand-in reaches through the setting
 * serialport.url) and answers each command from its own state: its serials and information from
 * a small config (reader.properties beside this file), the keys, EMV lists, settings and firmware
 * it was sent, and the test cards it is given (swiped, inserted, tapped or badly swiped) and the
 * PIN typed on it.
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Properties;
import java.util.zip.CRC32;

import unnamed.ByteUtil;
import unnamed.Commands;
import unnamed.CryptoUtils;
import unnamed.HttpClient;

/**
 * Frames: 4D, length (2 bytes: the total less 4), CLA, INS, P1, P2, payload length (2 bytes),
 * payload, XOR of all bytes before. A frame with a wrong XOR is dropped. Requests have CLA 21
 * (a command: INS and P1 name it, P2 is its timeout), 22 (go on with the pending command) or 36
 * (send the next part). Replies have CLA 24, the result code in INS and P1 (0 ok, 8 failed, 1 a
 * trade timed out; firmware 1 fail, 3 packet verify error, 4 length error) and a status in P2:
 * 23 busy (ask again with CLA 22), 41 go on (a PIN poll, 10 70, waits for the PIN: ask with CLA 22),
 * 36 more parts follow (ask with CLA 36), else 0.
 * <p>
 * A trade (16 20, or a card check 10 10) waits for a card until its timeout, answering busy; a
 * request with a MAC (the last 8 bytes: DES under the reader's key of the XOR-fold of the rest)
 * is refused when the MAC is wrong, and a swipe's reply carries a MAC when the reader is told to.
 * Firmware: 64-byte blocks numbered in 16-byte units, the image's last 4 bytes its CRC32.
 * <p>
 * On the same links it speaks the "0x68" frames of its stripe head and chip slot (unnamed.Commands:
 * 68 68 68, sequence, length low and high, 68, command, data, check byte, 16): a swipe while the
 * head is armed comes as a frame of command 52 with the arming request's sequence. It can send a
 * frame on its own (push). It is powered while its power and UART-switch nodes under the setting
 * sysfs.root say so ("enable", "POS"; it sets them when it starts): unpowered, it answers nothing.
 * Its printer (a StandInPrinter) gets the print commands of command 50 C0 and answers their data.
 */
public class StandInReader implements AutoCloseable {

    /** A test card: its three tracks as text (track 2 "PAN=YYMM" + service code...). */
    public static class Card {
        final String track1;
        final String track2;
        final String track3;

        public Card(String track1, String track2, String track3) {
            this.track1 = track1;
            this.track2 = track2;
            this.track3 = track3;
        }

        String pan() {
            return track2.split("=")[0];
        }

        String expiry() {
            return track2.split("=")[1].substring(0, 4);
        }

        String serviceCode() {
            return track2.split("=")[1].substring(4, 7);
        }

        String name() {
            String[] parts = track1.split("\\^");
            return parts.length > 1 ? parts[1].trim() : "";
        }

        String maskedPan() {
            String pan = pan();
            return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        }
    }

    /** One command's answer: result code, status and payload. */
    public static class Reply {
        final int result;
        final int status;
        final byte[] data;

        public Reply(int result, int status, byte[] data) {
            this.result = result;
            this.status = status;
            this.data = data;
        }
    }

    /** Answers one command (CLA 21) from its payload. */
    public interface Command {
        Reply answer(byte[] data);
    }

    private static final int SWIPE = 0, INSERT = 1, TAP = 3, BAD_SWIPE = 2;
    private static final int BUSY = 0x23, MORE = 0x36, GO_ON = 0x41;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;
    private final StandInPrinter printer = new StandInPrinter();
    private final Properties config = new Properties();
    private final Map<Integer, Command> commands = new HashMap<>();
    private final ArrayDeque<Object[]> cards = new ArrayDeque<>();
    private final ArrayDeque<byte[]> parts = new ArrayDeque<>();
    private final Map<String, byte[]> keys = new LinkedHashMap<>();
    private final Map<String, byte[]> settings = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Map<String, String>>> emvLists = new HashMap<>();
    /** Slots of deleted entries, listed empty (length 16, zeros) till the list is cleared. */
    private final Map<Integer, Integer> emptySlots = new HashMap<>();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private final ByteArrayOutputStream longData = new ByteArrayOutputStream();
    private byte[] macKey = new byte[8];
    private byte[] workKey = new byte[8];
    private boolean macReplies;
    private boolean breakMac;
    private boolean answering = true;
    private final List<OutputStream> links = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> msrKeys = new LinkedHashMap<>();
    private OutputStream msrLink;
    private int msrSequence;
    private byte[] lastSwipe;
    private Card slot;
    private int partSize;
    private Card lastCard;
    private String pin;
    private String pinPan;
    private boolean activated;
    private boolean readerEnabled = true;
    private boolean firmwareOutOfOrder;
    private int exchangeStep;
    private byte[] chain;
    private int[] trade;
    private int timeoutSeconds;
    private long tradeDeadline;

    /** Listens on 127.0.0.1:port (0: a free port); reads its config (-Dreader.config or the file beside). */
    public StandInReader(int port) throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("reader.config", "stubs/java/stubs/device/reader.properties"))) {
            config.load(in);
        }
        partSize = Integer.parseInt(config.getProperty("partSize"));
        String sysfs = HttpClient.setting("sysfs.root");
        if (sysfs != null) {
            Files.createDirectories(new File(sysfs, "sys/power").toPath());
            Files.writeString(new File(sysfs, "sys/power/pos").toPath(), "enable");
            Files.writeString(new File(sysfs, "sys/power/uart-switch").toPath(), "POS");
        }
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        registerCommands();
        Thread accept = new Thread(this::accept, "stand-in reader");
        accept.setDaemon(true);
        accept.start();
    }

    /** The printer behind the reader (and the terminal's built-in one). */
    public StandInPrinter printer() {
        return printer;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The value of the setting serialport.url that reaches this reader. */
    public String url() {
        return "tcp://127.0.0.1:" + port();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Adds or replaces the answer to a command (INS, P1). */
    public synchronized void on(int ins, int p1, Command command) {
        commands.put(ins << 8 | p1, command);
    }

    public synchronized void swipe(Card card) {
        present(SWIPE, card);
    }

    /** Inserts a chip card: a trade gets it, and it stays in the slot. */
    public synchronized void insert(Card card) {
        present(INSERT, card);
        slot = card;
    }

    public synchronized void tap(Card card) {
        present(TAP, card);
    }

    public synchronized void badSwipe() {
        present(BAD_SWIPE, null);
    }

    /** The card holder types a PIN on the reader's keypad. */
    public synchronized void enterPin(String pin) {
        this.pin = pin;
        notifyAll();
    }

    /** Swipe replies in the MAC layout (mode 1), or the plain one. */
    public synchronized void replyWithMac(boolean mac) {
        macReplies = mac;
    }

    /** The reader's MAC key (8 bytes; the host's is all zero until it sets its own). */
    public synchronized void macKey(byte[] key) {
        macKey = key;
    }

    /** The next MAC'd reply carries a wrong MAC, as a corrupted line would give. */
    public synchronized void breakNextMac() {
        breakMac = true;
    }

    /** Whether the reader answers at all. */
    public synchronized void answering(boolean answering) {
        this.answering = answering;
    }

    /** Replies longer than this go in parts. */
    public synchronized void partSize(int bytes) {
        partSize = bytes;
    }

    /** A key the host loaded, by its type and RID (hex), null if none. */
    public synchronized byte[] key(String typeAndRid) {
        return keys.get(typeAndRid);
    }

    /** A setting or data block the host wrote, by command (e.g. "10F2") or long-data id. */
    public synchronized byte[] setting(String name) {
        return settings.get(name);
    }

    private void present(int entry, Card card) {
        if (msrLink != null && (entry == SWIPE || entry == BAD_SWIPE)) {
            swipeOnHead(card);
            return;
        }
        cards.add(new Object[]{entry, card});
        notifyAll();
    }

    /** Its USB vendor and product ids. */
    public int[] usbIds() {
        return new int[]{Integer.parseInt(config.getProperty("usbVendor")), Integer.parseInt(config.getProperty("usbProduct"))};
    }

    /** The text of its USB string descriptor of that index, null if it has none. */
    public String usbString(int index) {
        return config.getProperty("usbString." + index);
    }

    /** Whether the reader has power and its UART is switched to it. */
    public synchronized boolean powered() {
        String sysfs = HttpClient.setting("sysfs.root");
        return sysfs == null || !"disable".equals(node(sysfs, "pos")) && !"DISABLE".equals(node(sysfs, "uart-switch"));
    }

    private static String node(String sysfs, String name) {
        try {
            return Files.readString(new File(sysfs, "sys/power/" + name).toPath()).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** Sends an event frame on every link: data 00 00, the mode, the text (lv) and data (lv). */
    public synchronized void push(int mode, String text, byte[] data) throws IOException {
        byte[] frame = frame(ok(b(0, 0, mode), lv(text), lv(data)));
        for (OutputStream link : links) {
            link.write(frame);
            link.flush();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread serve = new Thread(() -> serve(socket), "stand-in reader link");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        OutputStream output = null;
        try (Socket link = socket; InputStream in = link.getInputStream(); OutputStream out = link.getOutputStream()) {
            output = out;
            links.add(out);
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                if (b == 0x68) {
                    serve68(in, out);
                    continue;
                }
                if (b != 0x4D) {
                    continue;
                }
                byte[] head = in.readNBytes(2);
                int length = (head[0] & 0xFF) << 8 | head[1] & 0xFF;
                byte[] frame = new byte[length + 4];
                frame[0] = 0x4D;
                System.arraycopy(head, 0, frame, 1, 2);
                if (in.readNBytes(frame, 3, length + 1) < length + 1 || xor(frame, frame.length - 1) != frame[frame.length - 1]) {
                    continue;
                }
                byte[] data = Arrays.copyOfRange(frame, 9, frame.length - 1);
                byte[] reply = answer(frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF, frame[6] & 0xFF, data);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the host closed the link
        } finally {
            links.remove(output);
        }
    }

    private synchronized byte[] answer(int cla, int ins, int p1, int p2, byte[] data) {
        if (!answering || !powered()) {
            return null;
        }
        if (cla == 0x36) {
            return parts.isEmpty() ? frame(fail()) : parts.poll();
        }
        Reply reply;
        try {
            if (cla == 0x22) {
                reply = trade != null ? waitForCard(100) : pinPan != null ? pinResult(100) : ok();
            } else {
                Command command = commands.get(ins << 8 | p1);
                timeoutSeconds = p2;
                reply = command == null ? fail() : command.answer(data);
            }
        } catch (RuntimeException e) {
            reply = fail(); // data it can't read
        }
        return send(reply);
    }

    /** The reply's frame, or its first part when it is longer than the part size. */
    private byte[] send(Reply reply) {
        parts.clear();
        byte[] data = reply.data;
        if (data.length <= partSize) {
            return frame(reply);
        }
        for (int at = 0; at < data.length; at += partSize) {
            byte[] part = Arrays.copyOfRange(data, at, Math.min(data.length, at + partSize));
            parts.add(frame(new Reply(reply.result, at + partSize < data.length ? MORE : reply.status, part)));
        }
        return parts.poll();
    }

    private static byte[] frame(Reply reply) {
        int n = reply.data.length;
        byte[] frame = new byte[n + 10];
        frame[0] = 0x4D;
        frame[1] = (byte) ((n + 6) >> 8);
        frame[2] = (byte) (n + 6);
        frame[3] = 0x24;
        frame[4] = (byte) reply.result;
        frame[5] = (byte) reply.result;
        frame[6] = (byte) reply.status;
        frame[7] = (byte) (n >> 8);
        frame[8] = (byte) n;
        System.arraycopy(reply.data, 0, frame, 9, n);
        frame[n + 9] = xor(frame, n + 9);
        return frame;
    }

    private static byte xor(byte[] bytes, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= bytes[i];
        }
        return sum;
    }

    private static Reply ok(byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            out.writeBytes(field);
        }
        return new Reply(0, 0, out.toByteArray());
    }

    private static Reply fail() {
        return new Reply(8, 0, new byte[0]);
    }

    private static byte[] hex(String hex) {
        return ByteUtil.hexToBytes(hex);
    }

    private byte[] conf(String key) {
        return hex(config.getProperty(key));
    }

    private static byte[] lv(byte[] value) {
        byte[] field = new byte[value.length + 1];
        field[0] = (byte) value.length;
        System.arraycopy(value, 0, field, 1, value.length);
        return field;
    }

    private static byte[] lv(String text) {
        return lv(text.getBytes());
    }

    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** DES under the key (its first 8 bytes) of the data zero-padded to 8-byte blocks. */
    private static byte[] des(byte[] key, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        return CryptoUtils.desEncrypt(Arrays.copyOf(key, 8), padded);
    }

    /** The MAC: DES of the XOR-fold of the data into 8 bytes. */
    private static byte[] mac(byte[] key, byte[] data, int length) {
        byte[] fold = new byte[8];
        for (int i = 0; i < length; i++) {
            fold[i % 8] ^= data[i];
        }
        return des(key, fold);
    }

    /** A key's check value: the key (folded to 8 bytes) encrypting zeros. */
    private static byte[] checkValue(byte[] key) {
        byte[] folded = new byte[8];
        for (int i = 0; i < key.length; i++) {
            folded[i % 8] ^= key[i];
        }
        return des(folded, new byte[8]);
    }

    private boolean macOk(byte[] data) {
        int n = data.length - 8;
        return n >= 0 && Arrays.equals(mac(macKey, data, n), Arrays.copyOfRange(data, n, data.length));
    }

    private void registerCommands() {
        on(0x11, 0x10, d -> ok(config.getProperty("terminalInfo").getBytes()));
        on(0x11, 0x12, d -> ok(conf("deviceSerial")));
        on(0x11, 0x20, d -> ok(conf("terminalSerial")));
        on(0x11, 0x11, d -> ok(b(Integer.parseInt(config.getProperty("battery")), readerEnabled ? 1 : 0, activated ? 1 : 0, pin != null ? 1 : 0)));
        on(0x21, 0xF0, d -> ok(conf("posId")));
        on(0x11, 0x50, d -> ok(b(0, 0, 1), lv(config.getProperty("readerKeyName")), lv(conf("readerKeyValue"))));
        on(0x16, 0xF0, d -> ok(config.getProperty("terminalData").getBytes()));
        on(0x17, 0x40, d -> ok(conf("terminalString")));
        on(0x21, 0xA0, d -> {
            String value = d.length == 2 ? config.getProperty("data." + ByteUtil.bytesToInt(d)) : null;
            return value == null ? fail() : ok(hex(value));
        });
        on(0x16, 0x60, d -> ok(b(1), conf("ksn"), b(Integer.parseInt(config.getProperty("productId"))), lv(conf("publicKey"))));
        on(0x16, 0x80, d -> {
            activated = true;
            return ok();
        });
        on(0x17, 0x20, d -> ok());
        on(0x17, 0x00, d -> lastCard == null ? ok(b(0)) : ok(b(1), conf("ksn"), b(1), lv(lastCard.track2.getBytes())));
        on(0x16, 0x70, d -> lastCard == null ? ok(b(0)) : ok(b(1, lastCard.track2.length()), lv(lastCard.track2.getBytes())));
        on(0x17, 0x10, d -> d.length == 0 ? ok(b(0)) : ok(b(1, d[0]), lv(Arrays.copyOfRange(d, 1, d.length))));
        // settings, switches and raw commands: kept as they come
        for (int[] setting : new int[][]{{0x10, 0xF2}, {0x21, 0x00}, {0x21, 0x40}, {0x22, 0x00}, {0x17, 0x50}, {0x21, 0x10}}) {
            on(setting[0], setting[1], d -> {
                settings.put(String.format("%02X%02X", setting[0], setting[1]), d);
                return ok();
            });
        }
        on(0x10, 0xE2, d -> {
            readerEnabled = d.length > 0 && d[0] != 0;
            return ok();
        });
        on(0x11, 0x13, this::longData);
        on(0x50, 0xC0, d -> ok(printer.escCommand(d)));
        registerKeyCommands();
        registerCardCommands();
        on(0x17, 0xA0, d -> emv(0xA0, d));
        on(0x17, 0xA1, d -> emv(0xA1, d));
        on(0x40, 0x00, d -> {
            int block = (d[0] & 0xFF) << 8 | d[1] & 0xFF;
            firmwareOutOfOrder |= block * 16 != firmware.size();
            firmware.write(d, 2, d.length - 2);
            return ok();
        });
        on(0x40, 0x10, d -> firmwareResult());
        on(0x40, 0x11, d -> firmwareResult());
    }

    private void registerKeyCommands() {
        on(0x16, 0xC0, this::loadKey);
        on(0x10, 0xF0, d -> storeKey("work", d));
        on(0x10, 0xF1, d -> storeKey("transfer", d));
        on(0x10, 0xE3, d -> {
            if (d.length > 3 && d[3] == 1) {
                return ok(random(16));
            }
            keys.put("master", d);
            return ok();
        });
        on(0x16, 0xD0, d -> {
            byte[] key = random(16);
            keys.put("random", key);
            return ok(b(0, 0), ByteUtil.lengthToBytes(key.length), key, lv(Arrays.copyOf(checkValue(key), 4)));
        });
        on(0x16, 0xE0, d -> {
            exchangeStep = 1;
            return ok(lv(random(8)), lv(conf("posId")));
        });
        on(0x16, 0xE1, d -> exchangeStep++ != 1 || d.length == 0 ? fail() : ok(lv(random(8))));
        on(0x16, 0xE2, d -> exchangeStep++ != 2 ? fail() : ok());
    }

    private void registerCardCommands() {
        on(0x16, 0x20, this::startTrade);
        on(0x10, 0x10, d -> macOk(d) ? beginTrade(3) : fail());
        on(0x17, 0x30, d -> ok(b(pin != null ? 0x0E : 0)));
        on(0x10, 0x71, d -> pin == null || lastCard == null ? fail() : ok(b(0, 0, 0, 0), lv(conf("ksn")), lv(pinBlock(lastCard.pan()))));
        on(0x10, 0x70, this::pollPin);
        on(0x10, 0xC0, d -> {
            byte[] encrypted = des(workKey, d);
            return ok(b(0, 0), lv(encrypted));
        });
        on(0x10, 0x30, d -> lastCard == null ? fail()
                : ok(b(0x30), lv(lastCard.track1), lv(lastCard.track2), lv(lastCard.track3)));
    }

    private Reply storeKey(String name, byte[] key) {
        if (key.length == 0 || key.length % 8 != 0) {
            return fail();
        }
        keys.put(name, key);
        if (name.equals("work")) {
            workKey = key;
        }
        return ok();
    }

    /** Type (1), RID (7), 80, then raw data (type FE) or the APDU 80 FA P1 00 Lc key (P1 05 opens a key, 01 adds to it). */
    private Reply loadKey(byte[] d) {
        String id = ByteUtil.bytesToHex(Arrays.copyOf(d, 8));
        byte[] apdu = Arrays.copyOfRange(d, 9, d.length);
        byte[] key = apdu;
        if ((d[0] & 0xFF) != 0xFE) {
            if (apdu.length < 5 || apdu[0] != (byte) 0x80 || apdu[1] != (byte) 0xFA || apdu.length != 5 + (apdu[4] & 0xFF)) {
                return ok(b(0x67, 0x00));
            }
            key = Arrays.copyOfRange(apdu, 5, apdu.length);
            if (apdu[2] == 5) {
                key = Arrays.copyOfRange(key, 8, key.length);
            } else if (apdu[2] == 1 && keys.containsKey(id)) {
                byte[] first = keys.get(id);
                byte[] whole = Arrays.copyOf(first, first.length + key.length);
                System.arraycopy(key, 0, whole, first.length, key.length);
                key = whole;
            }
        }
        keys.put(id, key);
        return ok(checkValue(key), b(0x90, 0x00));
    }

    /** 00 00, an id, another, last (1) or not (0), length (2), the 8 bytes the last reply gave, the data. */
    private Reply longData(byte[] d) {
        byte[] body = Arrays.copyOfRange(d, 7, d.length);
        if (chain != null) {
            if (!Arrays.equals(chain, Arrays.copyOf(body, 8))) {
                chain = null;
                longData.reset();
                return fail();
            }
            body = Arrays.copyOfRange(body, 8, body.length);
        }
        longData.writeBytes(body);
        byte[] all = longData.toByteArray();
        chain = mac(macKey, all, all.length);
        if (d[4] == 1) {
            settings.put(String.format("%02X%02X", d[2], d[3]), all);
            chain = null;
            longData.reset();
        }
        return ok(mac(macKey, all, all.length));
    }

    private Reply firmwareResult() {
        byte[] image = firmware.toByteArray();
        int result = 0;
        if (firmwareOutOfOrder) {
            result = 3;
        } else if (image.length > Integer.parseInt(config.getProperty("firmwareCapacity"))) {
            result = 4;
        } else {
            CRC32 crc = new CRC32();
            crc.update(image, 0, Math.max(0, image.length - 4));
            byte[] end = Arrays.copyOfRange(image, Math.max(0, image.length - 4), image.length);
            result = ByteUtil.bytesToInt(end) == (int) crc.getValue() ? 0 : 1;
        }
        firmware.reset();
        firmwareOutOfOrder = false;
        return new Reply(result, 0, new byte[0]);
    }

    // ---- EMV lists: entries are TLV records keyed by their AID (9F06); CAPKs (table A1) by RID and key index (9F06, 9F22)

    private Reply emv(int table, byte[] d) {
        Map<String, Map<String, String>> entries = emvLists.computeIfAbsent(table, k -> new LinkedHashMap<>());
        String rest = ByteUtil.bytesToHex(Arrays.copyOfRange(d, 1, d.length));
        Map<String, String> tags = tlv(Arrays.copyOfRange(d, 1, d.length));
        String id = tags.containsKey("9F06") ? tags.get("9F06") + (table == 0xA1 ? tags.getOrDefault("9F22", "") : "") : null;
        switch (d[0]) {
            case 1:
                entries.clear();
                emptySlots.remove(table);
                return ok();
            case 2:
                if (id == null) {
                    return fail();
                }
                entries.put(id, tags);
                return ok();
            case 3:
                if (entries.remove(rest) == null) {
                    return fail();
                }
                emptySlots.merge(table, 1, Integer::sum);
                return ok();
            case 4:
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                int empty = emptySlots.getOrDefault(table, 0);
                list.write(entries.size() + empty);
                entries.keySet().forEach(key -> list.writeBytes(lv(hex(key))));
                for (int i = 0; i < empty; i++) {
                    list.writeBytes(lv(new byte[16]));
                }
                return ok(list.toByteArray());
            case 5:
                tags.remove("9F06");
                if (id != null ? !entries.containsKey(id) : entries.isEmpty()) {
                    return fail();
                }
                entries.forEach((key, entry) -> {
                    if (id == null || id.equals(key)) {
                        entry.putAll(tags);
                    }
                });
                return ok();
            case 6:
                Map<String, String> entry = entries.get(rest);
                if (entry == null) {
                    return fail();
                }
                StringBuilder out = new StringBuilder();
                entry.forEach((tag, value) -> out.append(tag).append(String.format("%02X", value.length() / 2)).append(value));
                return ok(hex(out.toString()));
            default:
                return fail();
        }
    }

    /** Tag (1 or more bytes) - length (1 byte, or 81 xx) - value records; a shorter tail is padding. */
    private static Map<String, String> tlv(byte[] d) {
        Map<String, String> tags = new LinkedHashMap<>();
        int i = 0;
        while (i + 2 <= d.length) {
            int start = i;
            if ((d[i++] & 0x1F) == 0x1F) {
                while ((d[i++] & 0x80) != 0) {
                    // the tag goes on
                }
            }
            String tag = ByteUtil.bytesToHex(Arrays.copyOfRange(d, start, i));
            int length = d[i++] & 0xFF;
            if (length == 0x81) {
                length = d[i++] & 0xFF;
            }
            tags.put(tag, ByteUtil.bytesToHex(Arrays.copyOfRange(d, i, Math.min(d.length, i + length))));
            i += length;
        }
        return tags;
    }

    // ---- card trades

    /**
     * amount (lv, ASCII), entry mode, capabilities (lv), trade mode, pinRef, encPan, map (lv each),
     * mcApp, two flags; then the unsigned form's key (lv) and 00 00, or the MAC'd form's fields and MAC.
     */
    private Reply startTrade(byte[] d) {
        int i = (d[0] & 0xFF) + 1;
        int mode = d[i++];
        i += (d[i] & 0xFF) + 2;
        for (int field = 0; field < 3; field++) {
            i += (d[i] & 0xFF) + 1;
        }
        i += 3;
        boolean unsigned = d.length - i == (d[i] & 0xFF) + 3;
        if (!unsigned && !macOk(d)) {
            return fail();
        }
        return beginTrade(mode);
    }

    /** Waits for a card until the request's timeout (its P2, in seconds). */
    private Reply beginTrade(int mode) {
        trade = new int[]{mode};
        tradeDeadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        return waitForCard(0);
    }

    /** The trade's result once a card allowed by its mode comes, busy meanwhile, a timeout at its end. */
    private Reply waitForCard(long waitMs) {
        long until = System.currentTimeMillis() + waitMs;
        while (true) {
            Object[] card = cards.poll();
            if (card != null && allowed((Integer) card[0])) {
                return tradeResult((Integer) card[0], (Card) card[1]);
            }
            long now = System.currentTimeMillis();
            if (now >= tradeDeadline) {
                trade = null;
                return new Reply(1, 0, new byte[0]);
            }
            if (card == null && now >= until) {
                return new Reply(0, BUSY, new byte[0]);
            }
            try {
                wait(Math.max(1, Math.min(until, tradeDeadline) - now));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Reply(0, BUSY, new byte[0]);
            }
        }
    }

    private boolean allowed(int entry) {
        switch (trade[0]) {
            case 1:
                return entry == INSERT;
            case 2:
                return entry == SWIPE || entry == BAD_SWIPE;
            case 5:
                return entry != TAP;
            case 7:
            case 14:
                return entry == TAP;
            default:
                return true;
        }
    }

    private Reply tradeResult(int entry, Card card) {
        if (entry == BAD_SWIPE) {
            return ok(b(0, 2), new byte[11]);
        }
        trade = null;
        if (entry == INSERT) {
            return ok(b(1, 0));
        }
        lastCard = card;
        if (entry == SWIPE && macReplies) {
            return macLayout(card);
        }
        return ok(b(entry, 0), lv(card.track1), lv(card.track2), lv(card.track3), lv("30"), lv(card.maskedPan()),
                lv(card.expiry()), lv(card.serviceCode()), lv(card.name()), lv(new byte[0]), lv(conf("ksn")), lv(new byte[0]));
    }

    /** Mode 1: track block (lv), pin block (12), PSAM id (8), POS id (10), track MAC (8), text fields, MAC (8). */
    private Reply macLayout(Card card) {
        byte[] track = card.track2.getBytes();
        Reply body = ok(b(0, 1), lv(track), new byte[12], conf("psamId"), conf("deviceSerial"), mac(macKey, track, track.length),
                lv("30"), lv(card.maskedPan()), lv(card.expiry()), lv(card.serviceCode()), lv(card.name()));
        byte[] mac = mac(macKey, body.data, body.data.length);
        if (breakMac) {
            mac[0] ^= 1;
            breakMac = false;
        }
        return ok(body.data, mac);
    }

    /** The PIN poll (10 70): data, then the card number's length and its digits (ASCII), then 00. */
    private Reply pollPin(byte[] d) {
        for (int n = 0; n + 2 <= d.length; n++) {
            if (d[d.length - 2 - n] == n) {
                pinPan = new String(d, d.length - 1 - n, n, StandardCharsets.US_ASCII);
                return pinResult(0);
            }
        }
        return fail();
    }

    /** Byte 0, the KSN (lv) and the PIN block (lv) once a PIN is entered; "go on" (P2 65) meanwhile. */
    private Reply pinResult(long waitMs) {
        long until = System.currentTimeMillis() + waitMs;
        for (long now; pin == null && (now = System.currentTimeMillis()) < until; ) {
            try {
                wait(until - now);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (pin == null) {
            return new Reply(0, GO_ON, new byte[0]);
        }
        String pan = pinPan;
        pinPan = null;
        return ok(b(0), lv(conf("ksn")), lv(pinBlock(pan)));
    }

    /** ISO format 0 PIN block of the PAN, under the work key. */
    private byte[] pinBlock(String pan) {
        String field = String.format("0%X%s", pin.length(), pin) + "F".repeat(14 - pin.length());
        byte[] pinField = hex(field);
        byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return des(workKey, pinField);
    }

    // ---- the stripe head and chip slot: "0x68" frames

    /** Reads the rest of a 0x68 frame (its first 68 read) and answers it; a broken frame is dropped. */
    private void serve68(InputStream in, OutputStream out) throws IOException {
        byte[] head = in.readNBytes(7);
        if (head.length < 7 || head[0] != 0x68 || head[1] != 0x68 || head[5] != 0x68) {
            return;
        }
        byte[] data = in.readNBytes((head[3] & 0xFF) | (head[4] & 0xFF) << 8);
        byte[] tail = in.readNBytes(2);
        if (tail.length == 2 && tail[1] == 0x16) {
            answer68(out, head[2] & 0xFF, head[6] & 0xFF, data);
        }
    }

    private synchronized void answer68(OutputStream out, int sequence, int command, byte[] d) throws IOException {
        if (!answering || !powered()) {
            return;
        }
        byte[] reply;
        if (command == Commands.CHECK_CARD[7]) {
            reply = b(slot != null ? 0x33 : 0);
        } else if (command == Commands.CARD_INSERTED[7]) {
            msrLink = out;
            msrSequence = sequence;
            send68(out, sequence, command, d.length > 0 ? b(d[0]) : b(0));
            Object[] waiting = cards.peek();
            if (waiting != null && ((Integer) waiting[0] == SWIPE || (Integer) waiting[0] == BAD_SWIPE)) {
                cards.poll();
                swipeOnHead((Card) waiting[1]);
            }
            return;
        } else if (command == Commands.ACTIVATE[7]) {
            msrLink = null;
            reply = b(1);
        } else if (command == Commands.CARD_DATA[7]) {
            reply = lastSwipe != null ? lastSwipe : b(0);
        } else if (command == Commands.CARD_STATUS[7]) {
            reply = b(slot != null ? 0x33 : 0, msrLink != null ? 1 : 0);
        } else if (command == Commands.RESET_CARD[7]) {
            reply = slot != null ? ok(b(2), conf("atr")).data : b(0);
        } else if (command == Commands.PDU_HEADER[7]) {
            reply = apdu(d);
        } else if (command == 0x58) {
            reply = config.getProperty("msrVersion").getBytes(StandardCharsets.US_ASCII);
        } else if (command == 0x57 && d.length >= 4) {
            msrKeys.put((d[0] & 0xFF) | (d[1] & 0xFF) << 8, Arrays.copyOfRange(d, 4, Math.min(d.length, 4 + (d[2] & 0xFF))));
            reply = b(0x90, 0);
        } else if (command == 0x56 && d.length >= 4) {
            byte[] key = msrKeys.getOrDefault((d[0] & 0xFF) | (d[1] & 0xFF) << 8, new byte[0]);
            reply = Arrays.copyOf(key, (d[2] & 0xFF) | (d[3] & 0xFF) << 8);
        } else if ((command == 0x60 || command == 0x59) && d.length >= 3) {
            reply = crypt(command, d);
        } else {
            return;
        }
        send68(out, sequence, command, reply);
    }

    /** The chip card's answer: a challenge (84) of Le random bytes, else instruction not supported. */
    private byte[] apdu(byte[] d) {
        if (slot == null) {
            return b(0x6F, 0);
        }
        if (d.length >= 5 && d[1] == (byte) 0x84) {
            return ok(random(d[4] & 0xFF), b(0x90, 0)).data;
        }
        return b(0x6D, 0);
    }

    /** enc (1) or dec (0), length, algorithm, data, then (command 60) an 8-byte key; 59 takes the last key loaded. */
    private byte[] crypt(int command, byte[] d) {
        int n = d[1] & 0xFF;
        byte[] data = Arrays.copyOf(Arrays.copyOfRange(d, 3, Math.min(d.length, 3 + n)), (n + 7) / 8 * 8);
        byte[] key = new byte[8];
        if (command == 0x60 && d.length >= 3 + n + 8) {
            key = Arrays.copyOfRange(d, 3 + n, 3 + n + 8);
        } else if (command == 0x59 && !msrKeys.isEmpty()) {
            key = Arrays.copyOf((byte[]) msrKeys.values().toArray()[msrKeys.size() - 1], 8);
        }
        return d[0] == 1 ? CryptoUtils.desEncrypt(key, data) : CryptoUtils.desDecrypt(key, data);
    }

    /** The swipe's frame (command 52, the arming sequence): x, the tracks' lengths, the tracks. */
    private void swipeOnHead(Card card) {
        byte[][] tracks = card == null ? new byte[3][0] : new byte[][]{card.track1.getBytes(), card.track2.getBytes(), card.track3.getBytes()};
        lastSwipe = ok(b(0, tracks[0].length, tracks[1].length, tracks[2].length), tracks[0], tracks[1], tracks[2]).data;
        try {
            send68(msrLink, msrSequence, 0x52, lastSwipe);
        } catch (IOException e) {
            // the host closed the link
        }
        msrLink = null;
    }

    private static void send68(OutputStream out, int sequence, int command, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(b(0x68, 0x68, 0x68, sequence, data.length, data.length >> 8, 0x68, command));
        frame.writeBytes(data);
        frame.writeBytes(b(0xB5, 0x16));
        out.write(frame.toByteArray());
        out.flush();
    }
}

package stubs.device;

import com.newland.mtypex.ChannelContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the receipt printer, a device: a 384-dot thermal printer that keeps its paper roll,
 * the printed text lines and each printed image (saved as PNG on request).
 * <ul>
 * <li>{@link #escCommand} takes the print commands that the built-in printer and the printer behind a
 * reader get in the reader's frames (1B.. settings, 1D + GBK text, a 1B1D2F raster header and then its
 * rows in 1D frames) and gives the reply's data: 00 00, or 00 10 on an error.</li>
 * <li>{@link #transfer} is the Newland printer module's channel: it answers the command frames of
 * com.newland.me.command.printer (code, answer code "00", result data).</li>
 * </ul>
 * Printing takes time, 4 ms a dot row: the printer is BUSY meanwhile and a new print waits for it.
 * A test can take its paper away or make it stop answering.
 */
public class StandInPrinter implements ChannelContext {

    public static final int PAPER_DOTS = 384;
    private static final int TEXT_ROWS = 24;
    private static final int ROW_MILLIS = 4;
    private static final Charset GBK = Charset.forName("GBK");

    private final List<String> lines = new ArrayList<>();
    private final List<BufferedImage> images = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();
    private boolean paper = true;
    private boolean answering = true;
    private long busyUntil;
    private boolean lastWasBitmap;
    private int rasterRowBytes;
    private int rasterRows;
    private ByteArrayOutputStream raster;

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized List<BufferedImage> images() {
        return new ArrayList<>(images);
    }

    /** A setting as the last command left it (density, lineSpace, font, wordStock, fed, or an ESC command's hex). */
    public synchronized Object setting(String name) {
        return settings.get(name);
    }

    public synchronized void setPaper(boolean paper) {
        this.paper = paper;
    }

    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Writes each printed image to dir as prefix-N.png. */
    public synchronized List<File> saveImages(File dir, String prefix) throws IOException {
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (BufferedImage image : images) {
            File file = new File(dir, prefix + "-" + (files.size() + 1) + ".png");
            ImageIO.write(image, "png", file);
            files.add(file);
        }
        return files;
    }

    // ---- the ESC commands of the built-in printer and the reader's printer

    public synchronized byte[] escCommand(byte[] cmd) {
        lastWasBitmap = false;
        String hex = hex(cmd);
        boolean ok = true;
        if (raster != null && cmd[0] == 0x1D) {
            raster.write(cmd, 1, cmd.length - 1);
            if (raster.size() >= rasterRowBytes * rasterRows) {
                ok = paper && raster.size() == rasterRowBytes * rasterRows
                        && addRows(raster.toByteArray(), 0, rasterRowBytes * 8, rasterRows, false);
                raster = null;
            }
        } else if (cmd[0] == 0x1D) {
            ok = paper;
            if (ok) {
                printText(new String(cmd, 1, cmd.length - 1, GBK));
            }
        } else if (hex.startsWith("1B1D2F") && cmd.length == 6) {
            rasterRowBytes = cmd[3] & 0xFF;
            rasterRows = (cmd[4] & 0xFF) | (cmd[5] & 0xFF) << 8;
            raster = new ByteArrayOutputStream();
        } else if (hex.equals("1B53")) {
            settings.clear();
            raster = null;
        } else if (hex.startsWith("1B1B33") && cmd.length == 4) {
            // line spacing: two decimal digits, BCD
            settings.put("lineSpace", (cmd[3] >> 4 & 0x0F) * 10 + (cmd[3] & 0x0F));
        } else if (hex.startsWith("1B1B64") && cmd.length == 4) {
            settings.merge("fed", cmd[3] & 0xFF, (a, b) -> (Integer) a + (Integer) b);
        } else if (cmd[0] == 0x1B && cmd.length <= 4) {
            settings.put(hex.substring(0, hex.length() - 2), hex.substring(hex.length() - 2));
        } else {
            ok = false;
        }
        return new byte[]{0x00, (byte) (ok ? 0x00 : 0x10)};
    }

    // ---- the Newland printer module's channel

    @Override
    public synchronized byte[] transfer(byte[] frame, long timeoutMillis) {
        if (!answering) {
            return null;
        }
        byte[] body = ChannelContext.unpack(frame);
        int code = (body[0] & 0xFF) << 8 | body[1] & 0xFF;
        byte[] p = Arrays.copyOfRange(body, 2, body.length);
        boolean bitmap = lastWasBitmap;
        lastWasBitmap = false;
        switch (code) {
            case 0x1A01:
                settings.clear();
                return answer(code, "00");
            case 0x1A02:
                return answer(code, "00", (byte) (!paper ? 2 : System.currentTimeMillis() < busyUntil ? 1 : 0));
            case 0x1A03:
                settings.merge("fed", (p[1] & 0xFF) << 8 | p[2] & 0xFF, (a, b) -> (Integer) a + (Integer) b);
                return answer(code, "00");
            case 0x1A04:
                settings.put("density", (int) p[0]);
                return answer(code, "00");
            case 0x1A05:
                settings.put("font", p[0] + "," + p[1] + "," + p[2]);
                return answer(code, "00");
            case 0x1A06:
                settings.put("lineSpace", (int) p[0]);
                return answer(code, "00");
            case 0x1A07:
                settings.put("wordStock", (int) p[0]);
                return answer(code, "00");
            case 0x1A08:
                return answer(code, "00", (byte) print(p[0], Arrays.copyOfRange(p, 1, p.length), bitmap));
            default:
                return answer(code, "07");
        }
    }

    /** Prints data of a type and gives the PrinterResult index: 0 done, 1 bad data, 2 no paper. */
    private int print(byte type, byte[] data, boolean continuesBitmap) {
        if (!paper) {
            return 2;
        }
        waitIdle();
        if (type == 90) {
            printText(new String(data, GBK));
        } else if (type == 77) {
            // a chunk of a bitmap: width, height and left offset in BCD, then the rows, 1 bit a dot
            int width = bcd(data, 0), height = bcd(data, 2), left = bcd(data, 4);
            if (data.length != 6 + height * ((width + 7) / 8)
                    || !addRows(Arrays.copyOfRange(data, 6, data.length), left, width, height, continuesBitmap)) {
                return 1;
            }
            lastWasBitmap = true;
        } else if (type == 74) {
            // a script: a line naming "path:<png file>" prints that image, any other line its text
            for (String line : new String(data, GBK).split("\n")) {
                int at = line.indexOf("path:");
                if (at < 0) {
                    printText(line);
                    continue;
                }
                try {
                    BufferedImage image = ImageIO.read(new File(line.substring(at + 5).trim()));
                    if (image == null || image.getWidth() > PAPER_DOTS) {
                        return 1;
                    }
                    addImage(image);
                } catch (IOException e) {
                    return 1;
                }
            }
        } else {
            return 1;
        }
        return 0;
    }

    private void printText(String text) {
        for (String line : text.replaceAll("[\r\n]+$", "").split("\r?\n")) {
            lines.add(line);
            feed(TEXT_ROWS);
        }
    }

    private boolean addRows(byte[] rows, int left, int width, int height, boolean continues) {
        if (left + width > PAPER_DOTS || width <= 0) {
            return false;
        }
        int rowBytes = (width + 7) / 8;
        BufferedImage last = continues && !images.isEmpty() ? images.remove(images.size() - 1) : null;
        int top = last == null ? 0 : last.getHeight();
        BufferedImage image = new BufferedImage(PAPER_DOTS, top + height, BufferedImage.TYPE_BYTE_BINARY);
        if (last != null) {
            image.getGraphics().drawImage(last, 0, 0, null);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < PAPER_DOTS; x++) {
                int c = x - left;
                boolean dot = c >= 0 && c < width && (rows[y * rowBytes + c / 8] >> (7 - c % 8) & 1) == 1;
                image.setRGB(x, top + y, dot ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        images.add(image);
        feed(height);
        return true;
    }

    private void addImage(BufferedImage source) {
        BufferedImage image = new BufferedImage(PAPER_DOTS, source.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        int left = (PAPER_DOTS - source.getWidth()) / 2;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < PAPER_DOTS; x++) {
                int c = x - left, rgb = c >= 0 && c < source.getWidth() ? source.getRGB(c, y) : -1;
                int grey = ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
                image.setRGB(x, y, (rgb >>> 24) > 127 && grey < 128 ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        images.add(image);
        feed(source.getHeight());
    }

    /** The paper moves on by rows: busy until they are printed. */
    private void feed(int rows) {
        busyUntil = Math.max(busyUntil, System.currentTimeMillis()) + rows * ROW_MILLIS;
    }

    private void waitIdle() {
        long wait;
        while ((wait = busyUntil - System.currentTimeMillis()) > 0) {
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static int bcd(byte[] data, int at) {
        return Integer.parseInt(hex(Arrays.copyOfRange(data, at, at + 2)));
    }

    private static byte[] answer(int code, String answerCode, byte... data) {
        byte[] body = new byte[4 + data.length];
        body[0] = (byte) (code >> 8);
        body[1] = (byte) code;
        body[2] = (byte) answerCode.charAt(0);
        body[3] = (byte) answerCode.charAt(1);
        System.arraycopy(data, 0, body, 4, data.length);
        return ChannelContext.pack(body);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}

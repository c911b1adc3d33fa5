package stubs.host;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.dspread.xnpos.QPOSService;

import java.io.Closeable;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.robolectric.RuntimeEnvironment;

import stubs.device.PhoneLinks;
import stubs.device.StandInReader;
import unnamed.CardTradeHandler;
import unnamed.KeyLoader;
import unnamed.MagneticCardReader;
import unnamed.OtgChannel;
import unnamed.PosCommandSender;
import unnamed.SerialPortManager;
import unnamed.PoweredUartChannel;
import unnamed.UsbDeviceFinder;
import unnamed.UsbDriverManager;
import unnamed.VoiceModem;
import unnamed.VposUart;

/**
 * The SDK example's card reader: the reader's link (PoweredUartChannel) connected to the stand-in reader,
 * a terminal-info query, a key load, a swipe trade and the PIN for its card, printing what the
 * app's listener receives;
 * then a terminal-info query over a tty link (VposUart, which switches the reader's power), the USB
 * OTG link and the audio-jack link, and a swipe on the magnetic reader (0x68 frames).
 */
final class ReaderExample {

    private ReaderExample() {
    }

    static void readCard() throws Exception {
        try (StandInReader reader = new StandInReader(0)) {
            // the serial port's setting pointed at the stand-in reader
            System.setProperty("serialport.url", reader.url());
            QPOSService pos = new QPOSService((name, values) ->
                    System.out.println("listener: " + name + " " + Arrays.deepToString(values)));
            PoweredUartChannel link = PoweredUartChannel.getInstance();
            System.out.println("reader connected: " + link.openLink() + " (" + reader.url() + ")");

            new PosCommandSender(pos).queryTerminalInfo(link, new byte[0], 5);

            LinkedHashMap<Integer, String[]> keys = new LinkedHashMap<>();
            keys.put(1, new String[]{"13", "A0000000030000", "0123456789ABCDEFFEDCBA9876543210"});
            new KeyLoader(pos).applyKeyMap(link, keys);

            // the card is swiped a moment after the trade starts: the reader answers busy till then
            StandInReader.Card card = new StandInReader.Card("B4761739001010010^STAND/IN CARD^2512201",
                    "4761739001010010=25122011143804489", "");
            later("card swiped", () -> reader.swipe(card));
            new CardTradeHandler(pos).startCardTrade(link, "150", 30, "", "", "", "", 0,
                    QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD, "", "0356", "");

            // the PIN for that card: the reader answers "go on" till the card holder types it
            later("PIN 1234 entered", () -> reader.enterPin("1234"));
            new CardTradeHandler(pos).pollPinResult(link, "4761739001010010", "");
            link.closeLink();
            otherLinks(reader, pos);
        }
    }

    private static void otherLinks(StandInReader reader, QPOSService pos) throws Exception {
        VposUart tty = VposUart.getInstance();
        tty.powerOn();
        System.out.println("tty link " + tty.getPath() + " open: " + tty.openLink() + ", reader powered: " + reader.powered());
        new PosCommandSender(pos).queryTerminalInfo(tty, new byte[0], 5);
        tty.closeLink();

        Context app = RuntimeEnvironment.getApplication();
        UsbDevice device = PhoneLinks.plugUsb(reader, true);
        System.out.println("USB readers: " + new UsbDeviceFinder().listDeviceSerials(app) + ", driver: "
                + UsbDriverManager.create().createDevice(device).getClass().getSimpleName());
        OtgChannel usb = OtgChannel.getInstance();
        usb.prepareLink(app);
        usb.setUsbDevice(device);
        System.out.println("USB link open: " + usb.openLink());
        new PosCommandSender(pos).queryTerminalInfo(usb, new byte[0], 5);
        usb.release();

        try (Closeable jack = PhoneLinks.plugAudio(reader)) {
            VoiceModem audio = VoiceModem.getInstance();
            System.out.println("audio-jack link open: " + audio.openLink());
            new PosCommandSender(pos).queryTerminalInfo(audio, new byte[0], 5);
            audio.closeLink();
        }

        try (Closeable clock = PhoneLinks.realClock()) {
            SerialPortManager stripe = SerialPortManager.getInstance();
            System.out.println("magnetic reader's port open: " + stripe.open());
            StandInReader.Card stripeCard = new StandInReader.Card("B5413330089020011^STRIPE/ONLY^2806101",
                    "5413330089020011=28061011234567890", "");
            later("card swiped on the magnetic reader", () -> reader.swipe(stripeCard));
            new MagneticCardReader(pos).startMagneticTrade(null, "", 10, "", "", "", "", 0,
                    QPOSService.CardTradeMode.ONLY_SWIPE_CARD, "", "", "");
            stripe.close();
        }
        tty.destroy();
        System.out.println("tty link released, reader powered: " + reader.powered());
    }

    /** What the card holder does at the reader, a second and a half later. */
    private static void later(String message, Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            System.out.println(message);
            action.run();
        }).start();
    }
}

package stubs.host;

import com.dspread.xnpos.QPOSService;

import java.util.Arrays;
import java.util.LinkedHashMap;

import stubs.device.StandInReader;
import unnamed.CardTradeHandler;
import unnamed.KeyLoader;
import unnamed.PosCommandSender;
import unnamed.UartChannel2;

/**
 * The SDK example's card reader: the reader's link (UartChannel2) connected to the stand-in reader,
 * a terminal-info query, a key load and a swipe trade, printing what the app's listener receives.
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
            UartChannel2 link = UartChannel2.getInstance();
            System.out.println("reader connected: " + link.c() + " (" + reader.url() + ")");

            new PosCommandSender(pos).queryTerminalInfo(link, new byte[0], 5);

            LinkedHashMap<Integer, String[]> keys = new LinkedHashMap<>();
            keys.put(1, new String[]{"13", "A0000000030000", "0123456789ABCDEFFEDCBA9876543210"});
            new KeyLoader(pos).applyKeyMap(link, keys);

            // the card is swiped a second after the trade starts: the reader answers busy till then
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                System.out.println("card swiped");
                reader.swipe(new StandInReader.Card("B4761739001010010^STAND/IN CARD^2512201",
                        "4761739001010010=25122011143804489", ""));
            }).start();
            new CardTradeHandler(pos).startCardTrade(link, "150", 30, "", "", "", "", 0,
                    QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD, "", "0356", "");
            link.d();
        }
    }
}

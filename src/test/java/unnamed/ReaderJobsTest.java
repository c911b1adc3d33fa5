/*
 * Runs the reader's jobs over PoweredUartChannel to a StandInReader found through the
 * serialport.url system property. The jobs are info queries, key loading and exchange, firmware
 * packets, EMV lists, settings, long data, PIN, tracks and card trades. Every job reports to the
 * listener of one QPOSService, which records callback names in arrival order and keeps the newest
 * values per name. The helpers got and all take a value out, so a later check can't pass on a
 * stale one. Card holder actions are either queued on the reader before a job or fired from a
 * thread after a delay while the job waits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.TradeService;
import com.dspread.xnpos.QPOSService.CardTradeMode;
import com.dspread.xnpos.QPOSService.DoTradeResult;
import com.dspread.xnpos.QPOSService.EMVDataOperation;
import com.dspread.xnpos.QPOSService.UpdateInformationResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.device.StandInReader;

/** The reader's jobs from their public calls, over PoweredUartChannel to the stand-in reader; results as the listener gets them. */
public class ReaderJobsTest {

    /**
     * One card serves for swipe, tap and insert; the tests check the masked PAN, expiry, service
     * code and name parsed from its track strings. ReaderLinksTest uses it too.
     */
    static final StandInReader.Card CARD = new StandInReader.Card("B4761739001010010^STAND/IN CARD^2512201",
            "4761739001010010=25122011143804489", "");

    private StandInReader reader;
    private PoweredUartChannel link;
    /**
     * Holds every callback name in arrival order, including names no test takes out; got keeps
     * only the latest values for each name.
     */
    private final List<String> names = new ArrayList<>();
    private final Map<String, Object[]> got = new HashMap<>();
    /**
     * Every job reports here, so a test reads a job's outcome from names and got after the job's
     * call returns.
     */
    private final QPOSService pos = new QPOSService((name, values) -> {
        names.add(name);
        got.put(name, values);
    });

    @Before
    public void connect() throws Exception {
        reader = new StandInReader(0);
        // serialport.url holds this test's reader before the link is opened.
        System.setProperty("serialport.url", reader.url());
        link = PoweredUartChannel.getInstance();
        assertTrue(link.openLink());
    }

    @After
    public void disconnect() throws Exception {
        // The link is closed before the reader, so each test starts on a link opened to its own
        // fresh reader.
        link.closeLink();
        reader.close();
        System.clearProperty("serialport.url");
    }

    private Object got(String name) {
        // When a job reported under another name, for example error in place of terminalInfo, the
        // failure lists the names seen. remove keeps a second lookup from finding the same value.
        assertTrue(name + " not in " + names, got.containsKey(name));
        return got.remove(name)[0];
    }

    /**
     * Like got, but returns every value of the callback, for results reported as several
     * arguments.
     */
    private Object[] all(String name) {
        assertTrue(name + " not in " + names, got.containsKey(name));
        return got.remove(name);
    }

    /** What the card holder does at the reader, ms later, while the library waits for it. */
    private static void later(int ms, Runnable action) {
        // Runs the action on its own thread after ms milliseconds, so the calling job is already
        // waiting when it happens. An interrupt drops the action silently.
        new Thread(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    private static String hex(String text) {
        return ByteUtil.bytesToHex(text.getBytes());
    }

    /** A trade of 100 with a 2-second timeout; its result (kind, card table), null if none. */
    private Object[] trade(CardTradeMode mode) {
        // Trades an amount of 100 with a 2-second timeout in the given mode. The assert below ties
        // the returned boolean to the outcome: false only for an ICC result, true for any other
        // kind and also when no tradeResult came at all.
        boolean notChip = new CardTradeHandler(pos).startCardTrade(link, "100", 2, "", "", "", "", 0, mode, "", "0356", "");
        Object[] result = got.remove("tradeResult");
        assertEquals(notChip, result == null || result[0] != DoTradeResult.ICC);
        return result;
    }

    @Test
    public void terminalAndDeviceInformation() {
        PosCommandSender sender = new PosCommandSender(pos);
        // Three queries report through the same terminalInfo callback, so each value is taken out
        // before the next query.
        sender.queryTerminalInfo(link, new byte[0], 5);
        assertEquals(hex("STAND-IN READER;FW 1.0.3;HW V2"), got("terminalInfo"));
        sender.queryDeviceSerial(link, new byte[0], 5);
        assertEquals("31323334353637383930", got("terminalInfo"));
        sender.queryDeviceStatus(link, new byte[0], 5);
        assertEquals("57010000", got("terminalInfo"));
        sender.queryTerminalSerial(link, "", 5);
        assertEquals("5445524D30303031", got("terminalSerial"));
        // queryPosId both returns the id and reports it as posId.
        assertEquals("0A0B0C0D", sender.queryPosId(link));
        assertEquals("0A0B0C0D", got("posId"));
        sender.queryReaderInfo(link, "", 5);
        assertEquals(Arrays.asList(1, "TMK01", "0123456789ABCDEF"), Arrays.asList(all("readerInfo")));
        // Indexes 32 and 5 hold data. Index 7 holds none and reports null through dataByIndex, not
        // an error.
        sender.queryDataByIndex(link, 32);
        assertEquals("00112233", got("dataByIndex"));
        sender.queryDataByIndex(link, 5);
        assertEquals("CAFE", got("dataByIndex"));
        sender.queryDataByIndex(link, 7);
        assertNull(got("dataByIndex"));
        // The table form fills and returns the Hashtable passed in, with code true and the same
        // content hex as the callback form.
        Hashtable<String, Object> table = sender.queryTerminalInfoTable(link, new byte[0], 5, new Hashtable<>());
        assertEquals(true, table.get("code"));
        assertEquals(hex("STAND-IN READER;FW 1.0.3;HW V2"), table.get("content"));

        PosCommandHandler handler = new PosCommandHandler(pos);
        handler.readDeviceStatus(link, 5);
        assertEquals(true, got("deviceStatus"));
        handler.readCardData(link, 5);
        assertEquals(false, got("cardData"));
        // customCommand reports three values: success, the data bytes after the first hex byte,
        // and 5.
        handler.sendAndParseResponse(link, "05AABBCC", 5);
        assertEquals(Arrays.asList(true, "AABBCC", 5), Arrays.asList(all("customCommand")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keysDeviceInfoAndActivation() {
        String rid = "A000000003";
        // RIDs in the key map are padded to 14 hex digits; entry 3 below uses a two-digit RID and
        // is refused.
        String rid14 = rid + "0000";
        String key = "0123456789ABCDEFFEDCBA9876543210";
        StringBuilder longKey = new StringBuilder();
        // 17 groups of 8 bytes make a 136-byte key, which the existing comment below says went to
        // the reader in two APDUs.
        for (int i = 0; i < 17; i++) {
            longKey.append("00112233445566").append(String.format("%02X", i));
        }
        LinkedHashMap<Integer, String[]> map = new LinkedHashMap<>();
        map.put(1, new String[]{"13", rid14, key});
        map.put(2, new String[]{"15", rid14, longKey.toString()});
        KeyLoader loader = new KeyLoader(pos);
        loader.applyKeyMap(link, map);
        LinkedHashMap<Integer, String> loaded = (LinkedHashMap<Integer, String>) got("keysLoaded");
        // keysLoaded maps each map index to a hex string: 16 digits for the type-13 entry, 8 for
        // the type-15 entry.
        assertEquals(16, loaded.get(1).length());
        assertEquals(8, loaded.get(2).length());
        // The reader files each key under its type followed by the padded RID.
        assertEquals(key, ByteUtil.bytesToHex(reader.key("13" + rid14)));
        // the type-15 key went in two APDUs (P1 05, then 01) and was joined again
        assertEquals(longKey.toString(), ByteUtil.bytesToHex(reader.key("15" + rid14)));
        // computeKeyMap must give the same per-index strings that applyKeyMap reported, for the
        // unchanged map.
        assertEquals(loaded, loader.computeKeyMap(link, map));
        map.put(3, new String[]{"13", "A0", key});
        // With the bad entry added, applying the map reports INPUT_INVALID_FORMAT through error.
        loader.applyKeyMap(link, map);
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, got("error"));

        PosCommandSender sender = new PosCommandSender(pos);
        sender.updateWorkAndTransferKeys(link, ByteUtil.hexToBytes(key), ByteUtil.hexToBytes(key), 5);
        assertEquals(UpdateInformationResult.UPDATE_SUCCESS, got("updateResult"));
        sender.updateMasterKey(link, "00000001", 5);
        // updateMasterKey reports keyExchange with true and a table whose random is 32 hex digits.
        Object[] master = all("keyExchange");
        assertEquals(true, master[0]);
        assertEquals(32, ((Hashtable<String, String>) master[1]).get("random").length());
        // The exchange runs in steps that feed each other. RN1 from the first step goes into
        // continueKeyExchange, whose answer holds RN2, and only then does completion succeed.
        sender.beginKeyExchange(link, "", 5);
        Hashtable<String, String> step1 = (Hashtable<String, String>) all("keyExchange")[1];
        assertEquals("0A0B0C0D", step1.get("POSID"));
        assertEquals(16, step1.get("RN1").length());
        sender.continueKeyExchange(link, step1.get("RN1"), 5);
        assertEquals(16, ((Hashtable<String, String>) all("keyExchange")[1]).get("RN2").length());
        sender.completeKeyExchange(link, "00", 5);
        assertEquals(true, got("keyExchange"));
        // A second completion of the same exchange is refused.
        sender.completeKeyExchange(link, "00", 5);
        assertEquals(false, got("keyExchange"));
        // The random key reply comes split into length, key and check-value-length fields; the key
        // is 32 hex digits long.
        sender.queryRandomKey(link, "", 5);
        HashMap<String, String> random = (HashMap<String, String>) got("randomKey");
        assertEquals("0010", random.get("randomKeyLen"));
        assertEquals(32, random.get("randomKey").length());
        assertEquals("04", random.get("randomKeyCheckValueLen"));

        // deviceInfo reports success, a KSN, a 64-digit hex value and 2.
        loader.readDeviceInfo(link);
        assertEquals(Arrays.asList(true, "FFFF9876543210E00001",
                "A1B8646FD32A75D1F357E9948A4A6AD85E2190DA712C34D507B79852C5E56F37", 2), Arrays.asList(all("deviceInfo")));
        loader.activateDevice(link);
        assertEquals(true, got("activated"));
        // After activation, the status reply differs from the one in terminalAndDeviceInformation
        // only in its third byte.
        sender.queryDeviceStatus(link, new byte[0], 5);
        assertEquals("57010100", got("terminalInfo"));
    }

    private static byte[] image(int size, boolean goodCrc) {
        // Fills size bytes with 0x5A and writes the CRC-32 of all but the last four bytes into
        // those four, most significant byte first. For size 512 the CRC covers bytes 0 to 507 and
        // lands in bytes 508 to 511. With goodCrc false, one is added to the CRC so the check
        // fails.
        byte[] image = new byte[size];
        Arrays.fill(image, (byte) 0x5A);
        CRC32 crc = new CRC32();
        crc.update(image, 0, size - 4);
        long value = goodCrc ? crc.getValue() : crc.getValue() + 1;
        for (int i = 0; i < 4; i++) {
            image[size - 1 - i] = (byte) (value >> (8 * i));
        }
        return image;
    }

    @Test
    public void firmwareUpdateResults() {
        PosCommandSender sender = new PosCommandSender(pos);
        // 512 and 256 bytes with a matching CRC pass the size check, and only the CRC decides the
        // outcome.
        sender.sendFirmwarePackets(link, image(512, true));
        assertEquals(UpdateInformationResult.UPDATE_SUCCESS, got("updateResult"));
        sender.sendFirmwarePackets(link, image(256, false));
        assertEquals(UpdateInformationResult.UPDATE_FAIL, got("updateResult"));
        // 1280 bytes with a good CRC are still refused, as a packet-length error.
        sender.sendFirmwarePackets(link, image(1280, true));
        assertEquals(UpdateInformationResult.UPDATE_PACKET_LEN_ERROR, got("updateResult"));
        // a stray block ahead of the image puts every later block out of order
        link.sendCommand(new CommandFrame(0x40, 0, 10, new byte[66]));
        assertNotNull(link.receiveResult(10));
        sender.sendFirmwarePackets(link, image(256, true));
        assertEquals(UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR, got("updateResult"));
        // 100 zero bytes are reported as INPUT_INVALID_FORMAT through error, not as an update
        // result.
        sender.sendFirmwarePackets(link, new byte[100]);
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, got("error"));
    }

    @Test
    public void emvApplicationLists() {
        PosCommandSender sender = new PosCommandSender(pos);
        // Entries are TLV strings. The 9F06 tag holds the AID, which getEmv and Delete take as the
        // key.
        String visa = "9F0607A00000000310109F1B0400001000";
        String master = "9F0607A0000000041010";
        // Clearing first leaves the list holding only what this test adds.
        sender.runEmvDataOperation(link, EMVDataOperation.Clear, "");
        assertEquals(true, got("emvOperation"));
        sender.runEmvDataOperation(link, EMVDataOperation.Add, visa);
        sender.runEmvDataOperation(link, EMVDataOperation.Add, master);
        // Only the second Add's outcome is checked, since emvOperation keeps only the latest
        // value.
        assertEquals(true, got("emvOperation"));
        sender.runEmvDataOperation(link, EMVDataOperation.AttainList, "");
        // The list is a count byte, then each AID with its length byte before it: 02, then 07 and
        // seven AID bytes for each entry.
        assertEquals("0207A000000003101007A0000000041010", got("emvData"));
        sender.runEmvDataOperation(link, EMVDataOperation.getEmv, "A0000000031010");
        assertEquals(visa, got("emvData"));
        // checkEmvTagZero reads false until setEmvFlag(update, true), and true after it.
        sender.checkEmvTagZero(link, EMVDataOperation.getEmv, "A0000000031010");
        assertEquals(false, got("floorLimitZero"));
        sender.setEmvFlag(link, EMVDataOperation.update, true);
        assertEquals(true, got("emvOperation"));
        sender.checkEmvTagZero(link, EMVDataOperation.getEmv, "A0000000031010");
        assertEquals(true, got("floorLimitZero"));
        sender.runEmvDataOperation(link, EMVDataOperation.Delete, "A0000000041010");
        assertEquals(true, got("emvOperation"));
        // Deleting an AID that is already gone reports false.
        sender.runEmvDataOperation(link, EMVDataOperation.Delete, "A0000000041010");
        assertEquals(false, got("emvOperation"));
        sender.runEmvDataOperation(link, EMVDataOperation.Add, "9F0607A0000000651010");
        sender.runEmvDataOperation(link, EMVDataOperation.Delete, "A0000000651010");
        // the reader lists the two deleted entries' slots empty; they are left out and not counted
        sender.runEmvDataOperation(link, EMVDataOperation.AttainList, "");
        assertEquals("0107A0000000031010", got("emvData"));
        // the second table is a list of its own
        sender.runEmvDataOperationUpper(link, EMVDataOperation.Add, master.toLowerCase());
        assertEquals(true, got("emvOperation2"));
        sender.runEmvDataOperationUpper(link, EMVDataOperation.AttainList, "");
        assertEquals("0107A0000000041010", got("emvData"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void configurationLongDataPinTracksAndEncryptedData() {
        PosCommandSender sender = new PosCommandSender(pos);
        // The ten fields land in setting 10F2 after two leading zero bytes; the replace only
        // removes the space in the expected hex.
        sender.writeConfigFields(link, "01", "02", "03", "04", "05", "06", "07", "08", "09", "0A");
        assertEquals(true, got("configWritten"));
        assertEquals("0000010203040506070809 0A".replace(" ", ""), ByteUtil.bytesToHex(reader.setting("10F2")));
        sender.setCardReaderEnabled(link, "00", 5);
        assertEquals(true, got("cardReaderEnabled"));
        sender.setTerminalSwitch(link, "01", 5);
        assertEquals(true, got("terminalSwitch"));
        // updateTwoStage stores its second argument in setting 2100.
        sender.updateTwoStage(link, "01", "02", 5);
        assertEquals(true, got("deviceSetting"));
        assertEquals("02", ByteUtil.bytesToHex(reader.setting("2100")));
        sender.queryTerminalData(link, "", 5);
        assertEquals(Arrays.asList(true, "MERCHANT 3G SALES"), Arrays.asList(all("terminalData")));
        sender.queryTerminalString(link, "", 5);
        assertEquals(Arrays.asList(true, "0102030405"), Arrays.asList(all("terminalString")));

        // 700 bytes go in three chunks, each after the first carrying the 8 bytes the last reply gave
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The arguments 1 and 2 pick where the reader stores the data, here setting 0102. The
        // reported longData is 16 hex digits, and the reader must hold all 700 bytes back in
        // order.
        sender.sendLongData(link, 1, 2, 0, ByteUtil.bytesToHex(data), 5);
        assertEquals(16, ((String) got("longData")).length());
        assertEquals(ByteUtil.bytesToHex(data), ByteUtil.bytesToHex(reader.setting("0102")));

        // Before any trade or PIN, the PIN status is false and reading the tracks reports
        // BAD_SWIPE.
        sender.queryPinStatus(link, "", 5);
        assertEquals(false, got("pinStatus"));
        sender.readTrackData(link, 5);
        assertEquals(DoTradeResult.BAD_SWIPE, got("tradeResult"));
        reader.swipe(CARD);
        trade(CardTradeMode.SWIPE_TAP_INSERT_CARD);
        // After a swipe trade and a PIN entry, both the PIN status and the PIN block read succeed.
        reader.enterPin("1234");
        sender.queryPinStatus(link, "", 5);
        assertEquals(true, got("pinStatus"));
        sender.readPinBlock(link, "", 5);
        Hashtable<String, String> pin = (Hashtable<String, String>) got("pinBlock");
        assertEquals("FFFF9876543210E00001", pin.get("pinKsn"));
        assertEquals(16, pin.get("pinBlock").length());
        sender.readTrackData(link, 5);
        // encTrack2 here is the plain track text, where the trade result gave it hex-encoded.
        Hashtable<String, String> tracks = (Hashtable<String, String>) all("tradeResult")[1];
        assertEquals("4761739001010010=25122011143804489", tracks.get("encTrack2"));
        sender.queryEncryptedData(link, "3132333435", 5);
        assertEquals(16, ((String) all("encryptedData")[1]).length());
        // KeyLoader reports the track as hex together with its length in characters: 16 + 1 + 17 =
        // 34.
        new KeyLoader(pos).readCardData(link, "1E");
        assertEquals(Arrays.asList(true, hex("4761739001010010=25122011143804489"), 34),
                Arrays.asList(all("cardTrackData")));
        new PosCommandHandler(pos).readCardData(link, 5);
        // PosCommandHandler's card read gives success, the KSN, the track hex and 1.
        assertEquals(Arrays.asList(true, "FFFF9876543210E00001", hex("4761739001010010=25122011143804489"), 1),
                Arrays.asList(all("cardData")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void thePinIsPolledUntilTheCardHolderEntersIt() {
        reader.swipe(CARD);
        trade(CardTradeMode.SWIPE_TAP_INSERT_CARD);
        // The PIN arrives 300 ms in, so pollPinResult must keep asking until the reader has it.
        later(300, () -> reader.enterPin("1234"));
        new CardTradeHandler(pos).pollPinResult(link, "4761739001010010", "");
        Hashtable<String, String> polled = (Hashtable<String, String>) got("pinBlock");
        assertEquals("FFFF9876543210E00001", polled.get("pinKsn"));
        new PosCommandSender(pos).readPinBlock(link, "", 5); // the same card's PIN block, by 10 71
        // The polled block and the one read directly must be the same.
        assertEquals(((Hashtable<String, String>) got("pinBlock")).get("pinBlock"), polled.get("pinBlock"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cardTradeResults() {
        reader.swipe(CARD);
        Object[] result = trade(CardTradeMode.SWIPE_TAP_INSERT_CARD);
        // waitingForCard is reported while the trade waits for the card, before its result.
        assertTrue(names.contains("waitingForCard"));
        assertEquals(DoTradeResult.MCR, result[0]);
        Hashtable<String, String> card = (Hashtable<String, String>) result[1];
        // The PAN is masked to its first six and last four digits.
        assertEquals("476173******0010", card.get("maskedPAN"));
        assertEquals("2512", card.get("expiryDate"));
        assertEquals("201", card.get("serviceCode"));
        assertEquals("STAND/IN CARD", card.get("cardholderName"));
        assertEquals(hex("4761739001010010=25122011143804489"), card.get("encTrack2"));
        assertEquals("FFFF9876543210E00001", card.get("trackksn"));

        reader.insert(CARD);
        // A chip card makes startCardTrade return false, which trade checks against the ICC kind.
        assertEquals(DoTradeResult.ICC, trade(CardTradeMode.SWIPE_TAP_INSERT_CARD)[0]);
        // a swipe doesn't count where only a tap is allowed
        reader.swipe(CARD);
        reader.tap(CARD);
        result = trade(CardTradeMode.ONLY_TAP_CARD);
        assertEquals(DoTradeResult.NFC_ONLINE, result[0]);
        assertEquals("476173******0010", ((Hashtable<String, String>) result[1]).get("maskedPAN"));

        // a bad swipe: reported, and the reader waits (busy) for the card swiped again later
        reader.badSwipe();
        later(400, () -> reader.swipe(CARD));
        names.clear();
        // A bad swipe reports a first tradeResult. The trade keeps waiting within its 5 seconds
        // and reports the later good swipe too, so got holds MCR at the end.
        assertTrue(new CardTradeHandler(pos).startCardTrade(link, "100", 5, "", "", "", "", 0,
                CardTradeMode.ONLY_SWIPE_CARD, "", "", ""));
        assertEquals(Arrays.asList("waitingForCard", "tradeResult", "tradeResult"), names);
        assertEquals(DoTradeResult.MCR, got("tradeResult"));
        // the same through the device facade, which the handler reports to alike
        reader.badSwipe();
        later(400, () -> reader.swipe(CARD));
        names.clear();
        // Built on TradeService, the handler reports both results the same way, but waitingForCard
        // doesn't appear among the names.
        assertTrue(new CardTradeHandler(new TradeService(pos)).startCardTrade(link, "100", 5, "", "", "", "", 0,
                CardTradeMode.ONLY_SWIPE_CARD, "", "", ""));
        assertEquals(Arrays.asList("tradeResult", "tradeResult"), names);
        assertEquals(DoTradeResult.MCR, got("tradeResult"));

        // no card before the trade's timeout
        assertNull(trade(CardTradeMode.SWIPE_TAP_INSERT_CARD));
        assertEquals(QPOSService.Error.TIMEOUT, got("error"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tradeMacs() {
        // MAC'd replies add posId, psamId and a trackblock (22 followed by the track hex) to the
        // card table.
        reader.replyWithMac(true);
        reader.swipe(CARD);
        Object[] result = trade(CardTradeMode.ONLY_SWIPE_CARD);
        Hashtable<String, String> card = (Hashtable<String, String>) result[1];
        assertEquals("31323334353637383930", card.get("posId"));
        assertEquals("5053414D30303031", card.get("psamId"));
        assertEquals("476173******0010", card.get("maskedPAN"));
        assertEquals("22" + hex("4761739001010010=25122011143804489"), card.get("trackblock"));
        reader.swipe(CARD);
        // The same MAC'd swipe through TradeService gives the same masked PAN.
        assertTrue(new CardTradeHandler(new TradeService(pos)).startCardTrade(link, "100", 2, "", "", "", "", 0,
                CardTradeMode.ONLY_SWIPE_CARD, "", "0356", ""));
        assertEquals("476173******0010", ((Hashtable<String, String>) all("tradeResult")[1]).get("maskedPAN"));

        // A broken reply MAC ends the trade with MAC_ERROR and no tradeResult.
        reader.breakNextMac();
        reader.swipe(CARD);
        assertNull(trade(CardTradeMode.ONLY_SWIPE_CARD));
        assertEquals(QPOSService.Error.MAC_ERROR, got("error"));

        // a request MAC'd under another key than the reader's is refused
        reader.macKey(ByteUtil.hexToBytes("0123456789ABCDEF"));
        reader.swipe(CARD);
        assertNull(trade(CardTradeMode.ONLY_SWIPE_CARD));
        // The refused request shows up as TIMEOUT, not as MAC_ERROR.
        assertEquals(QPOSService.Error.TIMEOUT, got("error"));
    }

    @Test
    public void replyInPartsAndNoReply() {
        PosCommandSender sender = new PosCommandSender(pos);
        // Replies arrive in 8-byte parts, and the link must join them before the info can match.
        reader.partSize(8);
        sender.queryTerminalInfo(link, new byte[0], 5);
        assertEquals(hex("STAND-IN READER;FW 1.0.3;HW V2"), got("terminalInfo"));
        // With the reader silent and a timeout of 0, the job reports CMD_TIMEOUT and never
        // terminalInfo.
        reader.answering(false);
        sender.queryDeviceStatus(link, new byte[0], 0);
        assertEquals(QPOSService.Error.CMD_TIMEOUT, got("error"));
        assertFalse(got.containsKey("terminalInfo"));
    }

    @Test
    public void amountInputWaitsForTheApp() {
        // The listener answers each callback from a new thread, confirming or cancelling as
        // confirm[0] says. waitForAmount blocks until one of those calls, returning true on
        // confirm and false on cancel. The one-slot array lets the listener reach the AmountInput
        // that is built around it.
        boolean[] confirm = {true};
        AmountInput[] input = new AmountInput[1];
        input[0] = new AmountInput(new QPOSService((name, values) -> new Thread(() -> {
            if (confirm[0]) {
                input[0].confirmAmount();
            } else {
                input[0].cancelWait();
            }
        }).start()));
        assertTrue(input[0].waitForAmount());
        confirm[0] = false;
        assertFalse(input[0].waitForAmount());
    }
}

package com.dspread.xnpos;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import unnamed.CommandFrame;
import unnamed.FrameParser;

/**
 * The card reader's facade: the library's command classes check each reply here and hand each
 * result to it, and it hands the result on to the app's listener, named, with its values.
 */
public class QPOSService {

    /** Gets each result the reader's commands give, and each error. */
    public interface Listener {
        void onResult(String name, Object... values);
    }

    public enum Error {INPUT_INVALID_FORMAT, APDU_ERROR, TIMEOUT, MAC_ERROR, CMD_TIMEOUT}

    public enum UpdateInformationResult {UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR}

    public enum DoTradeResult {ICC, MCR, NONE, BAD_SWIPE, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED}

    public enum TransactionResult {DEVICE_ERROR}

    public enum EMVDataOperation {Clear, Add, Delete, AttainList, update, getEmv}

    public enum CardTradeMode {
        ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_TAP_INSERT_CARD, UNALLOWED_LOW_TRADE, SWIPE_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD, ONLY_TAP_CARD_QF, SWIPE_TAP_INSERT_CARD_NOTUP
    }

    public enum DoTradeMode {CHECK_CARD_NO_IPNUT_PIN, IS_DEBIT_OR_CREDIT}

    private final Listener listener;
    private boolean tradeFlag;
    private boolean tradeSent;

    public QPOSService(Listener listener) {
        this.listener = listener;
    }

    private void report(String name, Object... values) {
        listener.onResult(name, values);
    }

    /** Whether a reply came and is a whole frame; if not, reports CMD_TIMEOUT and gives false. */
    public boolean a(FrameParser reply) {
        if (reply != null && reply.isValid()) {
            return true;
        }
        a(Error.CMD_TIMEOUT);
        return false;
    }

    /** Same check, the error written to the table under "error". */
    public boolean a(FrameParser reply, Hashtable<String, Object> result) {
        if (reply != null && reply.isValid()) {
            return true;
        }
        result.put("error", Error.CMD_TIMEOUT);
        return false;
    }

    /** The reader asked to go on (reply status 65, 66 or 82): continues and gives its next reply. */
    public FrameParser c(ReaderTransport link) {
        link.sendCommand(new CommandFrame(0x22, 0, 0, 30));
        return link.receiveResult(30);
    }

    /** Whether a trade goes on: until the reader ends it, as nothing in the library cancels one. */
    public boolean C() {
        return true;
    }

    /** The trade's request was sent: the reader waits for a card. */
    public void aQ() {
        report("waitingForCard");
    }

    /** The kind of chip card inserted (1 or 2). */
    public void c(int iccType) {
        report("iccType", iccType);
    }

    /** The trade's key (hex): none is set. */
    public String t() {
        return "";
    }

    /** The trade's session data (hex): none is set. */
    public String e() {
        return "";
    }

    /** The trade's terminal data (hex): none is set. */
    public String y() {
        return "";
    }

    /** The trade's extra data (hex): none is set. */
    public String ae() {
        return "";
    }

    /** Whether the trade goes online only: no. */
    public boolean ad() {
        return false;
    }

    /** The trade's mode: none chosen. */
    public DoTradeMode W() {
        return null;
    }

    /** A one-shot trade flag, cleared by c(false) once sent. */
    public boolean w() {
        return tradeFlag;
    }

    public void c(boolean flag) {
        tradeFlag = flag;
    }

    /** Whether a trade was sent before (d(true) after each). */
    public boolean x() {
        return tradeSent;
    }

    public void d(boolean sent) {
        tradeSent = sent;
    }

    public void requestSetAmount() {
        report("requestSetAmount");
    }

    public void a(Error error) {
        report("error", error);
    }

    public void a(TransactionResult result) {
        report("transactionResult", result);
    }

    public void a(DoTradeResult result, Hashtable<String, String> card) {
        report("tradeResult", result, card);
    }

    public void a(HashMap<String, String> randomKey) {
        report("randomKey", randomKey);
    }

    public void a(boolean ok, Hashtable<String, Object> result) {
        report("deviceSetting", ok, result);
    }

    public void a(boolean ok, String hex) {
        report("terminalString", ok, hex);
    }

    public void a(boolean ok, String hex, int command) {
        report("customCommand", ok, hex, command);
    }

    public void a(boolean ok, String ksn, String hex, int type) {
        report("cardData", ok, ksn, hex, type);
    }

    public void a(int first, int second, int third, String secondText, String firstText, String date, int timeout) {
        report("firmwareUpdated", first, second, third, secondText, firstText, date, timeout);
    }

    public void b(UpdateInformationResult result) {
        report("updateResult", result);
    }

    public void b(boolean ok, String hex, int trackLength) {
        report("cardTrackData", ok, hex, trackLength);
    }

    public void b(boolean ok, String ksn, String publicKey, int productId) {
        report("deviceInfo", ok, ksn, publicKey, productId);
    }

    public void b(int result, String keyName, String keyValue) {
        report("readerInfo", result, keyName, keyValue);
    }

    public void b(boolean ok, Hashtable<String, String> step) {
        report("keyExchange", ok, step);
    }

    public void b(boolean ok, String text) {
        report("terminalData", ok, text);
    }

    public void c(Hashtable<String, String> pin) {
        report("pinBlock", pin);
    }

    public void c(LinkedHashMap<Integer, String> keys) {
        report("keysLoaded", keys);
    }

    public void c(boolean ok, String hex) {
        report("encryptedData", ok, hex);
    }

    public void A(boolean ok) {
        report("terminalSwitch", ok);
    }

    public void B(boolean ok) {
        report("deviceStatus", ok);
    }

    public void E(boolean ok) {
        report("cardReaderEnabled", ok);
    }

    public void F(boolean ok) {
        report("configWritten", ok);
    }

    public void G(boolean ok) {
        report("emvOperation", ok);
    }

    public void H(boolean zero) {
        report("floorLimitZero", zero);
    }

    public void I(boolean ok) {
        report("emvOperation2", ok);
    }

    public void I(String hex) {
        report("longData", hex);
    }

    public void J(String hex) {
        report("terminalSerial", hex);
    }

    public void K(String posId) {
        report("posId", posId);
    }

    public void K(boolean ok) {
        report("activated", ok);
    }

    public void L(String hex) {
        report("dataByIndex", hex);
    }

    public void M(String hex) {
        report("emvData", hex);
    }

    public void N(String hex) {
        report("terminalInfo", hex);
    }

    public void z(boolean entered) {
        report("pinStatus", entered);
    }

    /** A frame the reader sent on its own: its mode, text and data (hex). */
    public void onMessage(int mode, String text, String hex) {
        report("message", mode, text, hex);
    }

    public void notifyBonding() {
        report("bonding");
    }

    public void notifyBonded() {
        report("bonded");
    }

    public void notifyBondFailed() {
        report("bondFailed");
    }

    public void notifyBondTimeout() {
        report("bondTimeout");
    }

    public void onBluetoothDiscoveryFinished() {
        report("discoveryFinished");
    }

    public void onBluetoothDeviceFound(BluetoothDevice device) {
        report("deviceFound", device);
    }

    /** The reader's link failed, or dropped. */
    public void onConnectFailed() {
        report("connectFailed");
    }

    /** The reader opened the link itself. */
    public void onRequestQposConnected() {
        report("connected");
    }

    /** The reader's link went down. */
    public void onRequestQposDisconnected() {
        report("disconnected");
    }
}

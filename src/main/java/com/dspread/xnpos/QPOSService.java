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
    public boolean checkReply(FrameParser reply) {
        if (reply != null && reply.isValid()) {
            return true;
        }
        onError(Error.CMD_TIMEOUT);
        return false;
    }

    /** Same check, the error written to the table under "error". */
    public boolean checkReply(FrameParser reply, Hashtable<String, Object> result) {
        if (reply != null && reply.isValid()) {
            return true;
        }
        result.put("error", Error.CMD_TIMEOUT);
        return false;
    }

    /** The reader asked to go on (reply status 65, 66 or 82): continues and gives its next reply. */
    public FrameParser continueCommand(ReaderTransport link) {
        link.sendCommand(new CommandFrame(0x22, 0, 0, 30));
        return link.receiveResult(30);
    }

    /** Whether a trade goes on: until the reader ends it, as nothing in the library cancels one. */
    public boolean isTrading() {
        return true;
    }

    /** The trade's request was sent: the reader waits for a card. */
    public void onWaitingForCard() {
        report("waitingForCard");
    }

    /** The kind of chip card inserted (1 or 2). */
    public void onIccType(int iccType) {
        report("iccType", iccType);
    }

    /** The trade's key (hex): none is set. */
    public String getTradeKey() {
        return "";
    }

    /** The trade's session data (hex): none is set. */
    public String getSessionData() {
        return "";
    }

    /** The trade's terminal data (hex): none is set. */
    public String getTerminalData() {
        return "";
    }

    /** The trade's extra data (hex): none is set. */
    public String getExtraData() {
        return "";
    }

    /** Whether the trade goes online only: no. */
    public boolean isOnlineOnly() {
        return false;
    }

    /** The trade's mode: none chosen. */
    public DoTradeMode getDoTradeMode() {
        return null;
    }

    /** A one-shot trade flag, cleared by setTradeFlag(false) once sent. */
    public boolean getTradeFlag() {
        return tradeFlag;
    }

    public void setTradeFlag(boolean flag) {
        tradeFlag = flag;
    }

    /** Whether a trade was sent before (setTradeSent(true) after each). */
    public boolean isTradeSent() {
        return tradeSent;
    }

    public void setTradeSent(boolean sent) {
        tradeSent = sent;
    }

    public void requestSetAmount() {
        report("requestSetAmount");
    }

    public void onError(Error error) {
        report("error", error);
    }

    public void onTransactionResult(TransactionResult result) {
        report("transactionResult", result);
    }

    public void onDoTradeResult(DoTradeResult result, Hashtable<String, String> card) {
        report("tradeResult", result, card);
    }

    public void onRandomKey(HashMap<String, String> randomKey) {
        report("randomKey", randomKey);
    }

    public void onDeviceSetting(boolean ok, Hashtable<String, Object> result) {
        report("deviceSetting", ok, result);
    }

    public void onTerminalString(boolean ok, String hex) {
        report("terminalString", ok, hex);
    }

    public void onCustomCommand(boolean ok, String hex, int command) {
        report("customCommand", ok, hex, command);
    }

    public void onCardData(boolean ok, String ksn, String hex, int type) {
        report("cardData", ok, ksn, hex, type);
    }

    public void onFirmwareUpdated(int first, int second, int third, String secondText, String firstText, String date, int timeout) {
        report("firmwareUpdated", first, second, third, secondText, firstText, date, timeout);
    }

    public void onUpdateResult(UpdateInformationResult result) {
        report("updateResult", result);
    }

    public void onCardTrackData(boolean ok, String hex, int trackLength) {
        report("cardTrackData", ok, hex, trackLength);
    }

    public void onDeviceInfo(boolean ok, String ksn, String publicKey, int productId) {
        report("deviceInfo", ok, ksn, publicKey, productId);
    }

    public void onReaderInfo(int result, String keyName, String keyValue) {
        report("readerInfo", result, keyName, keyValue);
    }

    public void onKeyExchange(boolean ok, Hashtable<String, String> step) {
        report("keyExchange", ok, step);
    }

    public void onTerminalData(boolean ok, String text) {
        report("terminalData", ok, text);
    }

    public void onPinBlock(Hashtable<String, String> pin) {
        report("pinBlock", pin);
    }

    public void onKeysLoaded(LinkedHashMap<Integer, String> keys) {
        report("keysLoaded", keys);
    }

    public void onEncryptedData(boolean ok, String hex) {
        report("encryptedData", ok, hex);
    }

    public void onTerminalSwitch(boolean ok) {
        report("terminalSwitch", ok);
    }

    public void onDeviceStatus(boolean ok) {
        report("deviceStatus", ok);
    }

    public void onCardReaderEnabled(boolean ok) {
        report("cardReaderEnabled", ok);
    }

    public void onConfigWritten(boolean ok) {
        report("configWritten", ok);
    }

    public void onEmvOperation(boolean ok) {
        report("emvOperation", ok);
    }

    public void onFloorLimitZero(boolean zero) {
        report("floorLimitZero", zero);
    }

    public void onEmvOperation2(boolean ok) {
        report("emvOperation2", ok);
    }

    public void onLongData(String hex) {
        report("longData", hex);
    }

    public void onTerminalSerial(String hex) {
        report("terminalSerial", hex);
    }

    public void onPosId(String posId) {
        report("posId", posId);
    }

    public void onActivated(boolean ok) {
        report("activated", ok);
    }

    public void onDataByIndex(String hex) {
        report("dataByIndex", hex);
    }

    public void onEmvData(String hex) {
        report("emvData", hex);
    }

    public void onTerminalInfo(String hex) {
        report("terminalInfo", hex);
    }

    public void onPinStatus(boolean entered) {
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

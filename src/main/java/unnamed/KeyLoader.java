/*
 * Sends commands to a card reader over a ReaderTransport and passes the results to the
 * QPOSService, either through its callbacks or as return values. Each operation builds a
 * CommandFrame, sends it, waits with receiveResult, and lets checkReply accept the reply before
 * reading any bytes from it. When checkReply rejects a reply, the method returns without making
 * any callback of its own. applyKeyMap and computeKeyMap load the same key entries with the same
 * checks and command layout: the first reports through onError and onKeysLoaded, the second
 * returns the map or null.
 */
package unnamed;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.QPOSService.Error;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyLoader {

    private QPOSService qposService;

    public KeyLoader(QPOSService service) {
        this.qposService = service;
    }

    /**
     * Loads every key entry on the device and reports the results (or the first error) to the service.
     */
    public void applyKeyMap(com.dspread.xnpos.ReaderTransport deviceParam, LinkedHashMap<Integer, String[]> paramMap) {
        // LinkedHashMap keeps the input order, so results come back keyed and ordered like
        // paramMap.
        LinkedHashMap<Integer, String> tempMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, String[]> entry : paramMap.entrySet()) {
            Integer tempKey = entry.getKey();
            AppLog.info("key: " + tempKey);
            String[] tempValue = entry.getValue();
            // Each value must be exactly {key type, rid, key data}; the first bad entry ends the
            // whole call.
            if (tempValue == null || tempValue.length != 3) {
                qposService.onError(Error.INPUT_INVALID_FORMAT);
                return;
            }
            String principalKeyType = tempValue[0];
            // The key type must be 2 characters and the rid 14. The key data must have an even
            // length, so it converts to whole bytes.
            if (principalKeyType == null || "".equals(principalKeyType) || principalKeyType.length() != 2) {
                qposService.onError(Error.INPUT_INVALID_FORMAT);
                return;
            }
            String rid = tempValue[1];
            if (rid == null || "".equals(rid) || rid.length() != 14) {
                qposService.onError(Error.INPUT_INVALID_FORMAT);
                return;
            }
            String publicKey = tempValue[2];
            if (publicKey == null || "".equals(publicKey) || publicKey.length() % 2 != 0) {
                qposService.onError(Error.INPUT_INVALID_FORMAT);
                return;
            }
            // Every command starts with type, rid and "80": 2 + 14 + 2 = 18 hex characters, which
            // is 9 bytes.
            String headStr = principalKeyType + rid + "80";
            // For FE the key data is appended directly, and the whole reply is stored, its last
            // two bytes included, with no status-word check.
            if ("FE".equals(principalKeyType)) {
                String str = headStr + publicKey;
                FrameParser responseIS = sendApdu(deviceParam, str);
                if (qposService.checkReply(responseIS)) {
                    String responseHex = ByteUtil.bytesToHex(responseIS.copyRange(0, responseIS.getLength()));
                    tempMap.put(tempKey, responseHex);
                } else {
                    return;
                }
            } else if ("13".equals(principalKeyType) || "14".equals(principalKeyType) || "80".equals(principalKeyType)) {
                // Key data must be a multiple of 16 hex characters (8 bytes). The length field is
                // the byte count: for 32 hex characters, intToBytes(16).
                if (publicKey == null || "".equals(publicKey) || publicKey.length() % 16 != 0) {
                    qposService.onError(Error.INPUT_INVALID_FORMAT);
                    return;
                }
                String str = headStr + "80FA0000" + ByteUtil.bytesToHex(ByteUtil.intToBytes(publicKey.length() / 2)) + publicKey;
                FrameParser responseIS = sendApdu(deviceParam, str);
                if (qposService.checkReply(responseIS)) {
                    // Assumes the reply holds at least two bytes. Everything before the last two
                    // is the data, and the last two form the status word.
                    String responseHex = ByteUtil.bytesToHex(responseIS.copyRange(0, responseIS.getLength() - 2));
                    String sw1w2 = ByteUtil.bytesToHex(responseIS.copyRange(responseIS.getLength() - 2, 2));
                    // Only status word 9000 counts as success here.
                    if ("9000".equals(sw1w2)) {
                        tempMap.put(tempKey, responseHex);
                    } else {
                        // On any other status, both onError and onKeysLoaded fire. The partial map
                        // carries this key's data with the status word appended.
                        qposService.onError(Error.APDU_ERROR);
                        tempMap.put(tempKey, responseHex + sw1w2);
                        qposService.onKeysLoaded(tempMap);
                        return;
                    }
                } else {
                    return;
                }
            } else if ("15".equals(principalKeyType)) {

                if (publicKey == null || "".equals(publicKey) || publicKey.length() % 16 != 0) {
                    qposService.onError(Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // 256 hex characters is 128 bytes per chunk. Example: 496 hex characters of key
                // data become 512 with the prefix, sent as two chunks of 128 bytes; 240 become 256
                // and go as one chunk.
                int remainder = 256;
                int offset = 0;
                int i = 0;
                String responseHex = "";
                String htempPublicKey = "0000000000000000";
                publicKey = htempPublicKey + publicKey;
                int publicKeyLength = publicKey.length();
                // the zero-prefixed data is sent in chunks of at most 256 hex chars; the first chunk uses P1 05
                while (publicKeyLength > 0) {
                    AppLog.info(">>>>>>>>>>>>>>>>>>>>>>>>>: " + i);
                    // Only the last chunk can be shorter than remainder.
                    int chunkLength = publicKeyLength > remainder ? remainder : publicKeyLength;
                    String sss = headStr + "80FA";
                    if (i == 0) {
                        sss = sss + "05";
                    } else {
                        sss = sss + "01";
                    }
                    sss = sss + "00";
                    String ss = publicKey.substring(offset, offset + chunkLength);
                    sss = sss + ByteUtil.bytesToHex(ByteUtil.intToBytes(chunkLength / 2)) + ss;
                    AppLog.debug(">>>>ssss:  " + ss.length());
                    AppLog.debug(">>>>str:  " + sss.length());
                    FrameParser responseIS = sendApdu(deviceParam, sss);
                    // Every chunk must return 9000. responseHex keeps only the latest chunk's
                    // data, so the check after the loop sees the final reply.
                    if (qposService.checkReply(responseIS)) {
                        responseHex = ByteUtil.bytesToHex(responseIS.copyRange(0, responseIS.getLength() - 2));
                        String sw1w2 = ByteUtil.bytesToHex(responseIS.copyRange(responseIS.getLength() - 2, 2));
                        if (!"9000".equals(sw1w2)) {
                            qposService.onError(Error.APDU_ERROR);
                            tempMap.put(tempKey, responseHex + sw1w2);
                            qposService.onKeysLoaded(tempMap);
                            return;
                        }
                    } else {
                        return;
                    }
                    publicKeyLength -= chunkLength;
                    offset += chunkLength;
                    i++;
                }
                AppLog.debug(">>>>res:  " + responseHex);

                // The final reply data must be exactly 16 hex characters (8 bytes). Only its first
                // 8 hex characters (4 bytes) are kept.
                if (responseHex == null || "".equals(responseHex) || responseHex.length() != 16) {
                    qposService.onError(Error.APDU_ERROR);
                    tempMap.put(tempKey, responseHex);
                    qposService.onKeysLoaded(tempMap);
                    return;
                }
                tempMap.put(tempKey, responseHex.substring(0, 8));

            } else {
                // Any key type other than FE, 13, 14, 80 or 15 rejects the whole call.
                qposService.onError(Error.INPUT_INVALID_FORMAT);
                return;
            }

        }
        // Reached only when every entry succeeded; an empty paramMap delivers an empty map.
        qposService.onKeysLoaded(tempMap);
    }


    /**
     * Same as applyKeyMap, but returns the results and returns null on any error.
     */
    public LinkedHashMap<Integer, String> computeKeyMap(com.dspread.xnpos.ReaderTransport deviceParam, LinkedHashMap<Integer, String[]> paramMap) {
        LinkedHashMap<Integer, String> tempMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, String[]> entry : paramMap.entrySet()) {
            Integer tempKey = entry.getKey();
            AppLog.info("key: " + tempKey);
            String[] tempValue = entry.getValue();
            // Each failure, including a non-9000 status, returns null, so results from earlier
            // entries are discarded.
            if (tempValue == null || tempValue.length != 3) {
                return null;
            }
            String principalKeyType = tempValue[0];
            if (principalKeyType == null || "".equals(principalKeyType) || principalKeyType.length() != 2) {
                return null;
            }
            String rid = tempValue[1];
            if (rid == null || "".equals(rid) || rid.length() != 14) {
                return null;
            }
            String publicKey = tempValue[2];
            if (publicKey == null || "".equals(publicKey) || publicKey.length() % 2 != 0) {
                return null;
            }
            String headStr = principalKeyType + rid + "80";
            if ("FE".equals(principalKeyType)) {
                String str = headStr + publicKey;
                FrameParser responseIS = sendApdu(deviceParam, str);
                if (qposService.checkReply(responseIS)) {
                    String responseHex = ByteUtil.bytesToHex(responseIS.copyRange(0, responseIS.getLength()));
                    tempMap.put(tempKey, responseHex);
                } else {
                    return null;
                }
            } else if ("13".equals(principalKeyType) || "14".equals(principalKeyType) || "80".equals(principalKeyType)) {
                if (publicKey == null || "".equals(publicKey) || publicKey.length() % 16 != 0) {
                    return null;
                }
                String str = headStr + "80FA0000" + ByteUtil.bytesToHex(ByteUtil.intToBytes(publicKey.length() / 2)) + publicKey;
                FrameParser responseIS = sendApdu(deviceParam, str);
                if (qposService.checkReply(responseIS)) {
                    String responseHex = ByteUtil.bytesToHex(responseIS.copyRange(0, responseIS.getLength() - 2));
                    String sw1w2 = ByteUtil.bytesToHex(responseIS.copyRange(responseIS.getLength() - 2, 2));
                    if ("9000".equals(sw1w2)) {
                        tempMap.put(tempKey, responseHex);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else if ("15".equals(principalKeyType)) {

                if (publicKey == null || "".equals(publicKey) || publicKey.length() % 16 != 0) {
                    return null;
                }
                int remainder = 256;
                int offset = 0;
                int i = 0;
                String responseHex = "";
                String htempPublicKey = "0000000000000000";
                publicKey = htempPublicKey + publicKey;
                int publicKeyLength = publicKey.length();
                // the zero-prefixed data is sent in chunks of at most 256 hex chars; the first chunk uses P1 05
                while (publicKeyLength > 0) {
                    AppLog.info(">>>>>>>>>>>>>>>>>>>>>>>>>: " + i);
                    int chunkLength = publicKeyLength > remainder ? remainder : publicKeyLength;
                    String sss = headStr + "80FA";
                    if (i == 0) {
                        sss = sss + "05";
                    } else {
                        sss = sss + "01";
                    }
                    sss = sss + "00";
                    String ss = publicKey.substring(offset, offset + chunkLength);
                    sss = sss + ByteUtil.bytesToHex(ByteUtil.intToBytes(chunkLength / 2)) + ss;
                    AppLog.debug(">>>>ssss:  " + ss.length());
                    AppLog.debug(">>>>str:  " + sss.length());
                    FrameParser responseIS = sendApdu(deviceParam, sss);
                    if (qposService.checkReply(responseIS)) {
                        responseHex = ByteUtil.bytesToHex(responseIS.copyRange(0, responseIS.getLength() - 2));
                        String sw1w2 = ByteUtil.bytesToHex(responseIS.copyRange(responseIS.getLength() - 2, 2));
                        if (!"9000".equals(sw1w2)) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    publicKeyLength -= chunkLength;
                    offset += chunkLength;
                    i++;
                }
                AppLog.debug(">>>>res:  " + responseHex);

                if (responseHex == null || "".equals(responseHex) || responseHex.length() != 16) {
                    return null;
                }
                tempMap.put(tempKey, responseHex.substring(0, 8));

            } else {
                return null;
            }

        }
        // Complete map, or empty for an empty paramMap.
        return tempMap;
    }


    /**
     * Converts the hex string to bytes and sends it as one frame. The same value, 10, goes into
     * the frame and into the receiveResult wait.
     */
    private FrameParser sendApdu(com.dspread.xnpos.ReaderTransport deviceParam, String apduHeadstr) {

        byte[] data = ByteUtil.hexToBytes(apduHeadstr);
        CommandFrame commandFrame = new CommandFrame(22, 192, 10, data);
        deviceParam.sendCommand(commandFrame);
        FrameParser responseIS = deviceParam.receiveResult(10);
        return responseIS;
    }

    public void readCardData(com.dspread.xnpos.ReaderTransport deviceParam, String timeoutS) {
        // timeoutS is hex and is sent as the frame payload.
        byte[] timeoutData = ByteUtil.hexToBytes(timeoutS);
        CommandFrame commandFrame = new CommandFrame(22, 112, 30, timeoutData);
        deviceParam.sendCommand(commandFrame);
        FrameParser responseIS = deviceParam.receiveResult(30);

        if (!qposService.checkReply(responseIS))
            return;

        // Byte 0 is the card type; 0 means no card data. Otherwise byte 1 gives trackLength and
        // byte 2 gives the data length.
        byte cardHit = responseIS.byteAt(0);
        int cardtype = ByteUtil.bytesToInt(new byte[]{cardHit});
        if (cardtype == 0) {
            qposService.onCardTrackData(false, null, 0);
        } else {
            byte[] cardRandomFactor = new byte[]{responseIS.byteAt(1)};
            int trackLength = ByteUtil.bytesToInt(cardRandomFactor);
            byte[] keyIndex = new byte[]{responseIS.byteAt(2)};
            int cardTrackdataLen = ByteUtil.bytesToInt(keyIndex);

            // Type 17 adds 255 to both lengths, and type 18 adds 255 to the data length only.
            // Example: type 18 with byte 2 reading 10 copies 265 bytes starting at offset 3.
            if (cardtype == 17) {
                trackLength = trackLength + 255;
                cardTrackdataLen = cardTrackdataLen + 255;
            } else if (cardtype == 18) {
                cardTrackdataLen = cardTrackdataLen + 255;
            }

            byte[] cardTrackdata = responseIS.copyRange(3, cardTrackdataLen);
            String cardTrackdataStr = ByteUtil.bytesToHex(cardTrackdata);
            qposService.onCardTrackData(true, cardTrackdataStr, trackLength);
        }
    }

    /**
     * Same reply layout as readCardData, but the track data comes back as hex. Null means a
     * rejected reply or card type 0, and types 17 and 18 both add 255 to the data length. The
     * timeout argument is used both in the frame and for the wait.
     */
    public String sendApduReturningData(com.dspread.xnpos.ReaderTransport deviceParam, String apduHeadstr, int timeout) {
        byte[] data = ByteUtil.hexToBytes(apduHeadstr);

        CommandFrame commandFrame = new CommandFrame(22, 112, timeout, data);
        deviceParam.sendCommand(commandFrame);
        FrameParser responseIS = deviceParam.receiveResult(timeout);

        if (!qposService.checkReply(responseIS)) {
            return null;
        }

        byte cardHit = responseIS.byteAt(0);
        int cardtype = ByteUtil.bytesToInt(new byte[]{cardHit});
        if (cardtype == 0) {
            return null;
        } else {
            byte[] cardRandomFactor = new byte[]{responseIS.byteAt(1)};
            ByteUtil.bytesToInt(cardRandomFactor);
            byte[] keyIndex = new byte[]{responseIS.byteAt(2)};
            int cardTrackdataLen = ByteUtil.bytesToInt(keyIndex);

            if (cardtype == 17) {
                cardTrackdataLen = cardTrackdataLen + 255;
            } else if (cardtype == 18) {
                cardTrackdataLen = cardTrackdataLen + 255;
            }

            byte[] cardTrackdata = responseIS.copyRange(3, cardTrackdataLen);
            String cardTrackdataStr = ByteUtil.bytesToHex(cardTrackdata);
            AppLog.debug("sendApdu ----3");
            return cardTrackdataStr;
        }
    }


    /**
     * The frame carries no payload. onActivated(true) fires only for an accepted reply; this
     * method reports nothing on rejection.
     */
    public void activateDevice(com.dspread.xnpos.ReaderTransport deviceParam) {
        CommandFrame commandFrame = new CommandFrame(22, 128, 10);
        deviceParam.sendCommand(commandFrame);
        FrameParser responseIS = deviceParam.receiveResult(10);
        if (!qposService.checkReply(responseIS))
            return;

        qposService.onActivated(true);
    }

    public void readDeviceInfo(com.dspread.xnpos.ReaderTransport deviceParam) {
        CommandFrame commandFrame = new CommandFrame(22, 96, 30);
        deviceParam.sendCommand(commandFrame);
        FrameParser responseIS = deviceParam.receiveResult(30);

        if (!qposService.checkReply(responseIS))
            return;
        byte cardHit = responseIS.byteAt(0);

        // Byte 0 equal to 0 reports no device info.
        if (cardHit == 0) {
            qposService.onDeviceInfo(false, null, null, 0);
        } else {
            // copyRange takes an offset and a length, so bytes 1 to 10 become a 20-character hex
            // string.
            byte[] headerRandomFactor = responseIS.copyRange(1, 10);
            String ksnStr = ByteUtil.bytesToHex(headerRandomFactor);
            byte productID = responseIS.byteAt(11);
            byte publicKeyID = responseIS.byteAt(12);

            // Byte 12 gives the key length. The 0xFF mask keeps values 128 to 255 positive: 0x80
            // copies 128 bytes starting at offset 13.
            byte[] publicKeyData = responseIS.copyRange(13, publicKeyID & 0xFF);
            String publicKeyDataStr = ByteUtil.bytesToHex(publicKeyData);

            qposService.onDeviceInfo(true, ksnStr, publicKeyDataStr, productID);
        }
    }
}

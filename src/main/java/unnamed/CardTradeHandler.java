/*
 * Drives a card reader through trade, card-check and PIN exchanges. The build methods pack
 * length-prefixed fields into a byte request, send it through ReaderTransport and return the reply
 * frame, and most of them append an 8-byte MAC from ApduBuffer.computeMac. handleCardResponse and
 * buildSwipeResultTable then fetch follow-up frames, retry bad swipes and dispatch on the entry
 * and mode bytes to parsers that walk the frame field by field. Those parsers hand a string table
 * to onDoTradeResult, or, for one swipe layout, return it. Callbacks go to posService or
 * deviceHandler, whichever the constructor set. encryMode, c0Flag and c2Flag carry state from one
 * call to the next, and the trade builders read and update posService's trade flag and trade-sent
 * state.
 */
package unnamed;

import com.dspread.xnpos.DspFingerPrint;
import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.TradeService;
import com.dspread.xnpos.ReaderTransport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Builds card-trade, card-check and PIN requests, sends them over a ReaderTransport and decodes the
 * replies. In a reply, byte 0 gives the entry kind (1 for ICC, 3 to 5 for NFC), byte 1 the status
 * or mode (2 for bad swipe, 3 for NONE), and the first field length starts at byte 2.
 */
public class CardTradeHandler {

  /**
   * Fixed wait for the PIN exchange. buildPinCommand uses it as both the command timeout and the
   * receive wait, whatever the caller passes.
   */
  private static final int PIN_TIMEOUT_SECONDS = 60;
  /**
   * Hex byte appended after the text in every PIN request that buildPinCommand builds.
   */
  private static final String SEPARATOR_HEX = "00";

  private final byte[] cmdBuffer = new byte[8];

  private QPOSService posService;
  /**
   * Mode byte (byte 1) of the last decoded card reply. handleCardResponse and
   * buildSwipeResultTable store it before dispatching. parseCardResultGeneric and
   * parseCardResultFull then pass it to ByteUtil.parseResponse for the trailing bytes, so it must
   * be set before those parsers run.
   */
  private int encryMode = 0;
  /**
   * Set to 1 by parseCardResultFull when it meets a C0 block. This class never resets it, so it
   * keeps that value for every later frame parsed on the same instance.
   */
  private int c0Flag = 0;
  /**
   * Set to 1 by parseCardResultFull when it meets a C2 block. Like c0Flag it is never reset here,
   * and nfcLog is published only when both flags are 1.
   */
  private int c2Flag = 0;
  /**
   * Callback target used in place of posService when the instance was built from a TradeService.
   */
  private TradeService deviceHandler;

  /**
   * Each constructor sets one of posService and deviceHandler and leaves the other null.
   * startCardTrade, handleCardResponse and the card results it parses check which one is set,
   * while most other methods call posService directly.
   */
  public CardTradeHandler(QPOSService posService) {
    this.posService = posService;
  }

  public CardTradeHandler(TradeService deviceHandler) {
    this.deviceHandler = deviceHandler;
  }

  /**
   * Sends the full trade request, the layout with session, terminal, online-flag and extra fields
   * and a trailing MAC, and returns handleCardResponse's verdict on the reply. Every posService
   * lookup on this path is null-checked, so an instance built from a TradeService can use it.
   */
  public boolean startCardTrade(
      ReaderTransport transport,
      String amountHex,
      int timeoutSeconds,
      String terminalCapabilities,
      String pinRef,
      String encryptedPan,
      String mapData,
      int mcApp,
      QPOSService.CardTradeMode cardTradeMode,
      String posIdentity,
      String extraInput,
      String configSwipe) {

    FrameParser frame =
        this.buildTradeCommandFull(
            transport,
            amountHex,
            timeoutSeconds,
            terminalCapabilities,
            pinRef,
            encryptedPan,
            mapData,
            mcApp,
            cardTradeMode,
            posIdentity,
            extraInput,
            configSwipe);

    return this.handleCardResponse(transport, frame);
  }

  /**
   * Same flow as startCardTrade, but with the DSP request layout, which has no trade key, session,
   * terminal, online or extra fields. buildDspTradeCommand reads the trade mode and flags from
   * posService without a null check, so this path needs the QPOSService constructor.
   */
  public boolean startDspCardTrade(
      ReaderTransport transport,
      String amountHex,
      int timeoutSeconds,
      String terminalCapabilities,
      String pinRef,
      String encryptedPan,
      String mapData,
      int mcApp,
      DspFingerPrint.DspCardTradeMode cardTradeMode,
      String posIdentity,
      String extraInput,
      String configSwipe) {

    FrameParser frame =
        this.buildDspTradeCommand(
            transport,
            amountHex,
            timeoutSeconds,
            terminalCapabilities,
            pinRef,
            encryptedPan,
            mapData,
            mcApp,
            cardTradeMode,
            posIdentity,
            extraInput,
            configSwipe);

    return this.handleCardResponse(transport, frame);
  }

  /**
   * Sends the short trade request, which has no MAC, and decodes the reply into a table instead of
   * a boolean. Callers read "result", "code" and, where present, "DoTradeResult" and "content".
   * Several outcomes still go out only through posService callbacks. The whole path calls
   * posService directly.
   */
  public Hashtable<String, Object> pollCardResult(
      ReaderTransport transport,
      String amountHex,
      int timeoutSeconds,
      String terminalCapabilities,
      String pinRef,
      String encryptedPan,
      String mapData,
      int mcApp,
      QPOSService.CardTradeMode cardTradeMode) {

    FrameParser frame =
        this.buildTradeCommand(
            transport,
            amountHex,
            timeoutSeconds,
            terminalCapabilities,
            pinRef,
            encryptedPan,
            mapData,
            mcApp,
            cardTradeMode);

    return this.buildSwipeResultTable(transport, frame);
  }

  /**
   * "result" ends true when decoding stops on an error, on card data or on a NONE report. It ends
   * false for an ICC entry, or when the bad-swipe loop stops because isTrading() turned false.
   * "code" is set true here only for an ICC entry or by parseSwipeCardOk. The two-argument
   * checkReply receives the same table. An empty frame returns a table with no keys at all.
   */
  private Hashtable<String, Object> buildSwipeResultTable(
      ReaderTransport transport, FrameParser frame) {
    Hashtable<String, Object> result = new Hashtable<>();
    // Starts false, so every early return reports no card data unless a later branch sets it.
    result.put("code", Boolean.valueOf(false));

    if (!this.posService.checkReply(frame, result)) {
      result.put("result", Boolean.valueOf(true));
      return result;
    }

    // P2 values 66 and 65 mark replies that have a follow-up frame. Each is followed at most once,
    // 66 before 65, and each new frame must pass checkReply before it is used.
    if (frame.getP2() == 66) {
      frame = this.posService.continueCommand(transport);

      if (!this.posService.checkReply(frame, result)) {
        result.put("result", Boolean.valueOf(true));
        return result;
      }
    }

    if (frame.getP2() == 65) {
      frame = this.posService.continueCommand(transport);

      if (!this.posService.checkReply(frame, result)) {
        result.put("result", Boolean.valueOf(true));
        return result;
      }
    }

    // Any nonzero P1 after the follow-ups is reported as TIMEOUT, whatever its value. The value
    // itself is only logged.
    if (frame.getP1() != 0) {
      AppLog.debug("uc.result() error = " + ByteUtil.bytesToHex(new byte[]{(byte) frame.getP1()}));
      this.posService.onError(QPOSService.Error.TIMEOUT);
      result.put("result", Boolean.valueOf(true));
      return result;
    }

    ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength()));
    AppLog.debug("poll card result:" + result);

    // Byte 0 equal to 1 is an ICC entry: nothing is parsed, and the caller sees DoTradeResult ICC
    // with "code" true and "result" false. This method tests byte 0 only against 1, so NFC entry
    // kinds 3 to 5 fall through and are reported as MCR.
    if (frame.copyRange(0, 1)[0] == 1) {
      result.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
      result.put("code", Boolean.valueOf(true));
      result.put("result", Boolean.valueOf(false));
      return result;
    }

    // Each pass with byte 1 equal to 2 reports BAD_SWIPE, requests again with a 30-second wait,
    // and repeats while posService.isTrading() is true. When isTrading() turns false, "result" is false.
    do {
      // Any byte 1 other than 2 leaves the loop through one of the returns in this branch. The
      // retry at the bottom of the body therefore runs only for bad swipes.
      if (frame.copyRange(1, 1)[0] != 2) {
        if (frame.getP1() == 0) {
          if (frame.copyRange(0, 1)[0] == 1) {
            result.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
            result.put("code", Boolean.valueOf(true));
            result.put("result", Boolean.valueOf(false));
            return result;
          }

          // Byte 1 equal to 3 means no card. parseCardResultGeneric still walks the frame and
          // reports NONE with whatever fields it holds, and the table only says decoding ended.
          if (frame.copyRange(1, 1)[0] == 3) {
            this.parseCardResultGeneric(QPOSService.DoTradeResult.NONE, frame);
            result.put("result", Boolean.valueOf(true));
            return result;
          }

          AppLog.debug("uc.getBytes(1, 1)[0] error = " + ByteUtil.bytesToHex(frame.copyRange(1, 1)));

          if (frame != null && frame.getLength() != 0) {
            // The mode byte is stored before dispatch. Modes 1, 17 and 23 carry a trailing MAC and
            // go to parseCardResultWithMac, and mode 32 goes to parseCardResultHh. Any other mode
            // uses the layout of parseSwipeCardOk. For example, byte 1 equal to 17 selects the MAC
            // check.
            this.encryMode = frame.copyRange(1, 1)[0];
            AppLog.debug(">>>encryMode: " + this.encryMode);

            int encode = this.encryMode;
            switch (encode) {
              case 1:
              case 17:
              case 23:
                  this.parseCardResultWithMac(QPOSService.DoTradeResult.MCR, frame);
                  break;

              case 32:
                  this.parseCardResultHh(QPOSService.DoTradeResult.MCR, frame);
                  break;

              default:
                  result.put("result", Boolean.valueOf(true));
                  // Only this branch returns card data in a table. parseSwipeCardOk builds its own
                  // table, which replaces the one filled so far.
                  return this.parseSwipeCardOk(QPOSService.DoTradeResult.MCR, frame);
            }

            // For modes 1, 17, 23 and 32, the card data has already gone to onDoTradeResult, or
            // MAC_ERROR has gone to onError. The table therefore only reports that decoding ended.
            result.put("result", Boolean.valueOf(true));
            return result;
          }

          // An empty frame with P1 equal to 0 yields an empty table, so callers cannot assume
          // "result" is present.
          return new Hashtable<>();
        }

        AppLog.debug("uc.result() error = " + ByteUtil.bytesToHex(new byte[]{(byte) frame.getP1()}));
        this.posService.onError(QPOSService.Error.TIMEOUT);
        result.put("result", Boolean.valueOf(true));
        return result;
      }

      this.parseCardResultGeneric(QPOSService.DoTradeResult.BAD_SWIPE, frame);
      transport.sendCommand(new CommandFrame(34, 0, 0, 30));
      frame = transport.receiveResult(30);

      // A failed check ends the retry with "result" true. Otherwise the new frame goes back
      // through the P1, ICC, NONE and mode tests at the top of the loop, provided isTrading()
      // still returns true.
      if (!this.posService.checkReply(frame, result)) {
        result.put("result", Boolean.valueOf(true));
        return result;
      }
    } while (this.posService.isTrading());

    result.put("result", Boolean.valueOf(false));
    return result;
  }

  /**
   * Sends the check request that carries a key byte taken from mapData, and returns
   * handleCardResponse's verdict. buildRandomCommand calls posService directly and takes the bytes
   * of data and seedBackData without a null check, so both must be non-null.
   */
  public boolean requestCardCheck(
      int dataLength,
      String data,
      String seedMaskData,
      String seedBackData,
      int timeoutSeconds,
      String mapData,
      ReaderTransport transport) {
    FrameParser frame =
        this.buildRandomCommand(
            dataLength, data, seedMaskData, seedBackData, timeoutSeconds, mapData, transport);
    return this.handleCardResponse(transport, frame);
  }

  /**
   * Same as requestCardCheck, but the request has no key byte and is one byte shorter. The reply
   * is handled the same way.
   */
  public boolean requestCardCheckShort(
      int dataLength,
      String data,
      String seedMaskData,
      String seedBackData,
      int timeoutSeconds,
      ReaderTransport transport) {
    FrameParser frame =
        this.buildRandomCommandShort(
            dataLength, data, seedMaskData, seedBackData, timeoutSeconds, transport);
    return this.handleCardResponse(transport, frame);
  }

  /**
   * Decodes a trade reply and its follow-up frames. Returns false when an ICC entry was seen, or
   * when the bad-swipe loop stops because posService.isTrading() returned false. Every other outcome,
   * errors included, returns true. It uses posService or deviceHandler, whichever the constructor
   * set.
   */
  protected boolean handleCardResponse(ReaderTransport transport, FrameParser frame) {
    boolean status;

    if (posService != null) {
      // A frame that fails checkReply ends handling at once with true, and no trade result is
      // reported by this method.
      status = this.posService.checkReply(frame);
    } else {
      status = this.deviceHandler.checkReply(frame);
    }

    if (!status) {
      return true;
    } else {
      // Follow-up frames are fetched for P2 values 66, 82 and 65, in that order and at most once
      // each. Each new frame must pass checkReply or handling ends with true. A frame whose P2 is
      // none of these is used as it is.
      if (frame.getP2() == 66) {
        if (posService != null) {
          frame = this.posService.continueCommand(transport);
          status = this.posService.checkReply(frame);
        } else {
          frame = this.deviceHandler.continueCommand(transport);
          status = this.deviceHandler.checkReply(frame);
        }

        if (!status) {
          return true;
        }
      }

      if (frame.getP2() == 82) {
        if (posService != null) {
          frame = this.posService.continueCommand(transport);
          status = this.posService.checkReply(frame);
        } else {
          frame = this.deviceHandler.continueCommand(transport);
          status = this.deviceHandler.checkReply(frame);
        }

        if (!status) {
          return true;
        }
      }

      if (frame.getP2() == 65) {
        if (posService != null) {
          frame = this.posService.continueCommand(transport);
          status = this.posService.checkReply(frame);
        } else {
          frame = this.deviceHandler.continueCommand(transport);
          status = this.deviceHandler.checkReply(frame);
        }

        if (!status) {
          return true;
        }
      }

      if (frame.getP1() == 0) {
        QPOSService.DoTradeResult tradeResult = QPOSService.DoTradeResult.MCR;
        int encode;

        // An empty payload ends handling with true. Unless P2 is 32, posService, when set, is told
        // DEVICE_ERROR. With only deviceHandler set, nothing is reported.
        if (frame.getLength() == 0) {
          if (frame.getP2() != 32) {
            ByteUtil.parseResponse(0, new byte[0]);
            if (this.posService != null) {
              this.posService.onTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
            }
          }

          return true;
        }

        ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength()));

        // Byte 0 equal to 1 means ICC. When posService is set, byte 1 values 4 and 5 are passed as
        // onIccType(1) and onIccType(2) before ICC is reported. With only deviceHandler, this first check returns
        // false without reporting anything.
        if (frame.copyRange(0, 1)[0] == 1) {
          if (this.posService != null) {
            if (frame.copyRange(1, 1)[0] == 4) {
              this.posService.onIccType(1);
            } else if (frame.copyRange(1, 1)[0] == 5) {
              this.posService.onIccType(2);
            }

            this.posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
          }

          return false;
        }

        // The entry kind picks the result type: 3 gives NFC_ONLINE, 4 NFC_OFFLINE and 5
        // NFC_DECLINED, and anything else keeps MCR. For example, byte 0 equal to 2 with mode 32
        // is reported as MCR by parseCardResultHh.
        if (frame.copyRange(0, 1)[0] == 3) {
          tradeResult = QPOSService.DoTradeResult.NFC_ONLINE;
        } else if (frame.copyRange(0, 1)[0] == 4) {
          tradeResult = QPOSService.DoTradeResult.NFC_OFFLINE;
        } else if (frame.copyRange(0, 1)[0] == 5) {
          tradeResult = QPOSService.DoTradeResult.NFC_DECLINED;
        }

        // bad swipe: ask the device to read again while the service allows it
        while (frame.copyRange(1, 1)[0] == 2 && frame.copyRange(0, 1)[0] < 3) {
          // The loop condition also needs byte 0 below 3, so an NFC entry whose byte 1 is 2 skips
          // the retry and is parsed by mode below. Each pass reports BAD_SWIPE and sends command
          // 34 with a 30-second wait, which is also the receive timeout. A failed checkReply ends
          // handling with true, and isTrading() turning false ends it with false.
          this.parseCardResultGeneric(QPOSService.DoTradeResult.BAD_SWIPE, frame);
          transport.sendCommand(new CommandFrame(34, 0, 0, 30));
          frame = transport.receiveResult(30);

          if (this.posService != null) {
            if (!this.posService.checkReply(frame)) {
              return true;
            }
          } else if (!this.deviceHandler.checkReply(frame)) {
            return true;
          }

          if (this.posService != null ? !this.posService.isTrading() : !this.deviceHandler.isTrading()) {
            return false;
          }
        }

        // From here on the tests run on the latest frame, which after retries is a fresh reply, so
        // P1, ICC and the entry kind are checked again. Unlike the first ICC test, this one also
        // notifies deviceHandler.
        if (frame.getP1() != 0) {
          AppLog.debug("uc.result() error = " + ByteUtil.bytesToHex(new byte[]
              {(byte) frame.getP1()}));
          if (this.posService != null) {
            this.posService.onError(QPOSService.Error.TIMEOUT);
          } else if (this.deviceHandler != null) {
            this.deviceHandler.onError(TradeService.Error.TIMEOUT);
          }

          return true;
        }

        if (frame.copyRange(0, 1)[0] == 1) {
          if (this.posService != null) {
            if (frame.copyRange(1, 1)[0] == 4) {
              this.posService.onIccType(1);
            } else if (frame.copyRange(1, 1)[0] == 5) {
              this.posService.onIccType(2);
            }

            this.posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
          } else {
            this.deviceHandler.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
          }

          return false;
        }

        // The entry kind is recomputed because a retried frame can carry a different byte 0 than
        // the first one.
        if (frame.copyRange(0, 1)[0] == 3) {
          tradeResult = QPOSService.DoTradeResult.NFC_ONLINE;
        } else if (frame.copyRange(0, 1)[0] == 4) {
          tradeResult = QPOSService.DoTradeResult.NFC_OFFLINE;
        } else if (frame.copyRange(0, 1)[0] == 5) {
          tradeResult = QPOSService.DoTradeResult.NFC_DECLINED;
        }

        // Byte 1 equal to 3 reports NONE through parseCardResultGeneric, which reads the frame
        // with its default layout and ends handling with true.
        if (frame.copyRange(1, 1)[0] == 3) {
          this.parseCardResultGeneric(QPOSService.DoTradeResult.NONE, frame);
          return true;
        }

        // Dispatch follows the same mode rules as buildSwipeResultTable, except that other modes
        // go to parseCardResultGeneric, which reports through the callback. The entry kind chosen
        // above is passed on: mode 32 with byte 0 equal to 3 reports NFC_ONLINE through
        // parseCardResultHh.
        this.encryMode = frame.copyRange(1, 1)[0];
        encode = this.encryMode;
        switch (encode) {
          case 1:
          case 17:
          case 23:
              this.parseCardResultWithMac(tradeResult, frame);
              break;

          case 32:
              this.parseCardResultHh(tradeResult, frame);
              break;

          default:
              this.parseCardResultGeneric(tradeResult, frame);
        }

        return true;
      } else {
        // A nonzero P1 on the first usable frame goes to whichever handler is set as TIMEOUT, and
        // handling ends with true.
        AppLog.debug("uc.result() error = " + ByteUtil.bytesToHex(new byte[]{(byte) frame.getP1()}));
        if (this.posService != null) {
          this.posService.onError(QPOSService.Error.TIMEOUT);
        } else if (this.deviceHandler != null) {
          this.deviceHandler.onError(TradeService.Error.TIMEOUT);
        }

        return true;
      }
    }
  }

  /**
   * Parses a mode-32 reply. Byte 2 gives the length L of a block starting at byte 3, whose last 4
   * bytes are the track random number and whose other L-4 bytes are the track block. Then come
   * posID (10 bytes), psamID (8), a MAC block (8), a length-prefixed PIN block and five
   * length-prefixed text fields. With L = 20, the track block is bytes 3 to 18, the random number
   * bytes 19 to 22, and posID starts at byte 23.
   */
  private void parseCardResultHh(QPOSService.DoTradeResult result, FrameParser
      frame) {
    AppLog.debug("doCheckCardResult_hh");
    Hashtable<String, String> data = new Hashtable<>();
    int countLen = frame.getLength();
    int len = ByteUtil.bytesToInt(new byte[]{frame.byteAt(2)});
    String trackblock = ByteUtil.bytesToHex(frame.copyRange(3, len - 4));
    int index = 3 + len;
    String trackRandomNumber = ByteUtil.bytesToHex(frame.copyRange(index - 4, 4));
    String posID = ByteUtil.bytesToHex(frame.copyRange(index, 10));
    index += 10;
    String psamID = ByteUtil.bytesToHex(frame.copyRange(index, 8));
    index += 8;
    String macblock = ByteUtil.bytesToHex(frame.copyRange(index, 8));
    index += 8;
    int pinLen = ByteUtil.bytesToInt(new byte[]{frame.byteAt(index++)});
    String pinblock = ByteUtil.bytesToHex(frame.copyRange(index, pinLen));
    index += pinLen;
    // Each text field is one length byte followed by that many bytes, turned into a String with
    // the platform default charset.
    int formatIDLen = frame.byteAt(index++);
    String formatID = new String(frame.copyRange(index, formatIDLen));
    index += formatIDLen;
    int maskedPANLen = frame.byteAt(index++);
    String maskedPAN = new String(frame.copyRange(index, maskedPANLen));
    index += maskedPANLen;
    int expiryDateLen = frame.byteAt(index++);
    String expiryDate = new String(frame.copyRange(index, expiryDateLen));
    index += expiryDateLen;
    int serviceCodeLen = frame.byteAt(index++);
    String serviceCode = new String(frame.copyRange(index, serviceCodeLen));
    index += serviceCodeLen;
    int cardholderNameLen = frame.byteAt(index++);
    String cardholderName = new String(frame.copyRange(index, cardholderNameLen));
    index += cardholderNameLen;
    String track1Length = "";
    String track2Length = "";
    String track3Length = "";
    // The three track length bytes are read only when bytes remain past the cardholder name. Each
    // is stored as decimal text, so byte 0x25 becomes "37"; otherwise all three stay empty
    // strings.
    if (index < countLen) {
      byte track1 = frame.byteAt(index++);
      byte track2 = frame.byteAt(index++);
      byte track3 = frame.byteAt(index);
      track1Length = new StringBuilder(String.valueOf(track1)).toString();
      track2Length = new StringBuilder(String.valueOf(track2)).toString();
      track3Length = new StringBuilder(String.valueOf(track3)).toString();
    }
    data.put("formatID", formatID);
    data.put("maskedPAN", maskedPAN);
    data.put("expiryDate", expiryDate);
    data.put("cardholderName", cardholderName);
    data.put("serviceCode", serviceCode);
    data.put("trackblock", trackblock);
    data.put("psamId", psamID);
    data.put("posId", posID);
    data.put("pinblock", pinblock);
    data.put("macblock", macblock);
    data.put("track1Length", track1Length);
    data.put("track2Length", track2Length);
    data.put("track3Length", track3Length);
    data.put("trackRandomNumber", trackRandomNumber);
    // This parser returns nothing; the table goes to whichever handler the constructor set.
    if (this.posService != null) {
      this.posService.onDoTradeResult(result, data);
    } else {
      this.deviceHandler.onDoTradeResult(result, data);
    }
  }

  /**
   * Parses replies with modes 1, 17 and 23, whose last 8 bytes are a MAC over everything before
   * them. The body is byte 2 as length L, the track data, a 12-byte PIN block, psamID (8), posID
   * (10), a MAC block (8), five length-prefixed text fields and an optional activation code. Note
   * that psamID comes before posID here, the reverse of the mode-32 layout.
   */
  private void parseCardResultWithMac(QPOSService.DoTradeResult result, FrameParser
      frame) {
    Hashtable<String, String> data = new Hashtable<>();
    int countLen = frame.getLength();
    //mac正确性比较
    byte[] macret = frame.copyRange(0, frame.getLength() - 8);

    // Each byte of the computed MAC must equal the matching trailing byte, and the loop stops at
    // the first difference. The check runs before any field is read, so a failing frame sends
    // nothing to onDoTradeResult.
    byte[] mac = ApduBuffer.computeMac(macret, macret.length);
    byte[] checkMac = frame.copyRange(frame.getLength() - 8, 8);
    AppLog.debug("my mac:" + ByteUtil.bytesToHex(checkMac));
    for (int i = 0; i < mac.length; i++) {
      if (checkMac[i] != mac[i]) {
        if (posService != null) {
          posService.onError(QPOSService.Error.MAC_ERROR);
        } else {
          deviceHandler.onError(TradeService.Error.MAC_ERROR);
        }
        return;
      }
    }

    int len = ByteUtil.bytesToInt(new byte[]{frame.byteAt(2)});
    // The track block keeps the length byte, covering byte 2 through byte 2+L. With L = 16 it is
    // bytes 2 to 18 (17 bytes), the PIN block is bytes 19 to 30, psamID 31 to 38, posID 39 to 48
    // and the MAC block 49 to 56.
    String trackblock = ByteUtil.bytesToHex(frame.copyRange(2, len + 1));
    int index = 3 + len;
    String pinblock = ByteUtil.bytesToHex(frame.copyRange(index, 12));
    index += 12;
    String psamID = ByteUtil.bytesToHex(frame.copyRange(index, 8));
    index += 8;
    String posID = ByteUtil.bytesToHex(frame.copyRange(index, 10));
    index += 10;
    String macblock = ByteUtil.bytesToHex(frame.copyRange(index, 8));
    index += 8;
    int formatIDLen = frame.byteAt(index++);
    String formatID = new String(frame.copyRange(index, formatIDLen));
    index += formatIDLen;
    int maskedPANLen = frame.byteAt(index++);
    String maskedPAN = new String(frame.copyRange(index, maskedPANLen));
    index += maskedPANLen;
    int expiryDateLen = frame.byteAt(index++);
    String expiryDate = new String(frame.copyRange(index, expiryDateLen));
    index += expiryDateLen;
    int serviceCodeLen = frame.byteAt(index++);
    String serviceCode = new String(frame.copyRange(index, serviceCodeLen));
    index += serviceCodeLen;
    int cardholderNameLen = frame.byteAt(index++);
    String cardholderName = new String(frame.copyRange(index, cardholderNameLen));
    index += cardholderNameLen;
    AppLog.debug("countLen: " + countLen + ", index: " + index);
    // The activation code exists only when the fields end before the trailing 8-byte MAC. It is
    // one length byte and that many bytes, kept as hex; otherwise it is an empty string.
    String activateCode = index < countLen - 8 ? ByteUtil.bytesToHex(frame.copyRange(index + 1, frame.byteAt(index))) : "";
    data.put("formatID", formatID);
    data.put("maskedPAN", maskedPAN);
    data.put("expiryDate", expiryDate);
    data.put("cardholderName", cardholderName);
    data.put("serviceCode", serviceCode);
    data.put("trackblock", trackblock);
    data.put("psamId", psamID);
    data.put("posId", posID);
    data.put("pinblock", pinblock);
    data.put("macblock", macblock);
    data.put("activateCode", activateCode);
    if (this.posService != null) {
      this.posService.onDoTradeResult(result, data);
    } else {
      this.deviceHandler.onDoTradeResult(result, data);
    }
  }

  /**
   * Parses the default swipe layout and returns it instead of calling onDoTradeResult. Byte 2 is
   * the length of track 1, which starts at byte 3. Ten length-prefixed fields follow in fixed
   * order: tracks 2 and 3, format ID, masked PAN, expiry, service code, cardholder name, PIN
   * block, track KSN and PIN KSN. After them come optional fields.
   */
  private Hashtable<String, Object> parseSwipeCardOk(QPOSService.DoTradeResult result,
      FrameParser frame) {
    Hashtable<String, Object> returnInfo = new Hashtable<>();
    returnInfo.put("code", Boolean.valueOf(false));

    Hashtable<String, String> data = new Hashtable<>();

    int countLen = frame.getLength();
    int len = frame.byteAt(2);
    String track1 = ByteUtil.bytesToHex(frame.copyRange(3, len));

    int index = 3 + len;
    len = frame.byteAt(index++);
    String track2 = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String track3 = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String formatID = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String maskedPAN = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String expiryDate = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String serviceCode = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String cardHolderName = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String pinblock = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String trackKsn = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String pinKsn = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    String randomData = "";
    // Optional fields are read in this order only while the index is inside the frame: random
    // number, card sequence number, PSAM serial, the three track length bytes and the encrypted
    // PAN. A frame that ends right after the PIN KSN leaves all of them as empty strings.
    if (index < countLen) {
      len = frame.byteAt(index++);
      randomData = ByteUtil.bytesToHex(frame.copyRange(index, len));
      index += len;
    }
    String cardSequenceNumber = "";
    if (index < countLen) {
      len = frame.byteAt(index++);
      cardSequenceNumber = ByteUtil.bytesToHex(frame.copyRange(index, len));
      index += len;
    }
    String psamSnNo = "";
    if (index < countLen) {
      len = frame.byteAt(index++);
      psamSnNo = new String(frame.copyRange(index, len));
      index += len;
    }
    String track1bit = "";
    String track2bit = "";
    String track3bit = "";
    if (index < countLen) {
      byte track1Length = frame.byteAt(index++);
      byte track2Length = frame.byteAt(index++);
      byte track3Length = frame.byteAt(index++);
      track1bit = new StringBuilder(String.valueOf(track1Length)).toString();
      track2bit = new StringBuilder(String.valueOf(track2Length)).toString();
      track3bit = new StringBuilder(String.valueOf(track3Length)).toString();
    }
    String encPAN = index < countLen ? ByteUtil.bytesToHex(frame.copyRange(index + 1, frame.byteAt(index))) : "";
    String rspEMVData = ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength()));

    String newPin = "";
    // newPin is the 16 hex characters (8 bytes) after the last C908 in the hex of the whole frame.
    // For example, with the last match starting at character 100, newPin is characters 104 to 119.
    if (rspEMVData != null && rspEMVData.contains("C908")) {
      int pinIndex = rspEMVData.lastIndexOf("C908");
      newPin = rspEMVData.substring(pinIndex + 4, pinIndex + 20);
    }

    // encTracks joins the hex of tracks 2 and 3 only; track 1 is reported on its own as encTrack1.
    String encTracks = track2 + track3;
    data.put("formatID", formatID);
    data.put("maskedPAN", maskedPAN);
    data.put("expiryDate", expiryDate);
    data.put("cardholderName", cardHolderName);
    data.put("serviceCode", serviceCode);
    data.put("track1Length", track1bit);
    data.put("track2Length", track2bit);
    data.put("track3Length", track3bit);
    data.put("encTracks", encTracks.trim());
    data.put("encTrack1", track1);
    data.put("encTrack2", track2);
    data.put("encTrack3", track3);
    data.put("partialTrack", "");
    data.put("pinBlock", pinblock);
    data.put("pinKsn", pinKsn);
    data.put("trackksn", trackKsn);
    data.put("trackRandomNumber", randomData);
    // The card sequence number is published under pinRandomNumber and the PSAM serial under
    // psamNo, so callers must look them up by these keys.
    data.put("pinRandomNumber", cardSequenceNumber);
    data.put("psamNo", psamSnNo);
    data.put("encPAN", encPAN);
    data.put("newPin", newPin);
    AppLog.debug("SWIPE_CARD_OK:" + ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength())));
    // Both flags set to true tell the caller of pollCardResult that card data is in "content"
    // under the given DoTradeResult.
    returnInfo.put("result", Boolean.valueOf(true));
    returnInfo.put("code", Boolean.valueOf(true));
    returnInfo.put("DoTradeResult", result);
    returnInfo.put("content", data);
    return returnInfo;
  }

  /**
   * Reads the same layout as parseSwipeCardOk but sends the table to the set handler instead of
   * returning it. It serves the default mode in handleCardResponse and also the BAD_SWIPE and NONE
   * reports, so it runs on frames that may hold little data. After the optional encrypted PAN, all
   * remaining bytes go to ByteUtil.parseResponse with encryMode, and only its posID entry is kept.
   */
  private void parseCardResultGeneric(QPOSService.DoTradeResult result, FrameParser
      frame) {
    AppLog.info("doCheckCardResult=====" + result);
    Hashtable<String, String> data = new Hashtable<>();

    int countLen = frame.getLength();
    int len;
    // A negative length byte is made positive: -16 becomes 16.
    if (frame.byteAt(2) < 0) {
      len = Math.abs(frame.byteAt(2));
    } else {
      len = frame.byteAt(2);
    }

    String track1 = ByteUtil.bytesToHex(frame.copyRange(3, len));
    int index = 3 + len;
    len = frame.byteAt(index++);
    String track2 = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String track3 = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String formatID = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String maskedPAN = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String expiryDate = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String serviceCode = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String cardholderName = new String(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String pinblock = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String trackKsn = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    len = frame.byteAt(index++);
    String pinKsn = ByteUtil.bytesToHex(frame.copyRange(index, len));
    index += len;
    String randomData = "";
    if (index < countLen) {
      len = frame.byteAt(index++);
      randomData = ByteUtil.bytesToHex(frame.copyRange(index, len));
      index += len;
    }

    String cardSequenceNumber = "";
    if (index < countLen) {
      len = frame.byteAt(index++);
      cardSequenceNumber = ByteUtil.bytesToHex(frame.copyRange(index, len));
      index += len;
    }

    String serialNo = "";
    if (index < countLen) {
      len = frame.byteAt(index++);
      serialNo = new String(frame.copyRange(index, len));
      index += len;
    }

    String track1bit1 = "";
    String track2bit1 = "";
    String track3bit1 = "";
    if (index < countLen) {
      int track1bit = ByteUtil.bytesToInt(new byte[]{frame.byteAt(index++)});
      int track2bit = ByteUtil.bytesToInt(new byte[]{frame.byteAt(index++)});
      int track3bit = ByteUtil.bytesToInt(new byte[]{frame.byteAt(index++)});
      track1bit1 = new StringBuilder(String.valueOf(track1bit)).toString();
      track2bit1 = new StringBuilder(String.valueOf(track2bit)).toString();
      track3bit1 = new StringBuilder(String.valueOf(track3bit)).toString();
    }

    String encPAN = "";
    if (index < countLen) {
      len = frame.byteAt(index++);
      encPAN = ByteUtil.bytesToHex(frame.copyRange(index, len));
      index += len;
    }

    // All remaining bytes are handed to parseResponse in one piece, and the index moves to the end
    // of the frame.
    if (index < countLen) {
      int remaining = countLen - index;
      Hashtable<String, String> emvResultTable = ByteUtil.parseResponse(this.encryMode, frame.copyRange(index, remaining));
      index += remaining;
      data.put("posID", emvResultTable.get("posID"));
    }

    String nfcLog = "";
    String rspEMVData = ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength()));
    // The marker is searched for in the whole frame hex, but the value is read at the current
    // index, when bytes remain there: one tag byte, then a length byte, then that many bytes.
    if (rspEMVData.contains("C908") && index < countLen) {
      String pinTag = ByteUtil.bytesToHex(frame.copyRange(index, 1));
      ++index;
      AppLog.info("pinTag==" + pinTag);
      nfcLog = ByteUtil.bytesToHex(frame.copyRange(index + 1, frame.byteAt(index)));
    }

    String encTracks = track2 + track3;
    data.put("formatID", formatID);
    data.put("maskedPAN", maskedPAN);
    data.put("expiryDate", expiryDate);
    data.put("cardholderName", cardholderName);
    data.put("newPin", nfcLog);
    data.put("serviceCode", serviceCode);
    data.put("track1Length", track1bit1);
    data.put("track2Length", track2bit1);
    data.put("track3Length", track3bit1);
    data.put("encTracks", encTracks.trim());
    data.put("encTrack1", track1);
    data.put("encTrack2", track2);
    data.put("encTrack3", track3);
    data.put("partialTrack", "");
    data.put("pinBlock", pinblock);
    data.put("pinKsn", pinKsn);
    data.put("trackksn", trackKsn);
    data.put("trackRandomNumber", randomData);
    data.put("pinRandomNumber", cardSequenceNumber);
    data.put("psamNo", serialNo);
    data.put("encPAN", encPAN);
    if (this.posService != null) {
      this.posService.onDoTradeResult(result, data);
    } else {
      this.deviceHandler.onDoTradeResult(result, data);
    }
  }

  /**
   * Parses a longer variant of the default layout in which track 1's length sits at byte 3, so
   * byte 2 is skipped. After the optional fields of parseCardResultGeneric, the frame may hold a
   * C0 block, a C2 block, a length-prefixed order ID and trailing bytes for
   * ByteUtil.parseResponse. It reports through posService only, with no branch for deviceHandler.
   */
  protected void parseCardResultFull(QPOSService.DoTradeResult result, FrameParser
      frame) {
    Hashtable<String, String> data = new Hashtable<>();

    int len = frame.getLength();
    AppLog.debug("countLen" + len);
    int index = 3;
    // Each size is a byte used directly as both the copy length and the index step.
    byte track1Size = frame.byteAt(index++);
    String track1 = ByteUtil.bytesToHex(frame.copyRange(index, track1Size));
    index += track1Size;
    byte track2Size = frame.byteAt(index++);
    String track2 = ByteUtil.bytesToHex(frame.copyRange(index, track2Size));
    index += track2Size;
    byte track3Size = frame.byteAt(index++);
    String track3 = ByteUtil.bytesToHex(frame.copyRange(index, track3Size));
    index += track3Size;
    byte formatIDSize = frame.byteAt(index++);
    String formatID = new String(frame.copyRange(index, formatIDSize));
    index += formatIDSize;
    byte maskedPANSize = frame.byteAt(index++);
    String maskedPAN = new String(frame.copyRange(index, maskedPANSize));
    index += maskedPANSize;
    byte expiryDateSize = frame.byteAt(index++);
    String expiryDate = new String(frame.copyRange(index, expiryDateSize));
    index += expiryDateSize;
    byte serviceCodeSize = frame.byteAt(index++);
    String serviceCode = new String(frame.copyRange(index, serviceCodeSize));
    index += serviceCodeSize;
    byte cardHolderNameSize = frame.byteAt(index++);
    String cardHolderName = new String(frame.copyRange(index, cardHolderNameSize));
    index += cardHolderNameSize;
    byte pinblockSize = frame.byteAt(index++);
    String pinblock = ByteUtil.bytesToHex(frame.copyRange(index, pinblockSize));
    index += pinblockSize;
    byte trackksnSize = frame.byteAt(index++);
    String trackksnStr = ByteUtil.bytesToHex(frame.copyRange(index, trackksnSize));
    index += trackksnSize;
    byte pinksnSize = frame.byteAt(index++);
    String pinKsnStr = ByteUtil.bytesToHex(frame.copyRange(index, pinksnSize));
    index += pinksnSize;

    String randomNumber = "";
    if (index < len) {
      byte randomNumberSize = frame.byteAt(index++);
      randomNumber = ByteUtil.bytesToHex(frame.copyRange(index, randomNumberSize));
      index += randomNumberSize;
    }

    String cardSequenceNumber = "";
    if (index < len) {
      byte pinRandomSize = frame.byteAt(index++);
      cardSequenceNumber = ByteUtil.bytesToHex(frame.copyRange(index, pinRandomSize));
      index += pinRandomSize;
    }

    String psamNo = "";
    if (index < len) {
      byte psamNoSize = frame.byteAt(index++);
      psamNo = new String(frame.copyRange(index, psamNoSize));
      index += psamNoSize;
    }

    String track1bit = "";
    String track2bit = "";
    String track3bit = "";
    if (index < len) {
      int track1Length = ByteUtil.bytesToInt(new byte[]{frame.byteAt(index++)});
      int track2Length = ByteUtil.bytesToInt(new byte[]{frame.byteAt(index++)});
      int track3Length = ByteUtil.bytesToInt(new byte[]{frame.byteAt(index++)});
      track1bit = new StringBuilder(String.valueOf(track1Length)).toString();
      track2bit = new StringBuilder(String.valueOf(track2Length)).toString();
      track3bit = new StringBuilder(String.valueOf(track3Length)).toString();
    }

    String encPAN = "";
    if (index < len) {
      byte encPANSize = frame.byteAt(index++);
      encPAN = ByteUtil.bytesToHex(frame.copyRange(index, encPANSize));
      index += encPANSize;
    }

    String rspData = ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength()));
    // optional C0 block: the NFC log, kept from its tag to the end of the frame
    String nfcLog = "";
    if (index < len) {
      // Tags are matched in the hex text, so character positions are twice the byte index. The
      // byte after C0 is the value length, and the index moves past the tag, the length and the
      // value: index 40 with length 05 gives (80 + 4 + 10) / 2 = 47, which is 40 + 2 + 5. nfcLog
      // keeps everything from the tag to the end of the frame, not just the value.
      int hexIndex = index * 2;
      int lenIndex = hexIndex + 2;
      if (rspData.substring(hexIndex, lenIndex).equals("C0")) {
        nfcLog = rspData.substring(hexIndex, rspData.length());
        int valueIndex = hexIndex + 4;
        index = (valueIndex + Integer.parseInt(rspData.substring(lenIndex, valueIndex), 16) * 2) / 2;
        c0Flag = 1;
      }
    }

    // optional C2 block with a long-form length (81 or 82), skipped
    if (index < len) {
      int hexIndex = index * 2;
      int lenIndex = hexIndex + 2;
      if (rspData.substring(hexIndex, lenIndex).equals("C2")) {
        // After C2, a length form of 81 means one length byte follows and 82 means two. The index
        // moves past the tag, the length form, the length and the value. For 82 with length 0100
        // at index 50, the index becomes (100 + 8 + 512) / 2 = 310, which is 50 + 4 + 256.
        int lenEnd = hexIndex + 4;
        String lengthTag = rspData.substring(lenIndex, lenEnd);
        if (lengthTag.equals("81")) {
          hexIndex += 6;
          index = (hexIndex + Integer.parseInt(rspData.substring(lenEnd, hexIndex), 16) * 2) / 2;
        } else if (lengthTag.equals("82")) {
          hexIndex += 8;
          index = (hexIndex + Integer.parseInt(rspData.substring(lenEnd, hexIndex), 16) * 2) / 2;
        }
        AppLog.debug("c0ken2" + lengthTag);
        this.c2Flag = 1;
      }
    }

    String orderHex = "";
    // The order ID is one length byte and that many bytes. It is kept as hex, then turned into
    // text by ByteUtil.hexToText before it is stored as orderId.
    if (index < len) {
      byte orderSize = frame.byteAt(index++);
      AppLog.debug("+++++ba:" + (int) orderSize);
      orderHex = ByteUtil.bytesToHex(frame.copyRange(index, orderSize));
      index += orderSize;
    }

    if (index < len) {
      data.put("posID", (String) ByteUtil.parseResponse(this.encryMode, frame.copyRange(index, len - index)).get("posID"));
    }

    String rspEMVData = ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength()));
    // Unlike parseSwipeCardOk, newPin here is everything from after the last C908 to the end of
    // the frame hex, not a fixed 16 characters.
    String resultPin = rspEMVData != null && rspEMVData.contains("C908") ? rspEMVData.substring(rspEMVData.lastIndexOf("C908") + 4) : "";

    String batchid = ByteUtil.hexToText(orderHex);
    String encTracks = track2 + track3;
    AppLog.debug("batchid=====" + batchid);
    data.put("orderId", batchid);
    data.put("formatID", formatID);
    data.put("maskedPAN", maskedPAN);
    data.put("expiryDate", expiryDate);
    data.put("cardholderName", cardHolderName);
    data.put("newPin", resultPin);
    data.put("serviceCode", serviceCode);
    data.put("track1Length", track1bit);
    data.put("track2Length", track2bit);
    data.put("track3Length", track3bit);
    data.put("encTracks", encTracks.trim());
    data.put("encTrack1", track1);
    data.put("encTrack2", track2);
    data.put("encTrack3", track3);
    data.put("partialTrack", "");
    data.put("pinBlock", pinblock);
    data.put("pinKsn", pinKsnStr);
    data.put("trackksn", trackksnStr);
    data.put("trackRandomNumber", randomNumber);
    data.put("pinRandomNumber", cardSequenceNumber);
    data.put("psamNo", psamNo);
    data.put("encPAN", encPAN);
    // nfcLog is added only when both flags are 1. Since the flags persist across calls, a flag set
    // while parsing an earlier frame also counts.
    if (c0Flag == 1 && c2Flag == 1) {
      data.put("nfcLog", nfcLog);
    }
    AppLog.debug("SWIPE_CARD_OK:" + ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength())));
    this.posService.onDoTradeResult(result, data);
  }

  /**
   * Builds a check request from these parts: the dataLength byte; data, seedMaskData and
   * seedBackData, each as a length byte plus its character bytes; the posService.getTradeKey() bytes with a
   * length byte; one key byte from mapData (01 when empty); and an 8-byte MAC over everything
   * before it.
   */
  private FrameParser buildRandomCommand(int dataLength, String data, String seedMaskData, String seedBackData, int timeoutSeconds, String mapData, ReaderTransport transport) {
    String keyHex = mapData;
    AppLog.debug(">>>random: " + data);
    byte[] lengthByte = new byte[]{(byte) dataLength};
    byte[] rByte = data.getBytes();
    byte[] dataByte = new byte[0];
    byte[] tckByte = new byte[0];
    if (seedMaskData != null && !"".equals(seedMaskData)) {
      dataByte = seedMaskData.getBytes();
    }

    byte[] encDataByte = seedBackData.getBytes();
    // dataLen counts the three strings plus one byte, and finalSize adds the 8-byte MAC and the
    // remaining length and key bytes. With data "1234", an empty mask, seedBackData "AB" and no
    // trade key, finalSize is 4 + 1 + 0 + 2 + 8 + 3 + 1 + 1 + 0 = 20. The key byte is then at 11
    // and the MAC fills bytes 12 to 19.
    int dataLen = rByte.length + 1 + dataByte.length + encDataByte.length;
    AppLog.debug("r leng: " + rByte.length);

    String tempTck = this.posService.getTradeKey();
    int tckLength;
    // An empty or null trade key still writes its length byte, as 0, with no key bytes after it.
    if (tempTck != null && !"".equals(tempTck)) {
      tckByte = ByteUtil.hexToBytes(tempTck.trim());
      tckLength = tckByte.length;
    } else {
      tckLength = 0;
    }

    int finalSize = dataLen + 8 + 3 + 1 + 1 + tckLength;
    byte[] request = new byte[finalSize];
    System.arraycopy(lengthByte, 0, request, 0, 1);
    request[1] = (byte) rByte.length;
    System.arraycopy(rByte, 0, request, 2, rByte.length);
    int index = 2 + rByte.length;
    request[index] = (byte) dataByte.length;
    index++;
    System.arraycopy(dataByte, 0, request, index, dataByte.length);
    index += dataByte.length;
    request[index] = (byte) encDataByte.length;
    index++;
    System.arraycopy(encDataByte, 0, request, index, encDataByte.length);
    index += encDataByte.length;
    request[index] = (byte) tckLength;
    index++;
    System.arraycopy(tckByte, 0, request, index, tckByte.length);
    index += tckByte.length;

    // An empty or null mapData selects key 01; otherwise only the first byte of mapData's hex
    // decoding is sent.
    if (mapData == null || "".equals(mapData)) {
      keyHex = "01";
    }

    request[index] = ByteUtil.hexToBytes(keyHex)[0];
    index++;

    AppLog.debug("x 之前");

    // The MAC covers every byte before it, finalSize - 8 in all, so it is computed only after all
    // other fields are in place.
    byte[] macByte = ApduBuffer.computeMac(request, finalSize - 8);

    AppLog.debug("x 之后");

    System.arraycopy(macByte, 0, request, index, 8);
    // Sent as command 16/16 with the caller's timeout. onWaitingForCard fires after sending and
    // before the blocking receive.
    transport.sendCommand(new CommandFrame(16, 16, timeoutSeconds, request));
    this.posService.onWaitingForCard();
    return transport.receiveResult(timeoutSeconds);
  }

  private FrameParser buildRandomCommandShort(int dataLength, String data, String seedMaskData, String seedBackData, int timeoutSeconds, ReaderTransport transport) {
    AppLog.debug(">>>random: " + data);

    byte[] lengthByte = new byte[]{(byte) dataLength};
    byte[] rByte = data.getBytes();
    byte[] dataByte = new byte[0];
    byte[] tckByte = new byte[0];
    if (seedMaskData != null && !"".equals(seedMaskData)) {
      dataByte = seedMaskData.getBytes();
    }

    byte[] encDataByte = seedBackData.getBytes();

    int dataLen = rByte.length + 1 + dataByte.length + encDataByte.length;
    AppLog.debug("r leng: " + rByte.length);
    String tempTck = this.posService.getTradeKey();
    int tckLength;
    if (tempTck != null && !"".equals(tempTck)) {
      tckByte = ByteUtil.hexToBytes(tempTck.trim());
      tckLength = tckByte.length;
    } else {
      tckLength = 0;
    }

    // Same layout as buildRandomCommand minus the key byte. With that method's example, the size
    // is 19 and the MAC fills bytes 11 to 18.
    int finalSize = dataLen + 8 + 3 + 1 + tckLength;
    byte[] request = new byte[finalSize];
    System.arraycopy(lengthByte, 0, request, 0, 1);
    request[1] = (byte) rByte.length;
    System.arraycopy(rByte, 0, request, 2, rByte.length);
    int index = 2 + rByte.length;
    request[index] = (byte) dataByte.length;
    ++index;
    System.arraycopy(dataByte, 0, request, index, dataByte.length);
    index += dataByte.length;
    request[index] = (byte) encDataByte.length;
    ++index;
    System.arraycopy(encDataByte, 0, request, index, encDataByte.length);
    index += encDataByte.length;
    request[index] = (byte) tckLength;
    ++index;
    System.arraycopy(tckByte, 0, request, index, tckByte.length);
    index += tckByte.length;

    AppLog.debug("x 之前");

    byte[] macByte = ApduBuffer.computeMac(request, finalSize - 8);

    AppLog.debug("x 之后");

    System.arraycopy(macByte, 0, request, index, 8);
    transport.sendCommand(new CommandFrame(16, 16, timeoutSeconds, request));
    this.posService.onWaitingForCard();
    return transport.receiveResult(timeoutSeconds);
  }

  /**
   * Builds the trade request with no MAC and no onWaitingForCard call. The fields are, in order:
   * amountHex with a length byte, the entry-mode code, terminalCapabilities with a length byte,
   * the trade-mode byte, pinRef and encryptedPan each with a length byte, mapData with a length
   * byte, mcApp, the trade flag, the trade-sent flag and the trade key with a length byte.
   */
  private FrameParser buildTradeCommand(ReaderTransport transport, String amountHex, int timeoutSeconds, String terminalCapabilities, String pinRef, String encryptedPan, String mapData, int mcApp, QPOSService.CardTradeMode cardTradeMode) {
    int priceLength = 0;
    byte[] priceByte = new byte[0];
    int cardNoLength = 0;
    byte[] cardNoByte = new byte[0];
    int pinLength = 0;
    byte[] pinByte = new byte[0];
    int encPanLength = 0;
    byte[] encPanByte = new byte[0];
    int extransLength = 0;
    byte[] extransByte = new byte[0];
    int keyLength = 0;
    byte[] keyByte = new byte[0];
    byte[] data;
    if (terminalCapabilities != null && !"".equals(terminalCapabilities)) {
      priceByte = ByteUtil.hexToBytes(terminalCapabilities.trim());
      priceLength = priceByte.length;
    }

    if (amountHex != null && !"".equals(amountHex)) {
      // amountHex is sent as its character bytes, not decoded from hex, unlike pinRef and
      // encryptedPan.
      cardNoByte = amountHex.trim().getBytes();
      cardNoLength = cardNoByte.length;
    }

    if (pinRef != null && !"".equals(pinRef)) {
      pinByte = ByteUtil.hexToBytes(pinRef.trim());
      pinLength = pinByte.length;
    }

    if (encryptedPan != null && !"".equals(encryptedPan)) {
      encPanByte = ByteUtil.hexToBytes(encryptedPan.trim());
      encPanLength = encPanByte.length;
    }

    String tckHex = this.posService.getTradeKey();
    if (tckHex != null && !"".equals(tckHex)) {
      keyByte = ByteUtil.hexToBytes(tckHex.trim());
      keyLength = keyByte.length;
    }

    if (mapData != null && !"".equals(mapData)) {
      extransByte = mapData.trim().getBytes();
      extransLength = extransByte.length;
    }

    // The buffer is two bytes longer than the fields written, so the request ends with two zero
    // bytes after the key.
    data = new byte[cardNoLength + 1 + 1 + 1 + priceLength + 1 + 1 + pinLength + 1 + encPanLength + 1 + extransLength + 1 + 1 + 1 + 2 + 1 + keyLength];
    data[0] = (byte) cardNoLength;
    System.arraycopy(cardNoByte, 0, data, 1, cardNoLength);
    int index = cardNoLength + 1;

    // Entry-mode codes: 1 for insert only, 2 for swipe only, 3 for swipe/tap/insert, 4 for
    // UNALLOWED_LOW_TRADE and 14 for ONLY_TAP_CARD_QF. Any other mode, null included, sends 3.
    if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
      data[index++] = 1;
    } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
      data[index++] = 2;
    } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
      data[index++] = 3;
    } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
      data[index++] = 4;
    } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF) {
      data[index++] = 14;
    } else {
      data[index++] = 3;
    }

    data[index++] = (byte) priceLength;
    System.arraycopy(priceByte, 0, data, index, priceLength);
    index += priceLength;
    // Trade-mode byte: 1 for CHECK_CARD_NO_IPNUT_PIN, 3 for IS_DEBIT_OR_CREDIT, and 0 otherwise.
    if (this.posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
      data[index++] = 1;
    } else if (this.posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
      data[index++] = 3;
    } else {
      data[index++] = 0;
    }

    data[index++] = (byte) pinLength;
    System.arraycopy(pinByte, 0, data, index, pinLength);
    index += pinLength;
    data[index++] = (byte) encPanLength;
    System.arraycopy(encPanByte, 0, data, index, encPanLength);
    index += encPanLength;
    data[index++] = (byte) extransLength;
    System.arraycopy(extransByte, 0, data, index, extransLength);
    index += extransLength;
    data[index++] = (byte) mcApp;
    // The trade flag is sent once and then cleared. Trade-sent is written with its old value and
    // then set, so a request sends 0 only while isTradeSent() is false and 1 after that, until
    // something outside this class clears it.
    if (this.posService.getTradeFlag()) {
      data[index++] = 1;
    } else {
      data[index++] = 0;
    }

    this.posService.setTradeFlag(false);
    if (this.posService.isTradeSent()) {
      data[index++] = 1;
    } else {
      data[index++] = 0;
    }

    this.posService.setTradeSent(true);
    // index is not advanced past the key-length byte, which is why the key is copied at index + 1.
    data[index] = (byte) keyLength;
    System.arraycopy(keyByte, 0, data, index + 1, keyByte.length);

    transport.sendCommand(new CommandFrame((byte) 0x16, (byte) 0x20, timeoutSeconds, data));

    return transport.receiveResult(timeoutSeconds);
  }

  /**
   * Builds the full trade request and ends it with an 8-byte MAC over every earlier byte. Compared
   * with buildTradeCommand, it adds a position identity byte, a two-byte currency code and
   * configSwipe hex, then session, terminal, online-flag and extra data from posService, each with
   * a length byte. Every posService lookup is null-checked, so with only deviceHandler those
   * fields are empty and the mode and flag bytes are 0.
   */
  private FrameParser buildTradeCommandFull(ReaderTransport transport, String amountHex, int timeoutSeconds, String terminalCapabilities, String pinRef, String encryptedPan, String mapData, int mcApp, QPOSService.CardTradeMode cardTradeMode,
                                            String posIdentity, String extraInput, String configSwipe) {
    byte[] priceByte = new byte[0];
    int priceLength = 0;
    byte[] cardNoByte = new byte[0];
    int cardNoLength = 0;
    byte[] pinByte = new byte[0];
    int pinLength = 0;
    byte[] encPanByte = new byte[0];
    int encPanLength = 0;
    byte[] extransByte = new byte[0];
    int extransLength = 0;
    byte[] swipeConfigByte = new byte[0];
    int swipeConfigLength = 0;
    byte[] tckSendBuf = new byte[0];
    int tckSendSize = 0;
    byte[] sessionSendBuf = new byte[0];
    int sessionSendSize = 0;
    byte[] terminalSendBuf = new byte[0];
    int terminalSendSize = 0;
    byte[] onlineFlagSendBuf = new byte[0];
    int onlineFlagSendSize = 0;
    byte[] extraSendBuf = new byte[0];
    int extraSendSize = 0;

    byte[] data;
    if (terminalCapabilities != null && !"".equals(terminalCapabilities)) {
      priceByte = ByteUtil.hexToBytes(terminalCapabilities.trim());
      priceLength = priceByte.length;
    }

    if (amountHex != null && !"".equals(amountHex)) {
      cardNoByte = amountHex.trim().getBytes();
      cardNoLength = cardNoByte.length;
    }

    // An empty pinRef is replaced by the local time as yyyyMMddHHmmss. Its 14 digits decode as hex
    // to 7 bytes.
    if (pinRef == null || "".equals(pinRef)) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
      Date curDate = Calendar.getInstance().getTime();
      pinRef = formatter.format(curDate);
    }

    if (pinRef != null && !"".equals(pinRef)) {
      pinByte = ByteUtil.hexToBytes(pinRef.trim());
      pinLength = pinByte.length;
    }

    if (encryptedPan != null && !"".equals(encryptedPan)) {
      encPanByte = ByteUtil.hexToBytes(encryptedPan.trim());
      encPanLength = encPanByte.length;
    }

    if (mapData != null && !"".equals(mapData)) {
      extransByte = mapData.trim().getBytes();
      extransLength = extransByte.length;
    }

    if (configSwipe != null && !"".equals(configSwipe)) {
      swipeConfigByte = ByteUtil.hexToBytes(configSwipe.trim());
      swipeConfigLength = swipeConfigByte.length;
    }

    String tckHex = "";
    if (this.posService != null) {
      tckHex = this.posService.getTradeKey();
    }

    if (tckHex != null && !"".equals(tckHex)) {
      tckSendBuf = ByteUtil.hexToBytes(tckHex.trim());
      tckSendSize = tckSendBuf.length;
    }

    String sessionHex = "";
    if (this.posService != null) {
      sessionHex = this.posService.getSessionData();
    }

    if (sessionHex != null && !"".equals(sessionHex)) {
      sessionSendBuf = ByteUtil.hexToBytes(sessionHex.trim());
      sessionSendSize = sessionSendBuf.length;
    }

    String terminalHex = "";
    if (this.posService != null) {
      terminalHex = this.posService.getTerminalData();
    }

    if (terminalHex != null && !"".equals(terminalHex)) {
      terminalSendBuf = ByteUtil.hexToBytes(terminalHex.trim());
      terminalSendSize = terminalSendBuf.length;
    }

    boolean onlineFlag = this.posService != null ? this.posService.isOnlineOnly() : false;
    String onlineFlagHex;
    if (!onlineFlag) {
      onlineFlagHex = "01";
    } else {
      onlineFlagHex = "00";
    }

    // onlineFlagHex is never empty, so this field is always a length byte of 1 and one value byte:
    // 01 when isOnlineOnly() is false, 00 when it is true.
    if (!"".equals(onlineFlagHex)) {
      onlineFlagSendBuf = ByteUtil.hexToBytes(onlineFlagHex.trim());
      onlineFlagSendSize = onlineFlagSendBuf.length;
    }

    String extraHex = this.posService != null ? this.posService.getExtraData() : "";
    if (extraHex != null && !"".equals(extraHex)) {
      extraSendBuf = ByteUtil.hexToBytes(extraHex.trim());
      extraSendSize = extraSendBuf.length;
    }

    // packLength is 27 fixed bytes plus every variable field. With amountHex "100", the generated
    // 7-byte pinRef, the 1-byte online flag and all else empty, it is 3 + 7 + 1 + 27 = 38, and the
    // MAC fills bytes 30 to 37.
    int packLength = cardNoLength + 1 + 1 + 1 + priceLength + 1 + 1 + pinLength + 1 + encPanLength + 1 + extransLength
        + 1 + 1 + 1 + 1 + 2 + 1 + swipeConfigLength + 8
        + 1 + tckSendSize + 1 + sessionSendSize + 1 + terminalSendSize + 1 + onlineFlagSendSize + 1 + extraSendSize;

    data = new byte[packLength];

    data[0] = (byte) cardNoLength;
    System.arraycopy(cardNoByte, 0, data, 1, cardNoLength);
    int index = cardNoLength + 1;
    // Same codes as buildTradeCommand, plus 5 for SWIPE_INSERT_CARD, 6 for swipe/tap/insert with
    // unallowed low trade, 7 for ONLY_TAP_CARD and 8 for SWIPE_TAP_INSERT_CARD_NOTUP.
    if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
      data[index++] = 1;
    } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
      data[index++] = 2;
    } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
      data[index++] = 3;
    } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
      data[index++] = 4;
    } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
      data[index++] = 5;
    } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
      data[index++] = 6;
    } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD) {
      data[index++] = 7;
    } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF) {
      data[index++] = 14;
    } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP) {
      data[index++] = 8;
    } else {
      data[index++] = 3;
    }
    data[index++] = (byte) priceLength;
    System.arraycopy(priceByte, 0, data, index, priceLength);
    index += priceLength;

    if (this.posService != null) {
      if (this.posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
        data[index++] = 0x01;
      } else if (this.posService.getDoTradeMode() != QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
        data[index++] = 0x00;
      } else {
        data[index++] = 0x03;
      }
    } else {
      data[index++] = 0x00;
    }

    data[index++] = (byte) pinLength;
    System.arraycopy(pinByte, 0, data, index, pinLength);
    index += pinLength;
    data[index++] = (byte) encPanLength;
    System.arraycopy(encPanByte, 0, data, index, encPanLength);
    index += encPanLength;
    data[index++] = (byte) extransLength;
    System.arraycopy(extransByte, 0, data, index, extransLength);
    index += extransLength;
    data[index++] = (byte) mcApp;

    if (this.posService != null) {
      if (this.posService.getTradeFlag()) {
        data[index++] = 0x01;
      } else {
        data[index++] = 0x00;
      }
      this.posService.setTradeFlag(false);
    } else {
      data[index++] = 0x00;
    }

    if (this.posService != null) {
      if (this.posService.isTradeSent()) {
        data[index++] = 0x01;
      } else {
        data[index++] = 0x00;
      }
      this.posService.setTradeSent(true);
    } else {
      data[index++] = 0x00;
    }

    // Only the first byte of posIdentity's hex decoding is sent; an empty or null value sends 01.
    String extraData = "01";
    if (posIdentity != null && !"".equals(posIdentity)) {
      extraData = posIdentity;
    }

    data[index++] = ByteUtil.hexToBytes(extraData)[0];

    // two-byte currency code, defaulting to 0156
    String aData = extraInput;
    if (extraInput == null || "".equals(extraInput)) {
      aData = "0156";
    }
    // A three-character code gets a leading 0, so "840" becomes "0840" and is sent as bytes 08 and
    // 40. Codes of other lengths are used as given, and only their first two decoded bytes are
    // sent.
    if (aData.length() == 3) {
      aData = "0" + aData;
    }

    data[index++] = ByteUtil.hexToBytes(aData)[0];
    data[index++] = ByteUtil.hexToBytes(aData)[1];
    data[index++] = (byte) swipeConfigLength;
    System.arraycopy(swipeConfigByte, 0, data, index, swipeConfigLength);
    index += swipeConfigLength;
    data[index++] = (byte) tckSendSize;
    System.arraycopy(tckSendBuf, 0, data, index, tckSendBuf.length);
    index += tckSendSize;
    data[index++] = (byte) sessionSendSize;
    System.arraycopy(sessionSendBuf, 0, data, index, sessionSendBuf.length);
    index += sessionSendSize;
    data[index++] = (byte) terminalSendSize;
    System.arraycopy(terminalSendBuf, 0, data, index, terminalSendBuf.length);
    index += terminalSendSize;
    data[index++] = (byte) onlineFlagSendSize;
    System.arraycopy(onlineFlagSendBuf, 0, data, index, onlineFlagSendBuf.length);
    index += onlineFlagSendSize;
    data[index++] = (byte) extraSendSize;
    System.arraycopy(extraSendBuf, 0, data, index, extraSendBuf.length);

    // The MAC goes right after the extra data, filling the last 8 bytes of the buffer, and is
    // computed only after every other field is written.
    System.arraycopy(ApduBuffer.computeMac(data, packLength - 8), 0, data, index + extraSendSize, 8);
    transport.sendCommand(new CommandFrame((byte) 0x16, (byte) 0x20, timeoutSeconds, data));
    // onWaitingForCard fires only when posService is set, after sending and before the blocking
    // receive.
    if (posService != null) {
      this.posService.onWaitingForCard();
    }
    return transport.receiveResult(timeoutSeconds);
  }

  /**
   * Builds the DSP trade request: the same leading fields as buildTradeCommandFull up to the
   * currency code, then configSwipe hex with a length byte and an 8-byte MAC. It has no trade key,
   * session, terminal, online or extra fields, and it uses posService without null checks. pinRef
   * (time-based when empty), encryptedPan and configSwipe are held in posIDByte, pinByte and
   * keyByte.
   */
  private FrameParser buildDspTradeCommand(ReaderTransport transport, String amountHex, int timeoutSeconds, String terminalCapabilities, String pinRef, String encryptedPan, String mapData, int mcApp, DspFingerPrint.DspCardTradeMode cardTradeMode, String posIdentity, String extraInput, String configSwipe) {
    int priceLength = 0;
    byte[] priceByte = new byte[0];
    int cardNoLength = 0;
    byte[] cardNoByte = new byte[0];
    int posIDLength = 0;
    byte[] posIDByte = new byte[0];
    int pinLength = 0;
    byte[] pinByte = new byte[0];
    int extransLength = 0;
    byte[] extransByte = new byte[0];
    int keyLength = 0;
    byte[] keyByte = new byte[0];

    byte[] data;
    if (terminalCapabilities != null && !"".equals(terminalCapabilities)) {
      priceByte = ByteUtil.hexToBytes(terminalCapabilities.trim());
      priceLength = priceByte.length;
    }

    if (amountHex != null && !"".equals(amountHex)) {
      cardNoByte = amountHex.trim().getBytes();
      cardNoLength = cardNoByte.length;
    }

    if (pinRef == null || "".equals(pinRef)) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
      Date curDate = Calendar.getInstance().getTime();
      pinRef = formatter.format(curDate);
    }

    if (pinRef != null && !"".equals(pinRef)) {
      posIDByte = ByteUtil.hexToBytes(pinRef.trim());
      posIDLength = posIDByte.length;
    }

    if (encryptedPan != null && !"".equals(encryptedPan)) {
      pinByte = ByteUtil.hexToBytes(encryptedPan.trim());
      pinLength = pinByte.length;
    }

    if (mapData != null && !"".equals(mapData)) {
      extransByte = mapData.trim().getBytes();
      extransLength = extransByte.length;
    }

    if (configSwipe != null && !"".equals(configSwipe)) {
      keyByte = ByteUtil.hexToBytes(configSwipe.trim());
      keyLength = keyByte.length;
    }

    // The request is 22 fixed bytes plus the variable fields. With amountHex "100", the generated
    // 7-byte pinRef and all else empty, it is 32 bytes, and the MAC fills bytes 24 to 31.
    int packLength = cardNoLength + 1 + 1 + 1 + priceLength + 1 + 1 + posIDLength + 1 + pinLength + 1 + extransLength + 1 + 1 + 1 + 1 + 2 + 1 + keyLength + 8;

    data = new byte[packLength];

    data[0] = (byte) cardNoLength;
    System.arraycopy(cardNoByte, 0, data, 1, cardNoLength);
    int index = cardNoLength + 1;
    // DSP entry codes stop at 7, with no codes for QF or NOTUP; any other mode sends 3.
    if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_INSERT_CARD) {
      data[index++] = 1;
    } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_SWIPE_CARD) {
      data[index++] = 2;
    } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD) {
      data[index++] = 3;
    } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.UNALLOWED_LOW_TRADE) {
      data[index++] = 4;
    } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_INSERT_CARD) {
      data[index++] = 5;
    } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
      data[index++] = 6;
    } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_TAP_CARD) {
      data[index++] = 7;
    } else {
      data[index++] = 3;
    }
    data[index++] = (byte) priceLength;
    System.arraycopy(priceByte, 0, data, index, priceLength);
    index += priceLength;
    if (this.posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
      data[index++] = 1;
    } else if (this.posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
      data[index++] = 3;
    } else {
      data[index++] = 0;
    }

    data[index++] = (byte) posIDLength;
    System.arraycopy(posIDByte, 0, data, index, posIDLength);
    index += posIDLength;
    data[index++] = (byte) pinLength;
    System.arraycopy(pinByte, 0, data, index, pinLength);
    index += pinLength;
    data[index++] = (byte) extransLength;
    System.arraycopy(extransByte, 0, data, index, extransLength);
    index += extransLength;
    data[index++] = (byte) mcApp;
    if (this.posService.getTradeFlag()) {
      data[index++] = 1;
    } else {
      data[index++] = 0;
    }

    this.posService.setTradeFlag(false);
    if (this.posService.isTradeSent()) {
      data[index++] = 1;
    } else {
      data[index++] = 0;
    }

    this.posService.setTradeSent(true);
    String extraData = posIdentity != null && !"".equals(posIdentity) ? posIdentity : "01";

    data[index++] = ByteUtil.hexToBytes(extraData)[0];
    // two-byte currency code, defaulting to 0156
    String aData = extraInput;
    if (extraInput == null || "".equals(extraInput)) {
      aData = "0156";
    }
    if (aData.length() == 3) {
      aData = "0" + aData;
    }

    data[index++] = ByteUtil.hexToBytes(aData)[0];
    data[index++] = ByteUtil.hexToBytes(aData)[1];
    data[index++] = (byte) keyLength;
    System.arraycopy(keyByte, 0, data, index, keyLength);

    byte[] macByte = ApduBuffer.computeMac(data, packLength - 8);
    // index still points at the start of the configSwipe bytes, so the MAC lands after them at the
    // end of the buffer.
    System.arraycopy(macByte, 0, data, index + keyLength, 8);
    transport.sendCommand(new CommandFrame((byte) 0x16, (byte) 0x20, timeoutSeconds, data));
    this.posService.onWaitingForCard();
    return transport.receiveResult(timeoutSeconds);
  }

  /**
   * Sends the PIN request and waits for a frame that is not a follow-up. While P2 is 65, it
   * fetches the next frame and repeats as long as checkReply passes; a failed check ends the
   * method with no callback. The final frame holds byte 0 (unused), byte 1 as the KSN length, the
   * KSN, then a length byte and the PIN block. With byte 1 equal to 10, the KSN is bytes 2 to 11,
   * byte 12 holds the block length and the block starts at byte 13.
   */
  public void pollPinResult(ReaderTransport transport, String timeoutSeconds, String data) {
    FrameParser frame = this.buildPinCommand(transport, timeoutSeconds, data);

    if (!this.posService.checkReply(frame)) {
      return;
    }

    do {
      if (frame.getP2() != 65) {
        Hashtable<String, String> result = new Hashtable<>();
        frame.byteAt(0);
        int len = frame.byteAt(1);
        String pinKsn = ByteUtil.bytesToHex(frame.copyRange(2, len));
        int index = 2 + len;
        String pinBlock = ByteUtil.bytesToHex(frame.copyRange(index + 1, frame.byteAt(index)));
        result.put("pinKsn", pinKsn);
        result.put("pinBlock", pinBlock);
        this.posService.onPinBlock(result);
        return;
      }

      frame = this.posService.continueCommand(transport);

    } while (this.posService.checkReply(frame));
  }

  /**
   * Builds the PIN request as a hex string and decodes the whole string to bytes. The string is
   * data as given, then the hex of ByteUtil.intToHexBytes applied to the text length, then the
   * text's character bytes in hex, then SEPARATOR_HEX. The parameter named timeoutSeconds is this
   * text, not a wait time. data must already be hex because it is decoded together with the rest.
   */
  private FrameParser buildPinCommand(ReaderTransport transport, String timeoutSeconds, String data) {

    int iLen;
    String cardNoStr;
    // A null or empty text sends a length of 0 and no text bytes before the separator.
    if (timeoutSeconds != null && !"".equals(timeoutSeconds)) {
      iLen = timeoutSeconds.length();
      cardNoStr = ByteUtil.bytesToHex(timeoutSeconds.getBytes());
    } else {
      cardNoStr = "";
      iLen = 0;
    }
    byte[] aAmount = ByteUtil.intToHexBytes(iLen);
    byte[] packBuf = ByteUtil.hexToBytes(data +
        ByteUtil.bytesToHex(aAmount)
        + cardNoStr + SEPARATOR_HEX);
    // Command 16/112 always uses PIN_TIMEOUT_SECONDS, both for the device and for the receive
    // below.
    transport.sendCommand(new CommandFrame(16, 112,
        PIN_TIMEOUT_SECONDS, packBuf));
    return transport.receiveResult(PIN_TIMEOUT_SECONDS);
  }
}

/*
 * Passes each check and result straight to the QPOSService it wraps, so both facades report
 * through one listener. Only onError converts: it maps its own Error to QPOSService.Error by
 * constant name.
 */
package com.dspread.xnpos;

import java.util.Hashtable;

import unnamed.FrameParser;

/** A second facade over QPOSService, for CardTradeHandler's TradeService constructor: its checks and results. */
public class TradeService {

    public enum Error {TIMEOUT, MAC_ERROR}

    private final QPOSService service;

    public TradeService(QPOSService service) {
        this.service = service;
    }

    public boolean checkReply(FrameParser reply) {
        return service.checkReply(reply);
    }

    public boolean isTrading() {
        return service.isTrading();
    }

    public FrameParser continueCommand(ReaderTransport link) {
        return service.continueCommand(link);
    }

    public void onError(Error error) {
        // The mapping is by name, so any constant added to this Error needs a same-named constant
        // in QPOSService.Error, or valueOf throws IllegalArgumentException.
        service.onError(QPOSService.Error.valueOf(error.name()));
    }

    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> card) {
        service.onDoTradeResult(result, card);
    }
}

package com.dspread.xnpos;

import java.util.Hashtable;

import unnamed.FrameParser;

/** A second facade over QPOSService, for CardTradeHandler's aq constructor: its checks and results. */
public class aq {

    public enum e {TIMEOUT, MAC_ERROR}

    private final QPOSService service;

    public aq(QPOSService service) {
        this.service = service;
    }

    public boolean a(FrameParser reply) {
        return service.a(reply);
    }

    public boolean C() {
        return service.C();
    }

    public FrameParser a(bl link) {
        return service.c(link);
    }

    public void a(e error) {
        service.a(QPOSService.Error.valueOf(error.name()));
    }

    public void a(QPOSService.DoTradeResult result, Hashtable<String, String> card) {
        service.a(result, card);
    }
}

package com.dspread.xnpos;

/** The fingerprint reader's facade: the card-entry modes of its trade. */
public class DspFingerPrint {

    public enum DspCardTradeMode {
        ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_TAP_INSERT_CARD, UNALLOWED_LOW_TRADE, SWIPE_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD
    }
}

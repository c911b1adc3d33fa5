package com.dspread.xnpos;

import android.bluetooth.BluetoothDevice;

/** The fingerprint reader's facade: the card-entry modes of its trade, and its device discovery. */
public class DspFingerPrint {

    public enum DspCardTradeMode {
        ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_TAP_INSERT_CARD, UNALLOWED_LOW_TRADE, SWIPE_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD
    }

    private final QPOSService.Listener listener;

    /** The listener gets each result, named, with its values. */
    public DspFingerPrint(QPOSService.Listener listener) {
        this.listener = listener;
    }

    public void onBluetoothDeviceFound(BluetoothDevice device) {
        listener.onResult("deviceFound", device);
    }

    public void onBluetoothDiscoveryFinished() {
        listener.onResult("discoveryFinished");
    }
}

package unnamed;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.bt2mode.dbridge.BridgeDevice;

/**
 * Hands the vendor stack's device events on to QPOSService: a device found and the end of the
 * discovery, a link that came up, and one that failed, dropped or closed.
 */
public class PosCallbackAdapter implements BluetoothAdapterHelper.DeviceListener {

    private QPOSService posService;


    protected PosCallbackAdapter(QPOSService posService){
        this.posService=posService;
    }

    @Override
    public void onDeviceFound(BridgeDevice device) {
        if (posService != null) posService.onBluetoothDeviceFound(device.getDevice());
    }

    @Override
    public void onDeviceFailed(BridgeDevice aBluetoothDevice, String string) {
        if (posService != null) posService.onConnectFailed();
    }

    @Override
    public void onComplete() {
        if (posService != null) posService.onBluetoothDiscoveryFinished();
    }

    @Override
    public void onDeviceReady(BridgeDevice device) {
        if (posService != null) posService.onRequestQposConnected();
    }

    @Override
    public void onDeviceClosed(BridgeDevice device, String string) {
        if (posService != null) posService.onRequestQposDisconnected();
    }

    @Override
    public void onDeviceError(BridgeDevice aBluetoothDevice, String string) {
        if (posService != null) posService.onRequestQposDisconnected();
    }


}

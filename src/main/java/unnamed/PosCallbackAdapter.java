package unnamed;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.bt2mode.dbridge.BridgeDevice;

/**
 * Every DeviceListener callback has an empty body, so bridge device events passed to this adapter
 * are dropped.
 */
public class PosCallbackAdapter implements BluetoothAdapterHelper.DeviceListener {

    private QPOSService posService;


    protected PosCallbackAdapter(QPOSService posService){
        this.posService=posService;
    }

    @Override
    public void onDeviceFound(BridgeDevice device) {

    }

    @Override
    public void onDeviceFailed(BridgeDevice aBluetoothDevice, String string) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onDeviceReady(BridgeDevice device) {

    }

    @Override
    public void onDeviceClosed(BridgeDevice device, String string) {

    }

    @Override
    public void onDeviceError(BridgeDevice aBluetoothDevice, String string) {

    }


}

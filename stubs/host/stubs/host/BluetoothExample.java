package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dspread.xnpos.QPOSService;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

import stubs.device.PhoneBluetooth;
import stubs.device.StandInReader;
import unnamed.BluetoothChannel;
import unnamed.BluetoothPosManager;
import unnamed.PosCommandSender;

/**
 * The SDK example's card reader over Bluetooth: discovery finds the stand-in reader (the phone's
 * Bluetooth played by Robolectric), the classic link bonds and connects to it, asks for the terminal
 * info, hears a frame the reader sends on its own, and closes; printing what the app's listener gets.
 */
final class BluetoothExample {

    private BluetoothExample() {
    }

    static void readOverBluetooth() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (StandInReader reader = new StandInReader(0); PhoneBluetooth phone = PhoneBluetooth.reach(reader)) {
            QPOSService pos = new QPOSService((name, values) ->
                    System.out.println("listener: " + name + " " + Arrays.deepToString(values)));
            BluetoothDevice device = PhoneBluetooth.device();
            shadowOf(device).setName("stand-in reader");
            shadowOf(device).setCreatedBond(true);

            BluetoothPosManager discovery = BluetoothPosManager.getInstance(pos);
            discovery.startDiscovery(app, 10);
            // the phone's radio finds the reader, then ends its discovery
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("discovered: " + discovery.getDiscoveredDevices().get(0).getName()
                    + " " + discovery.getDiscoveredDevices().get(0).getAddress());

            BluetoothChannel link = BluetoothChannel.getInstance();
            link.setCallback(pos);
            link.setDeviceAddress(device.getAddress());
            System.out.println("Bluetooth link connected: " + link.openLink() + ", bonded: "
                    + (device.getBondState() == BluetoothDevice.BOND_BONDED));
            new PosCommandSender(pos).queryTerminalInfo(link, new byte[0], 5);
            link.closeLink();
            // the reader sends a frame on its own: the link hands it to the listener
            reader.push(2, "card swiped", new byte[]{0x47, 0x61});
            Thread.sleep(300);
            link.shutdown();
            System.out.println("Bluetooth link connected after shutdown: " + link.isDeviceConnected());
        }
    }
}

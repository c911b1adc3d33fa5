/*
 * Finds attached USB devices, reads each matching device's serial-number string and records it in
 * a static map from serial to device. listDeviceSerials registers a receiver that only logs
 * permission results, then scans the device list. The first device without permission triggers a
 * permission request and a null return, so the caller must call again after the user answers.
 * Devices with vendor ID 2965 or 1003 are opened and queried, and all others are skipped.
 * getDevices exposes the map from the latest call.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceFinder {
	private static HashMap<String, UsbDevice> devices;
	private static PendingIntent permissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static UsbManager usbManager;
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							AppLog.info("usbpermission granted for device " + device);
						}
					}
					else {
						AppLog.info("usbpermission denied for device " + device);
					}
				}
			}
		}
	};

	protected static HashMap<String, UsbDevice> getDevices() {
		return devices;
	}

	public ArrayList<String> listDeviceSerials(Context context) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The map is replaced on every call, so entries from earlier scans are gone even when this
		// call returns null.
		devices = new HashMap<>();
		ArrayList<String> serials = new ArrayList<>();
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(permissionReceiver, filter);
		Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (!usbManager.hasPermission(device)) {
				usbManager.requestPermission(device, permissionIntent);
				return null;
			}
			else {
				if (device.getVendorId() == 2965 || device.getVendorId() == 1003) {
					usbManager.requestPermission(device, permissionIntent);
					UsbDeviceConnection connection = usbManager.openDevice(device);
					if (connection == null) {
						continue;
					}
					byte[] response = new byte[255];
					// GET_DESCRIPTOR for string descriptor 2; the first two bytes are the descriptor header
					int length = connection.controlTransfer(UsbConstants.USB_DIR_IN, 6, 770, 1033, response, 255, 60);
					connection.close();
					if (length < 2) { // no descriptor read
						continue;
					}
					// The rest of the descriptor is UTF-16LE text; for example, a length of 10
					// leaves 8 bytes, which gives 4 characters.
					String serialNum = new String(Arrays.copyOfRange(response, 2, length), StandardCharsets.UTF_16LE);
					serials.add(serialNum);
					// A repeated serial overwrites the map entry but appears twice in the returned
					// list.
					devices.put(serialNum, device);
				}
			}
		}
		context.unregisterReceiver(permissionReceiver);
		return serials;
	}
}

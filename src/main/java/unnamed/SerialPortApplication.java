/*
 * Keeps one process-wide SerialPort in a static field. openSerialPort creates it on the first call
 * and returns that same object afterwards, ignoring later path and baud rate arguments.
 * closeSerialPort closes it and clears the field, so the next open builds a new one.
 */
package unnamed;

import android.app.Application;

import android_serialport_newapi.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class SerialPortApplication extends Application {
	private static SerialPort serialPort;

	public static SerialPort openSerialPort(String path, int baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		if (serialPort == null) {
			File device = new File(path);
			serialPort = new SerialPort(true, device.getAbsolutePath(), device, baudrate, 0);
		}
		return serialPort;
	}

	public static void closeSerialPort() {
		if (serialPort != null) {
			serialPort.close();
			// Cleared so that a later openSerialPort opens the port again instead of returning the
			// closed object.
			serialPort = null;
		}
	}

}

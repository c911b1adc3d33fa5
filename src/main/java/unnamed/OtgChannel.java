/*
 * Bridges a USB OTG serial port to the VPos interface as one shared instance. open probes the
 * attached device, opens its first port and starts a SerialIoManager on a single-thread executor.
 * The manager's listener appends each incoming chunk to readBuffer through onDataReceived. read
 * never touches the port itself: it spins on readBuffer until the buffer holds one complete
 * length-prefixed frame. In receiver mode, processReceived parses unsolicited frames as they
 * arrive and hands them to callback, while write clears the buffer and turns receiver mode off so
 * the reply is left for read.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dspread.xnpos.VPos;
import com.dspread.xnpos.otg.SerialIoManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OtgChannel extends VPos {
	private UsbDevice usbDevice;
	private UsbPortProber driver;
	private Object lock = new Object();
	private SerialIoManager ioManager = null;

	/**
	 * The io manager thread appends here and readers parse from index 0; readLength is volatile so
	 * a spinning read sees each new chunk.
	 */
	private byte[] readBuffer = new byte[BUFFER_SIZE];
	private volatile int readLength = 0;
	private static final int BUFFER_SIZE = 10240;
	/**
	 * Set only when the last write returned a non-negative count; readResponse and
	 * readUpdateResponse wait for a reply only while it is set.
	 */
	private boolean writing = false;

	/**
	 * Runs on the executor thread and forwards through the static instance.
	 */
	private final SerialIoManager.Listener ioListener = new SerialIoManager.Listener() {
		@Override
		public void onNewData(byte[] data) {
			/**Receive data**/
			instance.onDataReceived(data);
		}

		@Override
		public void onRunError(Exception e) {
			// Errors are ignored
		}
	};


	public static OtgChannel getInstance() {
		if (instance == null) {
			instance = new OtgChannel();
		}
		return instance;
	}

	private OtgChannel() {

	}

	/**
	 * A chunk that would push readLength past BUFFER_SIZE is dropped whole, so the buffer cannot
	 * overflow, but the frame that chunk belonged to can then never complete.
	 */
	private void onDataReceived(byte[] data) {
		if (data != null && data.length > 0) {
			final int recvLen = data.length;
			byte[] recvData;
			if (readLength + recvLen <= BUFFER_SIZE) {
				System.arraycopy(data, 0, readBuffer, readLength, recvLen);
				readLength += recvLen;
				recvData = new byte[recvLen];
				System.arraycopy(data, 0, recvData, 0, recvLen);
				AppLog.verbose("MESSAGE_READ>>" + recvLen + ", " + ByteUtil.toHexString(recvData));
				if (isReceiver()) {
					setNeedQuit(false);
					processReceived();

				}
			}
		}
	}

	// Otg read
	private byte[] frame = new byte[0];
	private int frameLength = 0;
	private int lastLength = 0;

	/**
	 * Returns null with no port. It returns an empty array while the buffer is short, lacks 0x4D
	 * at the start or falls short of the declared size, and a one-byte array when more bytes
	 * arrived than declared. Otherwise it returns a copy of the frame. The size is byte 2 read
	 * unsigned, plus byte 1 times 256, plus 4, so 4D 00 05 followed by six more bytes is a
	 * complete 9-byte frame.
	 */
	private byte[] readFrame() {
		try {
			if (sPort == null) {
				AppLog.verbose("mConnService is null");
				return null;
			}

			frame = new byte[0];
			if (readLength > 0 && readLength != lastLength) {
				byte[] read_buf = new byte[readLength];
				System.arraycopy(readBuffer, 0, read_buf, 0, readLength);
			}
			lastLength = readLength;

			if (readLength > 3) {
				if (readBuffer[0] != 0x4D) {
					return frame;
				}
				frameLength = readBuffer[2];
				if (frameLength < 0) {
					frameLength += 256;
				}
				frameLength = frameLength + readBuffer[1] * 256 + 4;
				if (frameLength == readLength) {
					frame = new byte[readLength];
					System.arraycopy(readBuffer, 0, frame, 0, readLength);
				} else if (frameLength < readLength) {
					return new byte[1];
				}
			}

			// A pending quit discards even a complete frame.
			if (isNeedQuit()) {
				AppLog.debug("[VPosBluetooth_2mode--]read >> isNeedQuit");
				frame = new byte[0];
			}
		} catch (Exception e) {
			frame = new byte[0];
			e.printStackTrace();
		}
		return frame;
	}

	/**
	 * A missing port or an overrun clears the buffer. An empty result keeps the bytes only when
	 * they start with 0x4D, so a partial frame can grow. Receiver mode goes off while a full frame
	 * is parsed and comes back on only if the parser passes checkFlag.
	 */
	public void processReceived(){
		byte[] b = readFrame();
		if (b == null) {
			AppLog.verbose("没有连接");
			clearBuffer();
			return;
		} else if (b.length == 0) {
			AppLog.verbose("b.length == 0");
			if (readBuffer[0] != 0x4D) { // else a frame's first part: the rest is still to come
				clearBuffer();
			}
			return;
		} else if (b.length == 1) {
			AppLog.verbose("b.length ==1");
			clearBuffer();
			return;
		}
		setReceiver(false);
		AppLog.warn("doTrade()"+"setReceiver(false);");
		frameLength = 0;
		lastLength = 0;
		FrameParser parser = parseFrame(b);

		if (parser != null && parser.checkFlag()) {
			String values;
			// With L as the byte at offset 3, the parser offsets give mod at 2 and text at 4, then
			// a length byte at 4+L followed by that many data bytes. With L = 3 the text spans 4
			// to 6, the length byte is at 7 and the data starts at 8.
			int mod = ByteUtil.toInt(parser
					.copyRange(2, 1));
			byte[] b1 = parser
					.copyRange(3, 1);
			int index = 4;
			int lenWK = ByteUtil.toInt(b1);
			b1 = parser.copyRange(index,
					lenWK);
			values = new String(b1);
			index = index + lenWK;
			b1 = parser.copyRange(index + 1,
					ByteUtil.toInt(parser
							.copyRange(index, 1)));

			AppLog.verbose("mod:" + mod);

			if(callback != null){
				callback.onMessage(mod, values, ByteUtil.toHexString(b1));
			}

			AppLog.verbose("MESSAGE_READ:" + ByteUtil.toHexString(b));
			setReceiver(true);
		}
	}


	/**
	 * These are static, and sPort is nulled by closePort or a failed open, so the next open probes
	 * the device again.
	 */
	private static boolean opened = false;
	private static OtgChannel instance = null;
	private static UsbSerialPort sPort;

	/**
	 * Needs a device from setUsbDevice first. The io manager starts only after the port is opened
	 * and configured.
	 */
	@Override
	public boolean open() {
		AppLog.info("dsp open+++");
		setActive(true);
		if (opened) return opened;
		opening = true;
		if (usbDevice == null) {
			AppLog.verbose("usbdevice======" + usbDevice);
			opening = false;
			return opened = false;

		} else {
			AppLog.verbose("usbdevice 22======" + usbDevice);
			if (sPort == null) {
				driver = new UsbPortProber(usbDevice);
				sPort = (UsbSerialPort) driver.getPorts().get(0);
				AppLog.info("sPort" + sPort);

			}
			UsbManager _usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

			AppLog.verbose("=====device:" + sPort.getDriver().getDevice());
			// openDevice returns null when the device could not be opened, and open then fails.
			UsbDeviceConnection conn = _usbManager.openDevice(sPort.getDriver().getDevice());
			if (conn == null) {

				AppLog.info("Opening device failed===");
				return false;
			}
			try {
				sPort.open(conn);
				sPort.setParameters(115200, 8, 1, 0);
			} catch (IOException e) {
				AppLog.debug("OTG USB OPEN EXC e: " + e.getMessage());
				// The port is closed and forgotten so the next open starts with a fresh probe.
				if (sPort != null) {
					try {
						sPort.close();
					} catch (IOException e1) {
					}
					sPort = null;
				}
				return false;
			}
			restartIoManager();
			opened = true;
			return opened;
		}
	}

	@Override
	public void close() {
		AppLog.debug("[VPosOTG] close()");
			closing = true;
			// needQuit is raised before the port closes so a read spinning on the buffer exits.
			setNeedQuit(true);
			synchronized (lock) {
				closePort();
				opened = false;
			}
	}

	@Override
	public byte[] read() {
		try {
			if (isUpdate()) {
				AppLog.verbose("Read:readUpdateResponse");
				return readUpdateResponse();
			} else {
				return readResponse();
			}
		}catch (Exception e){
			return new byte[0];

		}
	}

	//Serial read
	private byte[] readResponse() {
		// Busy-waits without sleeping until readBuffer holds exactly one 0x4D frame, sized as in
		// readFrame. A wrong first byte, excess bytes, a null port or a quit request all end the
		// wait early.
		byte[] read_buf = new byte[0];
		try {
			if (!isReceiver() && !writing) {
				return read_buf;
			}
			int buf_len = 0;
			while (true) {
				if (sPort == null) {
					AppLog.verbose("[VPosBluetooth_2mode--]read >> is not connected");
					return new byte[0];
				}

				if (readLength > 0 && readLength != buf_len) {
					byte[] snapshot = new byte[readLength];
					System.arraycopy(readBuffer, 0, snapshot, 0, readLength);
				}

				buf_len = readLength;
				if (buf_len > 3) {
					if (readBuffer[0] != 0x4D) {
						break;
					}
					int packetLength = readBuffer[2] < 0 ? readBuffer[2] + 256
							: readBuffer[2];
					packetLength = packetLength
							+ readBuffer[1] * 256 + 4;
					if (packetLength == buf_len) {
						read_buf = new byte[buf_len];
						System.arraycopy(readBuffer, 0, read_buf, 0, buf_len);
						break;
					} else if (packetLength < buf_len) {
						break;
					}
				}
				if (isNeedQuit()) {
					AppLog.debug("[VPosBluetooth_2mode--]read >> isNeedQuit");
					return new byte[0];
				}
			}
		} catch (Exception e) {
			read_buf = new byte[0];
			e.printStackTrace();
		}

		AppLog.debug("Read:" + ByteUtil.toHexString(read_buf));
		return read_buf;
	}

	//Read update Serial res
	private byte[] readUpdateResponse() {
		// The reply starts with 0x44 0x50, carries a payload length at offsets 4 and 5 and totals
		// that length plus 12 bytes. Byte 11 must equal the XOR of every other byte.
		byte[] read_buf = new byte[0];
		try {
			if (!writing) {
				AppLog.verbose("Read:!isWrite");
				return read_buf;
			}
			int packetLen = 0;
			int chk = 0;
			byte[] len = new byte[2];
			while (sPort != null) {
				if (isNeedQuit()) {
					return new byte[0];
				}

				if (readLength >= 6) {
					if (readBuffer[0] != 0x44) {
						AppLog.verbose("head[0] != 'D'");
						return new byte[0];
					}
					if (readBuffer[1] != 0x50) {
						AppLog.verbose("head[1] != 'P'");
						return new byte[0];
					}
					int pos = 4;
					for (int i = 0; i < 2; i++) {
						if (isNeedQuit()) {
							AppLog.verbose("超时超时超时超时超时6");
							return new byte[0];
						}
						len[i] = (byte) readBuffer[pos++];
					}
					packetLen = ByteUtil.toInt(len);
				}

				// A nonzero length means at least 13 bytes, so fewer cannot complete the reply;
				// with the length still 0, the equality check below can match only a 12-byte
				// reply.
				if (readLength < 13 && packetLen != 0) {
					continue;
				}

				if (readLength == packetLen + 12) {
					read_buf = new byte[packetLen + 12];
					System.arraycopy(readBuffer, 0, read_buf, 0, packetLen + 12);

					AppLog.verbose("Read: " + ByteUtil.toHexString(read_buf));
					for (int i = 0; i < read_buf.length; i++) {
						if (i != 11) {
							chk = chk ^ read_buf[i];
						}
					}
					AppLog.verbose("crc: " + chk + ", check: " + read_buf[11]);
					if (chk != read_buf[11]) {
						AppLog.verbose("-------crc error------------- " + chk);
						return new byte[0];
					}
					return read_buf;
				}
			}
			AppLog.verbose("[VPosBluetooth_2mode--]read >> is not connected");
		} catch (Exception e) {
			AppLog.warn("Read:" + e.toString());
			read_buf = new byte[0];
			e.printStackTrace();
		}
		return read_buf;
	}


	private boolean opening = false;
	private boolean closing = false;

	@Override
	public void write(byte[] bytes) {
		// Receiver mode goes off so processReceived leaves the reply in the buffer for read. The
		// bytes pass through hex text and back before reaching the port.
		setReceiver(false);
		setWriteDone(false);
		AppLog.warn("Write:" + ByteUtil.toHexString(bytes));
		writeString(ByteUtil.toHexString(bytes));
		setWriteDone(writing);
	}

	@Override
	public void clearBuffer() {
		// The first four bytes are zeroed too, so header checks on readBuffer[0] cannot match a
		// stale frame.
		readLength = 0;
		for (int i = 0; i < 4; i++) {
			readBuffer[i] = 0;
		}
	}

	private void writeString(String str) {
		// Clearing before the write lets the reply be parsed from index 0.
		clearBuffer();
		writing = false;
		try {
			if (sPort != null) {
				int ret = sPort.write(ByteUtil.hexToBytes(str), 5000);
				if (ret < 0) {
					writing = false;
				}else{
					writing = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			writing = false;
		}
	}

	private ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public boolean isOpen() {
		return opened;
	}

	@Override
	public String getBluetoothAddress() {
		return null;
	}

	@Override
	public void setBluetoothAddress(String s) {

	}

	@Override
	public void release() {
		// Unlike close, this does not raise needQuit, so a spinning read stops only once sPort
		// becomes null.
		closePort();
	}

	/**
	 * close serial port
	 */
	private void closePort() {
		closeIoManager();
		try {
			if(sPort == null){
				opened = false;
				return;
			}
			sPort.close();
		} catch (IOException e) {
			// Ignore.
		}
		sPort = null;
		opened = false;

	}

	private void closeIoManager() {
		if (ioManager != null) {
			try {
				ioManager.stop();
			} catch (Exception e) {
			}
			ioManager = null;
		}
	}

	/**
	 * Starts the io manager
	 */
	private void startIoManager() {
		if (sPort != null) {
			AppLog.debug("Starting io manager ..");

			ioManager = new SerialIoManager(sPort,
					ioListener);
			executor.submit(ioManager);
		}
	}

	private void restartIoManager() {
		closeIoManager();
		startIoManager();
	}

	/**
	 * A non-null device closes the current connection, which clears sPort so the next open probes
	 * the new device.
	 */
	public void setUsbDevice(UsbDevice device) {
		if (device != null) {
			close();
			AppLog.info("close+++");
		}
		usbDevice = device;
	}
}

/*
 * Bluetooth link to a POS device, reached through getInstance and built on VPosConnection. connect
 * opens a BluetoothConnService, bonds if needed, then polls the service's static connection state
 * until it connects, fails, is told to quit or runs out of time. Incoming bytes reach
 * DataReceiver, which appends them to a shared buffer. In receiver mode each arrival makes
 * processIncomingFrame parse one whole frame and pass it to the callback; otherwise read() polls
 * the buffer for a whole frame after a write. write sends data as hex text, in 128-byte pieces by
 * default. An optional broadcast receiver tracks ACL connect, ACL disconnect and adapter-off
 * events.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.dspread.xnpos.VPosConnection;
import com.dspread.xnpos.bluetooth2mode.BluetoothState.ConnectState;

import java.util.Set;

public class BluetoothTwoModeChannel extends VPosConnection {

	public static final String TAG = "VPosBluetooth_2mode";
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;

	/**
	 * Created on first getInstance call and kept until resetInstance sets it back to null.
	 */
	private static BluetoothTwoModeChannel instance;
	public static final String NOTIFY_UI = "NOTIFY_UI";
	public static final String INCOMING_MSG = "INCOMING_MSG";
	public static final String OUTGOING_MSG = "OUTGOING_MSG";
	public static final String ALERT_MSG = "ALERT_MSG";
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";
	public static final int MSG_TYPE_1=1000000001;
	public static final int MSG_TYPE_2=1000000002;
	public static final int MSG_TYPE_3=1000000003;
	public static final int MSG_TYPE_4=1000000004;
	public static final String TOAST_KEY = "toast";
	public static final int MSG_TYPE_5=1000000005;
	public static final int MSG_TYPE_6=1000000006;
	/**
	 * Registered in openConnection only while receiverEnabled is set, and unregistered in destroy
	 * only under the same flag.
	 */
	private ConnectionStateReceiver receiver;
	// data
	private String bluetoothAddress = "";

	// connection
	private boolean writeSucceeded = false;
	/**
	 * Guards only the clearing of connected in disconnect.
	 */
	private Object lock = new Object();
	/**
	 * Static, so its value is shared by every instance, including one created after resetInstance.
	 */
	private static boolean connected = false;
	/**
	 * Starts from DeviceQuirks; openConnection overwrites it with the value passed in.
	 */
	private boolean secureConnection = DeviceQuirks.useSecureConnection();

	private BluetoothConnService connService = null;

	/**
	 * Reentry guard for disconnectBt: a call made while another is running returns at once.
	 */
	private boolean disconnecting = false;
	/**
	 * Set when setAddress gets an empty address, so the next ACL disconnected broadcast only
	 * clears this flag instead of notifying the callback.
	 */
	private boolean userDisconnected = false;

	private BluetoothConnService.DataListener dataListener = null;
	/**
	 * True from the start of connect until the attempt fails, or until an ACL connected broadcast
	 * sees the shared state CONNECTED; while true, ACL drops are reported to the callback and ACL
	 * connects are not adopted through setAddress.
	 */
	private boolean connecting = false;
	/**
	 * Filled by DataReceiver and scanned by the read methods; only the first readCount bytes are
	 * valid.
	 */
	private byte[] readBuffer = new byte[BUFFER_SIZE];
	/**
	 * volatile because the read loops poll it while DataReceiver increases it on another thread.
	 */
	private volatile int readCount = 0;
	/**
	 * Whole frame size from the header: byte 1 times 256, plus byte 2 as unsigned, plus 4. For
	 * example, header 'M', 0x00, 0x10 gives 16 + 4 = 20, so the frame is whole at 20 buffered
	 * bytes.
	 */
	private int expectedLength = 0;
	/**
	 * readCount seen on the previous readPacket call.
	 */
	private int lastReadCount = 0;
	/**
	 * Result of the current readPacket call; reset to empty at the start of each call.
	 */
	private byte[] lastResponse = new byte[0];
	private final static int CHUNK_SIZE = 128;
	private final static int BUFFER_SIZE = 1024 * 10;
	/**
	 * When true, write splits data into CHUNK_SIZE pieces with a pause between them; when false it
	 * sends everything in one call.
	 */
	private boolean chunkedWrite = true;
	private boolean receiverEnabled = false;

	/**
	 * Private, so instances come only from getInstance; the listener is made here so
	 * openConnection can hand it to a new service.
	 */
	private BluetoothTwoModeChannel() {
		dataListener = new DataReceiver();
	}

	protected void resetInstance() {
		instance = null;
	}



	/**
	 * Runs after each arrival while receiver mode is on. It asks readPacket for one whole frame.
	 * If it gets one, it turns receiver mode off while the frame is parsed and passes mode,
	 * command and hex data to the callback. Receiver mode is turned back on only after a frame
	 * passes the flag check.
	 */
	private void processIncomingFrame() {

		byte[] b = readPacket();

		// null means there is no service or the link is down.
		if (b == null) {
			AppLog.debug("没有连接");
			clearReadBuffer();
			return;
		}
		// A result of length 0 means no complete frame, and length 1 means overrun. Both discard
		// the buffer so the next frame starts at index 0, but for a frame's first part, whose rest
		// is still to come.
		if (b.length == 0) {
			AppLog.debug("b.length == 0");
			if (readBuffer[0] != 'M') {
				clearReadBuffer();
			}
			return;
		}
		if (b.length == 1) {
			AppLog.debug("b.length ==1");
			clearReadBuffer();
			return;
		}
		// Turned off first, so bytes that arrive during parsing and the callback do not start this
		// method again; if parseFrame returns null or the flag check fails, it is not turned back
		// on here.
		setReceiver(false);
		AppLog.logError("doTrade()setReceiver(false);");
		// Reset so the next frame's length is worked out afresh.
		expectedLength = 0;
		lastReadCount = 0;

		FrameParser parser = parseFrame(b);
		if (parser != null) {
            if (parser.checkFlag()) {
                // frame layout: [2] mode, [3] command length, command, data length, data
                int mode = ByteUtil.bytesToInt(parser.copyRange(2, 1));
                // Offsets shift with the command length. For example, with a command length of 3
                // the command is bytes 4 to 6, the data length is byte 7 and the data starts at
                // byte 8.
                int commandLen = ByteUtil
                        .bytesToInt(parser.copyRange(3, 1));
                String cmd = new String(parser.copyRange(4, commandLen));
                int dataLen = ByteUtil.bytesToInt(parser.copyRange(
                        4 + commandLen, 1));
                // The command is decoded as text, but the data is passed on as hex, two characters
                // per byte.
                String data = ByteUtil.bytesToHex(parser.copyRange(5
                        + commandLen, dataLen));
                AppLog.debug("mod:" + mode);
                if (callback != null) {
                    callback.onMessage(mode, cmd, data);
                }
                AppLog.debug("MESSAGE_READ:" + ByteUtil.bytesToHex(b));
                setReceiver(true);
            }
        }
	}

	@Override
	public boolean isConnected() {
		if (connService == null) {
			return false;
		}
		// The state lives on BluetoothConnService as a static, not on this connService object.
		return BluetoothConnService.getConnectedState() == ConnectState.CONNECTED;
	}

	@Override
	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	/**
	 * Disconnect bluetooth.
	 */
	private void disconnectBt() {
		AppLog.debug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ "
				+ bluetoothAddress +"isDisconnectFlag: "+disconnecting);
		if(disconnecting){
			return;
		}
		AppLog.debug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ "
				+ bluetoothAddress);
		disconnecting = true;

		// With no address there is nothing to drop, so the flag is cleared and any service is
		// kept.
		if (bluetoothAddress == null
				|| "".equals(bluetoothAddress)) {
			disconnecting = false;
			return;
		}

		AppLog.debug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>mConnService+ "
				+ connService);
		
		// A 150 ms pause comes before stop and disconnect, and a 200 ms pause before the address
		// is cleared. If there is no service, the address is kept.
		if (null != connService) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			connService.stop();
			connService.disconnect(bluetoothAddress.trim());

			// With the reference gone, the next connect builds a new service through
			// openConnection.
			connService = null;

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bluetoothAddress = "";
		}
		disconnecting = false;
	}

	@Override
	public void disconnectDevice(String deviceAddress) {
		// Unlike disconnectBt, this keeps connService for reuse; the stored address is cleared
		// only when it equals the given one.
		if (connService != null) {
			connService.stop();
			connService.disconnect(deviceAddress.trim());
			if (bluetoothAddress != null
					&& !"".equals(bluetoothAddress)
					&& bluetoothAddress.equals(deviceAddress)) {
				bluetoothAddress = "";
			}
		}
	}

	/**
	 * Set board address.
	 * 
	 * @param blueToothAddress
	 *            device address
	 */
	@Override
	public void setAddress(String blueToothAddress) {
		AppLog.debug(
				"[VPosBluetooth_2mode--]blueToothAddress： "+blueToothAddress);
		// A null or empty address means disconnect. userDisconnected keeps the coming ACL drop
		// from reaching the callback, and disconnect sets the quit flag. disconnectBt runs while
		// bluetoothAddress still holds the old address, because it returns early on an empty one.
		if(blueToothAddress == null || "".equals(blueToothAddress)){
			userDisconnected = true;
			AppLog.error("[VPosBluetooth_2mode--]------address is null");
			connected = false;
			disconnect();
			disconnectBt();
			bluetoothAddress="";
		    return;
		} 
		AppLog.error(
				"[VPosBluetooth_2mode--]------address is"+blueToothAddress);
		bluetoothAddress = blueToothAddress;
	}

	public static BluetoothTwoModeChannel getInstance() {
		if (instance == null) {
			instance = new BluetoothTwoModeChannel();
		}
		return instance;
	}

	/**
	 * Returns true without bonding on two listed device models and on any exception. Otherwise it
	 * checks the bond state up to 120 times. BONDED ends with true, and BONDING waits 500 ms. The
	 * first NONE starts createBond and waits 500 ms, and a later NONE gives up with false. A state
	 * stuck at BONDING uses all 120 passes, about 60 seconds, and returns false.
	 */
	private boolean bondDevice(BluetoothDevice device) {
		try {
			String model = Build.MODEL;
			if(model.equals("HUAWEI D2-6070") || model.equals("Lenovo A798t")){
				return true;
			}
			AppLog.debug("VPosBluetooth_2modebondtime====" + getBondTime());

			boolean paired = false;
			int flag = 20 * 6;
			boolean tryBond = false;
			for (int i = 0; i < flag; i++) {
				if (!paired) {
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						paired = true;
						tryBond = false;
						AppLog.debug("VPosBluetooth_2modedevice bonded.");
					} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
						try {
							AppLog.debug("VPosBluetooth_2modebonding ...");
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
						try {
							if (!tryBond) {
								AppLog.debug("VPosBluetooth_2modestart bond device");
								BondHelper.createBond(device);
								tryBond = true;

								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								AppLog.debug("VPosBluetooth_2modebond failed");
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					break;
				}
			}

			return paired;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Connect to device.
	 * 
	 * @return true is connected, false not connected.
	 */
	@Override
	public boolean connect() {

		// The connect must start with a service, built here if needed. It fails while Bluetooth is
		// off and returns true at once if the shared state is already CONNECTED. Otherwise it
		// needs a stored address.
		connecting = true;
		AppLog.debug("[VPosBluetooth_2mode] start getConnected_state(): "
				+ BluetoothConnService.getConnectedState());

		if (connService == null) {
			boolean opened = openConnection(secureConnection);
			if (!opened) {
				return opened;
			}
		}
		connService.setContext(context);
		boolean enable = connService.isEnabled();
		if (!enable) {
			connecting = false;
			return false;
		}
		if (BluetoothConnService.getConnectedState() == ConnectState.CONNECTED) {
			connecting = false;
			connected = true;
			return connected;
		}
		if (bluetoothAddress != null && !"".equals(bluetoothAddress)) {
			// Cleared so a quit flag left by an earlier disconnect or broadcast does not end this
			// wait at once.
			setNeedQuit(false);
			connService.setBondTime(getBondTime());
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			BluetoothDevice device = bluetoothAdapter
					.getRemoteDevice(bluetoothAddress);

			// The bond result is only logged; the connect goes ahead either way.
			boolean needBond = isNeedBond();
			if (needBond) {
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					boolean isPaired = bondDevice(device);
					AppLog.error("++++++++isPaired: " + isPaired);
				}
			}

			connService.connect(device);
			// Each pass sleeps at least 1 ms, so the 20000-pass limit means at least 20 seconds.
			// The loop also ends on CONNECTED (after a further 100 ms), on CONNECTED_FAIL, or when
			// the quit flag is set.
			int count = 0;
			final int TIME_OUT = 20000;
			while (true) {
				if (BluetoothConnService.getConnectedState()  !=  ConnectState.NOCONNECT) {
					if (BluetoothConnService.getConnectedState() ==  ConnectState.CONNECTED) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						connected = true;
						break;
					} else if (BluetoothConnService.getConnectedState() ==  ConnectState.CONNECTED_FAIL) {
						AppLog.debug("open false");
						connected = false;
						break;
					}

				}
				if (isNeedQuit()) {
					connected = false;
					break;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (count >= TIME_OUT) {
					connected = false;
					break;
				}
				count++;
			}

			AppLog.error("[VPosBluetooth_2mode] BluetoothConnModel.getConnected_state() end : "
					+ BluetoothConnService.getConnectedState());
			// A failed attempt stops the service and drops it, so the next connect starts with a
			// fresh one.
			if (!connected) {
				disconnectBt();
			}
			// On success connecting stays true; the ACL connected broadcast clears it once the
			// shared state reads CONNECTED.
			if(!connected){
				connecting = false;
			}
			return connected;
		}
		connecting = false;
		return false;
	}

	protected boolean getSecureConnection() {
		return secureConnection;
	}

	protected void setSecureConnection(boolean secure) {
		secureConnection = secure;
	}


	@Override
	public void disconnect() {
		AppLog.error("[VPosBluetooth_2mode] close()");
		// The quit flag ends any wait loop that checks isNeedQuit; the link itself is closed only
		// by disconnectBt.
		setNeedQuit(true);
		if (connected == true) {
			synchronized (lock) {
				connected = false;
			}
		}
	}

	@Override
	public void clearReadBuffer() {
		// Only readCount and the first four bytes are reset, which is enough because every header
		// check reads bytes 0 to 2 after checking readCount.
		readCount = 0;
		for (int i = 0; i < 4; i++) {
			readBuffer[i] = 0x00;
		}
	}

	@Override
	public byte[] read() {
		try {
			byte[] b;
			if (isUpdateMode()) {
				AppLog.debug("Read:readUpdateResponse");
				b = readUpdateResponse();
				return b;
			} else {
				b = readNormalResponse();
			}
			return b;
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Blocks until the buffer holds an update-mode response. The frame has 'D' and 'P' at bytes 0
	 * and 1, a two-byte data length at bytes 4 and 5, and a total size of data length plus 12.
	 * Byte 11 must equal the XOR of every other byte. The method returns empty without a prior
	 * successful write, on a lost link, on the quit flag, on a wrong header or on a failed check.
	 * For example, a data length of 4 gives a 16-byte frame.
	 */
	private byte[] readUpdateResponse() {
		byte[] data = new byte[0];

		try {
			if (!writeSucceeded) {
				AppLog.debug("Read:!isWrite");
				return data;
			}
			byte crc = 0;
			byte[] len = new byte[2];
			int dataLen = 0;
			while (true) {
				if (!connService.isConnected()) {
					AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
					return new byte[0];
				} else {
					if (isNeedQuit()) {
						return new byte[0];
					}
					if (readCount >= 6) {
						if ((readBuffer[0]) != 0x44) {
							AppLog.debug("head[0] != 'D'");
							return new byte[0];
						}
						if ((readBuffer[1]) != 0x50) {
							AppLog.debug("head[1] != 'P'");
							return new byte[0];
						}
						for (int i = 0, index = 4; i < 2; index++, i++) {
							if (isNeedQuit()) {
								AppLog.debug("超时超时超时超时超时6");
								return new byte[0];
							}
							len[i] = readBuffer[index];
						}

						dataLen = ByteUtil.bytesToInt(len);
					}
					// Only an exact size match ends the wait; more bytes than expected keep it
					// waiting until the link drops or quit is set.
					if ((readCount >= 13 || dataLen == 0)
							&& readCount == dataLen + 12) {
						break;
					}
				}
			}
			byte[] b = new byte[dataLen + 12];
			System.arraycopy(readBuffer, 0, b, 0, b.length);
			AppLog.debug("Read: " + ByteUtil.bytesToHex(b));

			// XOR of every byte but index 11; for example, bytes 0x01 and 0x02 with all others
			// zero give 0x03.
			for (int i = 0; i < b.length; i++) {
				if (i != 11) {
					crc = (byte) (crc ^ b[i]);
				}
			}

			AppLog.debug("crc: " + crc + ", check: " + b[11]);

			if ((crc) != (b[11])) {
				AppLog.debug("-------crc error------------- " + crc);
				return new byte[0];

			}

			data = b;
		} catch (Exception e) {
			AppLog.logError("Read:" + e.toString());
			data = new byte[0];
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Blocks until the buffer holds a whole 'M' frame and then returns a copy. It returns empty
	 * when neither receiver mode nor a successful write came before it. It also returns empty when
	 * byte 0 is not 'M', when more bytes than the header announces are buffered, when the link
	 * drops, or when quit is set.
	 */
	private byte[] readNormalResponse() {
		byte[] data = new byte[0];
		try {
			if (!isReceiver() && !writeSucceeded) {
				AppLog.logError("readNormalResponse--isReceiver--isWrite"+isReceiver()+" "+writeSucceeded );
				return data;
			}
			int count = 0;
			int len = 0;
			while (true) {
				if (!connService.isConnected()) {
					AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
					return new byte[0];
				}
				if (readCount > 0 && readCount != count) {
					byte[] b = new byte[readCount];
					System.arraycopy(readBuffer, 0, b, 0, b.length);
				}
				count = readCount;

				if (count > 3) {
					if ((readBuffer[0]) != 'M') {
						break;
					}
					// Turns a signed byte into 0 to 255; for example, 0x90 is read as -112 and
					// becomes 144.
					len = (readBuffer[2] >= 0 ? readBuffer[2]
							: 256 + readBuffer[2]);
					int expected = readBuffer[1] * 256 + len + 4;
					if (expected == count) {
						data = new byte[count];
						System.arraycopy(readBuffer, 0, data, 0, data.length);
						break;
					} else if (expected < count) {
						break;
					}
				}
				if (isNeedQuit()) {
					AppLog.error("[VPosBluetooth_2mode--]read >> isNeedQuit");
					return new byte[0];
				}
			}

		} catch (Exception e) {
			data = new byte[0];
			e.printStackTrace();
		}
		AppLog.error("Read:" + ByteUtil.bytesToHex(data));
		return data;
	}

	/**
	 * One check of the buffer without waiting. The result is null for no link and a copy for a
	 * whole frame. It is empty while the frame is still incomplete, when byte 0 is not 'M', or
	 * when quit is set. A one-byte array means more bytes are buffered than the header announces.
	 */
	private byte[] readPacket() {
		try {
			if (connService == null) {
				AppLog.debug("mConnService is null");
				return null;
			}
			if (!connService.isConnected()) {
				AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			lastResponse = new byte[0];
			int count = readCount;
			if (count > 0 && count != lastReadCount) {
				byte[] b = new byte[count];
				System.arraycopy(readBuffer, 0, b, 0, b.length);
			}
			lastReadCount = count;
			if (count > 3) {
				if ((readBuffer[0]) != 'M') {
					return lastResponse;
				}
				int len = (readBuffer[2] >= 0 ? readBuffer[2] : 256 + readBuffer[2]);
				expectedLength = len;
				if (expectedLength < 0) {
					expectedLength += 256;
				}
				// For example, header bytes 0x01 and 0x04 give 4 + 256 + 4 = 264.
				expectedLength += readBuffer[1] * 256 + 4;
				if (expectedLength == count) {
					lastResponse = new byte[count];
					System.arraycopy(readBuffer, 0, lastResponse, 0,
							lastResponse.length);
				} else if (expectedLength < count) {
					return new byte[1];
				}
			}
			// The quit flag wins even over a whole frame.
			if (isNeedQuit()) {
				AppLog.error("[VPosBluetooth_2mode--]read >> isNeedQuit");
				lastResponse = new byte[0];
			}
		} catch (Exception e) {
			lastResponse = new byte[0];
			e.printStackTrace();
		}
		return lastResponse;
	}

	@Override
	public void write(byte[] data) {
		// With receiver mode off, DataReceiver stops calling processIncomingFrame, so the response
		// is left for read(), which then depends on writeSucceeded.
		setReceiver(false);
		setWriteResult(false);
		AppLog.logError("Write:" + ByteUtil.bytesToHex(data));
		if (chunkedWrite) {
			int length = data.length;
			// Empty input or input over 1024 bytes is dropped, and the write result stays false.
			if (length == 0 || length > 1024) {
				return;
			}
			// send in 128-byte chunks, each as hex text
			int count = length / CHUNK_SIZE;
			int offset = 0;
			boolean write = false;
			while (true) {
				// For example, 300 bytes make count 2: two 128-byte pieces with 20 ms pauses, then
				// the last 44 bytes. With exactly 256 bytes the last branch sends nothing and
				// reports the second piece's result.
				if (count-- != 0) {
					byte[] b = new byte[CHUNK_SIZE];
					System.arraycopy(data, offset, b, 0, b.length);
					write = writeHex(ByteUtil.bytesToHex(b));
					if (!write) {
						setWriteResult(false);
						return;
					}
					length -= CHUNK_SIZE;
					offset += CHUNK_SIZE;

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					if (length != 0) {
						byte[] b = new byte[length];
						System.arraycopy(data, offset, b, 0, b.length);
						write = writeHex(ByteUtil.bytesToHex(b));
					}
					setWriteResult(write);
					return;
				}
			}
		} else {
			boolean writeFlag = writeHex(ByteUtil.bytesToHex(data));
			setWriteResult(writeFlag);
		}
	}

	/**
	 * Each piece clears the read buffer before it is sent, so bytes that arrive between pieces are
	 * lost and only later ones stay for read. writeSucceeded is what the read methods check.
	 */
	private boolean writeHex(String value) {
		clearReadBuffer();
		writeSucceeded = false;
		try {
			if (connService != null) {
				boolean b = connService.isConnected();

				if (b) {

					writeSucceeded = connService.write(value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			writeSucceeded = false;
		}
		return writeSucceeded;
	}


	/**
	 * The receiver is unregistered only if it was enabled, matching how openConnection registered
	 * it.
	 */
	@Override
	public void destroy() {
		AppLog.logError("vpos 2mode destroy");
		disconnect();
		/* disconnect bluetooth */
		disconnectBt();
		if (getContext() != null) {
			if (receiver != null) {
				if (receiverEnabled) {
					getContext().unregisterReceiver(receiver);
				}
				receiver = null;
			}
		}
	}

	@Override
	public void setReceiverEnabled(boolean enabled) {
		// Read only by openConnection and destroy, so a change takes effect on the next service
		// setup.
		receiverEnabled = enabled;
	}

	/**
	 * Open connection
	 */
	private boolean openConnection(boolean secure) {
		// Returns false when the adapter is off, when the receiver is enabled without a context,
		// or on an exception, which also drops the service. An existing service is reused without
		// applying the new secure flag to it.
		try {
			secureConnection = secure;

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (!adapter.isEnabled()) {
				return false;
			}

			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

			if (connService == null) {
				connService = new BluetoothConnService(getContext(), dataListener);
				connService.setSecure(secure);
			}

			if (receiverEnabled) {
				if (getContext() == null) {
					return false;
				}

				// Any earlier registration is removed first, so broadcasts are not delivered
				// twice.
				if (receiver != null) {
					getContext().unregisterReceiver(receiver);
					receiver = null;
				}

				receiver = new ConnectionStateReceiver();
				// One receiver object gets three filters, so a single unregisterReceiver call in
				// destroy removes all three.
				getContext().registerReceiver(receiver, new IntentFilter(
						BluetoothDevice.ACTION_ACL_DISCONNECTED));
				getContext().registerReceiver(receiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED));
				getContext().registerReceiver(receiver, new IntentFilter(
						BluetoothDevice.ACTION_ACL_CONNECTED));
			}
		} catch (Exception e) {
			connService = null;
			return false;
		}
		return true;
	}

	@Override
	public Set<BluetoothSocket> getSockets() {
		return connService.getSockets();
	}

	/**
	 * Runs on the main thread. Any exception, including a missing extra, drops the service
	 * reference.
	 */
	class ConnectionStateReceiver extends BroadcastReceiver {

		private ConnectionStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				AppLog.logError("VPosBluetooth_2mode** ON RECEIVE **"
						+ action);
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

					// When BlueTooth status is changed
					AppLog.info(
							"VPosBluetooth_2mode[onReceive] ACTION_STATE_CHANGED");

					int current_state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							Integer.MIN_VALUE);

					switch (current_state) {
					// Dropping the service here makes the next connect create a new one through
					// openConnection.
					case BluetoothAdapter.STATE_OFF:
						AppLog.info(
								"VPosBluetooth_2mode[onReceive] current state = OFF");
						if (connService != null) {
							connService.stop();
						}
						connService = null;
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						AppLog.info(
								"VPosBluetooth_2mode[onReceive] current state = TURNING_ON");
						break;
					case BluetoothAdapter.STATE_ON:
						AppLog.info(
								"VPosBluetooth_2mode[onReceive] current state = ON");
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						AppLog.info(
								"VPosBluetooth_2mode[onReceive] current state = TURNING_OFF");
						break;
					default:
						break;
					}
				} else if (action
						.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					Bundle bundle = intent.getExtras();
					BluetoothDevice device = bundle
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					// An unexpected drop during connecting sets the shared state to DISCONNECTED,
					// disconnects the device and notifies the callback. The quit flag is set on
					// every branch that gets past the callback check, so pending wait loops end.
					if (!userDisconnected) {
						if (connecting) {
							BluetoothConnService.setConnectedState(ConnectState.DISCONNECTED);

							if (connService != null) {
								connService.disconnect(device
										.getAddress());
							}

							if (callback == null) {
								return;
							}
							AppLog.logError("onRequestQposDisconnected=======================================");
							callback.onRequestQposDisconnected();

						}
					} else{
						userDisconnected = false;
					}
					setNeedQuit(true);
					AppLog.info(
							"VPosBluetooth_2modeBT connection was disconnected!"
									+ device.getAddress());
				} else if (action
						.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
					Bundle bundle = intent.getExtras();
					BluetoothDevice device = bundle
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);
						
					// An ACL link that connect did not start is refused when there is no callback.
					// Otherwise its address is adopted and the callback is told after a 500 ms
					// pause.
					if (!connecting) {
						if (callback == null) {
							if (connService != null) {
								connService.disconnect(device.getAddress());
							}
							setNeedQuit(true);
							return;
						}
						setAddress(device.getAddress());
						Thread.sleep(500);
						callback.onRequestQposConnected();
					}
					if (BluetoothConnService.getConnectedState() == ConnectState.CONNECTED) {
						connecting = false;
					}
					AppLog.info(
							"VPosBluetooth_2modeBT connection was connected!"
									+ device.getAddress());
				} else {
					AppLog.logError(
							"VPosBluetooth_2modeanother action: "
									+ action);
				}
			} catch (Exception e) {
				connService = null;
			}
		}
	}

	/**
	 * Called by the service with each block of received bytes.
	 */
	class DataReceiver implements BluetoothConnService.DataListener {

		private DataReceiver() {
		}

		@Override
		public void onDataReceived(byte[] buf, int length) {
			// A block that would pass the 10240-byte limit is dropped whole, and the buffer keeps
			// its bytes until clearReadBuffer runs.
			if ((readCount + length) <= BUFFER_SIZE) {
				System.arraycopy(buf, 0, readBuffer, readCount, length);
				readCount += length;

				byte[] data = new byte[length];
				System.arraycopy(buf, 0, data, 0, length);
				AppLog.debug("MESSAGE_READ>>" + length + ", "
						+ ByteUtil.bytesToHex(data));

				if (isReceiver()) {

					// Cleared first so readPacket does not throw away a whole frame because of an
					// earlier quit request.
					setNeedQuit(false);
					processIncomingFrame();
				}
			}
		}

	}

}

/*
 * Drives a local serial device as one shared VPos channel, opened through SerialPort at the path
 * held in devicePath. There is no reader thread: after a successful write, read polls the input
 * stream every 10 ms and appends to readBuffer. After each chunk it tries to take either an update
 * frame or a 0x4D frame from the start of the buffer. The parsers raise needQuit on a bad header,
 * an overrun or a checksum mismatch, which ends the loop with an empty result; close raises it
 * too.
 */
package unnamed;

import android_serialport_newapi.SerialPort;

import com.dspread.xnpos.VPos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartChannel extends VPos {
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;

	private static UartChannel instance;
	private boolean opened = false;
	private String devicePath = "/dev/ttyS1";

	private byte[] readBuffer = new byte[2048];
	private int readLength = 0;
	/**
	 * Set by close; readLoop clears it on entry and polls while it stays false.
	 */
	private boolean stopRequested = true;
	private int lastLength = 0;
	/**
	 * Set only by a write that finished without IOException; read returns empty at once otherwise.
	 */
	private boolean written = false;

	public static UartChannel getInstance() {
		if (instance == null) {
			instance = new UartChannel();
		}
		return instance;
	}

	private UartChannel() {}

	private boolean openPort() {
		try {
			AppLog.debug("VPosUart uart_s: "+devicePath);
			// The path comes from getBluetoothAddress, which returns devicePath.
			serialPort = new SerialPort(true,"/system/xbin/su",new File(getBluetoothAddress()), 115200, 0);
			inputStream = serialPort.a();
			outputStream = serialPort.b();
			return true;
		} catch (SecurityException e) {
			AppLog.verbose("UART SerialPort SecurityException");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			AppLog.verbose("UART SerialPort IOException");
		}
		return false;
	}

	@Override
	public boolean open() {
		if(opened) return opened;
		opened =  openPort();
		AppLog.verbose("[VPosUart] open: "  + opened);
		return opened;
	}

	@Override
	public void close() {
		AppLog.verbose("[VPosUart] close");
		setNeedQuit(true);
		stopRequested = true;
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {}
				outputStream = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
				inputStream = null;
			}
			try {
				serialPort.close();
			} catch (Exception e) {}
			serialPort = null;
		}
		opened = false;
	}

	@Override
	public boolean isOpen() {
		return opened;
	}

	protected void processReceived() {
	}

	/**
	 * Each call starts with an empty buffer and a cleared quit flag, so bytes left over from an
	 * earlier exchange are discarded. available is checked first so the read does not block. Each
	 * read is capped at the free space, and a full buffer aborts with needQuit.
	 */
	private byte[] readLoop(InputStream inputStream)
			throws IOException {
		readLength = 0;
		setNeedQuit(false);
		byte[] read_buf = new byte[0];
		stopRequested = false;
		lastLength = 0;
		while (!stopRequested) {
			int len = 0;
			len = inputStream.available();
			if (len != 0) {
				int room = readBuffer.length - readLength;
				if (room <= 0) {
					AppLog.verbose("[VPosUart] read buffer full, read_buf_len = " + readLength);
					setNeedQuit(true);
					return new byte[0];
				}
				byte[] b = new byte[1024];
				int read = inputStream.read(b, 0, Math.min(1024, room));
				System.arraycopy(b, 0, readBuffer, readLength, read);
				readLength += read;
				AppLog.verbose("len = " + len + ", read_buf_len = " + readLength +", isUpdate() = "+isUpdate());
				if(isUpdate()){
					read_buf = readFrame();
				}else {
					read_buf = readResponse();
				}
				// Return once a frame is complete or a parser asked to quit; otherwise keep
				// accumulating.
				if (isNeedQuit()){
					return read_buf;
				}else if (read_buf != null && read_buf.length > 0) {
					return read_buf;
				}
			}
			if (isNeedQuit()){
				return read_buf;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return read_buf;
	}

	@Override
	public byte[] read() {
		AppLog.verbose("[VPosUart] read");
		if(!written){
			AppLog.verbose("[VPosUart] write error");
			return new byte[0];
		}

		try{
			return readLoop(inputStream);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Expects 0x44 0x50 at the start, a payload length at offsets 4 and 5, a total of that length
	 * plus 12 bytes, and byte 11 equal to the XOR of all other bytes. A 1-byte payload completes
	 * at 13 bytes. Missing bytes return empty so polling continues, while header or checksum
	 * failures also raise needQuit.
	 */
	private byte[] readFrame() {
		byte[] read_buf = new byte[0];
		try {
			int packetLen = 0;
			int chk = 0;
			byte[] len = new byte[2];

			if (readLength >= 6) {
				if (readBuffer[0] != 0x44) {
					AppLog.verbose("head[0] != 'D'");
					setNeedQuit(true);
					return new byte[0];
				}
				if (readBuffer[1] != 0x50) {
					AppLog.verbose("head[1] != 'P'");
					setNeedQuit(true);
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

			// The frame is complete only once the header and payload length are known
			if (readLength >= 13 || packetLen == 0) {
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
						setNeedQuit(true);
						return new byte[0];
					}
					return read_buf;
				}
			}

		} catch (Exception e) {
			AppLog.warn("Read:" + e.toString());
			setNeedQuit(true);
			read_buf = new byte[0];
			e.printStackTrace();
		}
		return read_buf;
	}

	private byte[] readResponse() {
		byte[] read_buf = readRawFrame();
		if (isNeedQuit()) {
			AppLog.verbose("[VPosUart] read need exit");
			return new byte[0];
		}else if (read_buf.length > 0) {
			AppLog.info("READ: " + ByteUtil.toHexString(read_buf));
		} else {
			AppLog.info("[VPosUart] UART read frame failed");
		}
		return read_buf;
	}

	/**
	 * The size is byte 2 read unsigned, plus byte 1 times 256, plus 4, so 4D 00 02 with three more
	 * bytes is a complete 6-byte frame. A wrong first byte or excess bytes raise needQuit, while
	 * fewer bytes just return empty.
	 */
	private byte[] readRawFrame(){
		byte[] read_buf = new byte[0];
		try {
			if (readLength > 0 && readLength != lastLength) {
				byte[] read_buf_s = new byte[readLength];
				System.arraycopy(readBuffer, 0, read_buf_s, 0, readLength);
			}

			lastLength = readLength;
			if (lastLength > 3) {
				if (readBuffer[0] != 0x4D) {
					setNeedQuit(true);
					return new byte[0];
				}
				int frameLength = readBuffer[2];
				if (frameLength < 0) {
					frameLength += 256;
				}
				frameLength = frameLength + readBuffer[1] * 256 + 4;
				if (frameLength == lastLength) {
					read_buf = new byte[lastLength];
					System.arraycopy(readBuffer, 0, read_buf, 0, lastLength);
				} else if (frameLength < lastLength) {
					setNeedQuit(true);
					return new byte[0];
				}
			}
		} catch (Exception e) {
			read_buf = new byte[0];
			setNeedQuit(true);
			e.printStackTrace();
		}
		return read_buf;
	}

	@Override
	public void write(byte[] bytes) {
		// Cleared first, so after a failed write read returns empty instead of polling.
		written = false;
		setWriteDone(false);
		try {
			outputStream.write(bytes);
			outputStream.flush();
			AppLog.info("[VPosUart] WRITE: "+ByteUtil.toHexString(bytes));
			written = true;
			setWriteDone(true);
		} catch (IOException e) {
			AppLog.verbose("write IOException");
		}
	}

	@Override
	public void setBluetoothAddress(String s) {
		AppLog.debug("VPosUart setBluetoothAddress +++ "+s);
		devicePath = s;
	}

	@Override
	public String getBluetoothAddress() {
		AppLog.debug("VPosUart getBluetoothAddress +++");
		return devicePath;
	}

	@Override
	public void release() {
		close();
	}
}

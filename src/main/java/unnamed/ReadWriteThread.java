package unnamed;

import android.bluetooth.BluetoothSocket;

import com.dspread.xnpos.bluetoothUtil.BluetoothHelper;
import com.dspread.xnpos.bluetoothUtil.BluetoothStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread for reading/writing data to/from a Bluetooth connection.
 */
public class ReadWriteThread extends Thread{
	/**
	 * The Bluetooth socket.
	 */
	private BluetoothSocket btSocket;
	/**
	 * The input stream for reading data.
	 */
	private InputStream inputStream;
	/**
	 * The output stream for writing data.
	 */
	private OutputStream outputStream;
	/**
	 * Flag indicating if thread is running.
	 */
	public volatile boolean running = true;
	/**
	 * The callback to process the data received from the reading.
	 */
	private ReadListener listener;
	
	/**
	 * Constructor for the ReadWriteThread
	 * @param btSocket The Bluetooth socket
	 * @param listener The callback implementing ReadListener
	 */
	public ReadWriteThread(BluetoothSocket btSocket,ReadListener listener){
		this.btSocket = btSocket;
		this.listener = listener;
		try{
			//Get I/O stream from the given bluetooth socket
			outputStream = btSocket.getOutputStream();
			inputStream = btSocket.getInputStream();
		}catch(Exception e){
			try{btSocket.close();}catch(IOException ex){ex.printStackTrace();}
			BluetoothHelper.setConnectState(BluetoothHelper.ConnectState.CONNECTED_FAIL);
			e.printStackTrace();
		}
	}
	
	public void run(){
		while (true){
			//buffer store for the stream
			byte[] buffer = new byte[1024];
			//bytes returned from read()
			int bytes;
			if(!running){
				close();
				break;
			}
			try{
				bytes = inputStream.read(buffer);
				if(bytes < 0) throw new IOException("link closed by the device");
				listener.onDataReceived(buffer, bytes);

			}catch(Exception e){
				if(running){ // a link that close() ended is no failure
				BluetoothHelper.setConnectState(BluetoothHelper.ConnectState.CONNECTED_FAIL);
				listener.onStatusChanged(BluetoothHelper.ConnectState.CONNECTED_FAIL);
				}
				break;
			}
		}
	}
	
	/* Sends the given hex string to the remote device */
	public void write(final String input){
		byte[] bytes = ByteUtil.hexToBytes(input.toString());
		try {outputStream.write(bytes);}catch (IOException e) { }
	}
	
	public void close(){
		if(inputStream!=null){
			try{inputStream.close();}catch(IOException e){e.printStackTrace();}
			inputStream = null;
		}
		if(outputStream!=null){
			try{outputStream.close();}catch(IOException e){e.printStackTrace();}
			outputStream = null;
		}
		if(btSocket!=null){
			try{btSocket.close();}catch(IOException e){e.printStackTrace();}
			btSocket = null;
		}
	}

	public interface ReadListener{
		default void onStatusChanged(BluetoothStatus.BluetoothConnectState status){onStateChanged(status);}
		default void onStateChanged(BluetoothStatus.ConnectionState state){}
		void onDataReceived(byte[] buf,int len);
	}
}

/*
 * Drives a powered serial link to a device. It writes sysfs nodes under the configured sysfs root
 * to route the UART and switch power, opens a serial device chosen by the static port index, and
 * exchanges frames over that port's streams. Callers go through getInstance, then powerOn,
 * openLink, writeLink and receiveFrame, and finish with releaseLink, which closes the link before
 * cutting power. Reads block on the input stream and stop only when the inherited getTimedOut()
 * reports true, in which case receiveFrame returns an empty array.
 */
package unnamed;

import android.content.Context;

import android_serialport_newapi.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PoweredUartChannel extends com.dspread.xnpos.ReaderTransport{

    /**
     * True only from a successful openSerialPort until closeLink, so openLink does not reopen a
     * port that is already open.
     */
    private boolean opened = false;
    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Chooses both the serial device and the power node. With the default 3, the UART switch is
     * also written, power goes through /sys/power/pos, and /dev/s3c2410_serial0 is opened.
     */
    private static int portIndex = 3;
    /**
     * Built lazily by getInstance; clearInstance sets it back to null, so the next getInstance
     * builds a new channel with no open port.
     */
    private static PoweredUartChannel mInstance = null;
    private PoweredUartChannel (){

    }
    public static  PoweredUartChannel  getInstance() {
        if (mInstance == null) {
            mInstance = new PoweredUartChannel();
        }
        return mInstance;
    }

    /**
     * Writes POS to the UART switch node; it is called only for port index 3, and
     * disableUartSwitch undoes it in powerOff.
     */
    private void enableUartSwitch() {
        try {
            FileWriter fw;
            BufferedWriter bw;

            String file = "/sys/power/uart-switch";

            // The node path is appended to the sysfs.root setting; an IOException is only printed,
            // so a missing node fails without the caller knowing.
            fw = new FileWriter(HttpClient.setting("sysfs.root") + file);
            bw = new BufferedWriter(fw);
            bw.write("POS");
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void disableUartSwitch() {
        try {
            FileWriter fw;
            BufferedWriter bw;

            String file = "/sys/power/uart-switch";

            fw = new FileWriter(HttpClient.setting("sysfs.root") + file);
            bw = new BufferedWriter(fw);
            bw.write("DISABLE");
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Ports 0 and 1 share the vbus_acc node and every other index uses pos; the result is 0 even
     * when the write failed, because the IOException is only printed.
     */
    private int enablePower() {
        FileWriter fw;
        BufferedWriter bw;
        String power_node = "";
        if (portIndex == 1 || portIndex == 0)
            power_node = "/sys/power/vbus_acc";
        else
            power_node = "/sys/power/pos";

        try {
            fw = new FileWriter(HttpClient.setting("sysfs.root") + power_node);
            bw = new BufferedWriter(fw);
            bw.write("enable");
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Must choose the node the same way enablePower does, or power would be switched off on a
     * different node than it was switched on.
     */
    private int disablePower() {
        FileWriter fw;
        BufferedWriter bw;
        String power_node = "";
        if (portIndex == 1 || portIndex == 0)
            power_node = "/sys/power/vbus_acc";
        else
            power_node = "/sys/power/pos";

        try {
            fw = new FileWriter(HttpClient.setting("sysfs.root") + power_node);
            bw = new BufferedWriter(fw);
            bw.write("disable");
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Opens the device for portIndex at 115200 baud. Returns false when SerialPort throws
     * SecurityException or IOException, which leaves opened false, so the next openLink tries
     * again.
     */
    private boolean openSerialPort(){
        boolean result=false;

        try {
            if (portIndex == 1) {
                //port index 1 leaves the serial port as it is
            }
            else{
                if (portIndex == 0) {
                    serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);
                }  else if (portIndex == 2) {
                    serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
                }
                else if (portIndex == 3) {
                    serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial0"), 115200, 0);
                }
                else{
                    // Any index other than 0, 1, 2 or 3 falls back to /dev/ttyS2.
                    serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
                }
            }

            //the port's input and output streams
            inputStream = serialPort.a();
            outputStream = serialPort.b();
            result=true;

        } catch (SecurityException securityException) {
            AppLog.error("UART SerialPort SecurityException");
            securityException.printStackTrace();

        } catch (IOException ioException) {
            ioException.printStackTrace();
            AppLog.error("UART SerialPort IOException");

        }

        return result;
    }public void powerOn() {
        // Powers the UART switch first, then the device, and waits 2 seconds so the port is opened
        // only after that pause; an interrupt just shortens the wait.
        if (portIndex == 3){
            enableUartSwitch();
        }
        enablePower();
        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when already open. Otherwise it stores the result of openSerialPort and
     * pauses 200 ms whether or not the open worked.
     */
    public boolean openLink(){
        if(opened)
            return opened;

        opened = openSerialPort();
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return opened;
    }
    /**
     * Each stream and the port are closed only when non-null and are then nulled, and close
     * failures are ignored, so calling it with nothing open does nothing harmful.
     */
    public void closeLink(){
        opened =false;
        // readByte and readFrame check getTimedOut() on each pass, and that check is the only way
        // their read loops end.
        setTimedOut(true);
        if (serialPort!= null) {
            if(outputStream!=null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                }
            }
            if(inputStream!=null){
                try {
                    inputStream.close();
                    inputStream=null;
                } catch (IOException e){
                }
            }
            serialPort.close();
            serialPort = null;
        }
    }
    /**
     * Runs in the reverse order of powerOn: device power first, then the UART switch for port 3.
     */
    public void powerOff() {
        disablePower();
        if (portIndex == 3) {
            disableUartSwitch();
        }
    }

    /**
     * Never returns null. An empty array means a timeout or an IOException inside readFrame; a
     * non-empty one is a whole frame including its 3-byte header.
     */
    public byte[] receiveFrame(){
        byte[] buffer=new byte[0];
        try {

            buffer=readFrame();
            if (buffer.length>0)
                AppLog.debug("READ: " +ByteUtil.toHex(buffer));
            else
                AppLog.debug("UART read frame failed");
        } catch (IOException e) {
            AppLog.error("read IOException");
            e.printStackTrace();
        }
        return buffer;
    }
    /**
     * On end of stream (-1) it keeps re-reading and logs each -1 until a byte arrives or
     * getTimedOut() is true. In the timeout case it returns 0 instead of throwing.
     */
    private byte readByte(InputStream inputStream) throws IOException {
        int i=inputStream.read();
        if(i==-1) {
            for(;;) {
                if (getTimedOut()) {
                    return 0;
                }
                i=inputStream.read();
                AppLog.error("UART readInputStream read -1 -1 -1");
                if (i !=-1){
                    break;
                }
            }
        }
        byte bytes[]=new byte[1];
        bytes[0]=(byte) i;
        AppLog.error("r:"+ByteUtil.toHex(bytes));
        return (byte)i;

    }

    /**
     * Reads a frame that starts with 0x4D, followed by a two-byte length, high byte first, and
     * then one more byte than that length. For example, 4D 01 C8 gives 1*256 + 200 + 1 = 457 body
     * bytes and a 460-byte result.
     */
    private  byte[] readFrame() throws IOException{
        byte []temp=new byte[3];
        int i=0;

        while(i<3) {
            if (getTimedOut()) {
                return new byte[0];
            }
            byte abyte=readByte(inputStream);
            temp[i] = abyte;
            // i advances only once temp[0] holds 0x4D, so every earlier byte overwrites slot 0 and
            // is dropped; after that, bytes are kept whatever their value.
            if(temp[0] == 0x4D){
                i++;
            }
        }
        // Turns the signed low byte into 0..255, so (byte)0xC8 = -56 becomes 200.
        int len=temp[2]<0?temp[2]+256:temp[2];
        len=temp[1]*256+len+1;
        byte buffer[]=new byte[len+3];
        i=0;
        while(i<len) {
            if (getTimedOut()) {
                return new byte[0];

            }
            byte abyte=readByte(inputStream);
            buffer[i+3] = abyte;
            i++;
        }
        // The header is copied last, into the three slots left free at the front of buffer.
        System.arraycopy(temp,0,buffer,0,3);
        return buffer;
    }
    public boolean prepareLink(Context context){
        return true;
    }

    /**
     * Writes and flushes the whole array; an IOException is logged and dropped, so the caller
     * never learns the write failed.
     */
    public void writeLink(byte[] data){
        try {
            outputStream.write(data);
            outputStream.flush();
            AppLog.debug("WRITE: " +ByteUtil.toHex(data));
        } catch (IOException e) {
            AppLog.error("write IOException");

        }
    }
    protected void clearInstance(){
        PoweredUartChannel.mInstance = null;
    }
    /**
     * These link-address methods give fixed answers: no address, never ready, and setLinkAddress
     * ignores its argument.
     */
    public String getLinkAddress(){
        return null;
    }
    public boolean isLinkReady(){
        return false;
    }
    public void setLinkAddress(String address) {
    }

    /**
     * Closes the streams and the port before cutting power, the reverse of powerOn followed by
     * openLink.
     */
    @Override
    public void releaseLink() {
        closeLink();
        powerOff();
    }
}

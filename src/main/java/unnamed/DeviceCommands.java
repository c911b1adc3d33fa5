/*
 * Builds command frames for a device and records each built frame in a shared log list. Every
 * public command method stores a name in lastCommandName and then calls one of three builders.
 * Each builder lays out a seven-byte header, an optional length byte with payload, an optional
 * trailing zero byte and a final XOR checksum, and returns the bytes in an ApduState. Each build
 * clears logEntries and adds the command name and the frame's hex, so callers must set
 * lastCommandName before building and read logEntries before the next build.
 */
package unnamed;

import com.pnsol.sdk.miura.emv.tlv.ISOUtil;
import com.pnsol.sdk.miura.logging.LogsEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceCommands {
	
	/**
	 * Read by every builder when it logs, so each command method assigns it before calling a
	 * builder.
	 */
	public static String lastCommandName;
	/**
	 * Shared by all callers and holds entries for the most recent build only.
	 */
	public static List<LogEntry> logEntries=new ArrayList<LogEntry>();
	
	/**
	 * Frames a command with a payload. For a three-byte param with len 4 and flag 0, the third
	 * byte becomes 4+3+1+1=9, and the frame is the seven header bytes with that 9, then 03, the
	 * three bytes, 00 and the checksum.
	 */
	public static ApduState buildFrame(
			byte nad,
			byte pcb,
			byte len,
			byte cla,
			byte ins,
			byte p1Byte,
			byte p2Byte,
			byte[] param, byte p3BytesFlag) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] apduHeader = new byte[]{nad,pcb,len,cla,ins,p1Byte,p2Byte};
		ApduState apduStateTmp = new ApduState();
		try {
			// With a null param nothing is written: setData and setValid are never called, and the
			// log entry holds the hex of an empty stream.
			if (param != null) {
				// Adds the payload plus its one-byte length, so the third byte counts every byte
				// after it up to the checksum.
				apduHeader[2] += param.length +1;
				os.write(apduHeader, 0, 7);
				os.write((byte )param.length);
				os.write(param);
			    byte[] out = null;
				 // A zero flag appends one zero byte and counts it in the length. A non-zero flag
				 // writes nothing here.
				 if(p3BytesFlag == 0x00){
    					os.write(p3BytesFlag);
	    				// out is a copy, so the length patch on the next line changes it but not
	    				// the stream's buffer.
	    				out = os.toByteArray();
    					out[2] += 1;
    				}
				 else
				    out = os.toByteArray();
    				// XOR checksum over the whole frame
    				byte p1 = 0;
    				// The checksum XORs every byte from the first header byte through the last
    				// payload or trailing byte.
    				for (int i = 0; i < out.length; i++) {
    					p1 ^= out[i];
    				}
    				// The stream is rebuilt from out so that the patched length byte is the one
    				// sent and logged.
    				os.reset();
    				os.write(out, 0, out.length);
    				os.write(p1);
    				apduStateTmp.setData(os.toByteArray());
    				apduStateTmp.setValid(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			os.close();
		} finally {
			os.close();
		}
		// Runs after the stream is closed. Closing a ByteArrayOutputStream has no effect, so
		// toByteArray still returns the finished frame.
		DeviceCommands.logEntries.clear();
		DeviceCommands.logEntries.add(new LogEntry(LogsEnum.log_request_command,DeviceCommands.lastCommandName));	
		DeviceCommands.logEntries.add(new LogEntry(LogsEnum.log_request,ISOUtil.hexString(os.toByteArray())));
		return apduStateTmp;
	}
	
	// Same as buildFrame, but the trailing byte is appended only when it is non-zero.
		public static ApduState buildFrameWithFlag(
				byte nad,
				byte pcb,
				byte len,
				byte cla,
				byte ins,
				byte p1Byte,
				byte p2Byte,
				byte[] param, byte p3BytesFlag) throws IOException {
			// Follows the same steps as buildFrame, including the null-param behaviour. Only the
			// trailing-byte test at the flag check is reversed.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] apduHeader = new byte[]{nad,pcb,len,cla,ins,p1Byte,p2Byte};
			ApduState apduStateTmp = new ApduState();
			try {
				if (param != null) {
					apduHeader[2] += param.length +1;
					os.write(apduHeader, 0, 7);
					os.write((byte )param.length);
					os.write(param);
				    byte[] out = null;
					 // The flag byte itself is written and counted in the length, so readBinary
					 // can send any non-zero length value here.
					 if(p3BytesFlag != 0x00){
	    					os.write(p3BytesFlag);
		    				out = os.toByteArray();
	    					out[2] += 1;
	    				}
					 else
					    out = os.toByteArray();
	    				byte p1 = 0;
	    				for (int i = 0; i < out.length; i++) {
	    					p1 ^= out[i];
	    				}
	    				os.reset();
	    				os.write(out, 0, out.length);
	    				os.write(p1);
	    				apduStateTmp.setData(os.toByteArray());
	    				apduStateTmp.setValid(true);

				}
			} catch (Exception e) {
				e.printStackTrace();
				os.close();
			} finally {
				os.close();
			}
			
			DeviceCommands.logEntries.clear();
			DeviceCommands.logEntries.add(new LogEntry(LogsEnum.log_request_command,DeviceCommands.lastCommandName));	
			DeviceCommands.logEntries.add(new LogEntry(LogsEnum.log_request,ISOUtil.hexString(os.toByteArray())));
			return apduStateTmp;
		}
		
		/**
		 * Frames a command with no length byte or payload. Every caller passes flag 0, so
		 * resetDevice gives 01 00 05 D0 00 00 00 00 with checksum 01^05^D0 = D4.
		 */
		public static ApduState buildEmptyFrame(
				byte nad,
				byte pcb,
				byte len,
				byte cla,
				byte ins,
				byte p1Byte,
				byte p2Byte, byte p3BytesFlag) throws IOException {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] apduHeader = new byte[]{nad,pcb,len,cla,ins,p1Byte,p2Byte};
			ApduState apduStateTmp = new ApduState();
			try {			
					os.write(apduHeader, 0, 7);
				    byte[] out = null;
					 // Unlike the other builders, this one has no null check, so it always calls
					 // setValid(true).
					 if(p3BytesFlag == 0x00){
	    					os.write(p3BytesFlag);
		    				out = os.toByteArray();
	    					out[2] += 1;
	    				}
					 else
					    out = os.toByteArray();
	    				byte p1 = 0;
	    				for (int i = 0; i < out.length; i++) {
	    					p1 ^= out[i];
	    				}
	    				os.reset();
	    				os.write(out, 0, out.length);
	    				os.write(p1);
	    				apduStateTmp.setData(os.toByteArray());
	    				apduStateTmp.setValid(true);
	
			} catch (Exception e) {
				e.printStackTrace();
				os.close();
			} finally {
				os.close();
			}
			
			DeviceCommands.logEntries.clear();
			DeviceCommands.logEntries.add(new LogEntry(LogsEnum.log_request_command,DeviceCommands.lastCommandName));	
			DeviceCommands.logEntries.add(new LogEntry(LogsEnum.log_request,ISOUtil.hexString(os.toByteArray())));
			return apduStateTmp;
		}

	   public static ApduState sendDisplayText(byte[] txtparam) throws IOException{
	      DeviceCommands.lastCommandName = "createDisplayText";
	      // Display text goes out with P1 1 and P2 0. The payload is sent as given.
	      return buildFrame((byte)1,(byte)0,(byte)4,(byte)-46, (byte)1, (byte)1,(byte)0, txtparam,(byte)0);
	    }
	    
	   public static ApduState  resetDevice() throws IOException{
	      DeviceCommands.lastCommandName = "resetDevice";
	      return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-48,(byte)0,(byte)0,(byte)0,(byte)0);
	    }
	   
	   public static ApduState  resetDeviceAlt() throws IOException{
		      DeviceCommands.lastCommandName = "resetDevice";
		      // Differs from resetDevice only in P1, which is 1 here instead of 0, and logs the
		      // same command name.
		      return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-48,(byte)0,(byte)1,(byte)0,(byte)0);
		    }
	    
	   public static ApduState  getP2peStatus() throws IOException{
	      DeviceCommands.lastCommandName = "P2PEStatus";
	      return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-18,(byte)-32,(byte)0,(byte)0,(byte)0); 
	   }
	   
	   public static ApduState  getCardStatus(byte[] txtparam, byte keyId) throws IOException{
		   DeviceCommands.lastCommandName = "CARD_STATUS";
		   // The caller's keyId becomes P1, and the payload follows as usual.
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte) -48, (byte) 96, keyId, (byte)0, txtparam,(byte)0);
	   }
	   
	   public static ApduState  getConfiguration() throws IOException{
		   DeviceCommands.lastCommandName = "GET_CONFIGURATION";
		   return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-48,(byte)1,(byte)0,(byte)0,(byte)0);
	   }
	   
	   public static ApduState getNumericData(byte []txtparam) throws IOException {
		   DeviceCommands.lastCommandName = "GET_NUMERIC_DATA";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-46, (byte)4, (byte)0, (byte)1,txtparam,(byte)0);
	   }
	   
	   public static ApduState getSecurePan(byte []txtparam) throws IOException {
		   DeviceCommands.lastCommandName = "GET_SECURE_PAN";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-46, (byte)90, (byte)0, (byte)1,txtparam,(byte)0);
	   }
	   
	   public static ApduState displayImage(byte []txtparam)throws IOException {
		   DeviceCommands.lastCommandName = "DISPLAY_IMAGE";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-46, (byte)-46, (byte)0, (byte)1,txtparam,(byte)0);
	   }
	   
	   public static ApduState updateBootLogo(byte []txtparam)throws IOException {
		   DeviceCommands.lastCommandName = "UPDATE_BOOT_LOGO";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-46, (byte)-80, (byte)0, (byte)0,txtparam,(byte)0);
	   }
	   
	   public static ApduState printText(byte []txtparam)throws IOException {
		   DeviceCommands.lastCommandName = "PRINT_TEXT";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-46, (byte)-95, (byte)0, (byte)0,txtparam,(byte)0);
	   }
	   
	   public static ApduState selectFile(byte p1,byte p2,byte []txtparam)throws IOException {
		   DeviceCommands.lastCommandName = "SELECT_FILE";
		   // Unlike most commands here, the class byte is 0, and P1 and P2 come from the caller
		   // unchanged.
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)0,(byte)-92, p1,p2,txtparam,(byte)0);
	   }
	   
	   public static ApduState streamBinary(byte p1,byte p2,byte []txtparam)throws IOException {
		   DeviceCommands.lastCommandName = "STREAM_BINARY";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)0,(byte)-41, p1,p2,txtparam,(byte)0);
	   }
     
	   
	   /**
	    * Encodes the offset into P1, P2 and sometimes one payload byte. An empty param is still
	    * non-null, so a zero length byte is written and counted.
	    */
	   public static ApduState readBinary(int offSet, int lc_Le) throws IOException{
		   byte p2=0;
	   	   byte p1=0;
	   	   byte[] param = new byte[0];
	   	  // Offsets up to 0x7FFF fill P1 and P2 big-endian: 0x1234 gives P1 0x12 and P2 0x34.
	   	  if( offSet <= 0x7FFF){
	   		p2 = (byte) (offSet & 0xFF);
	   		p1 = (byte) ((offSet >> 8) & 0xFF);
	   	   }
	   	  else if(offSet > 0x7FFF && offSet <= 0x7FFFFF){
	   		  // larger offsets set the high bit of P1
	   		  param = new byte[]{(byte) (offSet & 0xFF)};
	   		  // 0x123456 gives a payload of 0x56, P2 0x34, and P1 0x12 plus 128, which is 0x92.
	   		  // Offsets above 0x7FFFFF match neither branch and keep P1 and P2 at zero.
	   		  p2 = (byte) ((offSet >> 8) & 0xFF);
	   		  p1 = (byte) ((offSet >> 16) & 0xFF);
	   		  p1 +=128;
	   	   }  
	   	  
	   	  DeviceCommands.lastCommandName = "READ_BINARY";
	       // lc_Le is cast to a byte, so only its low eight bits are kept. A value of zero leaves
	       // out the trailing byte.
	       return buildFrameWithFlag((byte) 1, (byte)0, (byte)4, (byte)0,(byte)-80, (byte)p1,(byte)p2,param,(byte)lc_Le);
	   }
	   
	   public static ApduState  getKeyboardStatus(byte b) throws IOException{
		   DeviceCommands.lastCommandName = "KEYBOARD_STATUS";
		   // The caller's byte becomes P1 of a no-payload frame.
		   return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-48,(byte)97,b,(byte)0,(byte)0);
	   }
	   
	   public static ApduState  getBatteryStatus() throws IOException{
			   DeviceCommands.lastCommandName = "BATTERY_STATUS";
			   return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-48,(byte)98,(byte)0,(byte)0,(byte)0);
		   }
	   
	   public static ApduState  initP2pe() throws IOException{
		      DeviceCommands.lastCommandName = "P2PE_INITIALISE";
		      return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-18,(byte)-31,(byte)0,(byte)0,(byte)0); 
		}
	   
	   public static ApduState  p2peInject() throws IOException{
		      DeviceCommands.lastCommandName = "P2PE_INJECT";
		      return buildEmptyFrame((byte)1,(byte)0,(byte)4,(byte)-18,(byte)-30,(byte)0,(byte)0,(byte)0); 
		}
	   
	   public static ApduState onlinePin(byte[] txtparam) throws IOException{
		   DeviceCommands.lastCommandName = "ONLINE_PIN";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-34,(byte)-42, (byte)1, (byte)0, txtparam,(byte)0);
	   }
	   
	   public static ApduState startTransaction(byte[] txtparam) throws IOException{
		   DeviceCommands.lastCommandName = "START_TRANSACTION";
		   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-34,(byte)-47, (byte)0, (byte)0, txtparam,(byte)0);
	   }
	   
	    public static ApduState continueTransaction(byte[] txtparam) throws IOException{
			   DeviceCommands.lastCommandName = "CONTINUE_TRANSACTION";
			   return buildFrame((byte) 1, (byte)0, (byte)4, (byte)-34,(byte)-46, (byte)0, (byte)0, txtparam,(byte)0);
		   } 
	    
	    public static ApduState continueTransactionEmpty() throws IOException{
			   DeviceCommands.lastCommandName = "CONTINUE_TRANSACTION";
			   // Same class and instruction bytes as continueTransaction, but the frame has no
			   // length byte and no payload.
			   return buildEmptyFrame((byte) 1, (byte)0, (byte)4, (byte)-34,(byte)-46, (byte)0, (byte)0,(byte)0);
		   } 
	   
	    public static ApduState getSystemClock() throws IOException {
			   DeviceCommands.lastCommandName = "SYSTEM_CLOCK";
			   return buildEmptyFrame((byte)1,(byte)0, (byte)4,(byte) -48, (byte)16, (byte)0, (byte)0,(byte)0);
		 }
	   
	    public static ApduState setSystemClock(byte[] txtparam) throws IOException {
			   DeviceCommands.lastCommandName = "SYSTEM_CLOCK";
			   // Shares its class and instruction bytes with getSystemClock. Only the presence of
			   // a payload tells the two frames apart.
			   return buildFrame((byte)1,(byte)0, (byte)4,(byte) -48, (byte)16, (byte)0, (byte)0,txtparam,(byte)0);
		 }
	   
	   
	    public static ApduState getSystemLogRange(byte p1,byte p2) throws IOException {
			   DeviceCommands.lastCommandName = "SYSTEM_LOG";
			   // P1 and P2 come from the caller. getSystemLog below uses a different instruction
			   // byte with both set to zero.
			   return buildEmptyFrame((byte)1,(byte)0, (byte)4,(byte) -48, (byte)-31, p1,p2,(byte)0);
		 }
	    
	    public static ApduState getSystemLog() throws IOException {
			   DeviceCommands.lastCommandName = "SYSTEM_LOG";
			   return buildEmptyFrame((byte)1,(byte)0, (byte)4,(byte) -48, (byte)-1, (byte)0,(byte)0,(byte)0);
		 }
	    
	    public static ApduState disconnect() throws IOException {
			   DeviceCommands.lastCommandName = "DISCONNECT";
			   // Built like the other no-payload commands; only the instruction byte and logged
			   // name differ.
			   return buildEmptyFrame((byte)1,(byte)0, (byte)4,(byte) -48, (byte)-64, (byte)0,(byte)0,(byte)0);
		 }
	    
	
   
	 	
}

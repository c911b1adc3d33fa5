package unnamed;

import java.util.ArrayList;
import java.util.List;

public class TlvParser {

	public List<TlvEntry> items=new ArrayList<TlvEntry>();

	// Hex digits
	static final String HEX_DIGITS = "0123456789ABCDEF";

	private static char[] HEX_CHARS = { 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'A', 'B', 'C', 'D', 'E', 'F'};
	
	 /*
	    @tlv, the tlv String to be parsed
	    @return List<TLV>
         * */
    public List<TlvEntry> parse(String tlv)
    {
    	
    	byte[] temp= hexToBytes(tlv);

    	// TLV data total length
    	int tlv_length = temp.length;

    	// i represents the current data index
    	int i = 0;

    	// value length; kept from the previous item when the length format is not handled
    	int len = 0;

    	while(i < tlv_length)
    	{
    		TlvEntry item = new TlvEntry();
    		// tagLengthSize of tag(byte)
    		int tagLengthSize = getTagLength(temp,i);
    		checkAvailable(tlv_length, i, tagLengthSize + 1);

    		// tag
    		item.setTag( Integer.toHexString(getLengthValue(temp, i, tagLengthSize)));

    		if (Integer.toHexString(getLengthValue(temp, i, tagLengthSize)).toUpperCase().equals( "C2") && (Integer.toHexString(byteToUnsignedInt(temp[i + tagLengthSize])).equals("81" )
    				|| Integer.toHexString(byteToUnsignedInt(temp[i + tagLengthSize])).equals("82")))
    		{
    			 //Special case: length byte is 81 or 82

    			//tag
    			String tag = Integer.toHexString(byteToUnsignedInt(temp[i + tagLengthSize]));

    			i += tagLengthSize;

    			// 以下均为value长度
				if (tag.equals("81"))
				{
					checkAvailable(tlv_length, i + tagLengthSize, 1);
					len = byteToUnsignedInt(temp[i + tagLengthSize]);
					i += 1;
				}
				else if(tag.equals("82"))
				{
					checkAvailable(tlv_length, i + tagLengthSize, 2);
					byte[] shuzu=new byte[2];
					for(int k=0;k<2;k++){
						shuzu[k]=temp[i+tagLengthSize+k];
					}
					len = Integer.parseInt(bytesToHexString(shuzu),16);
					i+=2;
				}
                item.setLength(len);
                checkAvailable(tlv_length, i + tagLengthSize, len);
                byte[] value = new byte[len];
				System.arraycopy(temp, i + tagLengthSize, value, 0, len);
				item.setValue(value);
				i=i+ tagLengthSize + len;
    		}
    		else
    		{
	    		////Length
	    		// Short format, the first byte is less than 0x80
	    		// Long format, the low 7 bits give the number of following length bytes
	            int lengthSize = 0;
	            if ((temp[tagLengthSize + i] & 0x80) == 0x80) // Long format, the first byte's left most bit is 1
				{
					// 判断最右边则7位数值是多少，取出后面跟随是多少个字节表示的值
					lengthSize = temp[tagLengthSize + i] & 0x7F;
					switch (lengthSize)
					{
						case 1:
							checkAvailable(tlv_length, tagLengthSize + i + 1, 1);
							len = temp[tagLengthSize + i + 1] & 0xFF;
							break;
						case 2:
							checkAvailable(tlv_length, tagLengthSize + i + 1, 2);
							len = (temp[tagLengthSize + i + 1] & 0xFF) << 8 | (temp[tagLengthSize + i + 2] & 0xFF);
							break;
					}
					lengthSize += 1;
					i = i + tagLengthSize + lengthSize; // 其中1包括取得右边7位的val的长度
				}
				else
				{
					len = (temp[tagLengthSize + i] & 0xFF);
					lengthSize += 1;
					i = i + tagLengthSize + lengthSize;
				}

				item.setLength(len);
				checkAvailable(tlv_length, i, len);
				byte[] value=new byte[len];
				//取出实际数据值
				System.arraycopy(temp, i, value, 0, len);
				item.setValue(value);
				i=i+len;
    		}
			items.add(item);
	}
    	return items;
}

    
    /*
    @bytes: the byte[] to be converted to String
    @return: The hex representation of @bytes，the case of the letters is capital(大写)
    */

    public static String bytesToHexString(byte[] bytes){

	if (bytes == null) return null;

	StringBuilder sb = new StringBuilder(bytes.length * 2);

	for(byte b: bytes)
	{
		sb.append(HEX_DIGITS.charAt((b & 0xF0) >> 4));
		sb.append(HEX_DIGITS.charAt((b & 0x0F) >> 0));
	}

	return sb.toString();
	}

    
    /*
       @hexString: upper-case HEX string to be converted to byte[]
       @return：convert to byte[] 
    */

    public byte[] hexToBytes(String hexString){

    if (hexString == null || "".equals(hexString)) {
          return null;
     }

    int length = hexString.length() / 2;

    byte[] d = new byte[length];

    char[] hc = hexString.toCharArray();

    for(int i = 0; i < length; i++) {
    	int pos = i * 2;
        d[i] = (byte)(hexCharToByte(hc[pos]) << 4 | hexCharToByte(hc[pos + 1]));
    }
    return d;
    }




    /*
      @bytes：byte[]
	  @start：the byte smallest index (starting from 0) of the Tag
       @return：the length of this tag in bytes
     */

    public int getTagLength(byte[] bytes,int start){

    // BER: the tag continues when the low 5 bits of its first byte are 0x1F, then while bit 8 is set (at most 3 bytes)
    int length = 1;

    for (int i = 0; i < 2 && i + start < bytes.length; i++)
    {

    if (i == 0 ? (bytes[start] & 0x1F) == 0x1F : (bytes[i+start] & 0x80) == 0x80)
    length += 1;
    else
    break;
    }

    return length;

    }


/*
    @c Byte equivalent to 4 bits Nibble
*/
public static byte hexCharToByte(char c){

return (byte)HEX_DIGITS.indexOf(c);

}


/*
    @value byte[]
	@tagLengthSize start position
	@lengthSize: number of bytes to read
	@return: the big-endian value of those bytes
     */

public int getLengthValue(byte[] value, int tagLengthSize,int lengthSize){

// At most 4 bytes are used
    int len = Math.min(lengthSize, 4);

    int r =0;

    for (int i = 0; i < len; i++)
    {
		// The value [] elements in high byte, to assign the left side
        r <<= 8;
        r |= ((int)value[i + tagLengthSize] & 0x000000FF);  // & to keep to 32 digits (lower 8 bits)
    }
    return r;
}



public static String bytesToHex(byte[] bytes) {
StringBuilder builder = new StringBuilder();

// A byte value range -128 ~ 127
for (byte b : bytes) {

// Each byte is represented by two HEX digits
// Higher 4 bits
builder.append(HEX_CHARS[b >> 4 & 0xf]);

// Take a lower four
builder.append(HEX_CHARS[b & 0xf]);
}
return builder.toString();
}

public static int byteToUnsignedInt(byte b){

    return ((int) b) & 0xFF;
}	

private static void checkAvailable(int total, int offset, int count) {
    if (offset < 0 || count < 0 || offset > total || count > total - offset) {
        throw new IllegalArgumentException("TLV data truncated at offset " + offset);
    }
}

}

/*
 * Parses a hex-encoded TLV string, two characters per byte, into entries holding a tag, a byte
 * length and a hex value. Both public parsers move one offset through the string. parseTag reads a
 * one- or two-byte tag, and parseLength returns the value length together with the absolute offset
 * just past the length field. The value is then cut as length times two characters. parseTlv keeps
 * entries in order, while parseTlvMap keys them by tag. Malformed input surfaces as
 * NumberFormatException or StringIndexOutOfBoundsException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HexTlvParser {
	public static List<HexTlvEntry> parseTlv(String tlv) {
		int offset = 0;
		int length;
		int lengthBytesUsed;
		TlvLength tlvLength;
		String tag, value;
		List<HexTlvEntry> tlvEntries = new ArrayList<>();
		while (offset != tlv.length()) {
			tag = parseTag(tlv, offset);
			offset += tag.length();
			// A tag with nothing after it ends parsing and is not added as an entry.
			if (offset == tlv.length()) {
				break;
			}
			tlvLength = parseLength(tlv, offset);
			length = tlvLength.getLength();
			lengthBytesUsed = tlvLength.getOffset();
			// getOffset is already an absolute position, so it replaces offset instead of being
			// added to it.
			offset = lengthBytesUsed;
			// For example, "5A0412345678" gives tag "5A" and length "04", which is 4, so the 8
			// characters "12345678" are taken.
			value = tlv.substring(offset, offset + (length * 2));
			offset += value.length();
			tlvEntries.add(new HexTlvEntry(tag, length, value));
		}
		return tlvEntries;
	}

	public static Map<String, HexTlvEntry> parseTlvMap(String tlv) {
		int offset = 0;
		int length;
		int lengthBytesUsed;
		TlvLength tlvLength;
		String tag, value;
		Map<String, HexTlvEntry> tlvEntries = new HashMap<>();
		while (offset != tlv.length()) {
			tag = parseTag(tlv, offset);
			offset += tag.length();
			tlvLength = parseLength(tlv, offset);
			length = tlvLength.getLength();
			lengthBytesUsed = tlvLength.getOffset();
			offset = lengthBytesUsed;
			value = tlv.substring(offset, offset + (length * 2));
			offset += value.length();
			// A repeated tag overwrites the earlier entry, so the map keeps the last one.
			tlvEntries.put(tag, new HexTlvEntry(tag, length, value));
		}
		return tlvEntries;
	}

	/**
	 * For the long form, "820158" starts with 0x82, so 2 length bytes follow and "0158" gives 344.
	 * bytesUsed then ends six characters past offset.
	 */
	private static TlvLength parseLength(String tlv, int offset) {
		String lenStr;
		int bytesUsed = offset + 2;
		int testLength = Integer.parseInt(tlv.substring(offset, bytesUsed), 16);
		// high bit set: the low 7 bits give the number of following length bytes
		boolean isExtendedLength = ((testLength >>> 7) & 1) == 1;
		if (!isExtendedLength) {
			lenStr = tlv.substring(offset, bytesUsed);
		} else {
			int startOffset = bytesUsed;
			bytesUsed += (testLength & 127) * 2;
			lenStr = tlv.substring(startOffset, bytesUsed);
		}
		return new TlvLength(Integer.parseInt(lenStr, 16), bytesUsed);
	}

	private static String parseTag(String tlv, int offset) {
		int bytesUsed = offset + 2;
		int firstByte = Integer.parseInt(tlv.substring(offset, bytesUsed), 16);
		// When the low five bits are all set, as in 0x9F, the tag continues into a second byte. At
		// most two tag bytes are ever read.
		if ((firstByte & 31) != 31) {
			return tlv.substring(offset, bytesUsed);
		} else {
			bytesUsed = offset + 4;
			return tlv.substring(offset, bytesUsed);
		}
	}

	/**
	 * Parses the embedded sample and prints each tag and value to standard output.
	 */
	public static void main(String args[]) {
		String sampleTlv = "5F200E2F5A4952414B204D5553485441514F07A00000000310105F24032307319F160F4243544553542031323334353637389F21031826509A031406179F02060000000000019F03060000000000009F34030203009F120A566973612044656269749F0607A00000000310105F300202209F4E0F616263640000000000000000000000C408437452FFFFFF5295C00A00000332100300E00050C2820158A0CED1AF17F76D170B3D985706D6E5CC1058FF86EBE12A9160F20FB4D1EE924CC7433851CC1984914C4D92C56198DA80D9178C6E659157810A3FADA0A547CA2852F71C2C8FF061C2103133637360D2786C6DF42FD2D30F86B00A17EF4AD5654F68BA3990883A51901DC28C447CAF8D9C2275D0264778A9172A08443E0F125926091D0BE88D2B7198010C45704B62058A79F6680185107EBDCF6DE1FF52BE76751144DDEF6F4846F6F13384FCA0AAF1AB6DEE2FFC1C9B5D4874B792DC05276C628767DC25E8BE742050F431DC498FB5B8E2F320321D92DC993D2BCCC2A59DD46C0C797089D57BCBE7252E7094640C75BA955BA0D6CC077424BECC470B2D9B71BD18B704D1A169FF9E0D6B724D7F3A0B00070F8211FF38F226355043CAC634148CEC415AA5339ADB8AF2C95493DE8BFF0AF3A32B0844270C01945C094844ACD49330F749F9015954940949018FF8F66B90EF0CD4B392F38DA4";
		List<HexTlvEntry> entries = parseTlv(sampleTlv);
		HexTlvEntry entry;
		for (int i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			System.out.println("tag: " + entry.getTag() + " value:" + entry.getValue() + "\n");
		}
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;

import com.pnsol.sdk.miura.emv.tlv.ISOUtil;
import com.pnsol.sdk.miura.logging.LogsEnum;
import org.junit.Test;

/** The PED frames: NAD PCB LEN CLA INS P1 P2 [Lc data] [Le] LRC, each logged as it is built. */
public class DeviceCommandsTest {

    private static String hex(ApduState state) {
        return ISOUtil.hexString(state.getData());
    }

    @Test
    public void framesCarryTheirDataAndChecksumAndAreLogged() throws Exception {
        ApduState text = DeviceCommands.sendDisplayText(new byte[] {0x41, 0x42});
        assertEquals("010008D201010002414200DA", hex(text));
        assertEquals(2, DeviceCommands.logEntries.size());
        assertEquals(LogsEnum.log_request_command, DeviceCommands.logEntries.get(0).getType());
        assertEquals("createDisplayText", DeviceCommands.logEntries.get(0).getMessage());
        assertEquals(LogsEnum.log_request, DeviceCommands.logEntries.get(1).getType());
        assertEquals("010008D201010002414200DA", DeviceCommands.logEntries.get(1).getMessage());

        assertEquals("010005D000000000D4", hex(DeviceCommands.resetDevice()));
        assertEquals("resetDevice", DeviceCommands.logEntries.get(0).getMessage());
    }

    @Test
    public void readBinaryPutsALongOffsetsLowByteInTheData() throws Exception {
        // offset 0x012345: P1 = 0x80 | 0x01, P2 = 0x23, one data byte 0x45, then Le
        assertEquals("01000700B0812301451040", hex(DeviceCommands.readBinary(0x012345, 0x10)));
    }
}

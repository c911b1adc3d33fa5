/*
 * Stand-in for the fingerprint device's RD service (the registered-device app that answers the capture
 * intent in.gov.uidai.rdservice.fp.CAPTURE with a PID block). There is no sensor and no UIDAI key here:
 * the PID block says the capture went well, with as many fingers as the PID options ask for, a random
 * session key, and the capture record base64-encoded in place of the encrypted biometrics.
 */
package stubs.host;

import android.content.Intent;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RdService {
    public static final String CAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";

    /** The result data of a capture request: extra PID_DATA. */
    public static Intent capture(Intent request) {
        Matcher fingers = Pattern.compile("fCount=\"(\\d+)\"").matcher("" + request.getStringExtra("PID_OPTIONS"));
        String fCount = fingers.find() ? fingers.group(1) : "1";
        SecureRandom random = new SecureRandom();
        byte[] sessionKey = new byte[32];
        byte[] minutiae = new byte[64];
        random.nextBytes(sessionKey);
        random.nextBytes(minutiae);
        Base64.Encoder base64 = Base64.getEncoder();
        String pid = "<Pid ts=\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\" ver=\"2.0\"><Bios>"
                + "<Bio type=\"FMR\" posh=\"UNKNOWN\">" + base64.encodeToString(minutiae) + "</Bio></Bios></Pid>";
        String pidData = "<PidData><Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\"" + fCount
                + "\" fType=\"0\" iCount=\"0\" pCount=\"0\" nmPoints=\"" + (20 + random.nextInt(30))
                + "\" qScore=\"" + (60 + random.nextInt(40)) + "\"/>"
                + "<DeviceInfo dpId=\"STANDIN.RD\" rdsId=\"STANDIN.RD.001\" rdsVer=\"1.0\" mi=\"STANDIN\"/>"
                + "<Skey ci=\"" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\">" + base64.encodeToString(sessionKey) + "</Skey>"
                + "<Data type=\"X\">" + base64.encodeToString(pid.getBytes(StandardCharsets.UTF_8)) + "</Data></PidData>";
        return new Intent().putExtra("PID_DATA", pidData);
    }
}

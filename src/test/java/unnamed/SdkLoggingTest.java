package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.pnsol.sdk.vo.request.Login;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK's loggers: the log4j file log of PaymentRequests' calls, JSON records, logcat switches. */
@RunWith(RobolectricTestRunner.class)
public class SdkLoggingTest {

    @Test
    public void paymentRequestsLogTheirCallsToTheSdkLogFile() throws Exception {
        new FileLogger(SdkLoggingTest.class); // (re)configures log4j onto this run's external storage
        PaymentRequests.createLoginRequest(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/login", new Login());
        File log = new File(Environment.getExternalStorageDirectory(),
                "Logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_mpaysdk_log.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("INFO  [unnamed.PaymentRequests] EXIT "));
        assertTrue(text, text.contains(" http://127.0.0.1:9/login"));
    }

    @Test
    public void gsonLayoutWritesARecordAsOneJsonLine() {
        LogRecord record = new LogRecord();
        record.setLevel("INFO");
        record.setMessage("card read");
        LoggingEvent event = new LoggingEvent(Category.class.getName(), new NamedLogCategory("sdk.records"), Level.INFO, record, null);
        assertEquals("sdk.records", event.getLoggerName());
        assertEquals("{\"level\":\"INFO\",\"message\":\"card read\"}\n", new GsonLayout().format(event));
    }

    @Test
    public void logcatWrappersLogOnlyWhatTheirSwitchesAllow() {
        AppLog.info("off");
        DebugLog.logInfo("off too");
        DebugLog.logErrorAlways("CardServer", "always");
        assertTrue(ShadowLog.getLogsForTag("POS_SDK").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("CardServer").size());
        assertEquals("always", ShadowLog.getLogsForTag("CardServer").get(0).msg);
    }
}

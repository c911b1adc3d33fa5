package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.PaymentSdkEndpoints;
import stubs.server.StubServer;

/** SubmitTask posts results to the stand-in results server and reads them back. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTaskTest {

    private static String run(SubmitTask task) throws Exception {
        String result = task.execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle(); // onPostExecute
        return result;
    }

    @Test
    public void postsResultsAndReadsThemBack() throws Exception {
        PaymentSdkEndpoints.pointSdkAt(StubServer.shared());
        RequestParams params = new RequestParams();
        params.put("result", "MSR ok");
        assertEquals("{\"rpush\":\"1\"}", run(new SubmitTask(params, "rpush", "/reader-7")));
        // the two-argument form sends to the base URL once, the suffix naming the whole path
        assertEquals("{\"rpush\":\"2\"}", run(new SubmitTask(params, "rpush/reader-7")));
        assertEquals("[result=MSR+ok, result=MSR+ok]", PaymentSdkEndpoints.RESULTS.get("reader-7").toString());
        assertEquals("{\"get\":\"result=MSR+ok\\nresult=MSR+ok\"}", run(new SubmitTask(null, "get", "/reader-7")));
    }
}

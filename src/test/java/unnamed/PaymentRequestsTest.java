/*
 * Sends PaymentRequests calls to StubServer through PaymentSdkEndpoints, with a logged-in session
 * written into the SDK's shared preferences before each test. Each test checks what the server
 * kept, using PaymentSdkEndpoints.TRANSACTIONS, and how each status is treated. A 200 answers. A
 * 500 answers with an error code for notifications and EMI, but throws for the signature. A 401
 * throws with a fixed message for every call tried.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.google.gson.JsonObject;
import com.pnsol.sdk.exception.ServiceCallException;
import com.pnsol.sdk.util.UtilManager;
import com.pnsol.sdk.vo.request.AckTransaction;
import com.pnsol.sdk.vo.request.EMITransaction;
import com.pnsol.sdk.vo.request.NotifyRequest;
import com.pnsol.sdk.vo.request.Transaction;
import com.pnsol.sdk.vo.response.EMITransactionResponse;
import com.pnsol.sdk.vo.response.NotifyResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.PaymentSdkEndpoints;
import stubs.server.StubServer;

/** The payment-host requests against the stand-in payment host, with a logged-in SDK session. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRequestsTest {

    private Context context;

    @Before
    public void logIn() throws Exception {
        // Points the SDK's host URLs at the shared StubServer, so every request in these tests
        // reaches PaymentSdkEndpoints.
        PaymentSdkEndpoints.pointSdkAt(StubServer.shared());
        context = RuntimeEnvironment.getApplication();
        // The login id maps to user U7, whose token lives under the key U7token;
        // anyOtherStatusThrows removes that key to lose the session. commit writes synchronously,
        // so the values are in place before the first request.
        context.getSharedPreferences("pnsol_sdk", Context.MODE_PRIVATE).edit()
                .putString("currentUserLoginId", "agent@shop").putString("user.agent@shop", "U7")
                .putString("U7token", "tok-1").putString("merchantId", "M42").putString("txnSource", "POS")
                .commit();
    }

    /**
     * Posts a sale under the given id to the host payment URL and returns the body once the status
     * is 200. The server keeps the request under that id, which the notification and signature
     * tests need before they run.
     */
    private String sale(String id) throws ServiceCallException {
        Transaction txn = new Transaction();
        txn.setTransactionId(id);
        txn.setAmount("150.00");
        HttpRequest request = PaymentRequests.createSaleRequest(context,
                UtilManager.getHostPaymentURL(context) + "/payments/sale", txn);
        String body = new String(request.execute());
        assertEquals(200, request.getStatusCode());
        return body;
    }

    @Test
    public void saleRequestCarriesTheSessionInItsEnvelope() throws Exception {
        // Neither the user id nor the txn source is set on the Transaction, so these fields reach
        // the server only from the preferences written in logIn.
        assertTrue(sale("T-sale").contains("approved for merchant M42"));
        JsonObject kept = PaymentSdkEndpoints.TRANSACTIONS.get("T-sale");
        assertEquals("U7", kept.get("userId").getAsString());
        assertEquals("POS", kept.getAsJsonObject("source").get("txnSource").getAsString());
    }

    @Test
    public void notificationsAnswerOnEachStatus() throws Exception {
        sale("T-notify");
        NotifyRequest notify = new NotifyRequest();
        notify.setTransactionId("T-notify");
        notify.setEmail("buyer@example.com");
        NotifyResponse ok = PaymentRequests.sendNotification(context, notify);
        // The sale made just before is what lets the notification for T-notify answer 00.
        assertEquals("00", ok.getResponseCode());
        assertEquals("receipt of T-notify sent to buyer@example.com", ok.getResponseMessage());

        // T-unknown was never sold, so the server answers with code E404, which is still parsed
        // into a NotifyResponse and not thrown.
        notify.setTransactionId("T-unknown"); // a 500 still gives the response
        NotifyResponse failed = PaymentRequests.sendSmsEmailNotification(context, notify, "MICROATM");
        assertEquals("E404", failed.getResponseCode());
    }

    @Test
    public void anyOtherStatusThrows() throws Exception {
        // Without the token, each of the three calls in the loop draws a 401. Each must throw a
        // ServiceCallException whose message is the status plus a fixed text; returning normally
        // reaches fail.
        context.getSharedPreferences("pnsol_sdk", Context.MODE_PRIVATE).edit().remove("U7token").commit();
        for (int call = 0; call < 3; call++) {
            try {
                if (call == 0) PaymentRequests.sendSmsEmailNotification(context, new NotifyRequest(), null);
                if (call == 1) PaymentRequests.sendEmiTransaction(context, new EMITransaction());
                if (call == 2) PaymentRequests.sendSignature(context, new AckTransaction());
                fail("a 401 must throw");
            } catch (ServiceCallException e) {
                assertEquals("401 : Oops! Something went wrong. Please try again.", e.getMessage());
            }
        }
    }

    @Test
    public void emiTransactionAnswersOn200And500() throws Exception {
        EMITransaction emi = new EMITransaction();
        emi.setTransactionId("T-emi");
        emi.setTenure(6);
        EMITransactionResponse ok = PaymentRequests.sendEmiTransaction(context, emi);
        assertEquals("EMI T-emi over 6 months", ok.getResponseMessage());

        // A null tenure is answered with E422 as a normal response, not as an exception.
        emi.setTenure(null);
        assertEquals("E422", PaymentRequests.sendEmiTransaction(context, emi).getResponseCode());
    }

    @Test
    public void signatureThrowsOnA500() throws Exception {
        sale("T-sign");
        AckTransaction ack = new AckTransaction();
        ack.setTransactionId("T-sign");
        ack.setSignature("iVBORw0KGgo=");
        assertEquals("00", PaymentRequests.sendSignature(context, ack).getResponseCode());
        assertEquals("iVBORw0KGgo=", PaymentSdkEndpoints.TRANSACTIONS.get("T-sign").get("signature").getAsString());

        // T-none has no sale behind it, so sendSignature throws. Its message joins the server's
        // text and code as "text : code".
        ack.setTransactionId("T-none");
        try {
            PaymentRequests.sendSignature(context, ack);
            fail("a 500 must throw");
        } catch (ServiceCallException e) {
            assertEquals("unknown transaction T-none : E404", e.getMessage());
        }
    }
}

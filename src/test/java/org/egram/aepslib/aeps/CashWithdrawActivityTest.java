/*
 * Drives the AEPS transaction screens under Robolectric, from the mobile-number screen through
 * Aadhaar, amount and bank entry, the fingerprint capture round trip with RdService, to the intent
 * the screen finishes with. The server from Aeps.server(), the device from RunApp.device() and the
 * BC id are set up before each test. The screen helper fills fields straight with setText, so it
 * can put in values typing would never produce. The first test types through Aeps.type instead, to
 * check digit grouping and when submit is enabled. transact asserts RESULT_OK even for a refused
 * or still-processing transaction, so each outcome is read from the receipt's extras.
 */
package org.egram.aepslib.aeps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.melvevia.threegsales.RunApp;
import maha.AppPreferences;
import org.egram.aepslib.Aeps;
import org.egram.aepslib.R;
import org.egram.aepslib.aeps.kotakAeps.KotakCashWithdrawActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import stubs.host.RdService;

@RunWith(RobolectricTestRunner.class)
public class CashWithdrawActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each screen a test builds sees a fresh server, device and BC
        // id.
        Aeps.server();
        RunApp.device();
        AppPreferences.getInstance().setBcId("BC1001"); // as the dashboard's status check of agent 9876543210 left it
    }

    /**
     * Builds the screen with the mobile number extra already present, runs it to resumed with
     * setup(), then sets the fields directly. Being generic over AepsTransactionActivity lets the
     * same helper build the withdrawal, balance inquiry and Kotak screens.
     */
    private static <T extends AepsTransactionActivity> T screen(Class<T> type, String aadhaar, String amount, String bank) {
        T screen = Robolectric.buildActivity(type, new Intent().putExtra("edit_mobile_verify", "9812345678")).setup().get();
        ((EditText) screen.findViewById(R.id.aeps_aadhaar)).setText(aadhaar);
        ((EditText) screen.findViewById(R.id.aeps_amount)).setText(amount);
        ((EditText) screen.findViewById(R.id.aeps_bank)).setText(bank);
        return screen;
    }

    /** Clicks the button, answers the RD service's capture and returns the receipt the screen hands back. */
    private static Intent transact(AepsTransactionActivity screen) throws Exception {
        screen.findViewById(R.id.aeps_submit).performClick();
        // Finds the activity the click started for result with the RdService.CAPTURE action.
        // RdService.capture builds a reply for that intent, and receiveResult delivers it to the
        // screen as its activity result.
        IntentForResult capture = Aeps.nextStarted(screen, RdService.CAPTURE);
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, RdService.capture(capture.intent));
        // Aeps.until waits until isFinishing turns true; the result code and intent are read only
        // after that point.
        Aeps.until(screen::isFinishing);
        // The second test gets RESULT_OK here for a refusal and for a delayed answer too, so the
        // code says only that a receipt came back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void aWithdrawalCapturesTheFingerprintAndHandsBackTheReceipt() throws Exception {
        // TransactionType names the screen the mobile screen opens next; this test checks that it
        // is CashWithdrawActivity.
        MobileVerActivity mobile = Robolectric.buildActivity(MobileVerActivity.class,
                new Intent().putExtra("TransactionType", "CashWithdrawActivity")).setup().get();
        EditText number = mobile.findViewById(R.id.aeps_mobile);
        Aeps.type(number, "9812345678");
        // Typed digits come out grouped 3-3-4, so "9812345678" reads "981 234 5678".
        assertEquals("981 234 5678", number.getText().toString());
        mobile.findViewById(R.id.aeps_mobile_proceed).performClick();
        Intent next = shadowOf(mobile).getNextStartedActivity();
        assertEquals(CashWithdrawActivity.class.getName(), next.getComponent().getClassName());
        // FORWARD_RESULT passes the withdrawal's receipt back past the mobile screen to whatever
        // started it.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // The intent the mobile screen started is reused as-is, so the withdrawal screen gets the
        // extras the mobile screen put on it.
        CashWithdrawActivity screen = Robolectric.buildActivity(CashWithdrawActivity.class, next).setup().get();
        EditText aadhaar = screen.findViewById(R.id.aeps_aadhaar);
        Aeps.type(aadhaar, "234567890124");
        // Aadhaar digits are grouped 4-4-4.
        assertEquals("2345 6789 0124", aadhaar.getText().toString());
        Aeps.type(screen.findViewById(R.id.aeps_amount), "1500");
        // With an Aadhaar number and an amount but no bank, submit stays disabled; typing the bank
        // enables it.
        assertFalse(screen.findViewById(R.id.aeps_submit).isEnabled());
        Aeps.type(screen.findViewById(R.id.aeps_bank), "State Bank of India");
        assertTrue(screen.findViewById(R.id.aeps_submit).isEnabled());

        Intent receipt = transact(screen);
        // A withdrawal's receipt has TYPE 2; the balance inquiry in the next test has TYPE 4.
        assertEquals(2, receipt.getIntExtra("TYPE", 0));
        assertTrue(receipt.getBooleanExtra("TRANS_STATUS", false));
        assertEquals(1500, receipt.getDoubleExtra("TRANS_AMOUNT", 0), 0);
        assertEquals(11000, receipt.getDoubleExtra("BALANCE_AMOUNT", 0), 0);
        // On approval the bank's text comes in BANK_MESSAGE; on the refusal in the next test it
        // comes in MESSAGE instead.
        assertEquals("Approved by State Bank of India", receipt.getStringExtra("BANK_MESSAGE"));
    }

    @Test
    public void theServersRefusalAndDelayGoToTheReceiptAsFailedAndProcessing() throws Exception {
        // Each call builds its own screen, so the two transactions share only what setUp left.
        Intent refused = transact(screen(CashWithdrawActivity.class, "345678901238", "1000", "Punjab National Bank"));
        assertFalse(refused.getBooleanExtra("TRANS_STATUS", true));
        assertEquals("Insufficient balance in the customer's account", refused.getStringExtra("MESSAGE"));

        // The balance inquiry screen accepts an empty amount. Its delayed answer gives
        // TRANS_STATUS false together with STATUS_CODE "2", a string.
        Intent underProcess = transact(screen(BalanceInquiryActivity.class, "456789012341", "", "Bank of Baroda"));
        assertEquals(4, underProcess.getIntExtra("TYPE", 0));
        assertFalse(underProcess.getBooleanExtra("TRANS_STATUS", true));
        assertEquals("2", underProcess.getStringExtra("STATUS_CODE"));
    }

    @Test
    public void theListenersCheckTheAmountLimitsAndTheAadhaarNumber() throws Exception {
        // 50 is below the minimum. Clearing the field counts as below it too, and 20000 is above
        // the maximum.
        CashWithdrawActivity screen = screen(CashWithdrawActivity.class, "234567890124", "50", "State Bank of India");
        screen.findViewById(R.id.aeps_submit).performClick();
        assertEquals("Amount should be more than ₹100!", Aeps.snackbar(screen));
        ((EditText) screen.findViewById(R.id.aeps_amount)).setText("");
        screen.findViewById(R.id.aeps_submit).performClick();
        assertEquals("Amount should be more than ₹100!", Aeps.snackbar(screen));
        ((EditText) screen.findViewById(R.id.aeps_amount)).setText("20000");
        screen.findViewById(R.id.aeps_submit).performClick();
        assertEquals("Amount should be less than ₹10000!", Aeps.snackbar(screen));
        ((EditText) screen.findViewById(R.id.aeps_amount)).setText("500");
        ((EditText) screen.findViewById(R.id.aeps_aadhaar)).setText("2345 6789 0127");
        screen.findViewById(R.id.aeps_submit).performClick();
        assertEquals("Please enter valid Aadhar Number!", Aeps.snackbar(screen));
        // None of the three amount errors or the Aadhaar error started a capture.
        assertNull(Aeps.nextStarted(screen, RdService.CAPTURE));

        // The Kotak screen takes a sixteen-digit VID in the Aadhaar field and applies its own VID
        // check to it.
        KotakCashWithdrawActivity kotak = screen(KotakCashWithdrawActivity.class, "9876 5432 1098 7650", "500", "ICICI Bank");
        kotak.findViewById(R.id.aeps_submit).performClick();
        assertEquals("Please enter valid VID!", Aeps.snackbar(kotak));
        ((EditText) kotak.findViewById(R.id.aeps_aadhaar)).setText("9876 5432 1098 7659");
        kotak.findViewById(R.id.aeps_submit).performClick();
        assertEquals(AepsTransactionActivity.CAPTURE_REQUEST, Aeps.nextStarted(kotak, RdService.CAPTURE).requestCode);
    }
}

/*
 * Runs an ICICI balance inquiry from the Aadhaar, bank and customer-name fields through the
 * fingerprint capture. Unlike the withdrawal, the screen ends by starting IciciMiniStatement
 * rather than by returning a receipt. The test checks that this intent forwards the result and
 * carries the BC id set in setUp and the captured PID data. It then builds the mini statement from
 * that intent. The built screen must show the balance, customer, bank, a masked Aadhaar number and
 * the statement line from the server's answer.
 */
package org.egram.aepslib.aeps.iciciAeps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.melvevia.threegsales.RunApp;
import maha.AppPreferences;
import org.egram.aepslib.Aeps;
import org.egram.aepslib.R;
import org.egram.aepslib.aeps.IciciMiniStatement;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import stubs.host.RdService;

@RunWith(RobolectricTestRunner.class)
public class IciciBalanceInquiryActivityTest {

    @Before
    public void setUp() throws Exception {
        Aeps.server();
        RunApp.device();
        AppPreferences.getInstance().setBcId("BC1001");
    }

    @Test
    public void theBalanceInquiryOpensTheMiniStatementWithTheBanksAnswer() throws Exception {
        // Both extras are given directly, with no mobile screen in front: TransactionType and the
        // verified mobile number.
        IciciBalanceInquiryActivity screen = Robolectric.buildActivity(IciciBalanceInquiryActivity.class,
                new Intent().putExtra("TransactionType", "IciciBalanceInquiryActivity")
                        .putExtra("edit_mobile_verify", "9812345678")).setup().get();
        EditText aadhaar = screen.findViewById(R.id.aeps_aadhaar);
        Aeps.type(aadhaar, "567890123458");
        assertEquals("5678 9012 3458", aadhaar.getText().toString());
        Aeps.type(screen.findViewById(R.id.aeps_bank), "ICICI Bank");
        Aeps.type(screen.findViewById(R.id.aeps_customer_name), "Mohan Lal");
        screen.findViewById(R.id.aeps_submit).performClick();
        IntentForResult capture = Aeps.nextStarted(screen, RdService.CAPTURE);
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, RdService.capture(capture.intent));
        // The screen finishes only after the server's answer has come back and the mini statement
        // has been started.
        Aeps.until(screen::isFinishing);

        Intent receipt = shadowOf(screen).getNextStartedActivity();
        assertEquals(IciciMiniStatement.class.getName(), receipt.getComponent().getClassName());
        // With FORWARD_RESULT, whatever the mini statement returns goes to the caller of this
        // finished screen.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, receipt.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // bcCode carries the BC id stored by setUp.
        assertEquals("BC1001", receipt.getStringExtra("bcCode"));
        // IciciPidData is the raw capture reply; errCode="0" in it shows the capture that
        // RdService.capture returned.
        assertTrue(receipt.getStringExtra("IciciPidData").contains("errCode=\"0\""));

        IciciMiniStatement statement = Robolectric.buildActivity(IciciMiniStatement.class, receipt).setup().get();
        String details = ((TextView) statement.findViewById(R.id.aeps_ms_details)).getText().toString();
        // Passing details as the assertion message prints the whole text if any part is missing.
        // The Aadhaar number is masked down to its last four digits.
        assertTrue(details, details.contains("Balance: 5000.00") && details.contains("Customer: Mohan Lal")
                && details.contains("Bank: ICICI Bank") && details.contains("Aadhaar: XXXX XXXX 3458"));
        assertEquals("04/03/2024 NEFT CR 5000.00", ((TextView) statement.findViewById(R.id.aeps_ms_statement)).getText().toString());
    }
}

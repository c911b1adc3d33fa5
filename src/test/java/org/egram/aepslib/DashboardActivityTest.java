/*
 * Checks the AEPS dashboard's gate. Each service button asks the server about the agent named by
 * ReferenceId. The dashboard then starts the next screen, shows an alert dialog with the server's
 * message, or shows a snackbar when the check fails. next and dialogAfter click a button and wait
 * on the main looper for one of these outcomes.
 */
package org.egram.aepslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.egram.aepslib.aeps.AgentRegisterSecondActivity;
import org.egram.aepslib.aeps.MobileVerActivity;
import org.egram.aepslib.aeps.MobileVerifyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() throws Exception {
        Aeps.server();
    }

    private static DashboardActivity dashboard(String agent) {
        return Robolectric.buildActivity(DashboardActivity.class, new Intent().putExtra("ReferenceId", agent)
                .putExtra("ServiceCode", "AEPS")).setup().get();
    }

    /**
     * Waits with peek, then takes the intent with get. Each call therefore consumes one started
     * activity, and the next call sees only the activity after it.
     */
    private static Intent next(DashboardActivity dashboard, int button) throws Exception {
        dashboard.findViewById(button).performClick();
        Aeps.until(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    private static String dialogAfter(DashboardActivity dashboard, int button) throws Exception {
        // Reset first, so a dialog from an earlier click is not read as this click's answer.
        ShadowDialog.reset();
        dashboard.findViewById(button).performClick();
        Aeps.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anApprovedAgentGoesOnToTheProvidersMobileVerifyScreen() throws Exception {
        DashboardActivity dashboard = dashboard("9876543210");

        // A general service sends an approved agent to MobileVerActivity, with the transaction
        // type and the forward-result flag.
        Intent generic = next(dashboard, R.id.aeps_cash_withdraw);
        assertEquals(MobileVerActivity.class.getName(), generic.getComponent().getClassName());
        assertEquals("CashWithdrawActivity", generic.getStringExtra("TransactionType"));
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, generic.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        assertTrue(dashboard.isFinishing()); // its result went on with the transaction

        // Provider-specific buttons go to MobileVerifyActivity instead; a second agent is checked
        // on another provider's button.
        Intent icici = next(dashboard, R.id.aeps_icici_balance_inquiry);
        assertEquals(MobileVerifyActivity.class.getName(), icici.getComponent().getClassName());
        assertEquals("IciciBalanceInquiryActivity", icici.getStringExtra("TransactionType"));

        Intent kotak = next(dashboard("9988776655"), R.id.aeps_kotak_balance_inquiry);
        assertEquals(MobileVerifyActivity.class.getName(), kotak.getComponent().getClassName());
        assertEquals("KotakBalanceInquiryActivity", kotak.getStringExtra("TransactionType"));
    }

    @Test
    public void theGateActsOnEachOtherStatus() throws Exception {
        // This agent's status blocks both services, and each service shows its own message.
        DashboardActivity sunita = dashboard("9123456780");
        assertEquals("Cash Withdraw is currently unavailable!", dialogAfter(sunita, R.id.aeps_cash_withdraw));
        assertEquals("BC1002, Your AePS Status Is Pending For Final Approval!", dialogAfter(sunita, R.id.aeps_balance_inquiry));

        // For this agent, the provider's cash withdrawal leads to the second registration step,
        // carrying the provider and the agent's reference id.
        Intent kyc = next(dashboard("9876543210"), R.id.aeps_kotak_cash_withdraw);
        assertEquals(AgentRegisterSecondActivity.class.getName(), kyc.getComponent().getClassName());
        assertEquals("KOTAK", kyc.getStringExtra("Provider"));
        assertEquals("9876543210", kyc.getStringExtra("ReferenceId"));

        DashboardActivity unknown = dashboard("9000000099");
        unknown.findViewById(R.id.aeps_cash_withdraw).performClick();
        // An agent the server does not know gets a snackbar instead of a dialog or a new screen.
        Aeps.until(() -> Aeps.snackbar(unknown) != null);
        assertEquals("Server Error.Please try again later", Aeps.snackbar(unknown));
    }
}

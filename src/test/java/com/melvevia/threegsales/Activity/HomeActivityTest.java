/*
 * Checks that the home screen's AEPS button starts the AEPS dashboard for a result, with the
 * agent's user id as ReferenceId. It also checks that only a successful result opens the micro ATM
 * receipt with the transaction type and amount.
 */
package com.melvevia.threegsales.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.melvevia.threegsales.Authentication.LoginActivityTest;
import com.melvevia.threegsales.MicroAtm.Activity.MicroATMStatusActivity;
import com.melvevia.threegsales.R;
import org.egram.aepslib.DashboardActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void aepsStartsForTheAgentAndItsOutcomeOpensTheReceipt() throws Exception {
        StubServer.shared();
        LoginActivityTest.logIn("9876543210", "1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btAeps).performClick();
        // The AEPS start is read from the for-result queue, which is kept apart from the plain
        // queue drained below.
        IntentForResult aeps = shadowOf(home).getNextStartedActivityForResult();
        // Emptying the plain queue means the later null and receipt checks see only starts that
        // the results caused.
        while (shadowOf(home).getNextStartedActivity() != null) { } // these starts, in the plain list
        assertEquals(DashboardActivity.class.getName(), aeps.intent.getComponent().getClassName());
        assertEquals("9876543210", aeps.intent.getStringExtra("ReferenceId"));

        // A cancelled result must start no activity.
        shadowOf(home).receiveResult(aeps.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
        // A successful result with type 2 and an amount of 1500 must be passed on to the receipt
        // screen with those values.
        shadowOf(home).receiveResult(aeps.intent, Activity.RESULT_OK, new Intent().putExtra("TYPE", 2)
                .putExtra("TRANS_STATUS", true).putExtra("TRANS_AMOUNT", 1500d));
        Intent receipt = shadowOf(home).getNextStartedActivity();
        assertEquals(MicroATMStatusActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(2, receipt.getIntExtra("TYPE", 0));
        assertEquals(1500d, receipt.getDoubleExtra("TRANS_AMOUNT", 0), 0);
    }
}

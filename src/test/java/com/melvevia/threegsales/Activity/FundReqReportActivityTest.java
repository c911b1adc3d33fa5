/*
 * Tests the fund request report screen against the shared stub backend. After logging in as the
 * test agent, the list shows three requests and narrows as search text is typed; without a
 * session, the screen shows a load error.
 */
package com.melvevia.threegsales.Activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.melvevia.threegsales.Authentication.LoginActivityTest;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.RunApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FundReqReportActivityTest {

    @Before
    public void backend() throws Exception {
        StubServer.shared();
    }

    /**
     * setup() takes the activity to resumed, and RunApp.settle() runs before returning because the
     * tests read the list right away.
     */
    private static FundReqReportActivity open() throws Exception {
        FundReqReportActivity report = Robolectric.buildActivity(FundReqReportActivity.class).setup().get();
        RunApp.settle();
        return report;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows on
     * screen can be read.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUsersFundRequestsAndFiltersThemBySearchText() throws Exception {
        LoginActivityTest.logIn("9876543210", "1234");
        FundReqReportActivity report = open();
        RecyclerView list = report.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("₹ 5000.00", row(list, 0, R.id.balance));
        assertEquals("State Bank of India", row(list, 0, R.id.from));

        ((EditText) report.findViewById(R.id.search)).setText("HDFC");
        RunApp.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // On this screen R.id.Amount holds the request number and R.id.tid holds the status text.
        assertEquals(" FR1002", row(list, 0, R.id.Amount));
        assertEquals("Pending", row(list, 0, R.id.tid));

        ((EditText) report.findViewById(R.id.search)).setText("");
        // This assertion runs without settling, so clearing the search must restore all three rows
        // at once.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void withoutASessionTheBackendRefusesAndTheScreenSaysSo() throws Exception {
        // No logIn here, so no session is saved and the stub backend refuses the load.
        FundReqReportActivity report = open();

        assertEquals("Could not load the fund requests", ((TextView) report.findViewById(R.id.reportMessage)).getText().toString());
    }
}

/*
 * Tests the micro ATM receipt screen, logging in against the stub backend before each test. The
 * status word, its colour and the message follow the intent extras; the title and detail rows come
 * from the extras, and the header comes from the saved profile. The share and WhatsApp buttons
 * send the receipt as a PNG image.
 */
package com.melvevia.threegsales.MicroAtm.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.melvevia.threegsales.Authentication.LoginActivityTest;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.RunApp;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MicroATMStatusActivityTest {

    @Before
    public void loggedIn() throws Exception {
        StubServer.shared();
        LoginActivityTest.logIn("9876543210", "1234");
    }

    /**
     * setClass fills in the component on the intent the test built, so all its extras reach the
     * activity; the app is settled before any view is read.
     */
    private static MicroATMStatusActivity open(Intent extras) throws Exception {
        Intent intent = extras.setClass(RuntimeEnvironment.getApplication(), MicroATMStatusActivity.class);
        MicroATMStatusActivity receipt = Robolectric.buildActivity(MicroATMStatusActivity.class, intent).setup().get();
        RunApp.settle();
        return receipt;
    }

    private static String text(MicroATMStatusActivity receipt, int id) {
        return ((TextView) receipt.findViewById(id)).getText().toString();
    }

    /**
     * Compares the status text, then its colour by resolving the colour resource against the
     * view's current text colour, then the message.
     */
    private static void assertState(MicroATMStatusActivity receipt, String status, int colour, String message) {
        assertEquals(status, text(receipt, R.id.statusTv));
        assertEquals(ContextCompat.getColor(receipt, colour), ((TextView) receipt.findViewById(R.id.statusTv)).getCurrentTextColor());
        assertEquals(message, text(receipt, R.id.statusMsg));
    }

    @Test
    public void showsSuccessProcessingAndFailedReceiptsWithTheirRows() throws Exception {
        // TRANS_STATUS true gives Success in green, with TRANS_ID placed inside the message.
        MicroATMStatusActivity success = open(new Intent().putExtra("TRANS_STATUS", true).putExtra("TYPE", 2)
                .putExtra("TRANS_AMOUNT", 1500d).putExtra("BANK_NAME", "SBI").putExtra("TRANS_ID", "TX1"));
        assertState(success, "Success", R.color.green, "Transaction with transaction id TX1 completed successfully");
        assertEquals("Cash Withdrawal Details", text(success, R.id.titleTv));
        // The company and outlet lines match the profile and user that logIn saved, not anything
        // in the intent.
        assertEquals("3G Sales Services Pvt Ltd", text(success, R.id.companyName));
        assertTrue(text(success, R.id.outletDetail).startsWith("Name : Ramesh Patil | Shop Name : Patil Mobile Shop"));
        RecyclerView rows = success.findViewById(R.id.recyclerView);
        assertEquals(6, rows.getAdapter().getItemCount()); // bank, id, amount, balance, type, date
        // Position 2 is the amount row, and 1500d appears with the rupee sign and two decimals.
        View amount = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Transaction Amount", ((TextView) amount.findViewById(R.id.label)).getText().toString());
        assertEquals("₹ 1500.00", ((TextView) amount.findViewById(R.id.value)).getText().toString());

        // With no TRANS_STATUS, a STATUS_CODE of "2" gives Processing in orange, with the RRN in
        // the message.
        MicroATMStatusActivity processing = open(new Intent().putExtra("STATUS_CODE", "2").putExtra("RRN", "401"));
        assertState(processing, "Processing", R.color.color_orange, "Transaction with bank rrn 401 under process");

        // Neither success nor status code 2, so the result is Failed in red and BANK_MESSAGE is
        // shown as it is. TYPE 4 gives the balance enquiry title, while TYPE 2 above gave cash
        // withdrawal.
        MicroATMStatusActivity failed = open(new Intent().putExtra("BANK_MESSAGE", "Insufficient funds").putExtra("TYPE", 4));
        assertState(failed, "Failed", R.color.color_red, "Insufficient funds");
        assertEquals("Balance Enquiry Details", text(failed, R.id.titleTv));
    }

    @Test
    public void shareWritesThePngAndOffersItThroughTheChooserAndCloseFinishes() throws Exception {
        MicroATMStatusActivity receipt = open(new Intent().putExtra("TRANS_STATUS", true));
        // com.whatsapp is not installed in this test, so its button is hidden.
        assertEquals(View.GONE, receipt.findViewById(R.id.bt_whatsapp).getVisibility());

        receipt.findViewById(R.id.bt_share).performClick();
        // Share starts a chooser that wraps a send intent for a PNG.
        Intent chooser = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is read back through the content resolver; 0x89 followed by 'P' is how
        // the PNG signature begins.
        try (InputStream in = receipt.getContentResolver().openInputStream(png)) {
            assertEquals(0x89, in.read());
            assertEquals('P', in.read());
        }

        receipt.findViewById(R.id.closeIv).performClick();
        // The close icon finishes the receipt screen.
        assertTrue(receipt.isFinishing());
    }

    @Test
    public void whatsAppIsOfferedWhenInstalledAndSharesToIt() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering a com.whatsapp package with the shadow package manager is enough for the
        // receipt to offer its button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        // A failed transaction's receipt can still be shared.
        MicroATMStatusActivity receipt = open(new Intent().putExtra("TRANS_STATUS", false));

        receipt.findViewById(R.id.bt_whatsapp).performClick();
        Intent send = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Unlike share, this send intent goes straight to the WhatsApp package with no chooser.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/png", send.getType());
    }
}

package org.egram.aepslib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import stubs.server.StubServer;

/** What the AEPS tests share: the stand-in server, typing, waiting for the server, what a screen started or shows. */
public final class Aeps {
    private Aeps() {
    }

    /** The stand-in server, with the setting aeps.url pointed at it. */
    public static void server() throws IOException {
        System.setProperty("aeps.url", "http://127.0.0.1:" + StubServer.shared().port() + "/aeps/");
    }

    /** Types text one key at a time, as a person does. */
    public static void type(EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /** Runs the main looper until done holds (the server answers on another thread). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next activity started (for a result) with this action, or null; skips others. */
    public static IntentForResult nextStarted(Activity activity, String action) {
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** The message bar's text, or null when none was shown. */
    public static String snackbar(Activity activity) {
        TextView bar = activity.findViewById(R.id.aeps_snackbar);
        return bar == null ? null : bar.getText().toString();
    }
}

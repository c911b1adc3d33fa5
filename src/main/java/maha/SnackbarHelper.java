package maha;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.egram.aepslib.R;
import org.egram.aepslib.aeps.MobileVerifyActivity;

/** Message bars at the foot of an AEPS screen, screen transitions, and the mobile number check. */
public class SnackbarHelper {

    /** Shows message in a bar at the foot of root's screen for a few seconds. */
    public void show(View root, String message, int style) {
        ViewGroup content = root.getRootView().findViewById(android.R.id.content);
        TextView bar = content.findViewById(R.id.aeps_snackbar);
        if (bar == null) {
            bar = new TextView(root.getContext());
            bar.setId(R.id.aeps_snackbar);
            bar.setTextColor(0xFFFFFFFF);
            bar.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.aeps_error));
            int padding = root.getResources().getDimensionPixelSize(R.dimen.aeps_padding);
            bar.setPadding(padding, padding, padding, padding);
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        TextView shown = bar;
        shown.removeCallbacks((Runnable) shown.getTag());
        Runnable hide = () -> shown.setVisibility(View.GONE);
        shown.setTag(hide);
        shown.setText(message);
        shown.setVisibility(View.VISIBLE);
        shown.postDelayed(hide, 4000);
    }

    public void showMessage(View root, String message, int style) {
        show(root, message, style);
    }

    public void showSnackbar(View root, String message, int style) {
        show(root, message, style);
    }

    /** The transition into the screen just started. */
    public void applyTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** True for a valid Indian mobile number (10 digits from 6): then the keyboard goes; else a message says so. */
    public boolean verifyMobile(EditText field, MobileVerifyActivity activity) {
        if (!field.getText().toString().replace(" ", "").matches("[6-9]\\d{9}")) {
            show(field, "Please enter valid mobile number!", UiConstants.ERROR);
            return false;
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(field.getWindowToken(), 0);
        field.clearFocus();
        return true;
    }
}

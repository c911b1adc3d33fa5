/*
 * Runs one AEPS transaction as a single form. onCreate wires the shared layout and a watcher that
 * keeps the submit button in step with validateForm, and the button starts the RD capture.
 * onActivityResult turns the returned PID block, the form, the mobile extra and the device's
 * location into the field map sent with ApiService. The reply goes to whatever
 * transactionCallback() returns, which by default sets the receipt extras as this activity's
 * result and finishes. Subclasses pass title, receipt type, provider and VID choice to the
 * constructor, and after super.onCreate may add watchers, swap the click listener or swap the
 * callback.
 */
package org.egram.aepslib.aeps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.egram.aepslib.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import maha.AadharValidator;
import maha.ApiService;
import maha.AppPreferences;
import maha.IciciBalanceResponse;
import maha.LocationTracker;
import maha.SnackbarHelper;
import maha.UiConstants;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What the AEPS transaction screens share: the customer's Aadhaar (or VID), amount and bank, the
 * fingerprint captured through the RD service app, the request to the AEPS server with the device's
 * location, and the outcome handed back as this screen's result, in the extras of the app's receipt
 * (MicroATMStatusActivity): TYPE 2 cash withdrawal, 4 balance inquiry.
 */
public abstract class AepsTransactionActivity extends AppCompatActivity {
    /**
     * Intent action answered by an installed RD service app; captureFingerprint starts it for a
     * result under CAPTURE_REQUEST.
     */
    public static final String RD_CAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";
    public static final int CAPTURE_REQUEST = 2101;
    /**
     * Request code given to LocationTracker when location settings must be turned on;
     * onActivityResult lets it pass, since it handles only CAPTURE_REQUEST.
     */
    public static final int LOCATION_REQUEST = 2102;
    /**
     * Capture options sent as the PID_OPTIONS extra: one fingerprint (fCount 1), no iris or face
     * (iCount and pCount 0), with the timeout attribute set to 10000.
     */
    private static final String PID_OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\" iCount=\"0\""
            + " pCount=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\"/></PidOptions>";
    /**
     * Pulls the errInfo attribute out of a failed PID block so the snackbar can show the device's
     * own reason.
     */
    private static final Pattern ERR_INFO = Pattern.compile("errInfo=\"([^\"]*)\"");

    private final int titleRes;
    /**
     * Receipt TYPE extra; 2 also puts the screen into withdrawal mode through isWithdrawal, and
     * any other value is sent as a balance inquiry.
     */
    private final int receiptType;
    private final String provider;
    /**
     * When true, the Aadhaar field also takes a 16-digit VID.
     */
    private final boolean acceptsVid;
    /**
     * Read from AppPreferences once, when the activity object is constructed, not on each
     * transaction.
     */
    protected final float minAmount = AppPreferences.getInstance().getMinAmount();
    protected final float maxAmount = AppPreferences.getInstance().getMaxAmount();
    protected View rootLayout;
    protected EditText aadharInput;
    protected EditText amountInput;
    protected EditText bankInput;
    protected EditText customerNameInput;
    protected Button submitButton;
    /**
     * Shown in onActivityResult just before the request goes out and dismissed by the callback;
     * null until the first capture succeeds.
     */
    protected Dialog progressDialog;
    protected LocationTracker locationTracker;

    protected AepsTransactionActivity(int titleRes, int receiptType, String provider, boolean acceptsVid) {
        this.titleRes = titleRes;
        this.receiptType = receiptType;
        this.provider = provider;
        this.acceptsVid = acceptsVid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_activity_transaction);
        setTitle(titleRes);
        rootLayout = findViewById(R.id.aeps_transaction_root);
        aadharInput = findViewById(R.id.aeps_aadhaar);
        amountInput = findViewById(R.id.aeps_amount);
        bankInput = findViewById(R.id.aeps_bank);
        customerNameInput = findViewById(R.id.aeps_customer_name);
        submitButton = findViewById(R.id.aeps_submit);
        // 19 characters leave room for a 16-digit VID with up to three spaces, which digits()
        // strips before validateForm counts.
        if (acceptsVid) {
            aadharInput.setHint(R.string.aeps_aadhaar_vid_hint);
            aadharInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
        }
        // Balance inquiries send amount "0", so the field is hidden and not required.
        amountInput.setVisibility(isWithdrawal() ? View.VISIBLE : View.GONE);
        // One watcher shared by amount and bank; the Aadhaar field gets its own watcher from each
        // subclass.
        TextWatcher recheck = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateForm(AepsTransactionActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        amountInput.addTextChangedListener(recheck);
        bankInput.addTextChangedListener(recheck);
        // Default handler; CashWithdrawActivity replaces it after super.onCreate.
        submitButton.setOnClickListener(v -> {
            if (AadharValidator.isValid(digits(aadharInput))) {
                captureFingerprint();
            } else {
                new SnackbarHelper().show(rootLayout, "Please enter valid Aadhar Number!", UiConstants.ERROR);
            }
        });
        locationTracker = new LocationTracker(this);
        // Without a location the user is sent to the location settings, and that result comes back
        // under LOCATION_REQUEST.
        if (!locationTracker.locationAvailable) {
            locationTracker.requestLocationSettings(this, LOCATION_REQUEST);
        }
    }

    private boolean isWithdrawal() {
        return receiptType == 2;
    }

    /**
     * Removes spaces only, so "1234 5678 9012" becomes "123456789012"; any other separator stays
     * and counts toward the length.
     */
    private static String digits(EditText input) {
        return input.getText().toString().replace(" ", "");
    }

    /** Asks the RD service app for the customer's fingerprint as a PID block. */
    public void captureFingerprint() {
        try {
            startActivityForResult(new Intent(RD_CAPTURE).putExtra("PID_OPTIONS", PID_OPTIONS), CAPTURE_REQUEST);
        } catch (ActivityNotFoundException e) {
            new SnackbarHelper().show(rootLayout, "Please install the fingerprint device's RD service!", UiConstants.ERROR);
        }
    }

    public void proceedWithdraw() {
        captureFingerprint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only capture results are handled here; other request codes, such as LOCATION_REQUEST,
        // stop at this point.
        if (requestCode != CAPTURE_REQUEST) {
            return;
        }
        String pid = data == null ? null : data.getStringExtra("PID_DATA");
        // A capture counts only with RESULT_OK, a PID_DATA extra and errCode="0" inside it;
        // anything else shows the reason and leaves the form as it was.
        if (resultCode != RESULT_OK || pid == null || !pid.contains("errCode=\"0\"")) {
            // "" + pid turns a missing block into the text "null", so the matcher simply finds no
            // errInfo; with errInfo="X" the message reads "Fingerprint not captured: X. Please try
            // again!".
            Matcher errInfo = ERR_INFO.matcher("" + pid);
            new SnackbarHelper().show(rootLayout, "Fingerprint not captured" + (errInfo.find() ? ": " + errInfo.group(1) : "")
                    + ". Please try again!", UiConstants.ERROR);
            return;
        }
        // Keeps the PID block in this activity's own intent extras, where getIntent() can read it
        // later.
        getIntent().putExtra("IciciPidData", pid);
        // Asks the tracker for a current fix before its latitude and longitude are read below.
        locationTracker.getLocation();
        Map<String, String> fields = new HashMap<>();
        fields.put("provider", provider);
        fields.put("type", isWithdrawal() ? "CW" : "BE");
        fields.put("aadhaar", digits(aadharInput));
        fields.put("amount", isWithdrawal() ? amountInput.getText().toString() : "0");
        fields.put("bank", bankInput.getText().toString().trim());
        // The number MobileVerifyActivity put in the extras; when it is missing, the text "null"
        // is sent.
        fields.put("mobile", "" + getIntent().getStringExtra("edit_mobile_verify"));
        fields.put("bcId", AppPreferences.getInstance().getBcId());
        fields.put("latitude", "" + locationTracker.latitude);
        fields.put("longitude", "" + locationTracker.longitude);
        fields.put("pidData", pid);
        // Must be shown before transactionCallback() runs, because the ICICI subclass hands this
        // dialog to its callback when the callback is created.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.aeps_please_wait));
        ApiService.get().transaction(fields).enqueue(transactionCallback());
    }

    /** Hands the server's answer back to the app as this screen's result, in the receipt's extras. */
    protected Callback<IciciBalanceResponse> transactionCallback() {
        return new Callback<IciciBalanceResponse>() {
            @Override
            public void onResponse(Call<IciciBalanceResponse> call, Response<IciciBalanceResponse> response) {
                // Dismissed first on every reply, an empty body included, so the form is usable
                // again.
                progressDialog.dismiss();
                IciciBalanceResponse body = response.body();
                // No parsed body: the user stays on the form and can submit again.
                if (body == null) {
                    new SnackbarHelper().show(rootLayout, "Server Error.Please try again later", UiConstants.ERROR);
                    return;
                }
                // Base receipt for any parsed reply; TRANS_STATUS starts false. The ternary
                // promotes 0 to double, so TRANS_AMOUNT is always a double extra.
                Intent receipt = new Intent().putExtra("TYPE", receiptType).putExtra("TRANS_STATUS", false).putExtra("TRANS_TYPE", getTitle().toString())
                        .putExtra("BANK_NAME", bankInput.getText().toString().trim()).putExtra("MESSAGE", body.getMessage())
                        .putExtra("TRANS_AMOUNT", isWithdrawal() ? Double.parseDouble(amountInput.getText().toString()) : 0);
                // Status "000" with at least one data item fills in details from the first item
                // only; any other status still finishes, with a false status and the server's
                // message.
                if ("000".equals(body.getStatusCode()) && body.getData() != null && !body.getData().isEmpty()) {
                    IciciBalanceResponse.Item item = body.getData().get(0);
                    // TRANS_STATUS is true only for SUCCESS; STATUS_CODE is "2" for PENDING and
                    // "1" for every other txnStatus, SUCCESS included.
                    receipt.putExtra("TRANS_STATUS", "SUCCESS".equalsIgnoreCase(item.getTxnStatus()))
                            .putExtra("STATUS_CODE", "PENDING".equalsIgnoreCase(item.getTxnStatus()) ? "2" : "1")
                            .putExtra("BALANCE_AMOUNT", item.getBalance() == null ? 0 : Double.parseDouble(item.getBalance()))
                            .putExtra("RRN", item.getRrn()).putExtra("STAN_NO", item.getStanNo())
                            .putExtra("BANK_MESSAGE", item.getBankMessage()).putExtra("TRANS_TIME", item.getDateTime());
                }
                // When this screen was started from MobileVerifyActivity with
                // FLAG_ACTIVITY_FORWARD_RESULT, the result skips that screen and reaches the
                // activity that opened it.
                setResult(RESULT_OK, receipt);
                finish();
            }

            @Override
            public void onFailure(Call<IciciBalanceResponse> call, Throwable t) {
                // Network or conversion failure: no result is set and the form stays open for
                // another try.
                progressDialog.dismiss();
                new SnackbarHelper().show(rootLayout, "Connection Problem.Please try again later.", UiConstants.ERROR);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code whose first result is a grant triggers a location update; further
        // results are not checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationTracker.getLocation();
        }
    }

    /** The button goes on once the Aadhaar number (or VID) is complete and the amount and bank are given. */
    public static void validateForm(AepsTransactionActivity activity) {
        // Static so that watchers holding the activity can call it. "1234 5678 9012" gives 12 and
        // passes; 16 digits pass only with acceptsVid; an amount is required only for withdrawals;
        // the bank must be non-blank after trimming.
        int length = digits(activity.aadharInput).length();
        activity.submitButton.setEnabled((length == 12 || (activity.acceptsVid && length == 16))
                && (!activity.isWithdrawal() || activity.amountInput.length() > 0)
                && activity.bankInput.getText().toString().trim().length() > 0);
    }

    /**
     * Static accessors let code outside this package, which cannot read the protected fields,
     * reach the views and limits; getRootLayout and getRootView return the same view.
     */
    public static EditText getAadharInput(AepsTransactionActivity activity) {
        return activity.aadharInput;
    }

    public static EditText getAmountInput(AepsTransactionActivity activity) {
        return activity.amountInput;
    }

    public static float getMinAmount(AepsTransactionActivity activity) {
        return activity.minAmount;
    }

    public static float getMaxAmount(AepsTransactionActivity activity) {
        return activity.maxAmount;
    }

    public static View getRootLayout(AepsTransactionActivity activity) {
        return activity.rootLayout;
    }

    public static View getRootView(AepsTransactionActivity activity) {
        return activity.rootLayout;
    }

    /**
     * Returns the activity itself as its Context.
     */
    public static Context getActivityContext(AepsTransactionActivity activity) {
        return activity;
    }
}

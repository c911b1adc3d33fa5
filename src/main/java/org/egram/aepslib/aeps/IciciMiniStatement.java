package org.egram.aepslib.aeps;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.egram.aepslib.R;

/** The receipt of an ICICI balance inquiry: the extras that IciciBalanceInquiryCallback put, with the mini statement. */
public class IciciMiniStatement extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_activity_mini_statement);
        setTitle(R.string.aeps_mini_statement_title);
        // Label and extra key per row, shown in this order; the keys are case-sensitive and must
        // match the extras exactly.
        String[][] rows = {{"Status", "TxnStatus"}, {"Balance", "Balance"}, {"Customer", "customerName"},
                {"Aadhaar", "aadharNo"}, {"Mobile", "edit_mobile_verify"}, {"Bank", "bankName"}, {"Account", "customerNo"},
                {"RRN", "RRN"}, {"STAN", "StanNo"}, {"Date", "dateTime"}, {"Bank message", "bankMessage"},
                {"Agent", "BCName"}, {"BC code", "bcCode"}};
        StringBuilder details = new StringBuilder();
        for (String[] row : rows) {
            // A missing extra prints as "null", since StringBuilder appends a null String that
            // way.
            details.append(row[0]).append(": ").append(getIntent().getStringExtra(row[1])).append('\n');
        }
        ((TextView) findViewById(R.id.aeps_ms_details)).setText(details.toString().trim());
        ((TextView) findViewById(R.id.aeps_ms_statement)).setText(getIntent().getStringExtra("ministatement"));
        // Closes the receipt only; nothing is sent back.
        findViewById(R.id.aeps_ms_done).setOnClickListener(v -> finish());
    }
}

/*
 * Loads the fund request rows through UtilMethods, then shows them in a list that the search box
 * filters. The adapter exists only once the report callback runs, so the callback applies the
 * search text itself. A null result shows a failure message.
 */
package com.melvevia.threegsales.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevia.threegsales.Adapter.FundReqAdapter;
import com.melvevia.threegsales.Api.Response.FundOrderReportObject;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.Util.UtilMethods;

import java.util.ArrayList;

/** The fund request report: the backend's rows in a FundReqAdapter, filtered by the search box. */
public class FundReqReportActivity extends AppCompatActivity {
    private FundReqAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_req_report);
        EditText search = findViewById(R.id.search);
        TextView reportMessage = findViewById(R.id.reportMessage);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null)
                    adapter.filter(s.toString());
            }
        });
        UtilMethods.INSTANCE.FundOrderReport(this, object -> {
            // A null object stands for a failed request; the list keeps no adapter, so the search
            // box does nothing.
            if (object == null) {
                reportMessage.setText(R.string.report_failed);
                return;
            }
            // The callback hands back an Object, and this cast takes it to be a list of report
            // rows.
            @SuppressWarnings("unchecked")
            ArrayList<FundOrderReportObject> rows = (ArrayList<FundOrderReportObject>) object;
            // An empty list shows the empty-report text; any rows clear the message.
            reportMessage.setText(rows.isEmpty() ? getString(R.string.report_empty) : "");
            adapter = new FundReqAdapter(rows, this);
            recyclerView.setAdapter(adapter);
            // Applies whatever was typed while the report loaded, so the first view already
            // matches the search.
            adapter.filter(search.getText().toString());
        });
    }
}

/*
 * Shows fund order report entries in a RecyclerView and narrows them by a search on their
 * description. The constructor keeps the given list as the displayed list and copies its rows into
 * a separate master list. filter clears the displayed list and refills it from that copy, so the
 * caller's list object changes in place. Binding and item count both read the displayed list.
 */
package com.melvevia.threegsales.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevia.threegsales.Api.Response.FundOrderReportObject;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.Util.UtilMethods;

import java.util.ArrayList;
import java.util.Locale;

public class FundReqAdapter extends RecyclerView.Adapter<FundReqAdapter.MyViewHolder> {
    /**
     * Master copy taken at construction. filter only reads it, so rows hidden by an earlier search
     * can come back.
     */
    private ArrayList<FundOrderReportObject> allTransactions;
    /**
     * The same list object the caller passed in, not a copy. filter clears and refills it.
     */
    private ArrayList<FundOrderReportObject> transactionsList;
    private Context mContext;
    String charText = "";

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView from, fromLabel, balance, name, acNo, date, tidLabel, tid, Amount,  mode;

        public MyViewHolder(View view) {
            super(view);
            from = view.findViewById(R.id.from);
            fromLabel = view.findViewById(R.id.fromLabel);
            balance = view.findViewById(R.id.balance);
            name = view.findViewById(R.id.name);
            acNo = view.findViewById(R.id.acNo);
            date = view.findViewById(R.id.date);
            tidLabel = view.findViewById(R.id.tidLabel);
            tid = view.findViewById(R.id.tid);
            Amount = view.findViewById(R.id.Amount);
            mode = view.findViewById(R.id.mode);

        }
    }


    /**
     * The copy must exist before any filter call, since filter clears transactionsList and would
     * otherwise lose every row.
     */
    public FundReqAdapter(ArrayList<FundOrderReportObject> transactionsList, Context mContext) {
        this.transactionsList = transactionsList;
        this.mContext = mContext;
        this.allTransactions=new ArrayList<>();
        this.allTransactions.addAll(transactionsList);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.adapter_fund_req, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // position indexes the filtered list, which keeps it in step with getItemCount.
        FundOrderReportObject fundOrderReportObject = transactionsList.get(position);
        holder.name.setText("" + fundOrderReportObject.getAccountHolder());
        holder.from.setText("" + fundOrderReportObject.getBank());
        holder. acNo.setText("" + fundOrderReportObject.getAccountNo());
        // The balance view shows the row's amount formatted by UtilMethods, after the rupiya
        // string and a space.
        holder. balance.setText(mContext.getResources().getString(R.string.rupiya) + " " + UtilMethods.INSTANCE.formatedAmount(fundOrderReportObject.getAmount()));
        holder.Amount.setText(" " + fundOrderReportObject.getTransactionId());
        holder.mode.setText(fundOrderReportObject.getMode());
        holder.date.setText(fundOrderReportObject.getEntryDate());
        holder. tid.setText(fundOrderReportObject.getStatus());

    }

    @Override
    public int getItemCount() {
        return transactionsList.size();
    }


    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        this.charText = charText;
        this.transactionsList.clear();
        // Empty text restores every master row in its original order.
        if (charText.length() == 0) {
            this.transactionsList.addAll(allTransactions);
        }
        else
        {
            for (FundOrderReportObject row : allTransactions)
            {
                // Both sides are lowercased with the default locale, so a search for "neft"
                // matches the description "NEFT Transfer". Matches keep master order.
                if (row.getDescription().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    this.transactionsList.add(row);
                }
            }
        }
        // Redraws the whole list, since rows may have been added or removed anywhere.
        notifyDataSetChanged();
    }

}

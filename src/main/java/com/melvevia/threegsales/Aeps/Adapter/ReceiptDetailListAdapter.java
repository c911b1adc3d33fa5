/*
 * Feeds a RecyclerView with receipt rows, one label/value pair per row. The adapter keeps a
 * reference to the caller's list rather than a copy, so later changes to that list only appear
 * after the caller notifies the adapter. Each row is inflated from adapter_receipt_detail, and its
 * two TextViews are looked up once per holder.
 */
package com.melvevia.threegsales.Aeps.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevia.threegsales.Api.Object.ReceiptObject;
import com.melvevia.threegsales.R;

import java.util.ArrayList;

/** The label/value rows of a transaction receipt. */
public class ReceiptDetailListAdapter extends RecyclerView.Adapter<ReceiptDetailListAdapter.MyViewHolder> {
    private final ArrayList<ReceiptObject> receiptList;
    private final Context mContext;

    /**
     * Keeps the row's two TextViews so binding a reused row needs no further findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView label, value;

        public MyViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
            value = view.findViewById(R.id.value);
        }
    }

    public ReceiptDetailListAdapter(ArrayList<ReceiptObject> receiptList, Context mContext) {
        this.receiptList = receiptList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView, which adds it itself.
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_receipt_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rows follow the list's order: position n shows the nth ReceiptObject.
        holder.label.setText(receiptList.get(position).getLabel());
        holder.value.setText(receiptList.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        return receiptList.size();
    }
}

/*
 * Lists the filter groups by name and keeps one row, held by position, marked with primary-colour
 * text on white; the other rows are black on transparent. A click moves the mark to that row,
 * redraws the whole list and then reports the position to the listener, if one is set.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.FilterDetail;
import com.seldeto.shoppinglib.R;

import java.util.List;

/** The filter screen's left pane: the filter groups, the open one marked. */
public class FilterCategoryAdapter extends RecyclerView.Adapter<FilterCategoryAdapter.MyViewHolder> {

    /** A click on a row of the filter screen's lists, with the row's place in the adapter's whole list. */
    public interface ClickListener {
        void onClick(View view, int position);
    }

    private final List<FilterDetail> filterList;
    private final Context mContext;
    private ClickListener mClickListener;
    /**
     * This is the position of the marked row. It starts at 0, so the first group is marked before
     * any click. It is not adjusted when the list changes.
     */
    private int clickPos;

    public FilterCategoryAdapter(List<FilterDetail> filterList, Context context) {
        this.filterList = filterList;
        this.mContext = context;
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;

        public MyViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_filter_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.name.setText("" + filterList.get(position).getFilterName());
        // Both colours are set in both branches because a recycled holder would otherwise keep the
        // colours of the row it showed before.
        holder.name.setTextColor(clickPos == position ? ContextCompat.getColor(mContext, R.color.colorPrimary) : Color.BLACK);
        holder.itemView.setBackgroundColor(clickPos == position ? Color.WHITE : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures the position at bind time. That stays correct because
            // notifyDataSetChanged rebinds every row, which also clears the old marked row's
            // colours.
            clickPos = position;
            notifyDataSetChanged();
            if (mClickListener != null)
                mClickListener.onClick(v, position);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return filterList == null ? 0 : filterList.size();
    }
}

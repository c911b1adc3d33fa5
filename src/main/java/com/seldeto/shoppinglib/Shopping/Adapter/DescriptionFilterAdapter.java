/*
 * Binds one row per FilterDetail and builds a chip for each of its options at bind time. Selected
 * options are drawn white on the primary colour, and the others black on light grey. Only a click
 * on an unselected option is passed on to the ClickView, as the FilterOption itself.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.FilterDetail;
import com.seldeto.shoppinglib.Api.Object.FilterOption;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;

import java.util.List;

/** A product's variant choices: per filter its name and its options, the product's own ones marked; a click on another option is handed on. */
public class DescriptionFilterAdapter extends RecyclerView.Adapter<DescriptionFilterAdapter.MyViewHolder> {
    private final List<FilterDetail> filterList;
    private final Context mContext;
    /**
     * May be null, in which case clicks are ignored.
     */
    private final ClickView mClickView;

    public DescriptionFilterAdapter(List<FilterDetail> filterList, Context context, ClickView clickView) {
        this.filterList = filterList;
        this.mContext = context;
        this.mClickView = clickView;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final LinearLayout options;

        public MyViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            options = v.findViewById(R.id.options);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_description_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        FilterDetail detail = filterList.get(position);
        holder.name.setText("" + detail.getFilterName());
        // Rows are recycled, so the chips from the previous binding are removed before the new
        // ones are added.
        holder.options.removeAllViews();
        // getFilterOption must be non-null. An empty option list gives a row with just the
        // filter's name.
        for (FilterOption option : detail.getFilterOption()) {
            TextView chip = (TextView) LayoutInflater.from(mContext).inflate(R.layout.adapter_description_filter_option, holder.options, false);
            chip.setText("" + option.getOption());
            chip.setTextColor(option.isSelected() ? Color.WHITE : Color.BLACK);
            chip.setBackgroundColor(ContextCompat.getColor(mContext, option.isSelected() ? R.color.colorPrimary : R.color.light_grey));
            chip.setOnClickListener(v -> {
                // A click on the option already selected does nothing, so only a change of variant
                // is passed on.
                if (!option.isSelected() && mClickView != null)
                    mClickView.onClick(option);
            });
            holder.options.addView(chip);
        }
    }

    @Override
    public int getItemCount() {
        // One row per filter; the options live inside each row, not as separate items.
        return filterList.size();
    }
}

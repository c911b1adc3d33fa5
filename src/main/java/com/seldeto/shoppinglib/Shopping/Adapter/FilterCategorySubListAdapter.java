/*
 * Shows a filter group's options as checkboxes, listing only those whose text contains the current
 * search text. The Filter copies no options; it only stores the trimmed, lowercased search text.
 * Item count and binding both recompute the matching positions from the whole list each time. A
 * click reports the option's place in the whole list, and the adapter never changes isSelected
 * itself, so a check mark only changes once the listener updates the option and the rows are
 * rebound.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.FilterOption;
import com.seldeto.shoppinglib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The filter screen's right pane: the open group's options with their check marks, narrowed by the search text.
 * A click reports the option's place in the whole list, so a narrowed list toggles the option that was clicked.
 */
public class FilterCategorySubListAdapter extends RecyclerView.Adapter<FilterCategorySubListAdapter.MyViewHolder> implements Filterable {
    private final List<FilterOption> optionList;
    private FilterCategoryAdapter.ClickListener mClickListener;
    /**
     * The search text is kept lowercased. An empty text matches every option, since every string
     * contains "".
     */
    private String searchText = "";

    public FilterCategorySubListAdapter(List<FilterOption> optionList, Context context) {
        this.optionList = optionList;
    }

    public void setClickListener(FilterCategoryAdapter.ClickListener clickListener) {
        mClickListener = clickListener;
    }

    private static String text(FilterOption option) {
        // The option value is used, or the brand name when the value is null; a null brand name
        // then shows as "null".
        return option.getOption() != null ? option.getOption() : "" + option.getBrandName();
    }

    /** The places in the whole list of the options that the search text lets through. */
    private List<Integer> shown() {
        // For example, options "Red", "Blue" and "red wine" with search text "red" give [0, 2].
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < optionList.size(); i++) {
            // Lowercasing with Locale.ROOT keeps the match independent of the device language.
            if (text(optionList.get(i)).toLowerCase(Locale.ROOT).contains(searchText))
                shown.add(i);
        }
        return shown;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // performFiltering runs off the main thread and only normalises the text;
                // publishResults installs it on the main thread. For example, "  RED " becomes
                // "red", and a null constraint clears the search.
                results.values = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                searchText = (String) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox check;

        public MyViewHolder(View v) {
            super(v);
            check = v.findViewById(R.id.check);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_filter_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // shown() is rebuilt on every bind and every count, each time walking the whole list. Here
        // it maps the visible position to the option's place in the whole list.
        int place = shown().get(position);
        FilterOption option = optionList.get(place);
        holder.check.setText(text(option));
        holder.check.setChecked(option.isSelected());
        holder.itemView.setOnClickListener(v -> {
            // The listener gets place, the index in the whole list, not the position in the
            // narrowed list.
            if (mClickListener != null)
                mClickListener.onClick(v, place);
        });
    }

    @Override
    public int getItemCount() {
        return shown().size();
    }
}

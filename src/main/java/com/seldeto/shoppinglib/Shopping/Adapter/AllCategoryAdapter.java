/*
 * Shows top-level menu entries as expandable rows, each with a name, a remote icon and a nested
 * three-column grid of its level-2 sub-items handled by SubCategoryMenuLevel2Adapter. Only the row
 * whose position equals clickPos is expanded. Tapping any row moves clickPos there and rebinds
 * every row, so opening one row closes the one open before. The ClickView passed in goes to each
 * nested adapter, so sub-item taps reach the caller and not this adapter.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.seldeto.shoppinglib.Api.Object.MenuLevel1;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;

import java.util.ArrayList;
import java.util.List;

public class AllCategoryAdapter extends RecyclerView.Adapter<AllCategoryAdapter.MyViewHolder> {
    private Context mContext;
    private List<MenuLevel1> menuList;
    /**
     * Position of the expanded row. It starts at 0, so the first row is open before any tap.
     */
    private int clickPos;
    /**
     * Shared image options: the square placeholder while loading and on error, with full disk
     * caching.
     */
    private final RequestOptions requestOptions;
    ClickView mClickView;

    public AllCategoryAdapter(List<MenuLevel1> menuLevel1, Context context, ClickView mClickView) {
        this.menuList = menuLevel1;
        this.mContext = context;
        this.mClickView=mClickView;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder_square);
        requestOptions.error(R.drawable.placeholder_square);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_all_category, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final MenuLevel1 menuLevel1 = menuList.get(position);

        // A new nested adapter is set on every bind. The empty-list branch makes a recycled holder
        // drop the sub-items of the row it showed before.
        if (menuLevel1.getMenuLevel2()!=null && menuLevel1.getMenuLevel2().size()>0) {
            SubCategoryMenuLevel2Adapter adapter = new SubCategoryMenuLevel2Adapter(menuLevel1.getMenuLevel2(), mContext,mClickView);
            holder.subCatRecyclerView.setAdapter(adapter);
        }else {
            SubCategoryMenuLevel2Adapter adapter = new SubCategoryMenuLevel2Adapter(new ArrayList<>(), mContext,mClickView);
            holder.subCatRecyclerView.setAdapter(adapter);
        }

        // The expanded row gets the arrow turned 180 degrees and the sub-grid shown. Every other
        // row gets the arrow at 0 and the grid removed from layout.
        if (clickPos == position) {
            holder.arrow.setRotation(180);
            holder.subCatRecyclerView.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setRotation(0);
            holder.subCatRecyclerView.setVisibility(View.GONE);
        }

        holder.name.setText(""+menuLevel1.getSubCategoryName());

        // Icon URL is base URL + icon path + sub-category ID + ".png", so ID 12 ends in "12.png".
        Glide.with(mContext).load(ShopApi.mBaseUrl+ ShopConstants.INSTANCE.baseSubCategoryLevelIconUrl+menuLevel1.getSubCategoryID()+".png").apply(requestOptions).into(holder.icon);

        // Tapping the row that is already open leaves clickPos unchanged, so that row stays open.
        holder.itemView.setOnClickListener(v -> {
            clickPos = position;
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private View itemView,expandView;
        private ImageView arrow, icon;
        private TextView name;
        private RecyclerView subCatRecyclerView;

        public MyViewHolder(View view) {
            super(view);
            this.itemView = view;
            expandView =  view.findViewById(R.id.expandView);
            arrow = view.findViewById(R.id.arrow);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            subCatRecyclerView = view.findViewById(R.id.subCatRecyclerView);
            // The layout manager is set once per holder, giving the sub-item grid three columns.
            subCatRecyclerView.setLayoutManager(new GridLayoutManager(mContext,3));
        }
    }

}

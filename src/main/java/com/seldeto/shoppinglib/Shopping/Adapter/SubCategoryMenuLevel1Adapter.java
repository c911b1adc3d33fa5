/*
 * Shows a list of MenuLevel1 subcategories in the adapter_sub_category layout, each with a name
 * and a Glide-loaded icon. Unlike the menu adapters, it keeps no highlighted selection, so every
 * tap, even on the same row again, passes that row's MenuLevel1 to ClickView.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.seldeto.shoppinglib.Api.Object.MenuLevel1;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;

import java.util.List;

public class SubCategoryMenuLevel1Adapter extends
        RecyclerView.Adapter<SubCategoryMenuLevel1Adapter.MyViewHolder> {

    private List<MenuLevel1> menuList;
    private Context mContext;
    ClickView mClickView;
    /**
     * Built once in the constructor so every icon load shares the same placeholder, error image
     * and caching.
     */
    private final RequestOptions requestOptions;
    private int clickPos;

    public SubCategoryMenuLevel1Adapter(List<MenuLevel1> menuList, Context mContext, ClickView clickView) {
        this.menuList = menuList;
        this.mContext = mContext;
        this.mClickView = clickView;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder_square);
        requestOptions.error(R.drawable.placeholder_square);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

    }


    /**
     * Finds the icon and name views once per inflated row, so rebinding reuses them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView name;
        private View itemView;

        public MyViewHolder(View v) {
            super(v);
            itemView = v;
            icon = v.findViewById(R.id.icon);
            name = v.findViewById(R.id.name);
        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_sub_category, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // A null element is allowed. It stands for the "All Category" row rather than a real
        // subcategory.
        final MenuLevel1 level1 = menuList.get(position);

        if(level1 != null){
            holder.name.setText(""+level1.getSubCategoryName());
            // The icon URL is the base URL, then the level-1 subcategory icon path, then the
            // subcategory ID followed by ".png".
            Glide.with(mContext).
                    load(ShopApi.mBaseUrl+ ShopConstants.INSTANCE.baseSubCategoryLevelIconUrl+level1.getSubCategoryID()+".png").
                    apply(requestOptions).into(holder.icon);
        }else{
            // A bundled drawable replaces any image left from the row's previous binding.
            holder.icon.setImageResource(R.drawable.ic_all_categories);
            holder.name.setText("All Category");
        }

        // Set on every bind so the lambda captures this position's element. For the "All Category"
        // row the callback receives null.
        holder.itemView.setOnClickListener(v ->{
            if (mClickView != null)
                mClickView.onClick(level1);
        });
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }


}

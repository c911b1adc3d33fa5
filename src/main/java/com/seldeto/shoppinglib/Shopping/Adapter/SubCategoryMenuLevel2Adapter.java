/*
 * Shows level-2 sub-categories as rows with a name and an icon, and hands the clicked item to the
 * ClickView given in the constructor. Icons are loaded by Glide with a square placeholder that
 * shows while loading or after a failure. The list is kept as given, so changes to it need a
 * notify call.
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
import com.bumptech.glide.request.RequestOptions;
import com.seldeto.shoppinglib.Api.Object.MenuLevel2;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;

import java.util.List;

/** The grid of a sub-category's own sub-categories (level 2) on the all-categories screen. */
public class SubCategoryMenuLevel2Adapter extends RecyclerView.Adapter<SubCategoryMenuLevel2Adapter.MyViewHolder> {
    private final List<MenuLevel2> menuList;
    private final Context mContext;
    /**
     * This may be null, in which case clicks do nothing.
     */
    private final ClickView mClickView;
    private final RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.placeholder_square).error(R.drawable.placeholder_square);

    public SubCategoryMenuLevel2Adapter(List<MenuLevel2> menuList, Context mContext, ClickView clickView) {
        this.menuList = menuList;
        this.mContext = mContext;
        this.mClickView = clickView;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;

        public MyViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            name = v.findViewById(R.id.name);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_sub_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        MenuLevel2 level2 = menuList.get(position);
        // A null name shows as the word null.
        holder.name.setText("" + level2.getSubCategoryNameLvl2());
        // The icon URL is the base URL, the level-2 icon path, the sub-category ID and ".png"; for
        // example, ID 15 gives a URL ending in "15.png".
        Glide.with(mContext).load(ShopApi.mBaseUrl + ShopConstants.INSTANCE.baseSubCategoryLeve2IconUrl + level2.getSubCategoryIDLvl2() + ".png")
                .apply(requestOptions).into(holder.icon);
        // The ClickView receives the MenuLevel2 item typed as Object, so the receiver must cast it
        // back.
        holder.itemView.setOnClickListener(v -> {
            if (mClickView != null)
                mClickView.onClick(level2);
        });
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }
}

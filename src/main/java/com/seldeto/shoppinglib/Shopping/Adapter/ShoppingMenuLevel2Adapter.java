/*
 * Shows a list of menu entries with a single highlighted selection, using the adapter_category
 * layout. Each element is bound as a plain Object and drawn according to whether it is a
 * ShoppingMenu or a MenuLevel2, each with its own name field and icon URL path. clickPos starts at
 * 0. A tap on a different row passes the element unchanged to ClickView and, when the element is
 * non-null, moves the highlight and redraws all rows. A null element is shown as "All Categories"
 * with a bundled icon.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.seldeto.shoppinglib.Api.Object.MenuLevel2;
import com.seldeto.shoppinglib.Api.Object.ShoppingMenu;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;

import java.util.List;

public class ShoppingMenuLevel2Adapter extends
        RecyclerView.Adapter<ShoppingMenuLevel2Adapter.MyViewHolder> {

    private List<MenuLevel2> menuList;
    private Context mContext;
    ClickView mClickView;
    private final RequestOptions requestOptions;
    /**
     * Index of the highlighted row. It starts at 0, so the first entry shows as selected at first.
     */
    private int clickPos = 0 ;

    public ShoppingMenuLevel2Adapter(List<MenuLevel2> menuList, Context mContext, ClickView clickView) {
        this.menuList = menuList;
        this.mContext = mContext;
        this.mClickView = clickView;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder_square);
        requestOptions.error(R.drawable.placeholder_square);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

    }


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
                .inflate(R.layout.adapter_category, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Read as Object so the same bind code can check for both ShoppingMenu and MenuLevel2. The
        // callback gets the element exactly as stored.
        final Object menu = menuList.get(position);

        // Colours and background are reset in both branches because recycled holders keep the
        // styling from their last position.
        if(clickPos==position){
            holder.name.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            holder.itemView.setBackgroundColor(Color.WHITE);
        }else {
            holder.name.setTextColor(Color.BLACK);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Tapping the highlighted row does nothing. Tapping any other row always notifies the
        // callback, and only a non-null element then takes the highlight.
        holder.itemView.setOnClickListener(v ->{
            if (clickPos != position){
                if (mClickView != null)
                    mClickView.onClick(menu);

                if (menu!=null){
                    clickPos = position;
                    // A full rebind is needed because both the previously highlighted row and the
                    // new one change appearance.
                    notifyDataSetChanged();
                }
            }

        });

        if (menu!=null){
            // The two type checks are separate ifs, not if/else. An element that passed both would
            // end up with the MenuLevel2 name and icon, because that branch runs last.
            if (menu instanceof ShoppingMenu){
                ShoppingMenu shoppingMenu = (ShoppingMenu)menu;
                holder.name.setText(""+shoppingMenu.getCategoryName());
                Glide.with(mContext).
                        load(ShopApi.mBaseUrl+ ShopConstants.INSTANCE.baseCategoryIconUrl+shoppingMenu.getCategoryID()+".png").
                        apply(requestOptions).into(holder.icon);
            }
            if (menu instanceof MenuLevel2){
                MenuLevel2 menuLevel2 = (MenuLevel2)menu;
                holder.name.setText(""+menuLevel2.getSubCategoryNameLvl2());
                // Level-2 icons use their own URL path: the base URL, then the level-2 icon path,
                // then the level-2 ID followed by ".png".
                Glide.with(mContext).
                        load(ShopApi.mBaseUrl+ ShopConstants.INSTANCE.baseSubCategoryLeve2IconUrl+menuLevel2.getSubCategoryIDLvl2()+".png").
                        apply(requestOptions).into(holder.icon);
            }

        }else{
            holder.name.setText("All Categories");
            holder.icon.setImageResource(R.drawable.ic_all_categories);
        }
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }


}

/*
 * Shows product categories as titled sections, each with a nested TrendingProductListAdapter
 * listing some or all of that category's products. The category's product count picks the nested
 * layout manager, the item layout, how many products are shown and whether the "view all" link is
 * visible. Tapping a nested product opens ProductDetailsActivity. "View all" opens
 * TrendingProductListActivity with the whole product list and the category name as title.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.seldeto.shoppinglib.Api.Object.CategoryProductObject;
import com.seldeto.shoppinglib.Api.Object.Product;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Activity.ProductDetailsActivity;
import com.seldeto.shoppinglib.Shopping.Activity.TrendingProductListActivity;

import java.util.ArrayList;
import java.util.List;

public class CategoryProductListAdapter extends RecyclerView.Adapter<CategoryProductListAdapter.MyViewHolder> {
    private Context mContext;
    private List<CategoryProductObject> categoryList;
    private final RequestOptions requestOptions;

    public CategoryProductListAdapter(List<CategoryProductObject> categoryList, Context context) {
        this.categoryList = categoryList;
        this.mContext = context;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder_square);
        requestOptions.error(R.drawable.placeholder_square);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_category_product, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final CategoryProductObject category = categoryList.get(position);
        holder.title.setText("" + category.getName());


        // The branches below set the item layout, the number of products shown and the view-all
        // visibility from the product count alone.
        TrendingProductListAdapter adapter;
        int limit,layout;
        // More than 6 products: the first 6 go into a horizontal grid of 3 rows with view-all
        // shown. For example, 9 products show 2 columns of 3, and the other 3 are reached through
        // view-all.
        if (category.getProductList().size() > 6) {

            layout=R.layout.adapter_trending_product_list;
            limit=6;
            holder.viewAll.setVisibility(View.VISIBLE);
            holder.recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3,RecyclerView.HORIZONTAL,false));
        }
        else if (category.getProductList().size()==5) {

            layout=R.layout.adapter_trending_product_list;
            limit=4;
            holder.viewAll.setVisibility(View.VISIBLE);
            holder.recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2,RecyclerView.HORIZONTAL,false));
        }
         else if (category.getProductList().size() % 2 == 0 && category.getProductList().size() != 2) {
            layout=R.layout.adapter_trending_product_list;
            limit=category.getProductList().size();
            holder.viewAll.setVisibility(View.GONE);
            holder.recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2,RecyclerView.HORIZONTAL,false));
        }
        else {
            layout=R.layout.adapter_trending_product_list_full;
            limit=category.getProductList().size();
            holder.viewAll.setVisibility(View.GONE);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        }


        // subList takes the first limit products of the category's list. The click callback
        // receives an Object and casts it to Product before reading its IDs.
        adapter= new TrendingProductListAdapter(category.getProductList().subList(0, limit), mContext, layout, clickedItem -> {
            Product product=(Product) clickedItem;
            mContext.startActivity(new Intent(mContext, ProductDetailsActivity.class).putExtra("ProductId",product.getProductID()).putExtra("ProductDetailId",product.getProductDetailID()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
         });


        holder.recyclerView.setAdapter(adapter);

        holder.viewAll.setOnClickListener(v->{
            // The "Trending" extra carries a new ArrayList of the full product list, not the
            // shortened sublist shown in the row.
            mContext.startActivity(new Intent(mContext, TrendingProductListActivity.class).putExtra("Trending",new ArrayList<>(category.getProductList())).putExtra("Title",""+category.getName()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView title,viewAll;
        private RecyclerView recyclerView;

        public MyViewHolder(View view) {
            super(view);
            this.itemView = view;
            title = view.findViewById(R.id.title);
            viewAll = view.findViewById(R.id.viewAll);
            recyclerView = view.findViewById(R.id.recyclerView);
        }
    }

}

/*
 * Shows each cart line as a row built from the layout resource passed in, filling in the product
 * name, price, quantity and a product image. The list is kept as given and never copied, so the
 * caller must use the adapter's notify methods after changing it. Each image is loaded by Glide
 * from the shop base URL, the product image path, the product ID and the line's image name.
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
import com.seldeto.shoppinglib.Api.Object.CartDetail;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Util.Utility;

import java.util.List;

/** The dashboard's cart preview: the cart lines in the item layout that the dashboard picks for their number. */
public class DynamicCartListAdapter extends RecyclerView.Adapter<DynamicCartListAdapter.MyViewHolder> {
    private final List<CartDetail> cartList;
    /**
     * This resource is inflated for every row. It must contain views with ids image, name, amount
     * and quantity, or binding hits a null view.
     */
    private final int layout;
    private final Context mContext;
    /**
     * One RequestOptions object serves every bind. The square placeholder shows while an image
     * loads and stays if the load fails.
     */
    private final RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.placeholder_square).error(R.drawable.placeholder_square);

    public DynamicCartListAdapter(List<CartDetail> cartList, int layout, Context context) {
        this.cartList = cartList;
        this.layout = layout;
        this.mContext = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name, amount, quantity;

        public MyViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            amount = v.findViewById(R.id.amount);
            quantity = v.findViewById(R.id.quantity);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        CartDetail cart = cartList.get(position);
        // The empty-string prefix turns the name into a String, so a null name shows as the word
        // null.
        holder.name.setText("" + cart.getProductName());
        // The price goes to Utility as text. For example, a selling price of 1299.5 shows as "₹
        // 1,299.5".
        holder.amount.setText(Utility.INSTANCE.formatedAmountWithRupees("" + cart.getSellingPrice()));
        holder.quantity.setText("Qty " + cart.getQuantity());
        // For example, product 42 with image name a.jpg gives a URL ending in "42/a.jpg".
        Glide.with(mContext).load(ShopApi.mBaseUrl + ShopConstants.INSTANCE.baseProductImageUrl + cart.getProductID() + "/" + cart.getImgUrl())
                .apply(requestOptions).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return cartList.size();
    }
}

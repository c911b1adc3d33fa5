/*
 * Shows a list of Product records with name, selling price, struck-through MRP, discount label and
 * a Glide-loaded image. The row layout is supplied by the caller, so one binding serves different
 * row designs. The constructor stores the layout ID and builds one shared RequestOptions.
 * onCreateViewHolder inflates the given layout, and MyViewHolder looks up five views by ID: image,
 * amount, mrp, discount and name. Each bind fills them and sends taps to ClickView.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.graphics.Paint;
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
import com.seldeto.shoppinglib.Api.Object.Product;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;
import com.seldeto.shoppinglib.Util.Utility;

import java.util.List;

public class TrendingProductListAdapter extends
        RecyclerView.Adapter<TrendingProductListAdapter.MyViewHolder> {

    private List<Product> productList;
    private Context mContext;
    ClickView mClickView;
    private final RequestOptions requestOptions;
    private int clickPos;
    /**
     * Layout resource inflated for every row. It must contain views with the IDs image, amount,
     * mrp, discount and name, because the holder uses all of them, and the mrp view must exist
     * since its paint flags are set at once.
     */
    int layout;

    public TrendingProductListAdapter(List<Product> productList, Context mContext, int layout, ClickView clickView) {
        this.productList = productList;
        this.mContext = mContext;
        this.mClickView = clickView;
        this.layout = layout;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder_square);
        requestOptions.error(R.drawable.placeholder_square);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

    }


    /**
     * Caches the row's views once per inflated row. Rows built from any supplied layout share this
     * same set of IDs.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView amount;
        private TextView mrp;
        private TextView discount;
        private TextView name;
        private View itemView;

        public MyViewHolder(View v) {
            super(v);
            itemView = v;

            image = v.findViewById(R.id.image);
            amount = v.findViewById(R.id.amount);
            mrp = v.findViewById(R.id.mrp);
            // MRP is shown struck through
            mrp.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            discount = v.findViewById(R.id.discount);
            name = v.findViewById(R.id.name);
        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Uses the caller's layout instead of a fixed one. attachToRoot is false because
        // RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Product product = productList.get(position);
        // "" + turns each value into a String before display or formatting, so a null name shows
        // as "null" instead of throwing.
        holder.name.setText("" + product.getProductName());
        holder.amount.setText(Utility.INSTANCE.formatedAmountWithRupees("" + product.getSellingPrice()));
        holder.mrp.setText(Utility.INSTANCE.formatedAmountWithRupees("" + product.getMrp()));
        // The MRP appears only when it is strictly greater than the selling price. For example,
        // MRP 999 and price 799 shows it; equal prices hide it. Both branches run so a recycled
        // row cannot keep a stale visibility.
        if (product.getMrp() > product.getSellingPrice()) {
            holder.mrp.setVisibility(View.VISIBLE);
        } else {
            holder.mrp.setVisibility(View.GONE);
        }
        // A percentage discount is formatted without the rupee sign and followed by "% Off". A
        // flat discount is formatted as a rupee amount and followed by " Off".
        if (product.isDiscountType()) {
            holder.discount.setText(Utility.INSTANCE.formatedAmountWithOutRupees("" + product.getDiscount()) + "% Off");
        } else {
            holder.discount.setText(Utility.INSTANCE.formatedAmountWithRupees("" + product.getDiscount()) + " Off");
        }
        // The image path is built as the base URL, the product image path, the product ID, a
        // slash, then the image file name.
        Glide.with(mContext).
                load(ShopApi.mBaseUrl + ShopConstants.INSTANCE.baseProductImageUrl + product.getProductID() + "/" + product.getImgUrl()).
                apply(requestOptions).into(holder.image);
        // Each bind replaces the listener, so a recycled row reports its current product. A null
        // callback makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (mClickView != null)
                mClickView.onClick(product);
        });
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }


}

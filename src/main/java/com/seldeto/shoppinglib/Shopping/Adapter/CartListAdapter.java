/*
 * Binds cart entries into rows that show the name, selling price, struck-through MRP, discount,
 * quantity controls and a product image. Quantity changes and removals are not applied here. The
 * row calls changeQuantity or remove on the hosting CartDetailActivity with the entry id and the
 * adapter position, so the context passed in must be that activity or a tap throws a
 * ClassCastException. Tapping the row itself opens ProductDetailsActivity for the entry's product,
 * identified by product and product-detail IDs.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.seldeto.shoppinglib.Api.Object.CartDetail;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Activity.CartDetailActivity;
import com.seldeto.shoppinglib.Shopping.Activity.ProductDetailsActivity;
import com.seldeto.shoppinglib.Util.Utility;

import java.util.List;

public class CartListAdapter extends RecyclerView.Adapter<CartListAdapter.MyViewHolder> {
    private Context mContext;
    private List<CartDetail> cartList;
    private final RequestOptions requestOptions;
    private int clickPos;

    public CartListAdapter(List<CartDetail> cartList, Context context) {
        this.cartList = cartList;
        this.mContext = context;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder_square);
        requestOptions.error(R.drawable.placeholder_square);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_cart_list, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final CartDetail cartDetail = cartList.get(position);
        holder.name.setText(""+cartDetail.getProductName());
        // Prices are turned into strings and formatted with a rupee sign by Utility. The MRP uses
        // the same formatting.
        holder.amount.setText(Utility.INSTANCE.formatedAmountWithRupees(""+cartDetail.getSellingPrice()));
        holder.mrp.setText(Utility.INSTANCE.formatedAmountWithRupees(""+cartDetail.getMrp()));

        // MRP shows only when it is above the selling price. MRP 500 with price 450 shows both,
        // while equal values hide the MRP.
        if (cartDetail.getMrp()>cartDetail.getSellingPrice()){
            holder.mrp.setVisibility(View.VISIBLE);
        }else {
            holder.mrp.setVisibility(View.GONE);
        }
        // When the discount type is true, the value is shown as a percentage without a rupee sign,
        // followed by "% Off". Otherwise it is a rupee amount followed by " Off".
        if (cartDetail.isDiscountType()){
            holder.discount.setText(Utility.INSTANCE.formatedAmountWithOutRupees(""+cartDetail.getDiscount())+"% Off");
        }else {
            holder.discount.setText(Utility.INSTANCE.formatedAmountWithRupees(""+cartDetail.getDiscount())+" Off");
        }


        holder.quantity.setText(""+cartDetail.getQuantity());

        // At quantity 1 or less, the minus button is greyed out and made non-clickable, and no new
        // listener is attached.
        if (cartDetail.getQuantity()<=1){
            holder.minus.setClickable(false);
            holder.minus.setTextColor(mContext.getResources().getColor(R.color.light_grey));
        }else {
            // Requests one less than the current quantity, so 3 becomes 2. The tapped button and
            // the quantity view are passed so the activity can update them.
            holder.minus.setOnClickListener(v->{
                ((CartDetailActivity)mContext).changeQuantity(cartDetail.getQuantity()-1,cartDetail.getId(),position,holder.minus,holder.quantity);
            });
            holder.minus.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        }
        // Plus always requests one more, so 3 becomes 4. No upper limit is checked here.
        holder.plus.setOnClickListener(v->{
            ((CartDetailActivity)mContext).changeQuantity(cartDetail.getQuantity()+1,cartDetail.getId(),position,holder.plus,holder.quantity);
        });

        // Image URL is base URL + product image path + product ID + "/" + the entry's image file
        // name.
        Glide.with(mContext).load(ShopApi.mBaseUrl+ ShopConstants.INSTANCE.baseProductImageUrl+cartDetail.getProductID()+"/"+cartDetail.getImgUrl()).apply(requestOptions).into(holder.image);

        // Removal is left to the activity, which gets the cart entry id and this row's position.
        holder.removeBtn.setOnClickListener(v->{
            ((CartDetailActivity)mContext).remove(cartDetail.getId(),position);
        });

        holder.itemView.setOnClickListener(v->{
            // With SINGLE_TOP, a detail screen already on top of the task is reused instead of a
            // second one being stacked.
            mContext.startActivity(new Intent(mContext, ProductDetailsActivity.class).putExtra("ProductId",cartDetail.getProductID()).putExtra("ProductDetailId",cartDetail.getProductDetailID()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });

    }

    @Override
    public int getItemCount() {
        return cartList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private View itemView,btnView;
        private ImageView image;
        private TextView mrp,amount,shippingCharge,name,plus,minus,quantity,discount,removeBtn;

        public MyViewHolder(View view) {
            super(view);
            this.itemView = view;
            image = view.findViewById(R.id.image);
            amount = view.findViewById(R.id.amount);
            mrp = view.findViewById(R.id.mrp);
            // Strike-through is set once per holder, so every MRP this holder later shows is
            // crossed out.
            mrp.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            discount = view.findViewById(R.id.discount);
            shippingCharge = view.findViewById(R.id.shippingCharge);
            name = view.findViewById(R.id.name);
            minus = view.findViewById(R.id.minus);
            plus = view.findViewById(R.id.plus);
            quantity = view.findViewById(R.id.quantity);
            removeBtn = view.findViewById(R.id.removeBtn);
            btnView = view.findViewById(R.id.btnView);
            
        }
    }

}

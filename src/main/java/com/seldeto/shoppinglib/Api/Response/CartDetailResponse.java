/*
 * The cart as Gson maps it. Each CartDetail line is a Product plus its own id and quantity, so
 * lines carry prices and image URLs too. The top-level quantity, totalCost, shippingCharge and
 * totalDiscount are the backend's totals; nothing here sums the lines.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.CartDetail;

import java.util.List;

public class CartDetailResponse {
    @Expose @SerializedName("cartDetail") public List<CartDetail> cartDetail;
    @Expose @SerializedName("quantity") public int quantity;
    @Expose @SerializedName("totalCost") public double totalCost;
    @Expose @SerializedName("shippingCharge") public double shippingCharge;
    @Expose @SerializedName("totalDiscount") public double totalDiscount;

    public List<CartDetail> getCartDetail() {
        return cartDetail;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getShippingCharge() {
        return shippingCharge;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }
}

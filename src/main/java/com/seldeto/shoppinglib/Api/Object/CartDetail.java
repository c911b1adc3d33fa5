package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A cart line: the product's variant, its quantity and the line's id. */
public class CartDetail extends Product {
    @Expose @SerializedName("id") public int id;
    @Expose @SerializedName("quantity") public int quantity;

    public int getId() {
        return id;
    }

    public int getQuantity() {
        return quantity;
    }
}

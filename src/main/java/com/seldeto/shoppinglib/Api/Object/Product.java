/*
 * The base product record that Gson fills by the keys below. CartDetail and
 * ProductDescriptionResponse extend it, so these keys are read from cart lines and detail
 * responses as well. It is Serializable, so any of them can be put into an Intent or Bundle; a
 * field added here must itself be Serializable.
 */
package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A product as the lists show it: one of its variants (productDetailID), its price and first image. */
public class Product implements Serializable {
    @Expose @SerializedName("productID") public int productID;
    /**
     * productID is the product, and productDetailID picks the variant this record shows.
     */
    @Expose @SerializedName("productDetailID") public int productDetailID;
    @Expose @SerializedName("productName") public String productName;
    /**
     * Price fields are doubles, so amounts arrive as the backend's decimals.
     */
    @Expose @SerializedName("sellingPrice") public double sellingPrice;
    @Expose @SerializedName("mrp") public double mrp;
    /**
     * Carried beside discount as the backend sends it; this class draws no value from either.
     */
    @Expose @SerializedName("isDiscountType") public boolean isDiscountType;
    @Expose @SerializedName("discount") public double discount;
    @Expose @SerializedName("imgUrl") public String imgUrl;

    public int getProductID() {
        return productID;
    }

    public int getProductDetailID() {
        return productDetailID;
    }

    public String getProductName() {
        return productName;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public double getMrp() {
        return mrp;
    }

    public boolean isDiscountType() {
        return isDiscountType;
    }

    public double getDiscount() {
        return discount;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}

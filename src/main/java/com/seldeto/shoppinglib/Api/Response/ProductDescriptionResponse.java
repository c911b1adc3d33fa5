package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.FilterDetail;

import java.util.List;

public class ProductDescriptionResponse {
    @Expose @SerializedName("productID") public int productID;
    @Expose @SerializedName("productDetailID") public int productDetailID;
    @Expose @SerializedName("productName") public String productName;
    @Expose @SerializedName("sellingPrice") public double sellingPrice;
    @Expose @SerializedName("mrp") public double mrp;
    @Expose @SerializedName("isDiscountType") public boolean isDiscountType;
    @Expose @SerializedName("discount") public double discount;
    @Expose @SerializedName("quantity") public int quantity;
    @Expose @SerializedName("shippingCharges") public double shippingCharges;
    @Expose @SerializedName("filterDetail") public List<FilterDetail> filterDetail;
    @Expose @SerializedName("files") public List<String> files;
    @Expose @SerializedName("discription") public String discription;
    @Expose @SerializedName("specification") public String specification;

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

    public int getQuantity() {
        return quantity;
    }

    public double getShippingCharges() {
        return shippingCharges;
    }

    public List<FilterDetail> getFilterDetail() {
        return filterDetail;
    }

    public List<String> getFiles() {
        return files;
    }

    public String getDiscription() {
        return discription;
    }

    public String getSpecification() {
        return specification;
    }
}

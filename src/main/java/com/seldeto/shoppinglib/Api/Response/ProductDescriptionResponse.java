/*
 * The body of a product's details call. It extends Product, so one JSON object supplies the base
 * fields and these extras together.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.FilterDetail;
import com.seldeto.shoppinglib.Api.Object.Product;

import java.util.List;

/** A product's variant with all that its details screen shows. */
public class ProductDescriptionResponse extends Product {
    /**
     * quantity, shippingCharges, description and specification come straight from the backend, and
     * no value is derived here.
     */
    @Expose @SerializedName("quantity") public int quantity;
    @Expose @SerializedName("shippingCharges") public double shippingCharges;
    @Expose @SerializedName("filterDetail") public List<FilterDetail> filterDetail;
    /**
     * files holds plain strings, unlike the single imgUrl inherited from Product.
     */
    @Expose @SerializedName("files") public List<String> files;
    /**
     * Gson reads the key "discription" as written. Renaming the Java field is free, but the key
     * string must stay as the backend sends it.
     */
    @Expose @SerializedName("discription") public String discription;
    @Expose @SerializedName("specification") public String specification;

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

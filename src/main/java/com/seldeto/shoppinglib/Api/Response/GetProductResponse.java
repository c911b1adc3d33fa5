/*
 * A list of products under the "products" key, each mapped as a Product.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.Product;

import java.util.List;

public class GetProductResponse {
    @Expose @SerializedName("products") public List<Product> products;

    public List<Product> getProducts() {
        return products;
    }
}

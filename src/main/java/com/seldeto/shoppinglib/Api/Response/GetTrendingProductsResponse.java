/*
 * The same "products" shape as GetProductResponse, but typed as ArrayList instead of List.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.Product;

import java.util.ArrayList;

public class GetTrendingProductsResponse {
    @Expose @SerializedName("products") public ArrayList<Product> products;

    public ArrayList<Product> getProducts() {
        return products;
    }
}

/*
 * A list of orders under the "orders" key, each mapped as an Order.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.Order;

import java.util.List;

public class OrderListResponse {
    @Expose @SerializedName("orders") public List<Order> orders;

    public List<Order> getOrders() {
        return orders;
    }
}

/*
 * One order row as Gson maps it, each field pinned to its JSON key. Quantity is an int and amount
 * a double. orderDate and status stay as the backend's text.
 */
package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Order {
    @Expose @SerializedName("orderID") public int orderID;
    @Expose @SerializedName("orderDate") public String orderDate;
    @Expose @SerializedName("productName") public String productName;
    @Expose @SerializedName("quantity") public int quantity;
    @Expose @SerializedName("amount") public double amount;
    @Expose @SerializedName("status") public String status;

    public int getOrderID() {
        return orderID;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getProductName() {
        return productName;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }
}

/*
 * A reply that carries only a totalItem count.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BasicResponse {
    @Expose @SerializedName("totalItem") public int totalItem;

    public int getTotalItem() {
        return totalItem;
    }
}

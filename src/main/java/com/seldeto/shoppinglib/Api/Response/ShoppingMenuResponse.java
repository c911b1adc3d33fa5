/*
 * The shopping menu reply: a status code and the list of top-tier ShoppingMenu entries. Being
 * Serializable along with the whole tree, it can be passed between screens in one piece.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.ShoppingMenu;

import java.io.Serializable;
import java.util.List;

public class ShoppingMenuResponse implements Serializable {
    @Expose @SerializedName("statuscode") public int statuscode;
    @Expose @SerializedName("getShoppingMenu") public List<ShoppingMenu> getShoppingMenu;

    public int getStatuscode() {
        return statuscode;
    }

    /**
     * The getter name repeats "get" because the JSON key, and so the field, is getShoppingMenu.
     */
    public List<ShoppingMenu> getGetShoppingMenu() {
        return getShoppingMenu;
    }
}

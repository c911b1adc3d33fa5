package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The top tier of the shopping menu, each entry a category with its MenuLevel1 children, and those
 * with their MenuLevel2 children. ShoppingMenuResponse holds the list of these.
 */
public class ShoppingMenu implements Serializable {
    @Expose @SerializedName("categoryID") public int categoryID;
    @Expose @SerializedName("categoryName") public String categoryName;
    /**
     * Gson leaves this null when the key is missing, not an empty list.
     */
    @Expose @SerializedName("menuLevel1") public List<MenuLevel1> menuLevel1;

    public int getCategoryID() {
        return categoryID;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<MenuLevel1> getMenuLevel1() {
        return menuLevel1;
    }
}

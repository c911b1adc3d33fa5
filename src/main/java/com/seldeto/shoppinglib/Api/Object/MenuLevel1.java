/*
 * The middle tier of the shopping menu, between ShoppingMenu and MenuLevel2: a sub-category with
 * the list of its own children. It is Serializable like the other tiers, so a branch of the menu
 * can be passed whole between screens.
 */
package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MenuLevel1 implements Serializable {
    @Expose @SerializedName("subCategoryID") public int subCategoryID;
    @Expose @SerializedName("subCategoryName") public String subCategoryName;
    @Expose @SerializedName("menuLevel2") public List<MenuLevel2> menuLevel2;

    public int getSubCategoryID() {
        return subCategoryID;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public List<MenuLevel2> getMenuLevel2() {
        return menuLevel2;
    }
}

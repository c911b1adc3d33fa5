/*
 * The bottom tier of the shopping menu, held in the menuLevel2 list of a MenuLevel1. It is
 * Serializable because that parent is; its JSON keys end in Lvl2 as the fields do.
 */
package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MenuLevel2 implements Serializable {
    @Expose @SerializedName("subCategoryIDLvl2") public int subCategoryIDLvl2;
    @Expose @SerializedName("subCategoryNameLvl2") public String subCategoryNameLvl2;

    public int getSubCategoryIDLvl2() {
        return subCategoryIDLvl2;
    }

    public String getSubCategoryNameLvl2() {
        return subCategoryNameLvl2;
    }
}

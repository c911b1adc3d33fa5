/*
 * Gson-mapped option within a filter, holding its ids, label, active and selected flags, and the
 * untyped uoms and colors values. The package-private brand, category and login fields carry no
 * annotations, and nothing in this class assigns them. getSelectedId combines these values into a
 * string key.
 */
package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FilterOption implements Serializable {

    @Expose
    @SerializedName("filterOptionID")
    public int filterOptionID;

    @Expose
    @SerializedName("option")
    public String option;

    @Expose
    @SerializedName("filterID")
    public int filterID;

    @Expose
    @SerializedName("isActive")
    public boolean isActive;

    @Expose
    @SerializedName("id")
    public int id;

    /**
     * Typed as Object, so Gson keeps whatever JSON shape arrives, such as a map or a list.
     */
    @Expose
    @SerializedName("uoms")
    public Object uoms;

    @Expose
    @SerializedName("colors")
    public Object colors;

    @Expose
    @SerializedName("isSelected")
    public boolean isSelected;


    @Expose
    @SerializedName("optionalID")
    public String optionalID;

    int lt, loginID, categoryID, brandId;

    String brandName, categoryName;

    public int getLt() {
        return lt;
    }

    public int getLoginID() {
        return loginID;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public int getBrandId() {
        return brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getId() {
        return id;
    }
    /**
     * Returns "Brand_" plus brandId only when brandId is nonzero and id is zero, and filterID_id
     * in every other case. For example, filterID 3 with id 12 gives "3_12", and brandId 7 with id
     * 0 gives "Brand_7".
     */
    public String getSelectedId() {
        if(id!=0 && brandId== 0) return filterID+"_"+id;
        else if(brandId != 0 && id== 0) return "Brand_"+brandId;
        else return filterID+"_"+id;
    }

    public int getFilterID() {
        return filterID;
    }

    public int getFilterOptionID() {
        return filterOptionID;
    }

    public String getOption() {
        return option;
    }

    public boolean isActive() {
        return isActive;
    }

    public Object getUoms() {
        return uoms;
    }

    public Object getColors() {
        return colors;
    }

    public String getOptionalID() {
        return optionalID;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}

/*
 * Gson-mapped filter group holding an id, a name and its list of FilterOption entries. It also
 * carries two fields without annotations, a selection flag and a search text, that only the code
 * sets.
 */
package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FilterDetail implements Serializable  {
    @Expose
    @SerializedName("filterID")
    public int filterID;

    @Expose
    @SerializedName("filterName")
    public String filterName;

    @Expose
    @SerializedName("filterOption")
    public List<FilterOption> filterOption;

    public boolean isSelected = false;
    /**
     * Stays null until setSearchText is called.
     */
    public String SearchText;

    public FilterDetail(int filterID, String filterName, List<FilterOption> filterOption) {
        this.filterID = filterID;
        this.filterName = filterName;
        this.filterOption = filterOption;
    }

    public int getFilterID() {
        return filterID;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * Returns the stored list itself, so any change a caller makes is seen by this object.
     */
    public List<FilterOption> getFilterOption() {
        return filterOption;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getSearchText() {
        return SearchText;
    }

    public void setSearchText(String searchText) {
        SearchText = searchText;
    }
}

/*
 * The filter choices as Gson maps them: filter groups as FilterDetail items and brands as
 * FilterOption items.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.FilterDetail;
import com.seldeto.shoppinglib.Api.Object.FilterOption;

import java.util.List;

public class ShoppingFilterResponse {
    @Expose @SerializedName("filters") public List<FilterDetail> filters;
    @Expose @SerializedName("brands") public List<FilterOption> brands;

    public List<FilterDetail> getFilters() {
        return filters;
    }

    public List<FilterOption> getBrands() {
        return brands;
    }
}

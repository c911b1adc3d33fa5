package com.seldeto.shoppinglib.Api.Object;

import java.util.List;

/** One product row of the dashboard: a category's name and its products. */
public class CategoryProductObject {
    private final String name;
    private final List<Product> productList;

    public CategoryProductObject(String name, List<Product> productList) {
        this.name = name;
        this.productList = productList;
    }

    public String getName() {
        return name;
    }

    public List<Product> getProductList() {
        return productList;
    }
}

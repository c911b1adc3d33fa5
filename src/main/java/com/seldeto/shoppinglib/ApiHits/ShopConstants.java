package com.seldeto.shoppinglib.ApiHits;

/** The shopping library's constants: preference keys, image paths under ShopApi.mBaseUrl, and the cart-changed flag. */
public enum ShopConstants {
    INSTANCE;

    /** Set by the screens that change the cart; the dashboard reloads its cart preview when it is back on top. */
    public boolean isCartChange;

    public final String cartCount = "cartCount";
    public final String baseProductImageUrl = "Image/Product/";
    public final String baseCategoryIconUrl = "Image/Category/";
    public final String baseSubCategoryLevelIconUrl = "Image/SubCategory/";
    public final String baseSubCategoryLeve2IconUrl = "Image/SubCategoryLvl2/";
}

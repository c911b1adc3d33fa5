/*
 * Keeps the current level-2 sub-category id and the chosen filters as state, and getProducts()
 * always requests with them. Each change to either is followed by a fresh request. The filters
 * travel to FilterActivity and back as intent extras, and a new level-2 choice discards them. The
 * optional horizontal strip lists every level-2 sub-category after a leading null entry that
 * stands for all of them.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.FilterDetail;
import com.seldeto.shoppinglib.Api.Object.MenuLevel1;
import com.seldeto.shoppinglib.Api.Object.MenuLevel2;
import com.seldeto.shoppinglib.Api.Object.Product;
import com.seldeto.shoppinglib.Api.Response.GetProductResponse;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Adapter.ProductListAdapter;
import com.seldeto.shoppinglib.Shopping.Adapter.ShoppingMenuLevel2Adapter;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;
import com.seldeto.shoppinglib.Util.CustomLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-category's products ("DataMenuLevel1"), narrowed to one of its own sub-categories by the strip above them
 * (or from the start, "DataMenuLevel2"), and by the filters chosen on FilterActivity.
 */
public class ProductListActivity extends AppCompatActivity implements ClickView {
    /**
     * Request code that marks FilterActivity's answer in onActivityResult.
     */
    static final int FILTER_REQUEST = 1;
    private final List<Product> mProductList = new ArrayList<>();
    /**
     * Both lists are handed to FilterActivity and replaced wholesale by what it returns.
     * mSelectedStringFilter is what the server receives as filters.
     */
    ArrayList<FilterDetail> mFilterDetailList = new ArrayList<>();
    ArrayList<String> mSelectedStringFilter = new ArrayList<>();
    private ProductListAdapter mAdapter;
    private CustomLoader loader;
    private RecyclerView productRecyclerView;
    /**
     * subCategoryIDLvl2 stays 0 until a level-2 sub-category is chosen, and the all entry sets it
     * back to 0.
     */
    int subCategoryID, subCategoryIDLvl2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_product_list);
        MenuLevel1 menuLevel1 = (MenuLevel1) getIntent().getSerializableExtra("DataMenuLevel1");
        MenuLevel2 menuLevel2 = (MenuLevel2) getIntent().getSerializableExtra("DataMenuLevel2");
        // The DataMenuLevel1 extra is required; this line dereferences it.
        subCategoryID = menuLevel1.getSubCategoryID();
        ShopScreen.toolbar(this, menuLevel2 != null ? menuLevel2.getSubCategoryNameLvl2() : menuLevel1.getSubCategoryName(), "Product not found.");
        loader = new CustomLoader(this, android.R.style.Theme_Translucent_NoTitleBar);
        // When opened on a given level-2 sub-category, the list stays fixed to it and no strip is
        // shown.
        if (menuLevel2 != null) {
            subCategoryIDLvl2 = menuLevel2.getSubCategoryIDLvl2();
        } else if (menuLevel1.getMenuLevel2() != null && !menuLevel1.getMenuLevel2().isEmpty()) {
            List<MenuLevel2> strip = new ArrayList<>();
            // The leading null is the strip's all entry.
            strip.add(null);
            strip.addAll(menuLevel1.getMenuLevel2());
            RecyclerView menuRecyclerView = findViewById(R.id.menuRecyclerView);
            menuRecyclerView.setVisibility(View.VISIBLE);
            menuRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            menuRecyclerView.setAdapter(new ShoppingMenuLevel2Adapter(strip, this, this));
        }
        productRecyclerView = findViewById(R.id.productRecyclerView);
        productRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mAdapter = new ProductListAdapter(mProductList, this, this);
        productRecyclerView.setAdapter(mAdapter);
        View filterBtn = findViewById(R.id.filterBtn);
        filterBtn.setVisibility(View.VISIBLE);
        // Passes the current filter state and both sub-category ids, with 0 as the category id.
        filterBtn.setOnClickListener(v -> startActivityForResult(new Intent(this, FilterActivity.class)
                .putExtra("FilterDetailList", mFilterDetailList).putExtra("SelectedStringFilter", mSelectedStringFilter)
                .putExtra("CID", 0).putExtra("SID", subCategoryID).putExtra("S2ID", subCategoryIDLvl2), FILTER_REQUEST));
        findViewById(R.id.retryBtn).setOnClickListener(v -> getProducts());
        getProducts();
    }

    void getProducts() {
        loader.show();
        // Category 0 and an empty search text are sent every time. The sub-category ids and the
        // chosen filters are the only parts that change.
        ShopApi.INSTANCE.getProductList(this, 0, subCategoryID, subCategoryIDLvl2, "", mSelectedStringFilter, loader, new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                GetProductResponse response = (GetProductResponse) result;
                // Cleared first, so a null answer shows the no-data view rather than the old
                // products.
                mProductList.clear();
                if (response != null && response.getProducts() != null)
                    mProductList.addAll(response.getProducts());
                mAdapter.notifyDataSetChanged();
                ShopScreen.show(ProductListActivity.this, productRecyclerView, mProductList.isEmpty() ? ShopScreen.NO_DATA : ShopScreen.CONTENT);
            }

            @Override
            public void onError(int errorCode) {
                // An error code of 1 shows the no-network view, and 0, a refused request, shows
                // the no-data view.
                ShopScreen.show(ProductListActivity.this, productRecyclerView, errorCode);
            }
        });
    }

    /** A product opens its details; a level-2 sub-category (null: all of them) narrows the list, its filters starting afresh. */
    @Override
    public void onClick(Object object) {
        if (object instanceof Product) {
            TrendingProductListActivity.openProduct(this, (Product) object);
            return;
        }
        // Null, from the strip's all entry, resets the level-2 id to 0.
        subCategoryIDLvl2 = object == null ? 0 : ((MenuLevel2) object).getSubCategoryIDLvl2();
        // Replaced with empty lists, so the next request carries no filters and FilterActivity
        // opens with nothing chosen.
        mFilterDetailList = new ArrayList<>();
        mSelectedStringFilter = new ArrayList<>();
        getProducts();
    }

    /** FilterActivity's choice; a cancelled one leaves the list and the filters as they were. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // IsCancel defaults to true, so an answer without it counts as cancelled. RESULT_OK alone
        // is not enough.
        if (requestCode == FILTER_REQUEST && resultCode == RESULT_OK && data != null && !data.getBooleanExtra("IsCancel", true)) {
            mFilterDetailList = (ArrayList<FilterDetail>) data.getSerializableExtra("FilterDetailList");
            mSelectedStringFilter = (ArrayList<String>) data.getSerializableExtra("SelectedStringFilter");
            getProducts();
        }
    }
}

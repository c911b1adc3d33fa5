/*
 * Shows a product list passed in through the intent, two to a row, and opens a product's details
 * on click. openProduct is also used by ProductListActivity.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.Product;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Adapter.ProductListAdapter;

import java.util.ArrayList;

/** "View all": the whole product list that the dashboard hands over ("Trending") under its "Title". */
public class TrendingProductListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_product_list);
        ShopScreen.toolbar(this, getIntent().getStringExtra("Title"), "Product not found.");
        // The list comes from the intent only; nothing is fetched here.
        ArrayList<Product> products = (ArrayList<Product>) getIntent().getSerializableExtra("Trending");
        RecyclerView recyclerView = findViewById(R.id.productRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new ProductListAdapter(products, this, object -> openProduct(this, (Product) object)));
    }

    static void openProduct(AppCompatActivity activity, Product product) {
        // Only the two ids are passed, under ProductId and ProductDetailId. SINGLE_TOP avoids a
        // second copy when ProductDetailsActivity is already on top.
        activity.startActivity(new Intent(activity, ProductDetailsActivity.class).putExtra("ProductId", product.getProductID())
                .putExtra("ProductDetailId", product.getProductDetailID()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}

/*
 * Shows the menu handed in through the intent as two lists. Picking a category refills the
 * right-hand list with its sub-categories. Picking a level-2 entry there opens ProductListActivity
 * with that entry and its parent. Both lists report clicks to onClick, which tells them apart by
 * type.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.MenuLevel1;
import com.seldeto.shoppinglib.Api.Object.MenuLevel2;
import com.seldeto.shoppinglib.Api.Object.ShoppingMenu;
import com.seldeto.shoppinglib.Api.Response.ShoppingMenuResponse;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Adapter.AllCategoryAdapter;
import com.seldeto.shoppinglib.Shopping.Adapter.ShoppingMenuAdapter;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;

import java.util.ArrayList;
import java.util.List;

/** The whole category tree ("Data"): the categories on the left, the chosen one's sub-categories with theirs on the right. */
public class AllCategoryActivity extends AppCompatActivity implements ClickView {
    /**
     * Shared with AllCategoryAdapter, so it is refilled in place and never replaced.
     */
    private final ArrayList<MenuLevel1> mMenuLevel1 = new ArrayList<>();
    private AllCategoryAdapter mAdapter;
    private RecyclerView subCatRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_category);
        ShopScreen.toolbar(this, "All Categories", "Category not found.");
        ShoppingMenuResponse response = (ShoppingMenuResponse) getIntent().getSerializableExtra("Data");
        // A missing extra or menu gives an empty list rather than null, so the rest of onCreate
        // needs no null checks.
        List<ShoppingMenu> menus = response != null && response.getGetShoppingMenu() != null ? response.getGetShoppingMenu() : new ArrayList<>();
        RecyclerView catRecyclerView = findViewById(R.id.catRecyclerView);
        catRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        catRecyclerView.setAdapter(new ShoppingMenuAdapter(menus, this, this));
        subCatRecyclerView = findViewById(R.id.subCatRecyclerView);
        subCatRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AllCategoryAdapter(mMenuLevel1, this, this);
        subCatRecyclerView.setAdapter(mAdapter);
        // Preselects the first category. With no menu, null clears the right side and shows the
        // no-data view.
        onClick(menus.isEmpty() ? null : menus.get(0));
    }

    /** A category shows its sub-categories; a level-2 sub-category opens its products. */
    @Override
    public void onClick(Object object) {
        if (object instanceof MenuLevel2) {
            for (MenuLevel1 level1 : mMenuLevel1) {
                // The parent is found with contains, so the clicked level-2 object must equal one
                // held in a listed sub-category.
                if (level1.getMenuLevel2() != null && level1.getMenuLevel2().contains(object)) {
                    startActivity(new Intent(this, ProductListActivity.class).putExtra("DataMenuLevel1", level1)
                            .putExtra("DataMenuLevel2", (MenuLevel2) object).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    return;
                }
            }
            // A level-2 entry that isn't under any listed sub-category is ignored.
            return;
        }
        // Anything that isn't a MenuLevel2 is taken as a ShoppingMenu or null.
        mMenuLevel1.clear();
        if (object != null && ((ShoppingMenu) object).getMenuLevel1() != null)
            mMenuLevel1.addAll(((ShoppingMenu) object).getMenuLevel1());
        mAdapter.notifyDataSetChanged();
        ShopScreen.show(this, subCatRecyclerView, mMenuLevel1.isEmpty() ? ShopScreen.NO_DATA : ShopScreen.CONTENT);
    }
}

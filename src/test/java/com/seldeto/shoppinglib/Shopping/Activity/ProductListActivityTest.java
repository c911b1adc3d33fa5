/*
 * Walks the product list and its filter screen, then the all-categories, orders and addresses
 * screens, each reached from a dashboard opened on the test server. A screen started for a result
 * is built from the intent the shadow recorded. Its result is handed back through receiveResult,
 * so the list reloads as if the filter screen had returned. Counts come from adapters, and rows
 * are laid out before they are read or clicked.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.await;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.count;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.dashboard;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.follow;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.row;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.shopUrl;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    /**
     * Returns the name text in the row at this position of the RecyclerView with id list; row lays
     * the list out first.
     */
    private static String name(Activity activity, int list, int position) {
        return ((TextView) row(activity, list, position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Returns the label of the check box in a filter option row, used to see which options the
     * search left.
     */
    private static String option(FilterActivity filter, int position) {
        return ((CheckBox) row(filter, R.id.filterCategorySubListRecyclerView, position).findViewById(R.id.check)).getText().toString();
    }

    @Test
    public void listsASubCategoryNarrowsItAndFiltersIt() throws Exception {
        ShopDashboardActivity dashboard = dashboard("list", shopUrl());
        await(() -> count(dashboard, R.id.subCatRecyclerView) == 2);
        row(dashboard, R.id.subCatRecyclerView, 0).performClick();
        ProductListActivity list = follow(dashboard, ProductListActivity.class);
        assertEquals("Smartphones", list.getSupportActionBar().getTitle().toString());
        await(() -> count(list, R.id.productRecyclerView) == 3);
        // Three menu entries sit above the products: entry 2 narrows the list to one product, and
        // entry 0 brings all three back.
        assertEquals(3, count(list, R.id.menuRecyclerView));

        row(list, R.id.menuRecyclerView, 2).performClick();
        await(() -> count(list, R.id.productRecyclerView) == 1);
        assertEquals("Nova Lite Feature Phone", name(list, R.id.productRecyclerView, 0));
        row(list, R.id.menuRecyclerView, 0).performClick();
        await(() -> count(list, R.id.productRecyclerView) == 3);

        list.findViewById(R.id.filterBtn).performClick();
        // The filter button starts the filter screen for a result. The recorded request builds
        // that screen here, and the list later receives the screen's answer.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
        // There are three filter groups with Brands last; the first group, shown at the start, has
        // four options.
        await(() -> count(filter, R.id.filterCategoryRecyclerView) == 3);
        assertEquals("Brands", name(filter, R.id.filterCategoryRecyclerView, 2));
        assertEquals(4, count(filter, R.id.filterCategorySubListRecyclerView));

        // search the colours, then look at the storage sizes: each group keeps its own search text
        EditText search = filter.findViewById(R.id.searchEditText);
        // Typing into the search narrows the open group's options to the single one, Blue.
        search.setText("blu");
        await(() -> count(filter, R.id.filterCategorySubListRecyclerView) == 1);
        assertEquals("Blue", option(filter, 0));
        // Clicking the row checks Blue in the colour group.
        row(filter, R.id.filterCategorySubListRecyclerView, 0).performClick();
        row(filter, R.id.filterCategoryRecyclerView, 1).performClick();
        await(() -> count(filter, R.id.filterCategorySubListRecyclerView) == 2);
        // Switching to the storage group clears the search box and shows that group's two options
        // unfiltered.
        assertEquals("", search.getText().toString());
        row(filter, R.id.filterCategoryRecyclerView, 0).performClick();
        // Back in the colours, the earlier text returns and Blue is still checked, so each group
        // keeps its own search and its own choices.
        assertEquals("blu", search.getText().toString());
        await(() -> count(filter, R.id.filterCategorySubListRecyclerView) == 1);
        assertTrue(((CheckBox) row(filter, R.id.filterCategorySubListRecyclerView, 0).findViewById(R.id.check)).isChecked());

        filter.findViewById(R.id.text_action_apply).performClick();
        assertTrue(filter.isFinishing());
        Intent result = shadowOf(filter).getResultIntent();
        // The result carries the chosen options as a list of id strings under
        // SelectedStringFilter.
        assertEquals(List.of("1_12"), result.getSerializableExtra("SelectedStringFilter"));
        // Handing that result to the list reloads it with the filter applied, which leaves one
        // product.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, result);
        await(() -> count(list, R.id.productRecyclerView) == 1);
        assertEquals("Nova X1 Smartphone", name(list, R.id.productRecyclerView, 0));
    }

    @Test
    public void allCategoriesOrdersAndAddresses() throws Exception {
        ShopDashboardActivity dashboard = dashboard("lists", shopUrl());
        await(() -> count(dashboard, R.id.catRecyclerView) == 4);
        dashboard.findViewById(R.id.allCatBtn).performClick();
        AllCategoryActivity all = follow(dashboard, AllCategoryActivity.class);
        assertEquals(4, count(all, R.id.catRecyclerView));
        assertEquals(2, count(all, R.id.subCatRecyclerView));
        // Category 3 has no sub-categories, so the empty view shows; choosing category 1 hides it
        // again.
        row(all, R.id.catRecyclerView, 3).performClick();
        assertTrue(shown(all, R.id.noDataView));
        row(all, R.id.catRecyclerView, 1).performClick();
        assertFalse(shown(all, R.id.noDataView));
        // the open sub-category "Men": its level-2 "Shoes" opens their products
        RecyclerView men = row(all, R.id.subCatRecyclerView, 0).findViewById(R.id.subCatRecyclerView);
        row(men, 1).performClick();
        ProductListActivity shoes = follow(all, ProductListActivity.class);
        assertEquals("Shoes", shoes.getSupportActionBar().getTitle().toString());
        await(() -> count(shoes, R.id.productRecyclerView) == 1);

        // The dashboard's buttons still work after other screens have started; follow takes each
        // new intent from the dashboard's queue in turn.
        dashboard.findViewById(R.id.orderViewBtn).performClick();
        OrderListActivity orders = follow(dashboard, OrderListActivity.class);
        // Orders and addresses use a ListView, so their counts come from getCount and not from a
        // RecyclerView adapter.
        await(() -> ((ListView) orders.findViewById(R.id.list)).getCount() == 3);
        dashboard.findViewById(R.id.addAddressBtn).performClick();
        AddressListActivity addresses = follow(dashboard, AddressListActivity.class);
        await(() -> ((ListView) addresses.findViewById(R.id.list)).getCount() == 2);
    }
}

/*
 * Checks the shopping dashboard from two entries: the home screen's shopping button after a login,
 * and a session intent built directly. It asserts that ShopApi's static fields hold the session
 * values. It then checks the categories, the product rows, the cart preview, the empty-category
 * state, the product row loaded on scrolling to the bottom, and the trending view-all screen.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.addToCart;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.await;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.count;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.dashboard;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.follow;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.row;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.shopUrl;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;
import com.melvevia.threegsales.Activity.HomeActivity;
import com.melvevia.threegsales.Authentication.LoginActivityTest;
import com.melvevia.threegsales.Authentication.dto.LoginData;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;
import com.melvevia.threegsales.Util.UtilMethods;

import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopDashboardActivityTest {

    /**
     * Returns the text of the TextView with this id on any activity.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensShoppingWithTheLoggedInSession() throws Exception {
        // Set before the login, so the shop base URL the home screen hands on is the test
        // server's, as the mBaseUrl check below confirms.
        System.setProperty("shop.url", shopUrl());
        LoginActivityTest.logIn("9876543210", "1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(com.melvevia.threegsales.R.id.btShopping).performClick();
        ShopDashboardActivity activity = follow(home, ShopDashboardActivity.class);
        // The saved login JSON is parsed back so its user and session ids can be compared with
        // what ShopApi holds.
        LoginData user = new Gson().fromJson(UtilMethods.INSTANCE.getLoginPref(home), LoginResponse.class).getData();
        assertEquals(user.getUserID(), ShopApi.mUserID);
        assertEquals(user.getSessionID(), ShopApi.mSessionID);
        assertEquals(shopUrl(), ShopApi.mBaseUrl);
        await(() -> count(activity, R.id.catRecyclerView) == 4);
    }

    @Test
    public void opensWithTheSessionAndShowsCategoriesProductsAndTheCart() throws Exception {
        // Another user's cart gets one item and this user's cart gets two. The badge and the
        // preview below show two, so carts are kept per user.
        addToCart("someone", 1, 6, 602);
        addToCart("dashboard", 2, 6, 602);

        ShopDashboardActivity activity = dashboard("dashboard", shopUrl());
        await(() -> shown(activity, R.id.trandingView) && shown(activity, R.id.newArrivalView) && shown(activity, R.id.cartView)
                && count(activity, R.id.catRecyclerView) == 4);
        assertEquals("dashboard", ShopApi.mUserID);
        // the first category is chosen: its sub-categories show
        assertEquals(2, count(activity, R.id.subCatRecyclerView));
        // trending: 7 on the server, 6 shown with "view all"; new arrivals: 5, all shown
        assertEquals(6, count(activity, R.id.trandingRecyclerView));
        assertEquals(5, count(activity, R.id.newArrivalRecyclerView));
        // View all is hidden because all five new arrivals fit, unlike the seven trending
        // products.
        assertFalse(shown(activity, R.id.newArrivalViewAll));
        // the cart preview: 2 T-shirts at 509.15 off an MRP of 599
        assertEquals("2 Item in your cart", text(activity, R.id.cartLabel));
        // The total is two items at 509.15 each: 2 × 509.15 = 1,018.3.
        assertEquals("\u20B9 1,018.3", text(activity, R.id.totalCartAmt));
        assertEquals("Free Shipping", text(activity, R.id.totalShippingAmt));
        // The saving is the MRP total less the paid total: 2 × 599 = 1,198, and 1,198 − 1,018.3 =
        // 179.7.
        assertEquals("You will save \u20B9 179.7 on this order", text(activity, R.id.totalSaving));
        // The badge is checked for null first because it can be absent from the view tree at the
        // start.
        await(() -> activity.findViewById(R.id.cart_badge) != null && shown(activity, R.id.cart_badge));
        assertEquals("2", text(activity, R.id.cart_badge));

        // a category without sub-categories
        row(activity, R.id.catRecyclerView, 3).performClick();
        // Category 3 has no sub-categories, so the list empties and the error view shows its
        // message.
        assertEquals(0, count(activity, R.id.subCatRecyclerView));
        assertEquals("Category not found.", text(activity, R.id.errorMsg));
        assertEquals(true, shown(activity, R.id.noDataView));

        // scrolled to the bottom: the first category's product row
        NestedScrollView scrollView = activity.findViewById(R.id.scrollView);
        // Waits until the content is taller than the scroll view, then scrolls by the difference,
        // which is the furthest offset. Reaching the bottom loads one product row.
        await(() -> scrollView.getChildAt(0).getMeasuredHeight() > scrollView.getMeasuredHeight());
        scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight());
        await(() -> count(activity, R.id.menuProductRecyclerView) == 1);

        // "view all" hands the whole trending list on
        activity.findViewById(R.id.trendingViewAll).performClick();
        TrendingProductListActivity all = follow(activity, TrendingProductListActivity.class);
        assertEquals("Trending Products", all.getSupportActionBar().getTitle().toString());
        // All seven trending products appear here, not only the six the dashboard showed.
        assertEquals(7, count(all, R.id.productRecyclerView));
    }
}

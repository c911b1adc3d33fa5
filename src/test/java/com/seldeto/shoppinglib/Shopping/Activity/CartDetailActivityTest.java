/*
 * Walks a cart through the shop dashboard and the cart detail screen using the ShopTesting
 * helpers. One item is put in the cart first, and the dashboard shows a preview of it. Buy now
 * opens the cart, where plus and minus change the quantity within stock, and removing the item
 * empties both screens. Views update asynchronously, so each check first waits with await.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.addToCart;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.await;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.count;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.session;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.follow;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.row;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.shopUrl;
import static com.seldeto.shoppinglib.Shopping.Activity.ShopTesting.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CartDetailActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the quantity shown on the first row of the cart list.
     */
    private static String quantity(CartDetailActivity cart) {
        return ((TextView) row(cart, R.id.cartRecyclerView, 0).findViewById(R.id.quantity)).getText().toString();
    }

    @Test
    public void plusMinusAndRemoveChangeTheCartAndTheDashboardFollows() throws Exception {
        // The cart is filled before any screen opens, so the dashboard's first load already shows
        // one item.
        addToCart("cart", 1, 1, 102);
        ActivityController<ShopDashboardActivity> home = Robolectric.buildActivity(ShopDashboardActivity.class, session("cart", shopUrl())).setup();
        ShopDashboardActivity dashboard = home.get();
        await(() -> shown(dashboard, R.id.cartView));
        assertEquals("1 Item in your cart", text(dashboard, R.id.cartLabel));
        dashboard.findViewById(R.id.buyNow).performClick();
        // follow picks up the CartDetailActivity that the buy now click started.
        CartDetailActivity cart = follow(dashboard, CartDetailActivity.class);
        await(() -> count(cart, R.id.cartRecyclerView) == 1);
        // Reset before the quantity changes; after the dashboard resumes, the test expects the
        // flag to be false again.
        ShopConstants.INSTANCE.isCartChange = false;

        row(cart, R.id.cartRecyclerView, 0).findViewById(R.id.plus).performClick();
        await(() -> quantity(cart).equals("2"));
        // Two of the item total 23,398.2, or 11,699.1 each, shown with the rupee sign and digit
        // grouping.
        assertEquals("\u20B9 23,398.2", text(cart, R.id.totalCartAmt));
        row(cart, R.id.cartRecyclerView, 0).findViewById(R.id.plus).performClick();
        await(() -> quantity(cart).equals("3"));
        // only 3 of the blue variant are in stock
        row(cart, R.id.cartRecyclerView, 0).findViewById(R.id.plus).performClick();
        // The refused third plus appears only as this toast.
        await(() -> "The cart could not be changed.".equals(ShadowToast.getTextOfLatestToast()));
        row(cart, R.id.cartRecyclerView, 0).findViewById(R.id.minus).performClick();
        await(() -> quantity(cart).equals("2"));

        // back on the dashboard: the preview follows
        home.pause().resume();
        await(() -> text(dashboard, R.id.cartLabel).equals("2 Item in your cart"));
        assertFalse(ShopConstants.INSTANCE.isCartChange);

        // Removing the only row empties the cart: the empty view shows its message and the cart
        // view is hidden.
        row(cart, R.id.cartRecyclerView, 0).findViewById(R.id.removeBtn).performClick();
        await(() -> shown(cart, R.id.noDataView));
        assertEquals("Your cart is empty.", text(cart, R.id.errorMsg));
        assertEquals(View.GONE, cart.findViewById(R.id.cartView).getVisibility());
        home.pause().resume();
        // After resuming, the dashboard hides its cart preview once the cart is empty.
        await(() -> !shown(dashboard, R.id.cartView));
    }
}

/*
 * Drives the product details screen end to end against the test server. Each test opens the screen
 * from a dashboard row or from a hand-built intent, waits on the main looper for the server's
 * answers, then reads the views. The first test checks prices, images, variant filters and the
 * HTML description, switches variants and adds one to the cart. The second test checks the no-data
 * and no-network states. Each dashboard call uses its own user id, so cart counts start from that
 * user's own cart.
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

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest {

    /**
     * Returns the text of the TextView with this id; it throws ClassCastException if the view is
     * another kind of widget.
     */
    private static String text(ProductDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The option chip with the given text in the variant filter list. */
    private static void choose(ProductDetailsActivity activity, int filter, String option) {
        LinearLayout options = row(activity, R.id.filterRecyclerView, filter).findViewById(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++) {
            // There is no break, so every chip whose text matches is clicked. With no match
            // nothing happens, and the await that follows times out.
            if (((TextView) options.getChildAt(i)).getText().toString().equals(option))
                options.getChildAt(i).performClick();
        }
    }

    @Test
    public void showsAProductSwitchesItsVariantAndAddsItToTheCart() throws Exception {
        ShopDashboardActivity dashboard = dashboard("details", shopUrl());
        await(() -> count(dashboard, R.id.trandingRecyclerView) > 0);
        row(dashboard, R.id.trandingRecyclerView, 0).performClick();
        ProductDetailsActivity activity = follow(dashboard, ProductDetailsActivity.class);
        // The order button becomes visible once the details have loaded, so every check below
        // reads a filled screen.
        await(() -> shown(activity, R.id.placeBtn));
        assertEquals("Nova X1 Smartphone", text(activity, R.id.name));
        // The selling price is the MRP less the discount: 12,999 × 0.9 = 11,699.1.
        assertEquals("\u20B9 11,699.1", text(activity, R.id.amount));
        assertEquals("\u20B9 12,999", text(activity, R.id.mrp));
        assertEquals("10% Off", text(activity, R.id.discount));
        // The default variant shows no stock count; the count appears only after the blue variant
        // is chosen below.
        assertFalse(shown(activity, R.id.unit));
        assertEquals("Free", text(activity, R.id.shippingCharge));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // There are two variant groups: index 0 holds the colours and index 1 the storage sizes,
        // as the choose calls below use them.
        assertEquals(2, count(activity, R.id.filterRecyclerView));
        ShadowWebView.LoadData description = shadowOf((WebView) activity.findViewById(R.id.description)).getLastLoadData();
        assertEquals("base64", description.encoding); // else the WebView reads "100% r" as an escape
        assertEquals("<p>6.5 inch display, 5000 mAh battery, dual camera. 100% recycled box.</p>",
                new String(Base64.decode(description.data, Base64.DEFAULT), StandardCharsets.UTF_8));

        // another colour: the blue variant, 3 left
        choose(activity, 0, "Blue");
        await(() -> text(activity, R.id.unit).equals("3 Unit Left"));
        assertTrue(shown(activity, R.id.unit));

        // The flag is cleared before the click, so the await sees the change made by this add and
        // not an earlier one.
        ShopConstants.INSTANCE.isCartChange = false;
        activity.findViewById(R.id.placeBtn).performClick();
        await(() -> ShopConstants.INSTANCE.isCartChange);
        // The count is one because this test's user started with an empty cart.
        assertEquals(1, new AppPreferences(activity).getInt(ShopConstants.INSTANCE.cartCount));
        // Asserts that adding also started the cart screen, and takes that intent off the queue.
        follow(activity, CartDetailActivity.class);

        // blue in 128 GB doesn't exist: the closest one, black 128 GB, is out of stock
        choose(activity, 1, "128 GB");
        // The button's label switches to this text when the chosen variant has no stock, and the
        // button is disabled.
        await(() -> text(activity, R.id.placeBtn).equals("Out of stock"));
        assertEquals("\u20B9 13,499.1", text(activity, R.id.amount));
        assertFalse(activity.findViewById(R.id.placeBtn).isEnabled());
    }

    @Test
    public void showsNoDataForAnUnknownProductAndNoNetworkWhenTheServerIsAway() throws Exception {
        dashboard("details", shopUrl());
        // Built by hand because no list row leads to this id. The same intent is reused for both
        // screens below.
        Intent unknown = new Intent().setClassName("com.melvevia.threegsales", ProductDetailsActivity.class.getName()).putExtra("ProductId", 99);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, unknown).setup().get();
        await(() -> shown(activity, R.id.noDataView));
        assertEquals("Detail is not available.", text(activity, R.id.errorMsg));

        // Reopening the dashboard points the shop API at a base URL where no server answers, so
        // the next load fails with a network error instead of an empty answer.
        dashboard("details", "http://127.0.0.1:9/shop/");
        ProductDetailsActivity away = Robolectric.buildActivity(ProductDetailsActivity.class, unknown).setup().get();
        await(() -> shown(away, R.id.noNetworkView));
        assertFalse(shown(away, R.id.scrollView));
    }
}

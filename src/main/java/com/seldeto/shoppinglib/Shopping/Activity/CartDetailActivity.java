/*
 * Loads the cart and redraws it from each server answer: the lines, the item count, the totals and
 * the cart count kept in preferences. Quantity changes and removals use the same callback factory
 * as the first load, because the server answers both with the whole cart. Only the error handling
 * differs between a load and a change.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.CartDetail;
import com.seldeto.shoppinglib.Api.Response.CartDetailResponse;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Adapter.CartListAdapter;
import com.seldeto.shoppinglib.Util.AppPreferences;
import com.seldeto.shoppinglib.Util.CustomLoader;
import com.seldeto.shoppinglib.Util.Utility;

import java.util.ArrayList;
import java.util.List;

/** The cart: its lines (CartListAdapter calls changeQuantity and remove) and totals, as the server keeps them. */
public class CartDetailActivity extends AppCompatActivity {
    /**
     * Shared with CartListAdapter, so it is cleared and refilled, never reassigned.
     */
    private final List<CartDetail> mCartList = new ArrayList<>();
    private CartListAdapter mAdapter;
    private CustomLoader loader;
    private AppPreferences mAppPreferences;
    View cartView;
    TextView cartLabel, totalCartAmt, totalShippingAmt, totalSaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_detail);
        ShopScreen.toolbar(this, "My Cart", "Your cart is empty.");
        mAppPreferences = new AppPreferences(this);
        loader = new CustomLoader(this, android.R.style.Theme_Translucent_NoTitleBar);
        cartView = findViewById(R.id.cartView);
        cartLabel = findViewById(R.id.cartLabel);
        totalCartAmt = findViewById(R.id.totalCartAmt);
        totalShippingAmt = findViewById(R.id.totalShippingAmt);
        totalSaving = findViewById(R.id.totalSaving);
        RecyclerView recyclerView = findViewById(R.id.cartRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CartListAdapter(mCartList, this);
        recyclerView.setAdapter(mAdapter);
        findViewById(R.id.retryBtn).setOnClickListener(v -> getCart());
        getCart();
    }

    void getCart() {
        // Shown here and dismissed by ShopApi on both the success and the error path.
        loader.show();
        ShopApi.INSTANCE.getCartDetails(this, loader, callBack(false));
    }

    public void changeQuantity(int quantity, int id, int position, View clickedBtn, TextView quantityView) {
        loader.show();
        // The cart is redrawn from the answer, so the screen follows the server's cart rather than
        // the quantity that was asked for.
        ShopApi.INSTANCE.changeCartQuantity(this, id, quantity, loader, callBack(true));
    }

    public void remove(int id, int position) {
        loader.show();
        ShopApi.INSTANCE.removeFromCart(this, id, loader, callBack(true));
    }

    /** Shows the cart that the server answers with; a change also tells the dashboard to reload its preview. */
    private ShopApi.ApiResponseCallBack callBack(boolean isChange) {
        return new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                CartDetailResponse response = (CartDetailResponse) result;
                // Set only for changes, so a plain load doesn't make the dashboard reload its
                // preview.
                if (isChange)
                    ShopConstants.INSTANCE.isCartChange = true;
                mCartList.clear();
                if (response != null && response.getCartDetail() != null)
                    mCartList.addAll(response.getCartDetail());
                mAdapter.notifyDataSetChanged();
                // Emptiness is checked first, so a null response, which leaves the list empty, is
                // never read. The stored count is the server's quantity, or 0 for an empty cart.
                mAppPreferences.set(ShopConstants.INSTANCE.cartCount, mCartList.isEmpty() ? 0 : response.getQuantity());
                ShopScreen.show(CartDetailActivity.this, cartView, mCartList.isEmpty() ? ShopScreen.NO_DATA : ShopScreen.CONTENT);
                if (mCartList.isEmpty())
                    return;
                // Reached only with a non-empty list, which implies a non-null response. The
                // quantity is printed as it is, so 3 gives "3 Item in your cart".
                cartLabel.setText(response.getQuantity() + " Item in your cart");
                totalCartAmt.setText(Utility.INSTANCE.formatedAmountWithRupees(response.getTotalCost() + ""));
                // A shipping charge of zero reads "Free Shipping" instead of an amount.
                totalShippingAmt.setText(response.getShippingCharge() == 0 ? "Free Shipping" : Utility.INSTANCE.formatedAmountWithRupees(response.getShippingCharge() + ""));
                totalSaving.setText("You will save " + Utility.INSTANCE.formatedAmountWithRupees(response.getTotalDiscount() + "") + " on this order");
            }

            @Override
            public void onError(int errorCode) {
                // A failed change keeps the current cart on screen and only shows a toast. A
                // failed load replaces the cart with the no-network view for 1 or the no-data view
                // for 0.
                if (isChange)
                    Toast.makeText(CartDetailActivity.this, errorCode == ShopScreen.NO_NETWORK ? "No network." : "The cart could not be changed.", Toast.LENGTH_SHORT).show();
                else
                    ShopScreen.show(CartDetailActivity.this, cartView, errorCode);
            }
        };
    }
}

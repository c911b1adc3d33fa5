/*
 * Fetches the user's orders and shows each as a two-line row through ShopScreen's shared list
 * callback, with a retry button that repeats the request.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldeto.shoppinglib.Api.Object.Order;
import com.seldeto.shoppinglib.Api.Response.OrderListResponse;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Util.Utility;

import java.util.ArrayList;
import java.util.List;

/** The user's orders, as the server lists them. */
public class OrderListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);
        ShopScreen.toolbar(this, "My Orders", "No order yet.");
        findViewById(R.id.retryBtn).setOnClickListener(v -> getOrders());
        getOrders();
    }

    void getOrders() {
        ShopApi.INSTANCE.getOrderList(this, null, ShopScreen.listCallBack(this, result -> {
            List<String[]> rows = new ArrayList<>();
            OrderListResponse response = (OrderListResponse) result;
            if (response != null && response.getOrders() != null) {
                for (Order order : response.getOrders())
                    rows.add(new String[]{"#" + order.getOrderID() + "  " + order.getProductName() + " x " + order.getQuantity(),
                            order.getOrderDate() + "  " + order.getStatus() + "  " + Utility.INSTANCE.formatedAmountWithRupees("" + order.getAmount())});
            }
            return rows;
        }));
    }
}

/*
 * Fetches the user's addresses and shows each as a two-line row, name and mobile over the full
 * address, through ShopScreen's shared list callback.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldeto.shoppinglib.Api.Object.Address;
import com.seldeto.shoppinglib.Api.Response.AddressListResponse;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;

import java.util.ArrayList;
import java.util.List;

/** The user's delivery addresses, as the server lists them. */
public class AddressListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);
        ShopScreen.toolbar(this, "My Addresses", "No address saved.");
        // Retry, from the no-network or no-data view, simply repeats the request.
        findViewById(R.id.retryBtn).setOnClickListener(v -> getAddresses());
        getAddresses();
    }

    void getAddresses() {
        // No loader is passed, so nothing spins while waiting. A null or empty answer yields no
        // rows and so the no-data view.
        ShopApi.INSTANCE.getAddressList(this, null, ShopScreen.listCallBack(this, result -> {
            List<String[]> rows = new ArrayList<>();
            AddressListResponse response = (AddressListResponse) result;
            if (response != null && response.getAddresses() != null) {
                for (Address address : response.getAddresses())
                    rows.add(new String[]{address.getName() + "  " + address.getMobile(),
                            address.getAddress() + ", " + address.getCity() + " - " + address.getPincode()});
            }
            return rows;
        }));
    }
}

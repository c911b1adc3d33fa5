/*
 * The body that lists saved addresses. Gson leaves addresses null when the key is absent.
 */
package com.seldeto.shoppinglib.Api.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldeto.shoppinglib.Api.Object.Address;

import java.util.List;

public class AddressListResponse {
    @Expose @SerializedName("addresses") public List<Address> addresses;

    public List<Address> getAddresses() {
        return addresses;
    }
}

/*
 * A delivery address as Gson maps it. Each field carries @Expose, so it survives a Gson that skips
 * unmarked fields, and @SerializedName, so renaming a field never changes its JSON key. pincode
 * stays text and keeps any leading zeros.
 */
package com.seldeto.shoppinglib.Api.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Address {
    @Expose @SerializedName("name") public String name;
    @Expose @SerializedName("mobile") public String mobile;
    @Expose @SerializedName("address") public String address;
    @Expose @SerializedName("city") public String city;
    @Expose @SerializedName("pincode") public String pincode;

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPincode() {
        return pincode;
    }
}

/*
 * Builds one Retrofit client on demand and sends every shopping request through it as a JSON POST.
 * Each public method pairs a server path with a response class and passes a body from session() to
 * hit(). hit() enqueues the call, and on the main thread it dismisses the loader before the
 * callback runs, so a callback can update views directly. The static session fields are shared by
 * all calls and must be filled, mBaseUrl included, before the first request. A later change to
 * mBaseUrl makes the next call build a fresh client.
 */
package com.seldeto.shoppinglib.ApiHits;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seldeto.shoppinglib.Api.Response.AddressListResponse;
import com.seldeto.shoppinglib.Api.Response.BasicResponse;
import com.seldeto.shoppinglib.Api.Response.CartDetailResponse;
import com.seldeto.shoppinglib.Api.Response.GetProductResponse;
import com.seldeto.shoppinglib.Api.Response.GetTrendingProductsResponse;
import com.seldeto.shoppinglib.Api.Response.OrderListResponse;
import com.seldeto.shoppinglib.Api.Response.ProductDescriptionResponse;
import com.seldeto.shoppinglib.Api.Response.ShoppingFilterResponse;
import com.seldeto.shoppinglib.Api.Response.ShoppingMenuResponse;
import com.seldeto.shoppinglib.Util.CustomLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The shopping server's client. The session that the host app hands to ShopDashboardActivity is kept in the
 * statics below; every call posts it, with the call's own fields, to an end point under mBaseUrl and answers on
 * the main thread: onSucess with the parsed response, or onError(1) when the server can't be reached and
 * onError(0) when it refuses. The loader is dismissed on both paths.
 */
public enum ShopApi {
    /**
     * The single enum constant means the cached client below exists once per process.
     */
    INSTANCE;

    /**
     * session() reads these again on every request, so a change here applies to the next call.
     */
    public static String APP_ID, mVersionName, mDeviceId, mSessionID, mSession, mUserID, mDeviceSerialNum, mRegKey, mBaseUrl;
    public static int mLoginTypeID;

    public interface ApiResponseCallBack {
        void onSucess(Object result);

        void onError(int errorCode);
    }

    interface EndPoint {
        @POST
        Call<JsonObject> post(@Url String endPoint, @Body Map<String, Object> body);
    }

    private static final Gson GSON = new Gson();
    private EndPoint endPoint;
    /**
     * The base URL the cached endPoint was built with, used to notice that mBaseUrl has changed.
     */
    private String endPointBaseUrl;

    public void getMenu(Activity activity, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetShoppingMenu", session(), ShoppingMenuResponse.class, loader, callBack);
    }

    public void getCartDetails(Activity activity, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetCartDetail", session(), CartDetailResponse.class, loader, callBack);
    }

    public void getTrendingProductList(Activity activity, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetTrendingProducts", session(), GetTrendingProductsResponse.class, loader, callBack);
    }

    public void getNewArrivalProductList(Activity activity, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetNewArrivalProducts", session(), GetTrendingProductsResponse.class, loader, callBack);
    }

    public void getProductList(Activity activity, int categoryID, int subCategoryID, int subCategoryIDLvl2, String searchText,
                               List<String> filters, CustomLoader loader, ApiResponseCallBack callBack) {
        // Every argument goes into the body under its own name. ProductListActivity passes 0 for
        // categoryID and an empty searchText.
        hit("GetProductList", session("categoryID", categoryID, "subCategoryID", subCategoryID, "subCategoryIDLvl2", subCategoryIDLvl2,
                "searchText", searchText, "filters", filters), GetProductResponse.class, loader, callBack);
    }

    public void getProductDescription(Activity activity, int productID, int productDetailID, CustomLoader loader, ApiResponseCallBack callBack) {
        // Filters are passed as null. Gson's default writer drops null map entries, so this
        // request carries no filters key at all; null session fields are dropped the same way.
        getProductDescriptionOnChnageFilter(activity, productID, productDetailID, null, loader, callBack);
    }

    /** The product's variant that has the given "filterID_filterOptionID" options (the first one is the one just chosen). */
    public void getProductDescriptionOnChnageFilter(Activity activity, int productID, int productDetailID, List<String> filterOption,
                                                    CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetProductDescription", session("productID", productID, "productDetailID", productDetailID, "filters", filterOption),
                ProductDescriptionResponse.class, loader, callBack);
    }

    public void addToCart(Activity activity, int quantity, int productID, int productDetailID, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("AddToCart", session("quantity", quantity, "productID", productID, "productDetailID", productDetailID),
                BasicResponse.class, loader, callBack);
    }

    /** Sets a cart line's quantity; answers with the whole cart. */
    public void changeCartQuantity(Activity activity, int id, int quantity, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("UpdateCartQuantity", session("id", id, "quantity", quantity), CartDetailResponse.class, loader, callBack);
    }

    /** Removes a cart line; answers with the whole cart. */
    public void removeFromCart(Activity activity, int id, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("RemoveFromCart", session("id", id), CartDetailResponse.class, loader, callBack);
    }

    public void GetAllFiltersList(Activity activity, String categoryID, String subCategoryID, String subCategoryIDLvl2,
                                  CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetAllFilters", session("categoryID", categoryID, "subCategoryID", subCategoryID, "subCategoryIDLvl2", subCategoryIDLvl2),
                ShoppingFilterResponse.class, loader, callBack);
    }

    public void getOrderList(Activity activity, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetOrderList", session(), OrderListResponse.class, loader, callBack);
    }

    public void getAddressList(Activity activity, CustomLoader loader, ApiResponseCallBack callBack) {
        hit("GetAddressList", session(), AddressListResponse.class, loader, callBack);
    }

    /** The request body: the session, then the call's own fields as name, value pairs. */
    private Map<String, Object> session(Object... fields) {
        Map<String, Object> body = new HashMap<>();
        body.put("appid", APP_ID);
        body.put("version", mVersionName);
        body.put("imei", mDeviceId);
        body.put("loginTypeID", mLoginTypeID);
        body.put("sessionID", mSessionID);
        body.put("session", mSession);
        body.put("userID", mUserID);
        body.put("serialNo", mDeviceSerialNum);
        body.put("regKey", mRegKey);
        // Fields come as name, value pairs, so their count must be even. A pair whose name matches
        // a session key replaces that entry. Example: session("id", 7, "quantity", 2) adds id=7
        // and quantity=2 to the nine session entries.
        for (int i = 0; i < fields.length; i += 2)
            body.put((String) fields[i], fields[i + 1]);
        return body;
    }

    /**
     * Synchronized so two threads can't both build a client or see endPoint and endPointBaseUrl
     * out of step.
     */
    private synchronized EndPoint endPoint() {
        // mBaseUrl must be non-null here. A client is built on the first call, and again whenever
        // mBaseUrl differs from the URL the cached client used.
        if (endPoint == null || !mBaseUrl.equals(endPointBaseUrl)) {
            // Retrofit runs callbacks through this executor, so onResponse and onFailure below run
            // on the main looper, where the loader and the views can be touched.
            Handler main = new Handler(Looper.getMainLooper());
            // Retrofit requires the base URL to end in a slash. Each relative path is then
            // appended to it, so a base ending in /api/ with GetCartDetail gives
            // .../api/GetCartDetail.
            endPoint = new Retrofit.Builder().baseUrl(mBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(main::post)
                    .build().create(EndPoint.class);
            // Recorded only after the build succeeds, so a base URL that Retrofit rejects is tried
            // again on the next call.
            endPointBaseUrl = mBaseUrl;
        }
        return endPoint;
    }

    private void hit(String path, Map<String, Object> body, Class<?> type, CustomLoader loader, ApiResponseCallBack callBack) {
        endPoint().post(path, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The loader is dismissed before the callback, so a callback that shows it again
                // for a follow-up request isn't hidden straight away.
                dismiss(loader);
                // isSuccessful means an HTTP status from 200 to 299. Any other status, whatever
                // its body, is reported as onError(0).
                if (response.isSuccessful()) {
                    // An empty 2xx body gives onSucess(null), so callbacks must handle a null
                    // result. Otherwise Gson maps the JsonObject's fields onto type and leaves
                    // absent fields at their defaults.
                    callBack.onSucess(response.body() == null ? null : GSON.fromJson(response.body(), type));
                } else {
                    callBack.onError(0);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismiss(loader);
                // Retrofit reports network trouble, such as no connection or a timeout, as an
                // IOException, which becomes 1. Anything else, such as an error reading the body,
                // becomes 0.
                callBack.onError(t instanceof IOException ? 1 : 0);
            }
        });
    }

    private static void dismiss(CustomLoader loader) {
        // A null loader is accepted, as the address and order lists pass one. A loader that is
        // already closed is left alone.
        if (loader != null && loader.isShowing()) {
            loader.dismiss();
        }
    }
}

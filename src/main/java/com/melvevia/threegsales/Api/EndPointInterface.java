/*
 * Retrofit endpoints of the backend, each a POST whose map body Gson turns into a JSON object.
 * UtilMethods.api builds the implementation, and calls go through UtilMethods rather than being
 * used directly.
 */
package com.melvevia.threegsales.Api;

import com.melvevia.threegsales.Api.Response.AppUserListResponse;
import com.melvevia.threegsales.Api.Response.FundOrderReportObject;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The app's backend (ApplicationConstant.baseUrl). */
public interface EndPointInterface {

    @POST("api/Login")
    Call<LoginResponse> Login(@Body Map<String, String> body);

    @POST("api/GetCompanyProfile")
    Call<AppUserListResponse> GetCompanyProfile(@Body Map<String, String> body);

    /**
     * The body is a bare JSON array of rows, not wrapped in a status object.
     */
    @POST("api/FundOrderReport")
    Call<ArrayList<FundOrderReportObject>> FundOrderReport(@Body Map<String, String> body);
}

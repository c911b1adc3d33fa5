/*
 * Body of GetCompanyProfile. UtilMethods saves all of it, statuscode and msg included, as JSON,
 * but only when companyProfile is non-null.
 */
package com.melvevia.threegsales.Api.Response;

import com.melvevia.threegsales.Api.Object.CompanyProfile;

public class AppUserListResponse {
    private int statuscode;
    private String msg;
    private CompanyProfile companyProfile;

    public int getStatuscode() {
        return statuscode;
    }

    public String getMsg() {
        return msg;
    }

    public CompanyProfile getCompanyProfile() {
        return companyProfile;
    }
}

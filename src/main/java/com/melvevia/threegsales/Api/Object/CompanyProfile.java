/*
 * Company contact details that Gson fills from the companyProfile object of AppUserListResponse,
 * matching JSON keys to these field names, with getters only.
 */
package com.melvevia.threegsales.Api.Object;

public class CompanyProfile {
    private String name;
    private String address;
    private String phoneNo;
    private String mobileNo;
    private String emailId;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getEmailId() {
        return emailId;
    }
}

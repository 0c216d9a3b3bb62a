/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): an account's profile. The nickname lives
 * in the last name.
 */
package com.aylanetworks.aylasdk;

public class AylaUser {
    String mEmail;
    String mPassword;
    String mFirstname;
    String mLastname;
    String mCountry;
    String mZip;
    String mPhone;
    String mAylaDevKitNum;

    public AylaUser() {
    }

    public AylaUser(AylaUser other) {
        mEmail = other.mEmail;
        mPassword = other.mPassword;
        mFirstname = other.mFirstname;
        mLastname = other.mLastname;
        mCountry = other.mCountry;
        mZip = other.mZip;
        mPhone = other.mPhone;
        mAylaDevKitNum = other.mAylaDevKitNum;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setFirstname(String firstname) {
        mFirstname = firstname;
    }

    public String getLastname() {
        return mLastname;
    }

    public void setLastname(String lastname) {
        mLastname = lastname;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setAylaDevKitNum(String aylaDevKitNum) {
        mAylaDevKitNum = aylaDevKitNum;
    }
}

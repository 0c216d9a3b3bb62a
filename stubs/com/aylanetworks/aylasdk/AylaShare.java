/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a device shared by its owner with another
 * account.
 */
package com.aylanetworks.aylasdk;

public class AylaShare {
    public enum ShareAccessLevel {
        READ("read"),
        WRITE("write");

        private final String mValue;

        ShareAccessLevel(String value) {
            mValue = value;
        }

        public String stringValue() {
            return mValue;
        }
    }

    final String mId;
    final String mResourceId;
    final String mOwnerEmail;
    final String mUserEmail;
    final String mRoleName;
    final String mShareName;
    final String mStartDateAt;
    final String mEndDateAt;

    AylaShare(String id, String resourceId, String ownerEmail, String userEmail, String roleName,
              String shareName, String startDateAt, String endDateAt) {
        mId = id;
        mResourceId = resourceId;
        mOwnerEmail = ownerEmail;
        mUserEmail = userEmail;
        mRoleName = roleName;
        mShareName = shareName;
        mStartDateAt = startDateAt;
        mEndDateAt = endDateAt;
    }

    public String getId() {
        return mId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public String getUserEmail() {
        return mUserEmail;
    }
}

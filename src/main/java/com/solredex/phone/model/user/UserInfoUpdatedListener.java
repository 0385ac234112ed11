/*
 * No-argument callback telling a listener that user data changed; the listener must fetch the new
 * data itself.
 */
package com.solredex.phone.model.user;

public interface UserInfoUpdatedListener {

    void onUserInfoUpdated();
}

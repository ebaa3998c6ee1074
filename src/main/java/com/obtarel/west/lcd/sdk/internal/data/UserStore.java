/*
 * Process-wide holder of the signed-in user, written by Credentials.update and null until the
 * first session.
 */
package com.obtarel.west.lcd.sdk.internal.data;

import com.obtarel.west.lcd.sdk.user.User;

public final class UserStore {

    private static User currentUser;

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }
}

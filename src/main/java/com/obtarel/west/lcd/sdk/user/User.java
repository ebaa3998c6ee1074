/*
 * Server user record reduced to its id; construction throws when the id key is missing.
 */
package com.obtarel.west.lcd.sdk.user;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private final String id;

    public User(JSONObject user) throws JSONException {
        this.id = user.getString("id");
    }

    public String getId() {
        return id;
    }
}

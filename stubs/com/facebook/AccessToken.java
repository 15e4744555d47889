// Stand-in for the Facebook SDK's AccessToken: the token of a Facebook login, made from the login
// screen's result Intent. Its extras (see LoginManager):
//   "accessToken" (String)  the token; the login succeeded when it is there and not empty
//   "userId"      (String)  the Facebook user id
//   "expires"     (long)    expiry in ms since the epoch (default: 60 days from now)
//   "firstName", "lastName", "email" (String)  the profile GraphRequest.newMeRequest answers with
package com.facebook;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final Date expires;
    private final String firstName;
    private final String lastName;
    private final String email;

    private AccessToken(String token, String userId, Date expires, String firstName, String lastName, String email) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    /** The token the result Intent carries, or null when the login was cancelled. */
    static AccessToken fromLoginResult(Intent data) {
        String token = data == null ? null : data.getStringExtra("accessToken");
        if (token == null || token.isEmpty()) return null;
        long expires = data.getLongExtra("expires", System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
        return new AccessToken(token, data.getStringExtra("userId"), new Date(expires),
                data.getStringExtra("firstName"), data.getStringExtra("lastName"), data.getStringExtra("email"));
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    /** The /me answer: id, name, first_name, last_name ("" when not given) and email (when given). */
    JSONObject me() {
        JSONObject me = new JSONObject();
        try {
            String first = firstName == null ? "" : firstName;
            String last = lastName == null ? "" : lastName;
            me.put("id", userId);
            me.put("name", (first + " " + last).trim());
            me.put("first_name", first);
            me.put("last_name", last);
            if (email != null) me.put("email", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}

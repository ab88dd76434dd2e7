package com.facebook;

import java.util.Date;

/** Stand-in for a Facebook access token and the current one. */
public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only held in memory here; the SDK also caches it.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getToken() {
        return token;
    }
}

package facebooklogin;

import com.facebook.AccessToken;

/** Stand-in for Facebook's login result. */
public class FacebookLoginResult {

    private final AccessToken accessToken;

    public FacebookLoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

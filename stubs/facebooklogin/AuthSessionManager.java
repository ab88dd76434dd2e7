package facebooklogin;

import com.facebook.AccessToken;

/** Stand-in for Facebook's login manager: logging out drops the current token. */
public class AuthSessionManager {

    private static final AuthSessionManager instance = new AuthSessionManager();

    public static AuthSessionManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

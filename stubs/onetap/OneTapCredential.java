package onetap;

/** Stand-in for the credential One Tap answers. */
public class OneTapCredential {

    private final String idToken;

    OneTapCredential(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}

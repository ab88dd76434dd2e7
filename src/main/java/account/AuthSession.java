/*
 * Keeps the login provider picked for this session and reads the signed-in user's id from the
 * Firebase Auth of the "Catalog" app. clear drops only the stored provider and leaves the Firebase
 * sign-in as it is.
 */
package account;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class AuthSession {

    private LoginProvider loginProvider;

    // Throws while the "Catalog" app is not initialized.
    public String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    public void setLoginProvider(LoginProvider provider) {
        loginProvider = provider;
    }

    public void clear() {
        loginProvider = null;
    }
}

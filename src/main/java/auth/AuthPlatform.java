/*
 * Besides the sign-in calls, onActivityResult is how an activity's results reach an
 * implementation.
 */
package auth;

import android.content.Intent;

/** A sign-in platform of the game: Google and Facebook sign-in linked to Firebase. */
public interface AuthPlatform {
    void signInWithGoogle();

    void signInWithFacebook();

    void signOut();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

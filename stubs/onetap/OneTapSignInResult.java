package onetap;

import android.app.PendingIntent;

/** Stand-in for One Tap's begin-sign-in result. */
public class OneTapSignInResult {

    private final PendingIntent pendingIntent;

    OneTapSignInResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}

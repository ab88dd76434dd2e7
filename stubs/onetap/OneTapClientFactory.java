package onetap;

import android.app.Activity;

/** Stand-in for the Google One Tap client's factory. */
public class OneTapClientFactory {

    public static OneTapClient create(Activity activity) {
        return new OneTapClient(activity);
    }
}

package org.cocos2dx.lib;

import android.app.Activity;

/** Stand-in for Cocos2d-x's helper: the engine itself is not here. */
public class Cocos2dxHelper {

    // The running activity.
    public static Activity getActivity() {
        return Cocos2dxActivity.running;
    }
}

package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Stand-in for Cocos2d-x's activity: the engine itself is not here. */
public class Cocos2dxActivity extends Activity {

    static Cocos2dxActivity running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;
    }

    public static Context getContext() {
        return running;
    }
}

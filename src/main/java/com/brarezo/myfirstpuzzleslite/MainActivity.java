package com.brarezo.myfirstpuzzleslite;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the game's ScreenSwitcher full screen, keeps the menu's state when it
 * pauses and releases the current screen when it is destroyed.
 */
public class MainActivity extends Activity {

    private ScreenSwitcher mSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mSwitcher = new ScreenSwitcher(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        setContentView(mSwitcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSwitcher.saveState();
    }

    @Override
    protected void onDestroy() {
        mSwitcher.release();
        super.onDestroy();
    }
}

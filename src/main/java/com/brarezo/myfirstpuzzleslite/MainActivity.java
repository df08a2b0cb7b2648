package com.brarezo.myfirstpuzzleslite;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the game's ScreenSwitcher full screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(new ScreenSwitcher(this));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

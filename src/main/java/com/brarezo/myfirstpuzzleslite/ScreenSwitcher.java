package com.brarezo.myfirstpuzzleslite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's view: owns the current screen, lays it out for the view's size, draws it every frame
 * and hands it the touch events. Starts with the intro and switches to the menu on its start button.
 * The menu's completed items are kept in the app's preferences; its store buttons open the store.
 */
public class ScreenSwitcher extends View implements IntroScreen.ButtonClickedListener, MenuScreen.MenuListener {

    private static final int BACKGROUND_COLOR = Color.rgb(0x20, 0x30, 0x40);

    final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Screen mScreen;
    private Bitmap mBackground;
    MenuScreen mMenu;

    public ScreenSwitcher(Context context) throws Exception {
        super(context);
        IntroScreen intro = new IntroScreen(this);
        intro.setListener(this);
        mScreen = intro;
    }

    public int getActualWidth() {
        return getWidth();
    }

    public int getActualHeight() {
        return getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBackground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBackground.eraseColor(BACKGROUND_COLOR);
        mScreen.initScale(mBackground);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mScreen.doDraw(canvas);
        // The screens animate by the clock, so every frame asks for the next one.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScreen.onTouchEvent(event);
    }

    @Override
    public void onButtonClicked() {
        try {
            mMenu = new MenuScreen(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mMenu.setListener(this);
        mMenu.restoreState(getPreferences());
        mMenu.initScale(mBackground);
        Screen intro = mScreen;
        mScreen = mMenu;
        intro.release();
    }

    @Override
    public void onMenuItemActivated(int menuItemIdx) {
        String packageName = getContext().getPackageName();
        if (menuItemIdx >= 0) {
            mMenu.setCompleted(menuItemIdx);
        } else if (menuItemIdx == -2) {
            // The full version's package is this one without its trailing "lite".
            openStore("market://details?id=" + packageName.replaceFirst("lite$", ""));
        } else {
            // The publisher's part of the package name: everything before its last dot.
            openStore("market://search?q=" + packageName.substring(0, packageName.lastIndexOf('.')));
        }
    }

    private void openStore(String uri) {
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /** Keeps the menu's completed items, once the menu has been made. */
    public void saveState() {
        if (mMenu != null) {
            mMenu.saveState(getPreferences());
        }
    }

    public void release() {
        mScreen.release();
    }
}

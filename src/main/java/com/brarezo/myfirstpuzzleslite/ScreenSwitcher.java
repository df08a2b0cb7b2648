package com.brarezo.myfirstpuzzleslite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's view: owns the current screen, lays it out for the view's size, draws it every frame
 * and hands it the touch events. Starts with the intro and switches to the menu on its start button.
 */
public class ScreenSwitcher extends View implements IntroScreen.ButtonClickedListener {

    private static final int BACKGROUND_COLOR = Color.rgb(0x20, 0x30, 0x40);

    final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Screen mScreen;
    private Bitmap mBackground;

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
        MenuScreen menu;
        try {
            menu = new MenuScreen(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        menu.initScale(mBackground);
        Screen intro = mScreen;
        mScreen = menu;
        intro.release();
    }
}

package com.brarezo.myfirstpuzzleslite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * One screen shown by the ScreenSwitcher: laid out for the view's size, drawn every frame and
 * given the view's touch events.
 */
public interface Screen {

    public void initScale(Bitmap background);

    public void doDraw(Canvas canvas);

    public boolean onTouchEvent(MotionEvent event);

    public void release();
}

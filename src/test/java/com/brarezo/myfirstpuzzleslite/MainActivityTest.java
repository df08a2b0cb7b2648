package com.brarezo.myfirstpuzzleslite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Launches the activity and plays the game through taps on its view. Positions are found in the
 * drawn frame, by the colour of each placeholder drawable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Past the intro's fly-in, at a moment when the blinking start button is opaque. */
    private static final Duration PAST_FLY_IN = Duration.ofMillis(3200);
    private static final Duration MID_FLY_IN = Duration.ofMillis(1200);

    @Test
    public void startButtonOpensTheMenuOnlyWhenTappedAfterItLanded() {
        Rect start = boundsOf(frame(launch(), PAST_FLY_IN), R.drawable.start);
        assertNotNull(start);

        ScreenSwitcher view = launch();
        shadowOf(Looper.getMainLooper()).idleFor(MID_FLY_IN);
        tap(view, start.centerX(), start.centerY());
        Bitmap intro = frame(view, PAST_FLY_IN.minus(MID_FLY_IN));
        assertNull(boundsOf(intro, R.drawable.title));
        assertNotNull(boundsOf(intro, R.drawable.intro_title));

        tap(view, start.left - 3, start.centerY());
        assertNull(boundsOf(frame(view, Duration.ZERO), R.drawable.title));

        tap(view, start.centerX(), start.centerY());
        Bitmap menu = frame(view, Duration.ZERO);
        assertNotNull(boundsOf(menu, R.drawable.title));
        assertNotNull(boundsOf(menu, R.drawable.buyfull));
        assertNotNull(boundsOf(menu, R.drawable.moregames));
    }

    private static ScreenSwitcher launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ScreenSwitcher) content.getChildAt(0);
    }

    /** Lets the clock run for the given time, then draws the view. */
    private static Bitmap frame(ScreenSwitcher view, Duration after) {
        shadowOf(Looper.getMainLooper()).idleFor(after);
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    private static void tap(ScreenSwitcher view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /** The box of the frame's pixels in the colour of the drawable's top left corner, or null. */
    private static Rect boundsOf(Bitmap frame, int drawableId) {
        Bitmap drawable = BitmapFactory.decodeResource(
                org.robolectric.RuntimeEnvironment.getApplication().getResources(), drawableId);
        int colour = drawable.getPixel(0, 0);
        Rect box = null;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (near(frame.getPixel(x, y), colour)) {
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return box;
    }

    /** Within the error of the menu's RGB_565 cache. */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) <= 8
                && Math.abs(Color.green(a) - Color.green(b)) <= 8
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 8;
    }
}

/*
 * Drives the app under Robolectric with native graphics: each test launches MainActivity, advances
 * the main looper's clock, renders the ScreenSwitcher into a bitmap and taps it with single
 * ACTION_DOWN events sent through dispatchTouchEvent, so they reach the current screen. Positions
 * are never hard-coded; boundsOf finds them in a rendered frame. Because of this, a frame is drawn
 * before its boxes are used. Persistence is checked by pausing one activity, which saves through
 * ScreenSwitcher.saveState, and then opening the menu in a second launch within the same test.
 */
package com.brarezo.myfirstpuzzleslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the activity and plays the game through taps on its view. Positions are found in the
 * drawn frame, by the colour of each placeholder drawable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Past the intro's fly-in, at a moment when the blinking start button is opaque. */
    private static final Duration PAST_FLY_IN = Duration.ofMillis(3200);
    /**
     * A moment while the start button is still flying in; a tap at its landing spot then must not
     * open the menu.
     */
    private static final Duration MID_FLY_IN = Duration.ofMillis(1200);

    /**
     * Robolectric restarts the clock for each test, but AnimationUtils keeps on this thread the last
     * time it reported and never goes below it; forget it, so that the intro's clock starts now.
     */
    @Before
    public void forgetEarlierAnimationTime() {
        // Removing the thread's value makes the next call on this thread build a fresh state
        // instead of reusing a time from a previous test.
        ReflectionHelpers.<ThreadLocal<?>>getStaticField(AnimationUtils.class, "sAnimationState").remove();
    }

    @Test
    public void startButtonOpensTheMenuOnlyWhenTappedAfterItLanded() {
        // A separate launch measures where the button lands, so the second launch can be tapped at
        // that spot before the button has arrived.
        Rect start = boundsOf(frame(launch(), PAST_FLY_IN), R.drawable.start);
        assertNotNull(start);

        ScreenSwitcher view = launch();
        shadowOf(Looper.getMainLooper()).idleFor(MID_FLY_IN);
        tap(view, start.centerX(), start.centerY());
        // The remaining 2000 ms bring the clock to the 3200 ms of PAST_FLY_IN, so the frame shows
        // whether the early tap switched screens.
        Bitmap intro = frame(view, PAST_FLY_IN.minus(MID_FLY_IN));
        assertNull(boundsOf(intro, R.drawable.title));
        assertNotNull(boundsOf(intro, R.drawable.intro_title));

        // Three pixels left of the landed button's box lies outside it, so this tap must leave the
        // intro showing.
        tap(view, start.left - 3, start.centerY());
        assertNull(boundsOf(frame(view, Duration.ZERO), R.drawable.title));

        tap(view, start.centerX(), start.centerY());
        Bitmap menu = frame(view, Duration.ZERO);
        assertNotNull(boundsOf(menu, R.drawable.title));
        assertNotNull(boundsOf(menu, R.drawable.buyfull));
        assertNotNull(boundsOf(menu, R.drawable.moregames));
    }

    @Test
    public void tappedItemsShowCompletedAndStaySoInANewLaunch() {
        // The controller is kept so the first activity can be paused, which stores the completed
        // items.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        ScreenSwitcher view = openMenu(first);
        Bitmap menu = frame(view, Duration.ZERO);
        // Positions are taken from the menu as first drawn; tapping items 0 and 2 gives the looks
        // true, false, true, false.
        tapCentre(view, boundsOf(menu, item(R.array.menuItemsUncompleted, 0)));
        tapCentre(view, boundsOf(menu, item(R.array.menuItemsUncompleted, 2)));
        assertLooks(frame(view, Duration.ZERO), true, false, true, false);

        // The pause runs MainActivity.onPause and saves the items; the new launch restores them
        // when its start button opens the menu.
        first.pause().stop().destroy();
        assertLooks(frame(openMenu(Robolectric.buildActivity(MainActivity.class)), Duration.ZERO),
                true, false, true, false);
    }

    @Test
    public void storeButtonsOpenTheStoreAndOtherTapsDoNothing() {
        ScreenSwitcher view = openMenu(Robolectric.buildActivity(MainActivity.class));
        Activity activity = (Activity) view.getContext();
        Bitmap menu = frame(view, Duration.ZERO);

        Rect first = boundsOf(menu, item(R.array.menuItemsUncompleted, 0));
        Rect second = boundsOf(menu, item(R.array.menuItemsUncompleted, 1));
        // The midpoint of the gap between items 0 and 1, at item height: with first.right 100 and
        // second.left 140 the tap lands at x 120, hitting neither item.
        tap(view, (first.right + second.left) / 2, first.centerY());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(menu.sameAs(frame(view, Duration.ZERO)));

        tapCentre(view, boundsOf(menu, R.drawable.buyfull));
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The package name with its trailing "lite" dropped: com.brarezo.myfirstpuzzleslite
        // becomes com.brarezo.myfirstpuzzles.
        assertEquals("market://details?id=com.brarezo.myfirstpuzzles", buy.getDataString());

        tapCentre(view, boundsOf(menu, R.drawable.moregames));
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // Everything before the package name's last dot, which is com.brarezo.
        assertEquals("market://search?q=com.brarezo", more.getDataString());
    }

    @Test
    public void resetReturnsEveryItemToItsUncompletedLook() {
        ScreenSwitcher view = openMenu(Robolectric.buildActivity(MainActivity.class));
        Bitmap menu = frame(view, Duration.ZERO);
        tapCentre(view, boundsOf(menu, item(R.array.menuItemsUncompleted, 1)));
        tapCentre(view, boundsOf(menu, item(R.array.menuItemsUncompleted, 3)));
        assertLooks(frame(view, Duration.ZERO), false, true, false, true);

        // The test calls reset directly through the package-visible field rather than through a
        // tap.
        view.mMenu.reset();
        assertLooks(frame(view, Duration.ZERO), false, false, false, false);
    }

    @Test
    public void screensLaidOutAgainAtASecondSizeSitAndAnswerWhereThatSizePutsThem() {
        // Only create runs first, so the size is set before the first layout and the screens are
        // laid out once, at 470 by 320.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ScreenSwitcher direct = view(controller.get());
        resize(direct, 470, 320);
        controller.start().postCreate(null).resume().visible();
        Rect start = boundsOf(frame(direct, PAST_FLY_IN), R.drawable.start);
        tapCentre(direct, start);
        Rect item = boundsOf(frame(direct, Duration.ZERO), item(R.array.menuItemsUncompleted, 0));

        // This launch is laid out at the default size first and then again at 470 by 320; boxes
        // must match the directly sized launch.
        ScreenSwitcher moved = launch();
        resize(moved, 470, 320);
        assertEquals(start, boundsOf(frame(moved, PAST_FLY_IN), R.drawable.start));
        tapCentre(moved, start);
        // Flipping to portrait and back relays out the menu twice; item 0 must return to the same
        // box and answer taps there.
        resize(moved, 320, 470);
        resize(moved, 470, 320);
        assertEquals(item, boundsOf(frame(moved, Duration.ZERO), item(R.array.menuItemsUncompleted, 0)));
        tapCentre(moved, item);
        assertLooks(frame(moved, Duration.ZERO), true, false, false, false);
    }

    private static ScreenSwitcher launch() {
        return view(Robolectric.buildActivity(MainActivity.class));
    }

    private static ScreenSwitcher view(ActivityController<MainActivity> controller) {
        // setup runs create, start, postCreate, resume and visible, so the view has been laid out
        // when it is returned.
        return view(controller.setup().get());
    }

    private static ScreenSwitcher view(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is the ScreenSwitcher passed to setContentView.
        return (ScreenSwitcher) content.getChildAt(0);
    }

    /** Lays the view out again at the given size. */
    private static void resize(ScreenSwitcher view, int width, int height) {
        // New layout params request a layout; idling runs that pass, which calls onSizeChanged
        // when the size changed.
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches, waits for the intro's start button to land and taps it. */
    private static ScreenSwitcher openMenu(ActivityController<MainActivity> controller) {
        ScreenSwitcher view = view(controller);
        tapCentre(view, boundsOf(frame(view, PAST_FLY_IN), R.drawable.start));
        return view;
    }

    /** Lets the clock run for the given time, then draws the view. */
    private static Bitmap frame(ScreenSwitcher view, Duration after) {
        // Idling advances the main looper's clock, which the screens' animations read.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    private static void tapCentre(ScreenSwitcher view, Rect box) {
        tap(view, box.centerX(), box.centerY());
    }

    private static void tap(ScreenSwitcher view, int x, int y) {
        // Only a down event is sent, with equal down and event times, so the tests rely on the
        // screens acting on ACTION_DOWN alone.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    private static int item(int arrayId, int index) {
        TypedArray items = RuntimeEnvironment.getApplication().getResources().obtainTypedArray(arrayId);
        // Gives -1 when the array has no resource at that index.
        int id = items.getResourceId(index, -1);
        items.recycle();
        return id;
    }

    /** Each menu item shows in exactly one look: completed where asked, else uncompleted. */
    private static void assertLooks(Bitmap frame, boolean... completed) {
        for (int i = 0; i < completed.length; i++) {
            assertEquals("item " + i, completed[i], boundsOf(frame, item(R.array.menuItemsCompleted, i)) != null);
            assertEquals("item " + i, !completed[i], boundsOf(frame, item(R.array.menuItemsUncompleted, i)) != null);
        }
    }

    /** The box of the frame's pixels in the colour of the drawable's top left corner, or null. */
    private static Rect boundsOf(Bitmap frame, int drawableId) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The drawable's top-left pixel is taken as its placeholder colour.
        int colour = BitmapFactory.decodeResource(res, drawableId).getPixel(0, 0);
        Rect box = null;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (near(frame.getPixel(x, y), colour)) {
                    if (box == null) {
                        // The first match starts a one-pixel box; later matches widen it, so
                        // matches at (10,5) and (12,9) give Rect(10,5,13,10). No match leaves
                        // null.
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
        // RGB_565 keeps five bits of red and blue and six of green, so rounding moves a channel by
        // less than 8; alpha is not compared.
        return Math.abs(Color.red(a) - Color.red(b)) <= 8
                && Math.abs(Color.green(a) - Color.green(b)) <= 8
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 8;
    }
}

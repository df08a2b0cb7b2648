/*
 * Shows the animated intro: a title, decorative item images and a start button, laid out in fixed
 * layout units and scaled to fit the canvas. The constructor reads the images and paired
 * coordinates from array resources, builds a box around everything and shifts it so the title sits
 * centered. initScale must run before doDraw, because it sets the scale, centers the layout on the
 * canvas and restarts the animation clock. doDraw plays a timed sequence measured from that clock,
 * and onTouchEvent passes a tap on the start button to the listener once the sequence has settled.
 */
package com.brarezo.myfirstpuzzleslite;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class IntroScreen implements Screen {

    private static final String INTRO_ITEMS_RES_NAME = "introItems";
    private static final String INTRO_ITEMS_COORD_RES_NAME = "introItemsCoord";
    /**
     * Length in milliseconds of each animated phase; after twice this long the idle loop runs and
     * taps are accepted.
     */
    private static final long INTRO_ANIM_DURATION = 800;
    
    public interface ButtonClickedListener {
        public void onButtonClicked();
    }
    
    /**
     * Index of the single item nudged on the next idle frame; it cycles through all items.
     */
    private int m_nextAnimalMoveIdx;
    
    private float m_scale;
    private int m_offsetX, m_offsetY;
    /**
     * Animation clock origin; doDraw and onTouchEvent measure elapsed time from it.
     */
    private long m_initAnimTime;

    private final ScreenSwitcher mParent;
    private Bitmap mTitle, mStart;
    private Paint mTranspaint;
    
    private Bitmap[] mItems;
    private Point[] mItemsCoords;
    private Point mTitleCoords, mStartCoords;
    
    private final Rect m_boundingBox;
    private Bitmap mInheritedBackground;
    
    private ButtonClickedListener mListener;

    public IntroScreen(ScreenSwitcher parent) throws Exception {
        super();
        mParent = parent;
        mTranspaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        
        Resources res = mParent.getResources();
        Class<R.array> arrayIds = R.array.class;
        
        // The array resource IDs are looked up by field name on the generated R.array class, so a
        // missing name throws and aborts construction.
        TypedArray introItems = res.obtainTypedArray(arrayIds.getField(INTRO_ITEMS_RES_NAME).getInt(null));
        // Coordinates are flat x,y pairs: item i reads entries 2i and 2i+1, so this array needs
        // twice as many entries as there are items.
        int[] introItemsCoords = res.getIntArray(arrayIds.getField(INTRO_ITEMS_COORD_RES_NAME).getInt(null));

        mTitle = BitmapFactory.decodeResource(res, R.drawable.intro_title);
        mStart = BitmapFactory.decodeResource(res, R.drawable.start);
        
        mItems = new Bitmap[introItems.length()];
        mItemsCoords = new Point[introItems.length()];

        // The box starts as the title with the start button below it and grows to enclose every
        // item; items may sit at negative coordinates.
        m_boundingBox = new Rect(0, 0, mTitle.getWidth(), mTitle.getHeight() + mStart.getHeight());

        for (int i = 0; i < mItems.length; i++) {
            mItems[i] = BitmapFactory.decodeResource(res, introItems.getResourceId(i, -1));
            mItemsCoords[i] = new Point(introItemsCoords[2*i], introItemsCoords[2*i+1]);
            m_boundingBox.left = Math.min(m_boundingBox.left, mItemsCoords[i].x);
            m_boundingBox.top = Math.min(m_boundingBox.top, mItemsCoords[i].y);
            m_boundingBox.right = Math.max(m_boundingBox.right, mItemsCoords[i].x + mItems[i].getWidth());
            m_boundingBox.bottom = Math.max(m_boundingBox.bottom, mItemsCoords[i].y + mItems[i].getHeight());
        }
        introItems.recycle();
        
        // pad the shorter side so that the title stays centered
        int delta1 = -m_boundingBox.left;
        int delta2 = m_boundingBox.right - mTitle.getWidth();
        int deltaX;
        // Example with title width 400: items spanning x -10 to 430 give delta1=10 and delta2=30,
        // so deltaX=30 and after the offset the box spans 20 to 460 with the title at 30 to 430,
        // leaving 30 units on each side.
        if (delta1 > delta2) {
            deltaX = delta1;
            m_boundingBox.right += delta1 - delta2;
        } else {
            deltaX = delta2;
        }
        delta1 = -m_boundingBox.top;
        delta2 = m_boundingBox.bottom - mTitle.getHeight() - mStart.getHeight();
        int deltaY;
        if (delta1 > delta2) {
            deltaY = delta1;
            m_boundingBox.bottom += delta1 - delta2;
        } else {
            deltaY = delta2;
        }
        
        // From here on the box's right and bottom act as the layout's full width and height
        // measured from 0, which is all computeScale reads.
        m_boundingBox.offset(deltaX, deltaY);
        for (int i = 0; i < mItems.length; i++) {
            mItemsCoords[i].offset(deltaX, deltaY);
        }
        mTitleCoords = new Point(deltaX, deltaY);
        mStartCoords = new Point(mTitleCoords.x + mTitle.getWidth()/2 - mStart.getWidth()/2, mTitleCoords.y + mTitle.getHeight());
    }

    @Override
    public void initScale(Bitmap background) {
        mInheritedBackground = background;
        computeScale();
    }

    private void computeScale() {
        int cvWidth = mParent.getActualWidth();
        int cvHeight = mParent.getActualHeight();
        
        // Fits the layout without distortion. Example: canvas 800x480 and layout 400x300 give
        // scale min(2, 1.6)=1.6; the canvas is then 500 layout units wide, so everything moves
        // (500-400)/2=50 units right and 0 down.
        m_scale = Math.min(((float) cvWidth) / m_boundingBox.right, ((float) cvHeight) / m_boundingBox.bottom);
        // The stored coordinates already hold the offsets of the last call: shift by the change.
        int deltaX = Math.round((cvWidth / m_scale - m_boundingBox.right) / 2) - m_offsetX;
        int deltaY = Math.round((cvHeight / m_scale - m_boundingBox.bottom) / 2) - m_offsetY;
        m_offsetX += deltaX;
        m_offsetY += deltaY;
        for (int i = 0; i < mItemsCoords.length; i++) {
            mItemsCoords[i].offset(deltaX, deltaY);
        }
        mTitleCoords.offset(deltaX, deltaY);
        mStartCoords.offset(deltaX, deltaY);
        
        // Resetting the clock replays the whole intro each time the scale is recomputed.
        m_initAnimTime = AnimationUtils.currentAnimationTimeMillis();
    }

    @Override
    public void doDraw(Canvas canvas) {
        canvas.drawBitmap(mInheritedBackground, 0, 0, null);
        
        long animTime = AnimationUtils.currentAnimationTimeMillis() - m_initAnimTime;
        int sc = canvas.save();
        canvas.scale(m_scale, m_scale);
        
        if (animTime >= INTRO_ANIM_DURATION) {
            if (animTime < 2 * INTRO_ANIM_DURATION) {
                // title appears
                canvas.drawBitmap(mTitle, mTitleCoords.x, mTitleCoords.y, mParent.mPaint);
                
                // everything else fades in
                animTime -= INTRO_ANIM_DURATION;
                // Alpha rises linearly over the second phase; 400 ms into it gives 127.
                mTranspaint.setAlpha((int) (animTime / (float) INTRO_ANIM_DURATION * 255));
                for (int i = 0; i < mItems.length; i++) {
                    canvas.drawBitmap(mItems[i], mItemsCoords[i].x, mItemsCoords[i].y, mTranspaint);
                }
                
                // start button "flies in" 
                int y = (int) ((1 - animTime / (float) INTRO_ANIM_DURATION) * (mParent.getActualHeight() / m_scale - mStartCoords.y));
                // The slide starts at the canvas bottom edge (screen height in layout units minus
                // the resting y) and shrinks to 0 as the phase ends.
                canvas.drawBitmap(mStart, mStartCoords.x, mStartCoords.y + y, mTranspaint);
            } else {
                // title is opaque
                canvas.drawBitmap(mTitle, mTitleCoords.x, mTitleCoords.y, mParent.mPaint);
                
                // animals move
                for (int i = 0; i < mItems.length; i++) {
                    if (i == m_nextAnimalMoveIdx) {
                        // Steps are -1..1 in x and -2..2 in y and add up, so each item wanders in
                        // a random walk instead of returning to its spot.
                        mItemsCoords[i].offset((int)Math.round(Math.random() * 2 - 1), (int)Math.round(Math.random() * 4 - 2));
                    }
                    canvas.drawBitmap(mItems[i], mItemsCoords[i].x, mItemsCoords[i].y, mParent.mPaint);
                }
                
                // change the next animal to move
                m_nextAnimalMoveIdx++;
                // One item moves per frame, so each one moves once every mItems.length frames.
                m_nextAnimalMoveIdx %= mItems.length;
                
                // blink the start button
                animTime = (animTime - INTRO_ANIM_DURATION) % (2 * INTRO_ANIM_DURATION);
                // animTime was shifted by one duration and taken modulo two, so the idle loop
                // starts at 800: alpha is 255, then falls to 0 and rises back over a 1600 ms
                // cycle, continuing smoothly from the fade-in.
                if (animTime > INTRO_ANIM_DURATION) {
                    animTime -= INTRO_ANIM_DURATION;
                    mTranspaint.setAlpha((int) ((1 - animTime / (float) INTRO_ANIM_DURATION) * 255));
                } else {
                    mTranspaint.setAlpha((int) (animTime / (float) INTRO_ANIM_DURATION * 255));
                }
                canvas.drawBitmap(mStart, mStartCoords.x, mStartCoords.y, mTranspaint);
            }
        } else {
            mTranspaint.setAlpha((int) (animTime / (float) INTRO_ANIM_DURATION * 255));
            canvas.drawBitmap(mTitle, mTitleCoords.x, mTitleCoords.y, mTranspaint);
        }
        
        canvas.restoreToCount(sc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        
        int eventaction = event.getAction();
        int x = Math.round(event.getX() / m_scale);
        int y = Math.round(event.getY() / m_scale);

        // Taps count only after both animated phases, when the button has stopped moving.
        if (eventaction == MotionEvent.ACTION_DOWN
                && AnimationUtils.currentAnimationTimeMillis() - m_initAnimTime > 2 * INTRO_ANIM_DURATION) {
            
            // Touch points were divided by the scale to match the layout units. The bounds are
            // strict, so a touch exactly on the edge misses, and a hit returns true even without a
            // listener.
            if (x > mStartCoords.x && y > mStartCoords.y && x < mStart.getWidth() + mStartCoords.x && y < mStart.getHeight() + mStartCoords.y) {
                handled = true;
                
                if (mListener != null) {
                    mListener.onButtonClicked();
                }
            }
        }
        return handled;
    }
    
    public void setListener(ButtonClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void release() {
        // Only bitmaps decoded by this screen are recycled; the inherited background is not
        // touched.
        mTitle.recycle();
        mStart.recycle();
        for (int i = 0; i < mItems.length; i++) {
            mItems[i].recycle();
        }
    }
}

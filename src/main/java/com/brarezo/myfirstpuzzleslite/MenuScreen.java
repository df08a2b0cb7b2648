package com.brarezo.myfirstpuzzleslite;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

public class MenuScreen implements Screen {
    
    public interface MenuListener {
        public void onMenuItemActivated(int menuItemIdx);
    }
    
    /**
     * Each flag's key is this prefix plus the item index, e.g. puzzleCompleted0.
     */
    private static final String COMPLETED_PREF_PUZZLE_PREFIX = "puzzleCompleted";
    private static final String MENU_UNCOMPLETED_RES_NAME = "menuItemsUncompleted";
    private static final String MENU_COMPLETED_RES_NAME = "menuItemsCompleted";
    private static final String MENU_ITEM_COORD_RES_NAME = "menuItemsCoord";

    /**
     * Set by every change that alters the menu's look; doDraw rebuilds the cache only while it is
     * set.
     */
    private boolean mRedrawNeeded;
    
    private float m_scale;
    private int m_offsetX, m_offsetY;
    
    private final ScreenSwitcher mParent;
    private final Paint mPaint;
    private final MenuItem[] mItems;
    private final Bitmap mTitle, mMore, mCopyright, mBuyfull, mLite;
    private final Rect mMenuBox;
    private final Point mTitleCoords;
    private final Point mMoreCoords, mBuyfullCoords;
    private final Point mCopyrightCoords;
    
    private MenuListener mListener;

    /**
     * Canvas-sized cache holding the fully drawn menu; redraw writes it through
     * mStaticBackgroundCanvas.
     */
    private Bitmap mStaticBackground;
    private Canvas mStaticBackgroundCanvas;
    private Bitmap mInheritedBackground;
    
    public MenuScreen(ScreenSwitcher parent) throws Exception {
        super();
        mParent = parent;
        mPaint = mParent.mPaint;
        
        Resources res = mParent.getResources();
        Class<R.array> arrayIds = R.array.class;
        
        TypedArray menuItemUncompleted = res.obtainTypedArray(arrayIds.getField(MENU_UNCOMPLETED_RES_NAME).getInt(null));
        TypedArray menuItemCompleted = res.obtainTypedArray(arrayIds.getField(MENU_COMPLETED_RES_NAME).getInt(null));
        int[] menuItemCoords = res.getIntArray(arrayIds.getField(MENU_ITEM_COORD_RES_NAME).getInt(null));
        
        // The item count comes from the uncompleted array alone; the completed and coordinate
        // arrays must have at least as many entries.
        mItems = new MenuItem[menuItemUncompleted.length()];

        mTitle = BitmapFactory.decodeResource(res, R.drawable.title);
        mMore = BitmapFactory.decodeResource(res, R.drawable.moregames);
        mCopyright = BitmapFactory.decodeResource(res, R.drawable.ar_entertainment);
        mBuyfull = BitmapFactory.decodeResource(res, R.drawable.buyfull);
        mLite = BitmapFactory.decodeResource(res, R.drawable.lite);
        
        // Left and top start at the largest int so the first item sets them; right and bottom
        // start at 0.
        mMenuBox = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);

        for (int i = 0; i < mItems.length; i++) {
            mItems[i] = new MenuItem(
                BitmapFactory.decodeResource(res, menuItemUncompleted.getResourceId(i, -1)),
                BitmapFactory.decodeResource(res, menuItemCompleted.getResourceId(i, -1)));
            // Positions start at 0, so this first shift places each item at its configured
            // coordinate.
            mItems[i].shift(menuItemCoords[2*i], menuItemCoords[2*i+1]);
            mMenuBox.left = Math.min(mMenuBox.left, mItems[i].getPositionX());
            mMenuBox.top = Math.min(mMenuBox.top, mItems[i].getPositionY());
            mMenuBox.right = Math.max(mMenuBox.right, mItems[i].getPositionX() +  mItems[i].getWidth());
            mMenuBox.bottom = Math.max(mMenuBox.bottom, mItems[i].getPositionY() + mItems[i].getHeight());
        }
        menuItemUncompleted.recycle();
        menuItemCompleted.recycle();
        // Adding left to right mirrors the left margin on the right, which centers the items in
        // 0..right. Example: items spanning x 20 to 220 give right 240. The top is left alone, so
        // bottom still counts from y=0.
        mMenuBox.right += mMenuBox.left;
        mMenuBox.left = 0;
        
        mTitleCoords = new Point((mMenuBox.right - mTitle.getWidth())/2, 0);
        
        // The three buttons stack below the items in this order, each centered, and bottom grows
        // by each height so the box covers them.
        mBuyfullCoords = new Point((mMenuBox.right - mBuyfull.getWidth())/2, mMenuBox.bottom);
        mMenuBox.bottom += mBuyfull.getHeight();
        mMoreCoords = new Point((mMenuBox.right - mMore.getWidth())/2, mMenuBox.bottom);
        mMenuBox.bottom += mMore.getHeight();
        mCopyrightCoords = new Point((mMenuBox.right - mCopyright.getWidth())/2, mMenuBox.bottom);
        mMenuBox.bottom += mCopyright.getHeight();
    }
    
    @Override
    public void initScale(Bitmap background) {
        mInheritedBackground = background;
        
        int cvWidth = mParent.getActualWidth();
        int cvHeight = mParent.getActualHeight();
        // A new cache sized to the current canvas in pixels is made on every call.
        mStaticBackground = Bitmap.createBitmap(cvWidth, cvHeight, Bitmap.Config.RGB_565);
        mStaticBackgroundCanvas = new Canvas(mStaticBackground);
        
        // Same fit-and-center as the intro screen. The stored positions already hold the offsets
        // of the last call, so they shift by the change.
        m_scale = Math.min(((float) cvWidth) / mMenuBox.right, ((float) cvHeight) / mMenuBox.bottom);
        int deltaX = Math.round((cvWidth / m_scale - mMenuBox.right) / 2) - m_offsetX;
        int deltaY = Math.round((cvHeight / m_scale - mMenuBox.bottom) / 2) - m_offsetY;
        m_offsetX += deltaX;
        m_offsetY += deltaY;
        for (int i = 0; i < mItems.length; i++) {
            mItems[i].shift(deltaX, deltaY);
        }
        mTitleCoords.offset(deltaX, deltaY);
        mBuyfullCoords.offset(deltaX, deltaY);
        mMoreCoords.offset(deltaX, deltaY);
        mCopyrightCoords.offset(deltaX, deltaY);
        
        // Positions moved, so the next doDraw must rebuild the cache.
        mRedrawNeeded = true;
    }

    private void redraw() {        
        // The background is drawn unscaled at pixel 0,0; everything after it is in layout units.
        mStaticBackgroundCanvas.drawBitmap(mInheritedBackground, 0, 0, null);
        int sc = mStaticBackgroundCanvas.save();
        mStaticBackgroundCanvas.scale(m_scale, m_scale);
        // The lite badge is pinned to the canvas's top-right corner, not to the layout: the canvas
        // width in layout units minus the badge width.
        mStaticBackgroundCanvas.drawBitmap(mLite, mParent.getActualWidth() / m_scale - mLite.getWidth(), 0, mPaint);
        mStaticBackgroundCanvas.drawBitmap(mTitle, mTitleCoords.x, mTitleCoords.y, mPaint);
        for (int i = 0; i < mItems.length; i++) {
            mItems[i].draw(mStaticBackgroundCanvas);
        }
        mStaticBackgroundCanvas.drawBitmap(mBuyfull, mBuyfullCoords.x, mBuyfullCoords.y, mPaint);
        mStaticBackgroundCanvas.drawBitmap(mMore, mMoreCoords.x, mMoreCoords.y, mPaint);
        mStaticBackgroundCanvas.drawBitmap(mCopyright, mCopyrightCoords.x, mCopyrightCoords.y, mPaint);
        mStaticBackgroundCanvas.restoreToCount(sc);
        mRedrawNeeded  = false;
    }
    
    @Override
    public void doDraw(Canvas canvas) {
        if (mRedrawNeeded) {
            redraw();
        }
        canvas.drawBitmap(mStaticBackground, 0, 0, null);
    }

    public void setListener(MenuListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventaction = event.getAction();
        int x = Math.round(event.getX() / m_scale);
        int y = Math.round(event.getY() / m_scale);

        switch (eventaction) {
        case MotionEvent.ACTION_DOWN:
            // Items are tested before the buttons and in index order, so the first hit wins.
            for (int i = 0; i < mItems.length; i++) {
                int pieceX = mItems[i].getPositionX();
                int pieceY = mItems[i].getPositionY(); 
                if (x > pieceX && y > pieceY && x < mItems[i].getWidth() + pieceX && y < mItems[i].getHeight() + pieceY ) {
                    if (mListener != null) {
                        mListener.onMenuItemActivated(i);
                    }
                    return true;
                }
            }
            if (x > mBuyfullCoords.x && y > mBuyfullCoords.y && x < mBuyfull.getWidth() + mBuyfullCoords.x && y < mBuyfull.getHeight() + mBuyfullCoords.y ) {
                if (mListener != null) {
                    // Buttons report negative codes, -2 for buy-full and -1 for more games, so
                    // they cannot clash with a puzzle index.
                    mListener.onMenuItemActivated(-2);
                }
                return true;
            }
            if (x > mMoreCoords.x && y > mMoreCoords.y && x < mMore.getWidth() + mMoreCoords.x && y < mMore.getHeight() + mMoreCoords.y ) {
                if (mListener != null) {
                    mListener.onMenuItemActivated(-1);
                }
                return true;
            }
            // Touches outside every target, and all other actions, return false.
            break;
        default:
            break;
        }
        return false;
    }

    public void reset() {
        for (int i = 0; i < mItems.length; i++) {
            mItems[i].setCompleted(false);
        }
        mRedrawNeeded = true;
    }

    public void setCompleted(int menuItemIdx) {
        // menuItemIdx must be a valid item index, the same value onMenuItemActivated reports for
        // that item.
        mItems[menuItemIdx].setCompleted(true);
        mRedrawNeeded = true;
    }

    public void saveState(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < mItems.length; i++) {
            editor.putBoolean(COMPLETED_PREF_PUZZLE_PREFIX + i, mItems[i].isCompleted());
        }
        // commit writes all flags together and waits until they are written.
        editor.commit();
    }
    

    public void restoreState(SharedPreferences prefs) {
        for (int i = 0; i < mItems.length; i++) {
            // Missing keys read as not completed.
            mItems[i].setCompleted(prefs.getBoolean(COMPLETED_PREF_PUZZLE_PREFIX + i, false));
        }
        mRedrawNeeded = true;
    }

    @Override
    public void release() {
        mTitle.recycle();
        mMore.recycle();
        mCopyright.recycle();
        mBuyfull.recycle();
        mLite.recycle();
        // The inherited background belongs to the switcher and is not recycled here.
        mStaticBackground.recycle();
        for (int i = 0; i < mItems.length; i++) {
            mItems[i].release();
        }
    }
    
    /**
     * Holds one puzzle's two images and its position; it is an inner class so draw can use the
     * outer paint.
     */
    private final class MenuItem {

        private Bitmap m_uncompleted;
        private Bitmap m_completed;
        private int m_posX;
        private int m_posY;
        private boolean m_isCompleted;

        public MenuItem(Bitmap uncompleted, Bitmap completed) {
            m_uncompleted = uncompleted;
            m_completed = completed;
        }
        
        /**
         * Width and height come from the completed image and serve layout and hit testing in both
         * states, so the two images are expected to be the same size.
         */
        public int getHeight() {
            return m_completed.getHeight();
        }

        public int getWidth() {
            return m_completed.getWidth();
        }

        public int getPositionX() {
            return m_posX;
        }
        
        public int getPositionY() {
            return m_posY;
        }
        
        /**
         * Relative move and the only way the position changes; it serves both the first placement
         * and every recentering.
         */
        public void shift(int dx, int dy) {
            m_posX += dx;
            m_posY += dy;
        }

        public boolean isCompleted() {
            return m_isCompleted;
        }
        
        public void setCompleted(boolean completed) {
            m_isCompleted = completed;
        }

        public void draw(Canvas canvas) {
            if (m_isCompleted) {
                canvas.drawBitmap(m_completed, m_posX, m_posY, mPaint);
            } else {
                canvas.drawBitmap(m_uncompleted, m_posX, m_posY, mPaint);
            }
        }
        
        /**
         * Recycles both images; the item cannot be drawn afterwards.
         */
        public void release() {
            m_uncompleted.recycle();
            m_completed.recycle();
        }
    }
}

// Stand-in for the SlidingMenu library (not served): wraps the activity content and shows/hides a menu layer on toggle().
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final Activity mActivity;
    private final FrameLayout mMenu;
    private boolean mShowing;
    private int mMode;
    private int mShadowWidthRes;
    private int mShadowDrawable;
    private int mBehindOffsetRes;
    private float mFadeDegree;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private OnOpenListener mOpenListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        mActivity = activity;
        mMenu = new FrameLayout(activity);
        mMenu.setId(View.generateViewId());
        // When shown, the menu layer covers the content, while the real menu slides the content
        // aside to reveal the menu.
        mMenu.setVisibility(GONE);
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * This and the style setters after it only store their values, while the real menu applies
     * them.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidthRes = resId;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = resId;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffsetRes = resId;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int i = 0;
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child, i++); // below the menu layer
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        mMenu.removeAllViews();
        mActivity.getLayoutInflater().inflate(layoutRes, mMenu, true);
    }

    /**
     * This switches at once, while the real menu slides open and shut with an animation.
     */
    public void toggle() {
        mShowing = !mShowing;
        mMenu.setVisibility(mShowing ? VISIBLE : GONE);
        if (mShowing && mOpenListener != null) {
            mOpenListener.onOpen();
        } else if (!mShowing && mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    public boolean isMenuShowing() {
        return mShowing;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }
}

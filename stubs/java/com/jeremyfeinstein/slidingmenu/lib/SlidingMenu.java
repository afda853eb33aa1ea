/*
 * A stand-in for the SlidingMenu library, which no registry serves. It has only the members that
 * MainActivity calls, and does the plain part of the work: it takes the window's content, puts a
 * menu container beside it, and toggle() shows the menu (visible, content shifted right by the
 * menu's width) or hides it (GONE, content back). No dragging, no animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu lies on the left of the content (the only mode here). */
    public static final int LEFT = 0;
    /** Touch mode for the content; kept for callers, no dragging is done. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** attachToActivity slides the whole window content, action bar included. */
    public static final int SLIDING_WINDOW = 0;

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private final View shadow;
    private int behindOffset;
    private boolean showing;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        menuFrame.setId(View.generateViewId()); // a <fragment> in the menu layout needs a parent with an id
        menuFrame.setVisibility(GONE);
        contentFrame = new FrameLayout(context);
        shadow = new View(context);
        shadow.setVisibility(GONE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    /** LEFT is the only mode here. */
    public void setMode(int mode) {
    }

    /** No dragging is done, so there is no touch mode to set. */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shadow.requestLayout();
        layoutMenu();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackground(getContext().getDrawable(resId));
    }

    /** The part of the content left in view while the menu shows. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu();
    }

    /** With no sliding there is nothing to fade. */
    public void setFadeDegree(float degree) {
    }

    /** Moves the window's decor content into this view and puts this view in the decor. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        while (decor.getChildCount() > 0) {
            View child = decor.getChildAt(0);
            decor.removeViewAt(0);
            contentFrame.addView(child);
        }
        if (background != 0) {
            contentFrame.setBackgroundResource(background); // the menu must not show through the content
        }
        decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout into the menu container. */
    public void setMenu(int layoutRes) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, true);
        layoutMenu();
    }

    /** Shows the menu when hidden, hides it when shown; animate is ignored. */
    public void toggle(boolean animate) {
        showing = !showing;
        layoutMenu();
    }

    private void layoutMenu() {
        int width = Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
        menuFrame.getLayoutParams().width = width;
        menuFrame.requestLayout();
        ((LayoutParams) shadow.getLayoutParams()).leftMargin = width - shadow.getLayoutParams().width;
        shadow.requestLayout();
        int visibility = showing ? VISIBLE : GONE;
        menuFrame.setVisibility(visibility);
        shadow.setVisibility(visibility);
        contentFrame.setTranslationX(showing ? width : 0);
    }
}

// Stand-in for the SlidingMenu library, which no registry here serves: a frame put around the
// activity's content that holds the menu over it, hidden until toggle(). Content sliding only,
// and no touch gestures: the menu opens and closes through toggle().
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;

    private final FrameLayout menuFrame;
    private View content;
    private float fadeDegree;
    private boolean fadeEnabled;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        ((LayoutParams) menuFrame.getLayoutParams()).gravity = mode == LEFT ? Gravity.START : Gravity.END;
    }

    /** The menu leaves this much of the screen's width uncovered. */
    public void setBehindOffset(int offset) {
        menuFrame.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels - offset;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    /**
     * Always true here, while the real method returns the flag set by setSlidingEnabled.
     */
    public boolean isSlidingEnabled() {
        return true;
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setTouchModeBehind(int mode) {
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content, 0);
        contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    /**
     * The menu appears or vanishes at once, where the real toggle animates the content sliding
     * aside.
     */
    public void toggle() {
        boolean show = menuFrame.getVisibility() != VISIBLE;
        menuFrame.setVisibility(show ? VISIBLE : GONE);
        content.setAlpha(show && fadeEnabled ? 1 - fadeDegree : 1);
    }
}

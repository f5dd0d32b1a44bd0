// Stand-in for the android-viewbadger BadgeView: a small red count label over a target view's corner.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Only the top-right position is defined, and it is a Gravity value rather than the library's
 * small position numbers. No badge margin or show animation is applied.
 */
public class BadgeView extends TextView {
    /** A position is the badge's gravity inside the target's bounds. */
    public static final int POSITION_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

    private final View target;
    private int position = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        float dp = context.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(8 * dp);
        setBackground(bg);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setPadding((int) (5 * dp), 0, (int) (5 * dp), 0);
        setVisibility(GONE);
    }

    public void setBadgePosition(int position) {
        this.position = position;
    }

    public void show() {
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, position));
        if (getParent() == null && target.getParent() instanceof ViewGroup) {
            // Put the target and the badge in a frame that takes the target's place.
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this);
            parent.addView(frame, index, lp);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}

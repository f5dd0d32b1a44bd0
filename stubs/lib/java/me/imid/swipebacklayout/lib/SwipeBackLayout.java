// Stand-in for the SwipeBackLayout library's layout: a left-edge drag across a third of the width finishes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Children are only shifted by translationX, with none of the library's edge shadow or scrim.
 */
public class SwipeBackLayout extends FrameLayout {
    private boolean enabled = true;
    private boolean tracking, dragging;
    private float downX, downY;
    private final float edge;
    private final int slop;

    public SwipeBackLayout(Context context) {
        super(context);
        edge = 20 * context.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        enabled = enable;
    }

    /** Starts tracking on a down at the left edge; true once the move is a horizontal drag. */
    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tracking = enabled && ev.getX() <= edge;
            dragging = false;
            downX = ev.getX();
            downY = ev.getY();
        } else if (tracking && !dragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            dragging = dx > slop && dx > Math.abs(ev.getY() - downY);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!track(ev)) {
            return tracking;
        }
        float dx = Math.max(0, ev.getX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                slide(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = dragging = false;
                // A release past a third of the width finishes the activity at once, with no
                // slide-out animation before it.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f
                        && getContext() instanceof Activity) {
                    slide(getWidth());
                    ((Activity) getContext()).finish();
                } else {
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).animate().translationX(0).setDuration(200);
                    }
                }
                break;
        }
        return true;
    }

    private void slide(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(x);
        }
    }
}

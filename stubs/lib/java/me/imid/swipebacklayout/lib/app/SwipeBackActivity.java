// Stand-in for the SwipeBackLayout library's activity: its content sits inside a SwipeBackLayout.
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Only these two setContentView overloads put content inside the swipe layout, whereas the library
 * wraps the window's decor content, so any way of setting content can be swiped.
 */
public class SwipeBackActivity extends Activity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSwipeBackLayout();
    }

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }

    @Override
    public void setContentView(int layoutResID) {
        getSwipeBackLayout().removeAllViews();
        getLayoutInflater().inflate(layoutResID, swipeBackLayout, true);
        super.setContentView(swipeBackLayout);
    }

    @Override
    public void setContentView(View view) {
        getSwipeBackLayout().removeAllViews();
        swipeBackLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(swipeBackLayout);
    }
}

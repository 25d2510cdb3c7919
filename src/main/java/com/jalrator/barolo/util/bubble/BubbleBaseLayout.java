/*
 * A FrameLayout that carries what a floating overlay view needs: the window manager that adds and
 * removes it, the layout params it is added with, and the shared coordinator. The service and
 * manager set these through the package-private setters before the view is posted to the window.
 */
package com.jalrator.barolo.util.bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleBaseLayout extends FrameLayout {
	private BubblesLayoutCoordinator layoutCoordinator;
    private WindowManager windowManager;
    private WindowManager.LayoutParams viewParams;
    
    void setLayoutCoordinator(BubblesLayoutCoordinator layoutCoordinator) {
        this.layoutCoordinator = layoutCoordinator;
    }

    BubblesLayoutCoordinator getLayoutCoordinator() {
        return layoutCoordinator;
    }
    
    void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * BubblesService.addViewToWindow reads these params when its posted task runs, so they must be
     * set before then.
     */
    void setViewParams(WindowManager.LayoutParams viewParams) {
        this.viewParams = viewParams;
    }

    WindowManager.LayoutParams getViewParams() {
        return viewParams;
    }
	
	public BubbleBaseLayout(Context context) {
		super(context);
	}

	public BubbleBaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BubbleBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}

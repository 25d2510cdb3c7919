/*
 * Detects the soft keyboard appearing or disappearing by comparing the root view's height with the
 * window's visible frame after each layout pass of the watched tree. It registers itself as a
 * global layout listener in its constructor and keeps the last state in keyboardVisible. Listeners
 * are notified only when that state flips, so repeated layouts with the keyboard open raise no
 * repeated events.
 */
package com.jalrator.barolo.util.helper;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener{

	/**
	 * Listeners are called in the order they were added. One added twice is called twice, and null
	 * entries are skipped.
	 */
	private final List<SoftKeyboardStateListener> listeners =
            new LinkedList<SoftKeyboardStateListener>();

    // To hold the previous visibility state
	private boolean keyboardVisible;
	private final View view;
    /**
     * Set to the height difference on each shown event and left unchanged on hide.
     */
    private int keyboardHeight;
	private Context context;

    /**
     * Default constructor.
     * @param view {@link View} to attach the global layout listener to.
     */
    public SoftKeyboardStateWatcher(View view, Context context) {
        this(view, context, (byte) 0);
    }

    private SoftKeyboardStateWatcher(View view, Context context, byte unused) {
        this.view = view;
        this.keyboardVisible = false;

        // Add the global layout listener
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.context = context;
    }

    @Override
	public void onGlobalLayout() {
        Rect visibleFrame = new Rect();

        view.getWindowVisibleDisplayFrame(visibleFrame);

        // Example, assuming the 100 dp threshold comes to 300 px: a 1920 px root with a visible
        // frame from 72 to 1100 gives 892, so the keyboard counts as shown. A frame from 72 to
        // 1920 gives 72, so it counts as hidden. A difference equal to the threshold changes
        // neither state.
        int heightDiff = view.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
        if (!keyboardVisible && heightDiff > SizeHelper.dpToPx(100.0F, context)) {
            // if more than 100dp, it's probably a keyboard...
            keyboardVisible = true;
            notifyShown(heightDiff);
        }
        else if (keyboardVisible && heightDiff < SizeHelper.dpToPx(100.0F, context)) {
        	keyboardVisible = false;
            notifyHidden();
        }
	}

	public final void addListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Send a keyboard-shown event to all listeners.
     */
    private void notifyShown(int heightDiff){
        keyboardHeight = heightDiff;
        for(SoftKeyboardStateListener listener: listeners) {
            if (listener != null) {
                listener.onKeyboardShown();
            }
        }
    }

    /**
     * Send a keyboard-hidden event to all listeners.
     */
    private void notifyHidden(){
        for(SoftKeyboardStateListener listener: listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    public interface SoftKeyboardStateListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

}

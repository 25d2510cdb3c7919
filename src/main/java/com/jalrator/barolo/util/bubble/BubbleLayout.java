package com.jalrator.barolo.util.bubble;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Floating bubble: dragged with the finger, a tap calls the click listener, and a drop over the
 * trash removes it. With shouldStickToWall it slides to the nearer screen side on release.
 */
public class BubbleLayout extends BubbleBaseLayout {

    public interface OnBubbleRemoveListener {
        void onBubbleRemove(BubbleLayout bubble, boolean immediate);
    }

    public interface OnBubbleClickListener {
        void onBubbleClick(BubbleLayout bubble);
    }

    OnBubbleRemoveListener onBubbleRemoveListener;
    private OnBubbleClickListener onBubbleClickListener;
    private boolean shouldStickToWall = true;
    private float initialTouchX;
    private float initialTouchY;
    private int initialX;
    private int initialY;
    private boolean moved;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        onBubbleRemoveListener = listener;
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        onBubbleClickListener = listener;
    }

    public void setShouldStickToWall(boolean shouldStick) {
        this.shouldStickToWall = shouldStick;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a bubble that the manager has placed in a window can move.
        if (getViewParams() == null) {
            return super.onTouchEvent(event);
        }
        BubblesLayoutCoordinator coordinator = getLayoutCoordinator();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = getViewParams().x;
                initialY = getViewParams().y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - initialTouchX;
                float dy = event.getRawY() - initialTouchY;
                if (!moved && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    break;
                }
                moved = true;
                getViewParams().x = initialX + (int) dx;
                getViewParams().y = initialY + (int) dy;
                getWindowManager().updateViewLayout(this, getViewParams());
                if (coordinator != null) {
                    coordinator.trashLayout.setVisibility(View.VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!moved) {
                    if (event.getAction() == MotionEvent.ACTION_UP && onBubbleClickListener != null) {
                        onBubbleClickListener.onBubbleClick(this);
                    }
                    break;
                }
                if (coordinator != null) {
                    // Checked before hiding: a trash that is not visible never counts as hit.
                    boolean overTrash = coordinator.isOverTrash(this);
                    coordinator.trashLayout.setVisibility(View.GONE);
                    if (overTrash) {
                        coordinator.service.removeBubble(this, true);
                        break;
                    }
                }
                if (shouldStickToWall) {
                    goToWall();
                }
                break;
        }
        return true;
    }

    /**
     * Slides the bubble to the left or right screen edge, whichever its centre is nearer.
     */
    private void goToWall() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int x = getViewParams().x;
        int target = x + getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - getWidth();
        ValueAnimator animator = ValueAnimator.ofInt(x, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The bubble may have been removed while sliding.
                if (getWindowToken() == null) return;
                getViewParams().x = (Integer) animation.getAnimatedValue();
                getWindowManager().updateViewLayout(BubbleLayout.this, getViewParams());
            }
        });
        animator.start();
    }
}

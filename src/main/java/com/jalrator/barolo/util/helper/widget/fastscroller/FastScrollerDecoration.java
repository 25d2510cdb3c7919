/*
 * Draws a fast-scroll thumb on the right edge of a RecyclerView, with an optional text bubble to
 * its left, and turns drags on the thumb into list scrolls. Ordinary list scrolling reaches
 * updatePosition through FastScrollerOnScrollListener, which maps the callback's scroll offset to
 * a thumb position. Touches reach handleTouchEvent through FastScrollerTouchListener, which moves
 * the thumb and asks the callback to scroll to the matching fraction. Three ValueAnimators drive
 * the thumb's slide-in scale, the bubble's horizontal offset and the bubble's alpha, and a
 * Scroller animates large thumb jumps. Each change unions the old and new areas into dirtyRect
 * before invalidating. The state field gates drawing and touch handling, and every change of it is
 * reported to fastScroller.listeners.
 */
package com.jalrator.barolo.util.helper.widget.fastscroller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.fastscroller.utils.ScrollerHelper;

public class FastScrollerDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = "FastScrollerDecoration";
    /**
     * Thumb drawable states: pressed only while dragging (state 3).
     */
    private static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    private static final int[] EMPTY_STATE_SET = new int[0];
    /**
     * Gap in pixels between the thumb and the bubble's right edge: ACTIVE while dragging, INACTIVE
     * after release.
     */
    private static final int INACTIVE_OFFSET = dpToPx(8);
    private static final int ACTIVE_OFFSET = dpToPx(20);
    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    /**
     * When animating, thumb moves longer than this go through the Scroller; shorter ones are
     * applied at once.
     */
    private static final int SCROLL_THRESHOLD = dpToPx(8);
    FastScroller.Callback callback;
    private Drawable thumbDrawable;
    private FastScroller fastScroller;
    public RecyclerView recyclerView;
    private int thumbHeight;
    private int thumbWidth;
    /**
     * Thumb top in pixels from the track top, kept within 0 to trackHeight - thumbHeight by
     * moveThumbTo.
     */
    private float position;
    /**
     * Horizontal slide of the thumb as a fraction of its width: 0 fully shown, 1 pushed right out
     * of the track.
     */
    private float scale = 1.0F;
    /**
     * True from a drag start with the bubble enabled until the bubble's fade-out reaches alpha 0.
     */
    private boolean dragging;
    /**
     * When true, hideRunnable fades the bubble but leaves the thumb visible.
     */
    private boolean interacting;
    /**
     * Bubble opacity from 0 to 1; computeBubbleBounds also scales the bubble's width by it.
     */
    private float alpha;
    private float horizontalOffset = ACTIVE_OFFSET;
    private boolean fadingOut;
    // 0 hidden, 1 visible, 2 hiding, 3 dragging
    int state;
    private ValueAnimator scaleAnimator;
    private ValueAnimator offsetAnimator;
    private ValueAnimator alphaAnimator;
    private FastScrollerBubble bubble;
    private Rect thumbBounds = new Rect();
    private Rect bubbleBounds = new Rect();
    private Rect clipBounds = new Rect();
    /**
     * Collects the regions touched since the last frame, so one invalidate covers the old and new
     * positions.
     */
    private Rect dirtyRect = new Rect();
    private Rect tempRect = new Rect();
    private Scroller scroller;
    /**
     * Milliseconds per pixel, used by getScrollDuration.
     */
    private float durationScale;
    private int touchSlop;
    private float lastTouchY;
    public float scrollFraction;
    /**
     * Runs once per animation frame and reposts itself until the Scroller finishes. After that, if
     * the thumb is plainly visible, it queues the usual hide.
     */
    public Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                setPosition((float) scroller.getCurrY());
            }

            if (!scroller.isFinished()) {
                postScroll();
            } else if (state == 1) {
                scheduleHide(2500);
            }
        }
    };
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOutBubble();

            // The bubble still fades, but the thumb stays visible while interacting is set.
            if (interacting) {
                return;
            }

            if (state == 1) {
                setState(2);
                // Slides the thumb back out from wherever it is; scaleAnimator's end listener then
                // sets state 0.
                scaleAnimator.setFloatValues(scale, 1.0F);
                scaleAnimator.setDuration(150L);
                scaleAnimator.start();
            }
        }
    };

    public FastScrollerDecoration(final FastScroller fastScroller) {
        this.fastScroller = fastScroller;
        // The FastScroller must already have its callback and recyclerView set, because both are
        // copied here and used at once.
        callback = this.fastScroller.callback;
        recyclerView = this.fastScroller.recyclerView;
        // Raw pixels, not scaled by density.
        touchSlop = 2;
        thumbDrawable = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_fast_scroller);
        thumbHeight = thumbDrawable.getIntrinsicHeight();
        thumbWidth = thumbDrawable.getIntrinsicWidth();
        bubble = new FastScrollerBubble();
        scaleAnimator = ValueAnimator.ofFloat();
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animator) {
                float newScale = ((Float)animator.getAnimatedValue()).floatValue();
                // Bounds are computed before and after the change so the invalidated area covers
                // both the old and new thumb positions.
                computeThumbBounds(tempRect);
                dirtyRect.union(tempRect);
                scale = newScale;
                computeThumbBounds(tempRect);
                dirtyRect.union(tempRect);
                invalidateDirty();
            }
        });
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(Animator animation) {
                // Only the hide animation ends at scale 1; the show animation ends at 0 and leaves
                // the state alone.
                if (scale == 1.0F) {
                    setState(0);
                }
            }
        });
        offsetAnimator = ValueAnimator.ofFloat();
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animator) {
                float newOffset = ((Float)animator.getAnimatedValue()).floatValue();
                computeBubbleBounds(tempRect);
                dirtyRect.union(tempRect);
                horizontalOffset = newOffset;
                computeBubbleBounds(tempRect);
                dirtyRect.union(tempRect);
                invalidateDirty();
            }
        });
        offsetAnimator.addListener(new AnimatorListenerAdapter() {
        });
        alphaAnimator = ValueAnimator.ofFloat();
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animator) {
                alpha = ((Float)animator.getAnimatedValue()).floatValue();
                bubble.setAlpha((int)(alpha * 255.0F));
                // bubbleBounds is the area from the last draw; the next draw recomputes it with
                // the new alpha.
                dirtyRect.union(bubbleBounds);
                invalidateDirty();
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(Animator animation) {
                // Clearing dragging only after a full fade means a later fadeOutBubble call does
                // nothing until the bubble is shown again.
                if (alpha == 0.0F) {
                    dragging = false;
                }

                fadingOut = false;
            }
        });
        scroller = new Scroller(recyclerView.getContext(), INTERPOLATOR);
        durationScale = ScrollerHelper.getMillisPerPixel(recyclerView.getContext().getResources().getDisplayMetrics());
    }

    private static int dpToPx(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private void postScroll() {
        ViewCompat.postOnAnimation(recyclerView, scrollRunnable);
    }

    public void onDrawOver(Canvas c, RecyclerView rv, RecyclerView.State state) {
        super.onDrawOver(c, rv, state);
        // Frames redraw dirtyRect, so accumulation starts over here.
        dirtyRect.setEmpty();
        if (this.state == 0) {
            return;
        }

        c.save();
        computeThumbBounds(thumbBounds);
        computeBubbleBounds(bubbleBounds);
        // Clipping to the padded area hides the thumb as scale slides it past the right padding,
        // and trims a bubble that would reach the left padding.
        clipBounds.set(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingLeft() + getTrackWidth(), recyclerView.getPaddingTop() + getTrackHeight());
        c.clipRect(clipBounds);
        thumbDrawable.setBounds(thumbBounds);
        thumbDrawable.draw(c);
        bubble.setBounds(bubbleBounds);
        bubble.draw(c);
        c.restore();
    }

    /**
     * For a 1000px track and a 100px thumb at position 225, max is 900 and the fraction is 0.25,
     * or 0.75 when reversed.
     */
    private float getScrollFraction() {
        int max = getTrackHeight() - thumbHeight;
        float fraction = position / max;
        if (callback.isReversed()) {
            fraction = 1.0F - fraction;
        }

        return fraction;
    }

    public final boolean handleTouchEvent(RecyclerView rv, MotionEvent event) {
        // Touches are refused while hidden, when fast scroll is disabled, during a Scroller
        // animation, or while adapter updates are pending. Returning false lets the RecyclerView
        // handle them.
        if (state == 0) {
            return false;
        }

        if (!callback.isFastScrollEnabled()) {
            return false;
        }

        if (isScrolling()) {
            return false;
        }

        if (recyclerView.hasPendingAdapterUpdates()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX(), y = event.getY();
                // thumbBounds holds the thumb as drawn last frame, so only a press on the visible
                // thumb starts a drag.
                if (!thumbBounds.contains((int)x, (int)y)) {
                    return false;
                }

                cancelHide();
                showThumb();
                setState(3);
                lastTouchY = event.getY();
                float fraction = getScrollFraction();
                if (callback.isBubbleEnabled()) {
                    updateBubbleText(fraction);
                    dragging = true;
                    fadingOut = false;
                    alphaAnimator.setFloatValues(alpha, 1F);
                    alphaAnimator.setDuration(100L);
                    alphaAnimator.start();
                    offsetAnimator.setDuration(200L);
                    offsetAnimator.setFloatValues(horizontalOffset, ACTIVE_OFFSET);
                    offsetAnimator.start();
                }

                // Stops parents from taking the gesture while the thumb is held.
                rv.requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (state != 3) {
                    return false;
                }

                float dy = (event.getY() - lastTouchY);
                if (Math.abs(dy) < touchSlop) {
                    // Moves under the slop are consumed, and lastTouchY is not updated, so they
                    // add up until they pass it.
                    return true;
                }

                // Slow the thumb down as the finger moves away from the right edge
                float multiplier = 1.0F;
                // With w 1000 and x 700, distanceFraction is 0.3 and the multiplier is (1 - 0.2)^2
                // = 0.64; within 10% of the edge the full move applies.
                float w = recyclerView.getWidth() - recyclerView.getPaddingRight();
                float distanceFraction = (w - event.getX()) / w;
                final float threshold = 0.1F;
                if (distanceFraction > threshold) {
                    multiplier = (float)Math.pow(1 - (distanceFraction - threshold), 2D);
                }

                dy *= multiplier;
                // this.position is the thumb offset. The move is applied at once and clamped.
                moveThumbTo(this.position + dy, false);
                fraction = getScrollFraction();
                if (callback.isBubbleEnabled()) {
                    updateBubbleText(fraction);
                }

                // Scrolls the list first, then reports the same fraction to the listeners.
                callback.scrollToFraction(fraction);
                setScrollFraction(fraction);
                lastTouchY = event.getY();
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (state != 3) {
                    return false;
                }

                // Release and cancel both return to plain visible, start a 1s hide timer, and
                // slide the bubble back toward the thumb if it was shown.
                rv.requestDisallowInterceptTouchEvent(false);
                setState(1);
                scheduleHide(1000);
                if (dragging) {
                    offsetAnimator.setDuration(200L);
                    offsetAnimator.setFloatValues(horizontalOffset, INACTIVE_OFFSET);
                    offsetAnimator.start();
                }

                return true;
        }

        // Any other action is consumed while the thumb is shown.
        return true;
    }

    /**
     * Adds position / scrollRange to the fraction, using trackHeight - position when reversed, and
     * asks the callback for text. The text is cut with an ellipsis to fit the space left of the
     * thumb, minus the active gap and the bubble's padding. It is then measured into textBounds,
     * so the bubble's size follows the new text.
     */
    private void updateBubbleText(float scrollFraction) {
        if (this.callback.isReversed()) {
            scrollFraction += ((float)this.getTrackHeight() - this.position) / (float)this.callback.getScrollRange();
        } else {
            scrollFraction += this.position / (float)this.callback.getScrollRange();
        }

        CharSequence text = this.callback.getBubbleText(scrollFraction);
        float width = (float)this.getTrackWidth() - (float)this.thumbWidth - (float)ACTIVE_OFFSET;
        text = TextUtils.ellipsize(text, bubble.textPaint, width - (float)(bubble.padding * 2), TextUtils.TruncateAt.END);
        bubble.text = text.toString();
        if (bubble.text != null) {
            bubble.textPaint.getTextBounds(bubble.text, 0, bubble.text.length(), bubble.textBounds);
        } else {
            bubble.textBounds.setEmpty();
        }
    }

    /**
     * With width 1080, no right padding and a 48px thumb, scale 0 gives left 1032 and scale 1
     * gives left 1080, just outside the view.
     */
    private void computeThumbBounds(Rect b) {
        b.top = (int)(position + (float)recyclerView.getPaddingTop());
        b.bottom = b.top + thumbHeight;
        b.left = recyclerView.getWidth() - thumbWidth - recyclerView.getPaddingRight() + (int)(scale * (float)thumbWidth);
        b.right = b.left + thumbWidth;
    }

    /**
     * Clamps the target, then takes one of three paths. Without animation and no Scroller running,
     * it moves at once. With animation and no Scroller running, jumps over SCROLL_THRESHOLD start
     * a Scroller run of at least 250ms and smaller ones move at once. While a Scroller run is
     * active, the run is retargeted.
     */
    private void moveThumbTo(final float newPosition, boolean animate) {
        int max = getTrackHeight() - thumbHeight;
        float clampedPosition = Math.max(0.0F, Math.min(newPosition, (float)max));
        if (isScrolling() || animate) {
            if (!isScrolling()) {
                if (Math.abs(clampedPosition - position) > (float)SCROLL_THRESHOLD) {
                    cancelHide();
                    if (state == 3) {
                        long now = SystemClock.uptimeMillis();
                        // A synthetic cancel ends the RecyclerView's own touch handling of the
                        // drag that the animated jump replaces.
                        MotionEvent fakeCancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                        recyclerView.onTouchEvent(fakeCancel);
                        fakeCancel.recycle();
                        recyclerView.requestDisallowInterceptTouchEvent(false);
                    }

                    setState(1);
                    fadeOutBubble();
                    int startY = (int)position;
                    int dy = (int)(clampedPosition - position);
                    // At 0.5 ms/px an 800px jump takes 400ms, while a 300px jump would take 150ms
                    // and is raised to 250.
                    int duration = Math.max(250, getScrollDuration(dy));
                    scroller.startScroll(0, startY, 0, dy, duration);
                    postScroll();
                } else {
                    setPosition(clampedPosition);
                }
            } else {
                // Needed time minus time left: at 0.5 ms/px a 1000px move with 100ms left gives
                // 400, which extends the run; 600px gives 200 and only the target changes.
                int dy = (int)(clampedPosition - (float)scroller.getCurrY());
                int duration = getScrollDuration(dy);
                int remaining = scroller.getDuration() - scroller.timePassed();
                duration -= remaining;
                if (duration > 250) {
                    scroller.extendDuration(duration);
                }

                scroller.setFinalY((int)clampedPosition);
            }
        } else {
            setPosition(clampedPosition);
        }
    }

    private boolean isScrolling() {
        return !scroller.isFinished();
    }

    private int getScrollDuration(int delta) {
        return (int)Math.ceil(Math.abs(delta) * durationScale);
    }

    public final void refreshIfScrolling() {
        // Only while visible or dragging; a hidden or hiding thumb is not moved.
        if (state != 0 && state != 2) {
            updatePosition(true);
        }
    }

    private void setPosition(final float newPosition) {
        // The old and new thumb areas are both marked dirty, as in the scale animator.
        computeThumbBounds(tempRect);
        dirtyRect.union(tempRect);
        position = newPosition;
        computeThumbBounds(tempRect);
        dirtyRect.union(tempRect);
        invalidateDirty();
    }

    private void invalidateDirty() {
        recyclerView.invalidate(dirtyRect);
    }

    private int getTrackHeight() {
        return recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
    }

    private int getTrackWidth() {
        return recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
    }

    private void setState(final int nextState) {
        // Repeats are dropped, so listeners hear each change once.
        if (this.state == nextState) {
            return;
        }

        this.state = nextState;
        if (fastScroller.listeners != null) {
            int size = fastScroller.listeners.size();
            for (int i = 0; i < size; i++) {
                fastScroller.listeners.get(i).onScrollStateChanged(nextState);
            }
        }

        // The drawable looks pressed only while dragging.
        int[] drawableState = this.state == 3 ? PRESSED_STATE_SET : EMPTY_STATE_SET;
        if (this.thumbDrawable != null && this.thumbDrawable.isStateful()) {
            this.thumbDrawable.setState(drawableState);
        }
    }

    final void scheduleHide(int delay) {
        // Cancelling first keeps at most one pending hide, so each call restarts the delay.
        cancelHide();
        recyclerView.postDelayed(hideRunnable, (long)delay);
    }

    private void cancelHide() {
        recyclerView.removeCallbacks(hideRunnable);
    }

    final void updatePosition(boolean animate) {
        // An offset of 500 in a range of 2000 gives 0.25, and with a 1000px track and 100px thumb
        // the thumb goes to 225. Listeners get the unreversed value.
        int scrollOffset = callback.getScrollOffset();
        int scrollRange = callback.getScrollRange();
        float scrollPos = (float)scrollOffset / (float)scrollRange;
        float thumbFraction = callback.isReversed() ? 1.0F - scrollPos : scrollPos;

        moveThumbTo(thumbFraction * (float)(this.getTrackHeight() - this.thumbHeight), animate);
        setScrollFraction(scrollPos);
    }

    private void computeBubbleBounds(Rect b) {
        // The bubble's right edge sits horizontalOffset left of the thumb, and its width is scaled
        // by alpha, so fading also shrinks it toward the thumb. For example, thumb left 1032,
        // offset 20, width 200 and alpha 0.5 give a span from 912 to 1012. It is centred
        // vertically on the thumb from the last draw.
        int left = (int)((float)thumbBounds.left - horizontalOffset - (float)bubble.getIntrinsicWidth() * alpha);
        int top = thumbBounds.centerY() - bubble.getIntrinsicHeight() / 2;
        b.set(left, top, (int)((float)thumbBounds.left - horizontalOffset), bubble.getIntrinsicHeight() + top);
    }

    final void fadeOutBubble() {
        // Acts only while a bubble is up and not already fading, so repeated calls from scrolling
        // do not restart the fade.
        if (!dragging || fadingOut) {
            return;
        }

        fadingOut = true;
        alphaAnimator.setFloatValues(alpha, 0.0F);
        alphaAnimator.setDuration(150L);
        alphaAnimator.start();
    }

    private void setScrollFraction(float fraction) {
        // Called on every drag move and every position update, so listeners get progress during
        // both kinds of scrolling.
        this.scrollFraction = fraction;
        if (fastScroller.listeners != null) {
            int size = fastScroller.listeners.size();
            for (int i = 0; i < size; i++) {
                fastScroller.listeners.get(i).onScrollProgress(fraction);
            }
        }
    }

    final void showThumb() {
        // Only from hidden or hiding; a running hide animation is taken over from its current
        // scale.
        if (state != 2 && state != 0) {
            return;
        }
        setState(1);
        scaleAnimator.setFloatValues(scale, 0.0F);
        scaleAnimator.setDuration(100L);
        scaleAnimator.start();
    }
}

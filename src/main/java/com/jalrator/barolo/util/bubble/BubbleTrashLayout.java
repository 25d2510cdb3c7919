/*
 * Overlay layout for the trash target that animates its first child whenever its visibility
 * changes while it is attached to a window; attachment is tracked through the window callbacks.
 */
package com.jalrator.barolo.util.bubble;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import com.jalrator.barolo.R;

final class BubbleTrashLayout extends BubbleBaseLayout {
	
	boolean shown = false;
	private boolean isAttached = false;
	long startTime = 0L;
	long duration = 2000;
    
	public BubbleTrashLayout(Context context) {
		super(context);
	}
	
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
	}
	
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
	}
	
	@Override
	public final void setVisibility(int visibility) {

		// Animates only on a real change while attached; e.g. GONE to VISIBLE plays the shown
		// animator, while setting GONE before attaching changes visibility with no animation.
		if (isAttached && visibility != getVisibility()) {

			if (visibility == View.VISIBLE) {
				playAnimator(R.animator.bubble_trash_shown_animator);
			} else {
				playAnimator(R.animator.bubble_trash_hide_animator);
			}

		}

		super.setVisibility(visibility);
	}
	
	final void playAnimator(int animatorRes) {

		// Skips the animation in the layout editor preview.
		if (this.isInEditMode()) return;

		AnimatorSet animatorSet = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), animatorRes);
		// Targets child 0, the inflated trash content, rather than this full-screen container.
		animatorSet.setTarget(getChildAt(0));
		animatorSet.start();
	}
}

// Stand-in for recyclerview-animators' BaseItemAnimator (jp.wasabeef; no support-library build is served).
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The support library's item animator, except that an added item starts from the pose its
 * subclass sets and moves to its resting place (full alpha, no offset, full scale).
 */
public abstract class BaseItemAnimator extends DefaultItemAnimator {

    protected abstract void preAnimateAddImpl(RecyclerView.ViewHolder holder);

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        view.animate().cancel();
        preAnimateAddImpl(holder);
        view.animate().alpha(1).translationY(0).scaleX(1).scaleY(1).setDuration(getAddDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        dispatchAddFinished(holder);
                    }
                }).start();
        return false;
    }
}

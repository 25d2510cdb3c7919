// Stand-in for recyclerview-animators' FadeInAnimator (jp.wasabeef; no support-library build is served).
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.RecyclerView;

/** Added items fade in where they stand. */
public class FadeInAnimator extends BaseItemAnimator {

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setAlpha(0);
    }
}

// Stand-in for recyclerview-animators' FadeInUpAnimator (jp.wasabeef; no support-library build is served).
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.RecyclerView;

/** Added items fade in while rising a quarter of their height. */
public class FadeInUpAnimator extends BaseItemAnimator {

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationY(holder.itemView.getHeight() * .25f);
        holder.itemView.setAlpha(0);
    }
}

// Stand-in for recyclerview-animators' FadeInDownAnimator (jp.wasabeef; no support-library build is served).
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.RecyclerView;

/** Added items fade in while dropping a quarter of their height. */
public class FadeInDownAnimator extends BaseItemAnimator {

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationY(-holder.itemView.getHeight() * .25f);
        holder.itemView.setAlpha(0);
    }
}

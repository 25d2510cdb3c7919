// Stand-in for recyclerview-animators' ScaleInUpAnimator (jp.wasabeef; no support-library build is served).
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.RecyclerView;

/** Added items grow from nothing, anchored at their bottom edge. */
public class ScaleInUpAnimator extends BaseItemAnimator {

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setPivotY(holder.itemView.getHeight());
        holder.itemView.setScaleX(0);
        holder.itemView.setScaleY(0);
    }
}

package com.jalrator.barolo.util.helper.widget.recyclerview;

import android.animation.Animator;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * Adapter base class that should be used to decorate an existing adapter.
 * The original adapter can still be modified. E.g. notifying this adapter about data changes.
 * This class would pass any new or updated data that was supplied by the original {@link RecyclerView.Adapter}.
 * <p/>
 * Your {@link RecyclerView.Adapter} should stay the main point of interaction for the data of the underlying dataset.
 */
public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * With onlyEnterAnimation set, only positions greater than this value are animated.
     */
    private int lastAnimatedPosition = -1;
    private boolean onlyEnterAnimation;
    private Interpolator interpolator;
    private int animationDuration;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter;

    public AnimationAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setOnlyEnterAnimation(boolean onlyEnterAnimation) {
        this.onlyEnterAnimation = onlyEnterAnimation;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return wrappedAdapter.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Observers are registered on the wrapped adapter too, so notify calls made on it reach
        // the RecyclerView directly.
        super.registerAdapterDataObserver(observer);
        wrappedAdapter.registerAdapterDataObserver(observer);
    }


    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrappedAdapter.onBindViewHolder(holder, position);

        // Every bind animates unless onlyEnterAnimation is set. In that case only positions past
        // the last animated one animate, so scrolling back does not replay it.
        if (!onlyEnterAnimation || position > lastAnimatedPosition) {
            Animator[] animators = createAnimators(holder.itemView);
            for (int i = 0; i < animators.length; i++) {
                Animator animator = animators[i];
                animator.setDuration(animationDuration).start();
                animator.setInterpolator(interpolator);
            }
            lastAnimatedPosition = position;
        } else {
            // A recycled view may still carry an offset from an earlier animation, so its
            // translation is reset to zero before it is shown.
            View itemView = holder.itemView;
            ViewCompat.setTranslationY(itemView, 0);
            ViewCompat.setTranslationX(itemView, 0);
            ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(itemView);
            viewPropertyAnimatorCompat.setInterpolator(null);
        }

    }

    /**
     * Returns the animators for one item view. Every element of the array is started.
     */
    protected abstract Animator[] createAnimators(View view);


    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

}

// Stand-in for the Overview card-stack library's view (not served by Maven Central), written from its caller.
package com.wirelesspienetwork.overview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.wirelesspienetwork.overview.model.OverviewAdapter;
import com.wirelesspienetwork.overview.model.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling stack of cards, one per model of the adapter. A tap opens a card; a sideways fling
 * dismisses it, removing its model and telling the callbacks its position.
 */
public class Overview extends FrameLayout {

    public interface RecentsViewCallbacks {
        void onCardDismissed(int position);
    }

    private final LinearLayout stack;
    private final List<ViewHolder> cards = new ArrayList<>();
    private OverviewAdapter adapter;
    private RecentsViewCallbacks callbacks;

    public Overview(Context context) {
        this(context, null);
    }

    public Overview(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView scroll = new ScrollView(context);
        stack = new LinearLayout(context);
        stack.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(stack, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCallbacks(RecentsViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setTaskStack(OverviewAdapter adapter) {
        this.adapter = adapter;
        stack.removeAllViews();
        cards.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            final ViewHolder holder = adapter.createCard(i);
            final View card = (View) holder.itemView;
            final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    card.performClick();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                    dismissCard(cards.indexOf(holder));
                    return true;
                }
            });
            card.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestures.onTouchEvent(event);
                }
            });
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.clickListener.onCardClick(cards.indexOf(holder));
                }
            });
            cards.add(holder);
            stack.addView(card);
        }
    }

    /**
     * What a sideways fling on the card at position does.
     */
    public void dismissCard(int position) {
        if (position < 0 || position >= cards.size()) return;
        cards.remove(position);
        stack.removeViewAt(position);
        adapter.remove(position);
        if (callbacks != null) {
            callbacks.onCardDismissed(position);
        }
    }
}

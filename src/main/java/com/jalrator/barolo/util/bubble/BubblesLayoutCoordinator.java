package com.jalrator.barolo.util.bubble;

import android.view.View;
import android.view.WindowManager;

/**
 * A coordinator that make communication between trash layout and bubble layout possible.
 */
final class BubblesLayoutCoordinator {
	
	public static class Builder {
        /**
         *
         * @param service callee BubblesService, the layout view will be linked to
         */
        public Builder(BubblesService service) {
            // Every Builder shares one instance. A later Builder replaces the service of the
            // earlier one.
            if (instance == null) {
                instance = new BubblesLayoutCoordinator();
            }

            coordinator = instance;
            coordinator.service = service;
        }

        BubblesLayoutCoordinator coordinator;
    }
	
	WindowManager windowManager;
    BubblesService service;
    BubbleTrashLayout trashLayout;
    
    /**
     * In case that overlapping is present this method will check
     * if the {@link BubbleLayout} is over {@link BubbleTrashLayout} view.
     */
    final boolean isOverTrash(BubbleLayout view) {

        // trashLayout must already be set. A trash layout that is not visible never counts as
        // overlapped.
        if (trashLayout.getVisibility() != View.VISIBLE) return false;

        View trashView = getTrashView();

        int w = trashView.getMeasuredWidth();
        int h = trashView.getMeasuredHeight();

        // The hit area reaches half the trash size past each edge. For example, a 100 px wide
        // trash with left 300 spans 250 to 450.
        int left = trashView.getLeft() - (w / 2);
        int right = trashView.getLeft() + w + (w / 2);
        int top = trashView.getTop() - (h / 2);
        int bottom = trashView.getTop() + h + (h / 2);

        int vw = view.getMeasuredWidth();
        int vh = view.getMeasuredHeight();
        int vl = view.getViewParams().x;
        int vt = view.getViewParams().y;

        // The bubble's whole rectangle, taken from its window x and y, must lie inside that area.
        return (vl >= left && vl + vw <= right) && (vt >= top && vt + vh <= bottom);
    }
    
    /**
     * Coordinator instance - only one must exist, singleton pattern.
     */
    static BubblesLayoutCoordinator instance;

    final View getTrashView() {
        // The trash view is the layout's first child.
        return trashLayout.getChildAt(0);
    }
}

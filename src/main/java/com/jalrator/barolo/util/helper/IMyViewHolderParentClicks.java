/*
 * Reports a click on a nested item by its child and parent index.
 */
package com.jalrator.barolo.util.helper;

import android.view.View;

public interface IMyViewHolderParentClicks {
    void onParentItemClick(View view,int childIdx,int parentIdx);
}

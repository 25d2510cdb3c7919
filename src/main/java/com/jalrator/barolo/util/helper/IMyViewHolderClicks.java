/*
 * Reports a click on a list item view at a position.
 */
package com.jalrator.barolo.util.helper;

import android.view.View;

public interface IMyViewHolderClicks {

    void onItemClick(View view,int position);

}

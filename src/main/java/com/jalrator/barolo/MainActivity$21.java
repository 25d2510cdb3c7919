package com.jalrator.barolo;

import android.support.v7.widget.AppCompatImageView;
import android.widget.ProgressBar;

import com.animation.transition.ViewTransition;

/**
 * Hides both the progress bar and the image view (8, gone, freeing their layout space) only when
 * the transition ends. A cancelled transition leaves them as they are.
 */
final class MainActivity$21
    implements ViewTransition.TransitionListener
{

    final MainActivity val$activity;
    final ProgressBar val$progressBar;
    final AppCompatImageView val$view;

    @Override
    public final void onTransitionCancel(ViewTransition transition)
    {
    }

    @Override
    public final void onTransitionEnd(ViewTransition transition)
    {
        val$progressBar.setVisibility(8);
        val$view.setVisibility(8);
    }

    @Override
    public final void onTransitionStart(ViewTransition transition)
    {
    }

    MainActivity$21(MainActivity mainactivity, ProgressBar progressbar, AppCompatImageView appcompatimageview)
    {
        val$activity = mainactivity;
        val$progressBar = progressbar;
        val$view = appcompatimageview;
    }
}

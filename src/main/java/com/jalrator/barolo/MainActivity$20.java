package com.jalrator.barolo;

import android.support.v7.widget.AppCompatImageView;

import com.animation.transition.ViewTransition;

/**
 * Makes the image view visible (0) as soon as the transition starts, so it shows while animating
 * in. Cancel and end do nothing.
 */
final class MainActivity$20
    implements ViewTransition.TransitionListener
{

    final MainActivity val$activity;
    final AppCompatImageView val$view;

    @Override
    public final void onTransitionCancel(ViewTransition transition)
    {
    }

    @Override
    public final void onTransitionEnd(ViewTransition transition)
    {
    }

    @Override
    public final void onTransitionStart(ViewTransition transition)
    {
        val$view.setVisibility(0);
    }

    MainActivity$20(MainActivity mainactivity, AppCompatImageView appcompatimageview)
    {
        val$activity = mainactivity;
        val$view = appcompatimageview;
    }
}

package com.home.ledble.widget.effects;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/** How a NiftyDialogBuilder comes into view. */
public enum Effectstype {

    /** Slides the dialog in from below, fading it in. */
    SlideBottom;

    public void start(View view, long duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The view starts half a screen height below its place, e.g. 960 px on a 1920 px screen,
        // and rises to 0 while fading in.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", view.getResources().getDisplayMetrics().heightPixels / 2f, 0),
                ObjectAnimator.ofFloat(view, "alpha", 0, 1));
        animatorSet.setDuration(duration);
        animatorSet.start();
    }
}

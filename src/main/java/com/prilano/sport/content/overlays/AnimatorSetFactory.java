/*
 * Factory that returns a new, empty AnimatorSet on each call.
 */
package com.prilano.sport.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}

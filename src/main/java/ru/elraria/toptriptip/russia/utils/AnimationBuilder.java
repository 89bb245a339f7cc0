/*
 * Builds ready-to-use view animations: a fade between two alpha values and a rotation about the
 * view's own center, each lasting the given number of milliseconds.
 */
package ru.elraria.toptriptip.russia.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationBuilder {
    /**
     * Alpha values are ints, so in practice only 0 (transparent) and 1 (opaque) are useful; e.g.
     * alpha(0, 1, 300) fades in over 300 ms.
     */
    public static Animation alpha(int fromAlpha, int toAlpha, int duration) {
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        return animation;
    }
    
    public static Animation rotate(
            int fromDegrees, int toDegrees,
            int duration, boolean repeatable) {
        Animation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        
        // A repeating rotation loops forever with a linear interpolator, so each turn runs at
        // constant speed with no easing at the seam.
        if(repeatable) {
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
        }
        return animation;
    }
}

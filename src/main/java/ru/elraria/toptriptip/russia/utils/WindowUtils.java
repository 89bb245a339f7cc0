/*
 * Wraps one activity and switches its window in or out of fullscreen. It sets or clears three
 * layout flags together and then writes the attributes back to the window.
 */
package ru.elraria.toptriptip.russia.utils;

import android.app.Activity;
import android.view.WindowManager;

public class WindowUtils {

    Activity activity;

    private WindowUtils(Activity activity) {
        this.activity = activity;
    }

    public static WindowUtils newInstance(Activity activity) {
        return new WindowUtils(activity);
    }

    /**
     * Enabling sets the fullscreen, layout-in-screen and no-limits flags; disabling clears the
     * same three. All other flags are left as they were. setAttributes is required for the change
     * to take effect.
     */
    public void setFullscreen(boolean enable) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (enable) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        activity.getWindow().setAttributes(attrs);
    }

}

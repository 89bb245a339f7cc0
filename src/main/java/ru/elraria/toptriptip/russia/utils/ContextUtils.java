package ru.elraria.toptriptip.russia.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ContextUtils {
    
    /**
     * Inflates with no parent, so the layout's root layout_* attributes are ignored.
     */
    public static View getView(Context ctx, int id) {
        return getView(ctx, id, null, false);
    }
    
    /**
     * When attachToRoot is true the view is attached to root, and root is returned instead.
     */
    public static View getView(Context ctx, int id,
                               ViewGroup root, boolean attachToRoot) {
        LayoutInflater inf = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        return inf.inflate(id, root, attachToRoot);
    }
}

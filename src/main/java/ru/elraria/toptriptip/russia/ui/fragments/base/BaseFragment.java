/*
 * Base fragment that keeps four transition animation ids for whoever shows it, and posts work
 * through a Handler made in onCreate. onCreate sets the default animations, so a subclass that
 * wants other animations calls setAnimations after super.onCreate.
 */
package ru.elraria.toptriptip.russia.ui.fragments.base;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.elraria.toptriptip.russia.R;

public class BaseFragment extends Fragment {
    protected int[] animations = new int[]{0, 0, 0, 0};
    private Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAnimations(R.anim.translate_forvard_in, R.anim.translate_forvard_out, R.anim.translate_back_in, R.anim.translate_back_out);
        // This handler is bound to the thread running onCreate, which is the main thread for
        // fragments. post and postDelayed need onCreate to have run first.
        handler = new Handler();
    }

    public boolean onBackPressed() {
        return false;
    }

    public final boolean post(Runnable r) {
        return handler.post(r);

    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);

    }

    public final void setAnimations(int animForvardIn, int animForvardOut, int animBackIn, int animBackOut) {
        animations[0] = animForvardIn;
        animations[1] = animForvardOut;
        animations[2] = animBackIn;
        animations[3] = animBackOut;

    }

    public int[] getAnimations() {
        return animations;
    }
}

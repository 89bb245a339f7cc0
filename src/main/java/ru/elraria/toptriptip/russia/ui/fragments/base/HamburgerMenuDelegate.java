/*
 * Makes the btn_menu button in an inflated fragment view open the host's menu. The host must be a
 * MainActivity, because the click handler casts the activity to that type.
 */
package ru.elraria.toptriptip.russia.ui.fragments.base;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;

public class HamburgerMenuDelegate {

    private final View fragmentView;
    private final FragmentActivity activityCompat;

    public HamburgerMenuDelegate(View fragmentView, FragmentActivity activityCompat) {
        this.fragmentView = fragmentView;
        this.activityCompat = activityCompat;
    }

    public void init(){
        fragmentView.findViewById(R.id.btn_menu).setOnClickListener(v -> ((MainActivity) activityCompat).expandMenu());
    }
}

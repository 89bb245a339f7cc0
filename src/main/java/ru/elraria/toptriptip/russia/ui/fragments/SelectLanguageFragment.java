/*
 * Presents a fullscreen language picker built from the languages held in settings. When exactly
 * one language exists, it is chosen at once and no list is shown. Otherwise a list is shown and a
 * tap chooses the language. Either way goGuideScreen stores the locale, commits settings, shows a
 * loading view and, after one second, switches to the guides screen.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Language;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.SimpleLayoutAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.utils.WindowUtils;

public class SelectLanguageFragment extends BaseFragment {
    private View view;

    public SelectLanguageFragment() {
    }

    public static SelectLanguageFragment newInstance() {
        return new SelectLanguageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAnimations(R.anim.alpha_in, R.anim.holder, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_select_lang, container, false);

        WindowUtils.newInstance(getActivity()).setFullscreen(true);

        // Example: a languages list with a single entry skips the list, while two or more entries
        // show it.
        if (App.getApp().getSettings() != null &&
                App.getApp().getSettings().getLanguages() != null &&
                App.getApp().getSettings().getLanguages().size() == 1) {
            goGuideScreen(App.getApp().getSettings().getLanguages().get(0));
            // Fullscreen is turned off right after the choice, while the delayed switch is still
            // pending.
            WindowUtils.newInstance(getActivity()).setFullscreen(false);
        } else {
            ListView items = view.findViewById(R.id.list);
            items.setVisibility(View.VISIBLE);
            items.setAdapter(new SimpleLayoutAdapter<Language>(App.getApp().getSettings().getLanguages(), R.layout.select_lang_list_item) {
                @Override
                public void update(Language item, View view) {
                    ((TextView) view).setText(item.getName());
                }
            });

            items.setOnItemClickListener((parent, view1, position, id) -> {
                goGuideScreen((Language) parent.getItemAtPosition(position));
                WindowUtils.newInstance(getActivity()).setFullscreen(false);
            });
        }

        return view;
    }

    /**
     * Saves the chosen locale and persists it with commit before navigating, so the next screen
     * reads the new locale.
     */
    private void goGuideScreen(Language lang) {
        view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        App.getApp().getSettings().setLocale(lang.getLocale());
        App.getApp().getSettings().commit(getContext());
        // The switch to the guides screen happens one second later, while the loading view stays
        // visible.
        postDelayed(() -> {
            ((MainActivity) getActivity()).showFragment(GuidesFragment.newInstance(), true, null, true);
        }, 1000);
    }
}

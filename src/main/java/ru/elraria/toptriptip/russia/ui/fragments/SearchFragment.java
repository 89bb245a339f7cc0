/*
 * Shows a search screen that filters one category of guide items (objects, events or routes) by
 * the typed text and lists the matches. Checking a radio button calls loadData, which fetches that
 * category's list off the UI thread, stores it in searchIndex and then runs search. Each text
 * change stores the lowercased input in searchText and also runs search. search combines both
 * fields and pushes the matches into the shared adapter, switching between the hint, result and
 * not-found views. Tapping a result logs an analytics event and opens its detail screen, and load
 * subscriptions are kept in disposables until onDestroy clears them.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.utils.Utils;

public class SearchFragment extends BaseFragment {
    private View view;
    /**
     * List for the currently selected category, replaced on each successful load; it stays null
     * until the first load finishes, and search returns early while it is null.
     */
    private ArrayList<? extends GuideObject> searchIndex;
    /**
     * Lowercased query shared by the text watcher, loadData and search.
     */
    private String searchText;
    private ObjAdapter adapter;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public SearchFragment() {
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);

        new HamburgerMenuDelegate(view, getActivity()).init();

        ((MainActivity) getActivity()).setActiveMenuItem(R.id.menu_search);

        // loadData and search both call searchText.length(), so the field must be non-null before
        // rbtnObjects.setChecked(true) below can start the first load.
        searchText = "";

        ((TextView) view.findViewById(R.id.search_hint)).setText(App.getApp().getGuideString("search_info_lbl"));

        ((TextView) view.findViewById(R.id.search_nothing_founded)).setText(App.getApp().getGuideString("search_not_found_lbl"));

        EditText edit = view.findViewById(R.id.searchText);

        ((MainActivity) getActivity()).getMenu().setOnExpandStateChangeListener((el, expand) -> {
            // Hides the keyboard only when the side menu expands; collapsing leaves it alone.
            if (expand) Utils.hideKeyboard(edit);
        });

        ListView list = view.findViewById(R.id.list);
        // The adapter starts empty (null last argument) and is filled only through setData in
        // search, so rows and click positions always refer to the latest filtered list.
        list.setAdapter(adapter = new ObjAdapter(this, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings(),
                null));

        // Logs the same card to Firebase and to Yandex Metrica with matching keys, then opens the
        // detail screen. The title always comes from the first "ru_RU" content entry, whatever the
        // current locale is.
        list.setOnItemClickListener((parent, itemView, position, id) -> {
            Bundle params = new Bundle();
            params.putString("ИдентификаторКарточки", "" + adapter.getItem(position).getId());
            params.putString("Название", adapter.getItem(position).getContent().get("ru_RU").get(0).getValue());
            params.putString("Тип", adapter.getItem(position).getTypeTitle());
            params.putString("ЭкранПерехода", "Поиск");
            params.putString("ИдентификаторБайндла", "" + adapter.getItem(position).getGuideId());
            App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", params);

            Map<String, Object> yaParams = new HashMap<>();
            yaParams.put("Application", "Android");
            yaParams.put("Название", adapter.getItem(position).getContent().get("ru_RU").get(0).getValue());
            yaParams.put("ИдентификаторКарточки", "" + adapter.getItem(position).getId());
            yaParams.put("Тип", adapter.getItem(position).getTypeTitle());
            yaParams.put("ЭкранПерехода", "Поиск");
            yaParams.put("ИдентификаторБайндла", "" + adapter.getItem(position).getGuideId());
            YandexMetrica.reportEvent("ОткрытиеКарточки", yaParams);

            ((MainActivity) getActivity()).showFragment(ObjectDetailFragment.newInstance(adapter.getItem(position)));
        });

        // Returning false lets the list still scroll and handle clicks after the keyboard is
        // hidden.
        list.setOnTouchListener((v, motionEvent) -> {
            Utils.hideKeyboard(edit);
            return false;
        });

        RadioButton rbtnObjects = view.findViewById(R.id.objects);
        // Each radio listener acts only on becoming checked, so switching tabs triggers one load,
        // for the new tab. The codes "o", "e" and "r" must match the cases in loadData, and the
        // list is scrolled back to the top so the new results start at the first row.
        rbtnObjects.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                loadData("o");
                list.setSelection(0);
                list.smoothScrollToPositionFromTop(0, 0, 0);
            }
        });

        RadioButton rbtnEvents = view.findViewById(R.id.events);
        rbtnEvents.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                loadData("e");
                list.setSelection(0);
                list.smoothScrollToPositionFromTop(0, 0, 0);
            }
        });

        RadioButton rbtnRoutes = view.findViewById(R.id.routes);
        rbtnRoutes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                loadData("r");
                list.setSelection(0);
                list.smoothScrollToPositionFromTop(0, 0, 0);
            }
        });

        rbtnObjects.setText(App.getApp().getSettings().getString("gc_objects"));
        rbtnEvents.setText(App.getApp().getSettings().getString("gc_events"));
        rbtnRoutes.setText(App.getApp().getSettings().getString("gc_routes"));

        // Checking this button fires its listener, which performs the initial load of objects.
        rbtnObjects.setChecked(true);

        edit.setHint(App.getApp().getGuideString("search_placeholder_lbl"));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the whole field text, so every edit re-filters the full current index. For
                // example, typing "Kaz" sets searchText to "kaz".
                searchText = edit.getText().toString().toLowerCase();
                search();
            }
        });

        // The keyboard is opened one second after the view is created.
        postDelayed(() -> {
            Utils.showKeyboard(edit);
        }, 1000);

        return view;
    }

    /**
     * Fetches the list for one category code on the db scheduler and hands it to search on the ui
     * scheduler.
     */
    private void loadData(final String type) {
        // The loader is shown only when there is a query. With empty text, search would show only
        // the hint, so no spinner is needed. onSuccess hides the loader again.
        if (searchText.length() > 0)
            view.findViewById(R.id.loader).setVisibility(View.VISIBLE);

        // An unrecognised code falls through the switch and yields the empty list out.
        Single.fromCallable(() -> {
            final ArrayList<? extends GuideObject> out = new ArrayList<>();

            switch (type) {
                case "o":
                    return App.getApp().getGuideData().getObjects();
                case "e":
                    return App.getApp().getGuideData().getEvents();
                case "r":
                    return App.getApp().getGuideData().getRoutes();


            }

            return out;
        })
                .subscribeOn(AppSchedulers.INSTANCE.db())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new SingleObserver<ArrayList<? extends GuideObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<? extends GuideObject> result) {
                        view.findViewById(R.id.loader).setVisibility(View.GONE);

                        // A null result keeps the previous index and the current results on
                        // screen.
                        if (result != null) {
                            searchIndex = result;
                            search();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the index is not replaced and the loader is not hidden.
                        e.printStackTrace();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows when the screen returns, so changes made on other screens show up.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Filters searchIndex with searchText and updates the adapter and the three state views. It
     * does nothing before the first load.
     */
    private void search() {
        if (searchIndex == null) return;

        // An empty query clears the list and shows only the hint, whatever the index holds.
        if (searchText.length() == 0) {
            adapter.setData(null);
            view.findViewById(R.id.search_hint).setVisibility(View.VISIBLE);
            view.findViewById(R.id.search_content).setVisibility(View.GONE);
            view.findViewById(R.id.search_nothing_founded).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.search_hint).setVisibility(View.GONE);
            view.findViewById(R.id.search_content).setVisibility(View.VISIBLE);

            final ArrayList<GuideObject> out = new ArrayList<>();

            for (GuideObject searchObject : searchIndex) {
                // Matching also receives the locale currently set in settings.
                if (Utils.matchSearch(searchObject, App.getApp().getSettings().getLocale(), searchText)) {
                    out.add(searchObject);
                }
            }

            adapter.setData(out);

            // The not-found label shows only when a non-empty query matched nothing.
            view.findViewById(R.id.search_nothing_founded).setVisibility(out.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Disposing pending loads keeps onSuccess from touching the view after the fragment is
        // destroyed.
        disposables.clear();
        super.onDestroy();
    }
}

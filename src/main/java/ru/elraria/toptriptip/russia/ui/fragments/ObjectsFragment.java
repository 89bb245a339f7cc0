/*
 * Shows one list of the guide's objects and routes, with a slide-out side menu for tag filters and
 * sort order. onCreateView builds the screen and wires the menu animation, then loads allObjects
 * on a background scheduler. When loading finishes, the UI-thread callback attaches tags, creates
 * the adapter, restores the scroll position and builds the filter menu. applyFilters reads the
 * active-filter set kept in the app settings, which the checkbox listeners also change, and hands
 * a sorted list to the adapter, so it must run only after the adapter exists. The subscription is
 * held in disposables and cleared in onDestroy.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendCheckBox;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendListView;
import ru.elraria.toptriptip.russia.ui.widgets.SlideMenuLayout;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.Utils;

public class ObjectsFragment extends BaseFragment {

    /**
     * Holds an item id, not a list index: onCreate copies it into mItemId, which is matched
     * against adapter item ids.
     */
    private final static String EXTRA_POSITION = "extra_position";

    /**
     * Holds the loading subscription so onDestroy can dispose it if the fragment goes away before
     * loading finishes.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Index of the list row to scroll to. A click updates it, it is saved in onSaveInstanceState,
     * and a matching mItemId overrides it.
     */
    private int mPosition = 0;
    /**
     * Only values above zero trigger the id lookup. Bundle.getInt returns 0 for a missing key, so
     * a fragment from the no-argument factory takes the filtering branch.
     */
    private int mItemId = -1;
    private ObjAdapter adapter;
    private ArrayList<GuideObject> allObjects;
    private SlideMenuLayout innerMenu;
    /**
     * Starts from the arguments, follows the distance radio button, and is forced to false when no
     * location is known.
     */
    private boolean isSortByDistance;

    private View view;

    /**
     * Passes no EXTRA_POSITION, so mItemId becomes 0 and the list opens with the saved filters
     * applied.
     */
    public static ObjectsFragment newInstance() {
        ObjectsFragment fragment = new ObjectsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSortByDistance", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Meant for an item id. When it is positive, the list jumps to that item and applyFilters is
     * not run on first load.
     */
    public static ObjectsFragment newInstance(int position) {
        ObjectsFragment fragment = new ObjectsFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, position);
        args.putBoolean("isSortByDistance", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Neither factory puts LIST_POSITION into the arguments, so this yields 0 for
            // fragments made through them.
            mPosition = getArguments().getInt("LIST_POSITION");
            // A re-created fragment gets back the position onSaveInstanceState stored.
            if (savedInstanceState != null) mPosition = savedInstanceState.getInt("LIST_POSITION");
            mItemId = getArguments().getInt(EXTRA_POSITION);
            isSortByDistance = getArguments().getBoolean("isSortByDistance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.screen_objects, container, false);

        new HamburgerMenuDelegate(view, getActivity()).init();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setActiveMenuItem(R.id.menu_objects);
        }

        ((TextView) view.findViewById(R.id.title)).setText(App.getApp().getGuideString("object_list_title_lbl"));

        innerMenu = view.findViewById(R.id.menu_inner);
        View dim = view.findViewById(R.id.inner_dim);
        View content = view.findViewById(R.id.inner_content);
        // Turns the menu offset into a 0..1 openness value that dims and shrinks the content. With
        // a slide range of 300: offset -150 gives 0.5, so scale 0.95, dim alpha 0.5, and the main
        // menu is disabled. Offset -300 gives 0, so full scale, dim gone, and the main menu is
        // enabled again.
        innerMenu.setOnSlideChangeListener((menu, offsetPercent) -> {
            float slidePercent = Math.abs(offsetPercent);
            slidePercent = 1f - (slidePercent * 1f / (menu.getMaxSlide() - menu.getMinSlide()));
            float scale = 1f - (slidePercent * 0.1f);
            // Snaps a nearly full scale to exactly 1 so the content returns to its exact size.
            if (scale > .99f) scale = 1f;
            content.setScaleX(scale);
            content.setScaleY(scale);
            // Clamps both ends so the dim is fully opaque or fully gone near the limits, and the
            // 0.05 visibility test below matches this cutoff.
            if (slidePercent > .99f) slidePercent = 1f;
            if (slidePercent < .05) slidePercent = 0f;
            dim.setAlpha(slidePercent);
            dim.setVisibility(slidePercent > .05f ? View.VISIBLE : View.GONE);
            ((MainActivity) getActivity()).getMenu().setEnabled(slidePercent < .05f);
        });

        dim.setOnClickListener(v -> {
            if (innerMenu.isExpanded()) {
                innerMenu.collapse();
            }
        });

        // Opens the inner menu. The button stays hidden until loading completes.
        view.findViewById(R.id.btn_menu_inner).setOnClickListener(v -> innerMenu.expand());

        final ExtendListView list = view.findViewById(R.id.list);
        MainActivity mainActivity = (MainActivity) getActivity();
        View bar = content.findViewById(R.id.top_menu);
        mainActivity.setHideTopBarOnListScroll(list, bar);

        allObjects = new ArrayList<>();

        // Keeps the filter menu unusable while loading, because its rows and the adapter only
        // exist after onComplete.
        innerMenu.setEnabled(false);
        view.findViewById(R.id.btn_menu_inner).setVisibility(View.GONE);

        // Objects and routes go into the same list, objects first. The callbacks below run on the
        // UI scheduler.
        Completable.fromAction(() -> {
            allObjects.addAll(App.getApp().getGuideData().getObjects());
            allObjects.addAll(App.getApp().getGuideData().getRoutes());
        }).subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onComplete() {
                        view.findViewById(R.id.loader).setVisibility(View.GONE);
                        view.findViewById(R.id.btn_menu_inner).setVisibility(View.VISIBLE);
                        innerMenu.setEnabled(true);

                        // Tags must be attached before isFilterActive and applyFilters read
                        // obj.getTags().
                        for (GuideObject obj : allObjects) {
                            obj.setTags(App.getApp().getGuideData().getObjTags(obj));
                        }

                        // With nothing loaded, no adapter is created, and the filter button and
                        // menu stay off.
                        if (allObjects.size() == 0) {
                            view.findViewById(R.id.no_objs_content).setVisibility(View.VISIBLE);

                            ((TextView) view.findViewById(R.id.no_objs_message)).setText(App.getApp().getGuideString("object_list_tip_empty_lbl"));

                            view.findViewById(R.id.btn_menu_inner).setVisibility(View.GONE);
                            innerMenu.setEnabled(false);
                            view.findViewById(R.id.top_menu).setBackground(null);
                        } else {

                            ((TextView) view.findViewById(R.id.no_objs_message)).setText(
                                    App.getApp().getGuideString("object_list_tip_empty_lbl"));

                            // The override shows the empty message whenever filtering leaves no
                            // rows, and hides it otherwise.
                            list.setAdapter(adapter = new ObjAdapter(ObjectsFragment.this, App.getApp().getGuide(),
                                    App.getApp().getGuideData(), App.getApp().getSettings(), allObjects) {
                                @Override
                                public void setData(ArrayList<? extends GuideObject> data) {
                                    super.setData(data);
                                    view.findViewById(R.id.no_objs_content).setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
                                }
                            });

                            // Sends the same card-open event to two analytics services, then opens
                            // the detail screen. The title is read from the ru_RU content entry.
                            list.setOnItemClickListener((parent, view, position, id) -> {
                                GuideObject obj = (GuideObject) parent.getItemAtPosition(position);
                                Bundle bundle = new Bundle();
                                bundle.putString("ИдентификаторКарточки", obj.getId() + "");
                                bundle.putString("Название", obj.getContent().get("ru_RU").get(0).getValue());
                                bundle.putString("Тип", obj.getTypeTitle());
                                bundle.putString("ЭкранПерехода", "Список объектов");
                                bundle.putString("ИдентификаторБайнда", obj.getGuideId() + "");
                                App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", bundle);

                                Map<String, Object> attrs = new HashMap<>();
                                attrs.put("Application", "Android");
                                attrs.put("Название", obj.getContent().get("ru_RU").get(0).getValue());
                                attrs.put("ИдентификаторКарточки", obj.getId() + "");
                                attrs.put("Тип", obj.getTypeTitle());
                                attrs.put("ЭкранПерехода", "Список объектов");
                                attrs.put("ИдентификаторБайнда", obj.getGuideId() + "");
                                YandexMetrica.reportEvent("ОткрытиеКарточки", attrs);

                                ((MainActivity) getActivity()).showFragment(ObjectDetailFragment.newInstance(obj));

                                // Remembers the clicked index so it can be saved and restored with
                                // the fragment.
                                mPosition = position;
                            });

                            // Linear search by id over the adapter's initial load-order data,
                            // since applyFilters is not run in this branch. If no id matches,
                            // mPosition keeps its earlier value.
                            if (mItemId > 0) {
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    long id = adapter.getItem(i).getId();
                                    if (mItemId == id) {
                                        mPosition = i;
                                        break;
                                    }
                                }
                                list.setSelection(mPosition);
                                initInnerMenu(innerMenu);
                            } else {
                                // The selection is set before applyFilters replaces the data, so
                                // it applies to the new order only as far as the adapter keeps it.
                                list.setSelection(mPosition);
                                initInnerMenu(innerMenu);
                                applyFilters();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only printed, so the loader stays visible and the menu
                        // stays disabled.
                        e.printStackTrace();
                    }
                });

        return view;
    }

    /**
     * Adds one row per filter tag. Tags that no loaded object carries get a "coming soon" row with
     * no listener. The checked state of each row comes from the settings' active-filter set, which
     * the listeners update in place.
     */
    private void initInnerMenu(View menu) {
        final CheckBox enableAll = menu.findViewById(R.id.enable_all);

        final ArrayList<Tag> tags = App.getApp().getGuideData().getFilterTags();
        boolean allTagsChecked = true;
        ViewGroup parent = menu.findViewById(R.id.categories);
        ArrayList<CheckBox> tagCheckers = new ArrayList<>();
        for (final Tag t : tags) {
            // isFilterActive scans every object's tags for each tag, so building the menu costs
            // tags × objects × object tags.
            boolean enabled = isFilterActive(t);
            View tagView = ContextUtils.getView(getActivity(), enabled ? R.layout.filter_item : R.layout.filter_item_soon);
            ExtendCheckBox checker = tagView.findViewById(R.id.checker);
            checker.setText(Utils.getLocalized(App.getApp().getSettings().getLocale(), t.getLocalizations(), t.getName()));
            if (enabled) {
                if (App.getApp().getSettings().getActiveFilters().contains(t.getId())) {
                    checker.setChecked(true);
                } else {
                    checker.setChecked(false);
                    allTagsChecked = false;
                }

                // The settings set is always updated. The recount and applyFilters only run for
                // user clicks, because the enable-all handler disables each box while it changes
                // it.
                checker.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        App.getApp().getSettings().getActiveFilters().add(t.getId());
                    } else {
                        App.getApp().getSettings().getActiveFilters().remove(t.getId());
                    }

                    // Changes made programmatically by the "enable all" box arrive with the checker disabled
                    if (buttonView.isEnabled()) {
                        boolean allTagsSelected = true;

                        for (Tag tg : tags) {
                            // Tags that no object carries can't be checked here, so they don't count.
                            if (isFilterActive(tg) && !App.getApp().getSettings().getActiveFilters().contains(tg.getId())) {
                                allTagsSelected = false;
                                break;
                            }
                        }

                        // Disabling enableAll while changing it makes its own listener skip
                        // re-checking every box, so it only refreshes its label.
                        enableAll.setEnabled(false);
                        enableAll.setChecked(allTagsSelected);
                        enableAll.setText(App.getApp().getGuideString(allTagsSelected ? "filters_turn_off_all_tags_btn_label" : "filters_turn_all_tags_btn_label"));
                        enableAll.setEnabled(true);

                        applyFilters();
                    }
                });
                // Only checkable rows are collected, so the enable-all handler never touches
                // "coming soon" rows.
                tagCheckers.add(checker);
            } else {
                (tagView.<TextView>findViewById(R.id.soon)).setText(App.getApp().getGuideString("filters_left_coming_soon_label"));
            }
            parent.addView(tagView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Only clears enableAll when some available tag is off. Otherwise its state from the
        // layout is kept.
        if (!allTagsChecked) {
            enableAll.setChecked(false);
        }


        RadioButton radioDistance = menu.findViewById(R.id.radio_distance);
        // The distance button is checked before its listener is attached, so this does not trigger
        // applyFilters. Unchecking it later switches sorting to likes.
        radioDistance.setChecked(true);
        radioDistance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isSortByDistance = isChecked;
            applyFilters();
        });

        RadioButton radioLikes = menu.findViewById(R.id.radio_likes);

        // A user toggle sets every available tag box and then filters once. A change made by code
        // only updates the label.
        enableAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isEnabled()) {
                // Each box is disabled during setChecked, so its listener still updates the
                // settings set but skips its own recount and applyFilters.
                for (CheckBox cb : tagCheckers) {
                    cb.setEnabled(false);
                    cb.setChecked(isChecked);
                    cb.setEnabled(true);
                }
                applyFilters();
            }
            buttonView.setText(App.getApp().getGuideString(isChecked ? "filters_turn_off_all_tags_btn_label" : "filters_turn_all_tags_btn_label"));
        });

        ((TextView) menu.findViewById(R.id.menu_inner_title)).setText(App.getApp().getGuideString("filters_top_label"));
        radioDistance.setText(App.getApp().getGuideString("filters_left_button_name"));
        radioLikes.setText(App.getApp().getGuideString("filters_right_button_name"));
        enableAll.setText(App.getApp().getGuideString(enableAll.isChecked() ? "filters_turn_off_all_tags_btn_label" : "filters_turn_all_tags_btn_label"));

        // Without a location, distances can't be computed, so the sort choice is hidden and likes
        // are used. This runs before applyFilters in the filtering branch.
        if (getActivity() != null && ((MainActivity) getActivity()).getLastKnownLocation() == null) {
            view.findViewById(R.id.radios).setVisibility(View.GONE);
            isSortByDistance = false;
        }
    }

    /**
     * Returns true if any loaded object carries the tag. With no objects loaded it is always
     * false.
     */
    private boolean isFilterActive(Tag tag) {
        for (GuideObject obj : allObjects) {
            for (GuideObject.Tag objTag : obj.getTags()) {
                if (objTag.getTagId() == tag.getId()) return true;
            }
        }
        return false;
    }

    /**
     * Keeps an object if any of its tags is in the active set (OR). For example, with filters {3,
     * 7}, an object tagged [7] is kept and one tagged [5] is dropped. An empty set shows
     * everything.
     */
    private void applyFilters() {
        ArrayList<GuideObject> filtered = new ArrayList<>();

        if (App.getApp().getSettings().getActiveFilters().size() > 0) {
            objectsLoop:
            for (GuideObject obj : allObjects) {
                for (GuideObject.Tag objTag : obj.getTags()) {
                    for (Integer tagId : App.getApp().getSettings().getActiveFilters()) {
                        if (objTag.getTagId() == tagId) {
                            filtered.add(obj);
                            continue objectsLoop;
                        }
                    }
                }
            }
        } else {
            filtered.addAll(allObjects);
        }

        if (isSortByDistance) {
            // Nearer objects get a higher order; unknown distance sorts last
            for (GuideObject obj : filtered) {
                // The distance is truncated to int. Nearer means a larger order: 1200 gives
                // MAX_VALUE-1200, which ranks above 5000 at MAX_VALUE-5000. A distance of zero or
                // less gets 0 and sorts last.
                int distance = (int) Utils.distanceToMe((MainActivity) getActivity(), obj.getPoints());
                obj.setOrder((distance > 0) ? (Integer.MAX_VALUE - distance) : 0);
            }
        } else {
            for (GuideObject obj : filtered) {
                obj.setOrder(obj.getLikes());
            }
        }

        // Sorts by order, descending.
        Collections.sort(filtered, (first, second) -> second.getOrder() - first.getOrder());

        // Goes through the overridden setData, which also toggles the empty message.
        adapter.setData(filtered);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("LIST_POSITION", mPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows when returning, for example from the detail screen.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Disposes the loading subscription so onComplete cannot touch views after the fragment is
        // gone.
        disposables.clear();
        super.onDestroy();
    }
}

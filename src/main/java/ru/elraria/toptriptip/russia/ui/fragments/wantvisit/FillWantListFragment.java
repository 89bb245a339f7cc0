/*
 * Lets the user add guide objects, routes or events to a named plan list. Two radio tabs each load
 * their data on a background scheduler and pass it to an ObjAdapter. That adapter's getView is
 * overridden to draw a checkbox on each row, and toggling the checkbox adds the item to, or
 * removes it from, the list in the guide data at once. Items already in the list when first drawn
 * are locked. Loads are tracked in a CompositeDisposable, which is cleared on every tab switch and
 * when the view is destroyed. onPause pushes the plans for sync.
 */
package ru.elraria.toptriptip.russia.ui.fragments.wantvisit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.Event;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.Utils;

public class FillWantListFragment extends BaseFragment {
    /**
     * Name of the plan list being filled. It serves as the key for every isInPlanes, addToPlanes
     * and removeFromPlanes call, and as the screen title.
     */
    private String nameList;
    ObjAdapter adapter;
    final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Maps Utils.objToId of an item to whether the item was in the list the first time its row was
     * drawn. onCreateView rebuilds this map, so a new view reads membership again.
     */
    private HashMap<String, Boolean> initialAddedState;

    public static FillWantListFragment newInstance(String nameList) {
        FillWantListFragment f = new FillWantListFragment();
        f.nameList = nameList;
        // Kept in the arguments too, so a re-created fragment gets it back in onCreate.
        Bundle args = new Bundle();
        args.putString("nameList", nameList);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // After re-creation this restores the list name from the arguments, because the field
            // set directly by newInstance is lost then.
            nameList = getArguments().getString("nameList");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_fill_want_visit, container, false);
        new HamburgerMenuDelegate(v, getActivity()).init();
        ((TextView) v.findViewById(R.id.title)).setText(nameList);
        ((TextView) v.findViewById(R.id.objects)).setText(App.getApp().getSettings().getString("gc_objects"));
        ((TextView) v.findViewById(R.id.events)).setText(App.getApp().getSettings().getString("gc_events"));
        ((TextView) v.findViewById(R.id.no_events_message)).setText(App.getApp().getGuideString("playlist_empty_events_label"));
        final View noEventsContent = v.findViewById(R.id.no_events_content);
        initialAddedState = new HashMap<>();
        ListView listView = v.findViewById(R.id.list);
        // getView is overridden to use the fill-list row layout and to add the checkbox logic on
        // top of ObjAdapter.initView.
        listView.setAdapter(adapter = new ObjAdapter(this, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings(), null) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row may still carry the listeners and state of another item, so every
                // listener below is set or cleared on each call.
                if (convertView == null) {
                    convertView = ContextUtils.getView(FillWantListFragment.this.getActivity(), R.layout.fill_want_visit_list_item, parent, false);
                }
                initView(FillWantListFragment.this.getContext(), convertView, getItem(position), App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings());

                final CheckBox checkBox = convertView.findViewById(R.id.checker);

                // whether the object was already in the list when first shown; such items can't be unchecked here
                boolean wasInList;
                final String objId = Utils.objToId(getItem(position));
                // Membership is read once per id and then cached. For example, an item not in the
                // list is cached as false on first draw. After the user checks it, redraws still
                // read false, so the item stays editable and can be unchecked again.
                if (!initialAddedState.containsKey(objId)) {
                    wasInList = App.getApp().getGuideData().isInPlanes(nameList, getItem(position));
                    initialAddedState.put(objId, wasInList);
                } else {
                    wasInList = initialAddedState.get(objId);
                }

                // Items that were already in the list cannot be removed from this screen.
                checkBox.setEnabled(!wasInList);

                // The listener is removed before setChecked. Otherwise, binding a recycled row to
                // a new item's state would fire the old listener and add or remove the wrong item.
                checkBox.setOnCheckedChangeListener(null);
                // The checked state is read live from the guide data, not from the cache, so it
                // shows what has been added in this session.
                checkBox.setChecked(App.getApp().getGuideData().isInPlanes(nameList, getItem(position)));
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    checkBox.setText(App.getApp().getGuideString(checkBox.isChecked() ? "playlist_added_objects_into_playlist" :
                            "playlist_add_objects_into_playlist") + " \"" + nameList + "\"");
                    GuideObject objectToAdd = getItem(position);
                    if (isChecked) {
                        App.getApp().getGuideData().addToPlanes(nameList, objectToAdd);
                    } else {
                        App.getApp().getGuideData().removeFromPlanes(nameList, objectToAdd);
                        Log.w("LOG DEL", "DELETE removeFromPlanes");
                    }
                });
                // The label is set here as well, because setChecked above ran with no listener
                // attached.
                checkBox.setText(App.getApp().getGuideString(checkBox.isChecked() ? "playlist_added_objects_into_playlist" :
                        "playlist_add_objects_into_playlist") + " \"" + nameList + "\"");

                // Only unlocked rows toggle on a whole-row tap. Locked rows get a null listener
                // because a recycled view may still hold one from an unlocked row.
                if (!wasInList) {
                    convertView.setOnClickListener(v -> checkBox.toggle());
                } else {
                    convertView.setOnClickListener(null);
                }

                // Opens the object's detail screen and logs the same fields to Firebase and
                // AppMetrica. The title comes from the first ru_RU content entry, so that entry
                // must exist.
                convertView.findViewById(R.id.holder).setOnClickListener(v -> {
                    // Does nothing when the fragment is no longer attached to an activity.
                    if (getActivity() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ИдентификаторКарточки", "" + getItem(position).getId());
                        bundle.putString("Название", getItem(position).getContent().get("ru_RU").get(0).getValue());
                        bundle.putString("Тип", getItem(position).getTypeTitle());
                        bundle.putString("ЭкранПерехода", "Избранное");
                        bundle.putString("ИдентификаторБайндла", "" + getItem(position).getGuideId());

                        App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", bundle);

                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("Application", "Android");
                        eventValue.put("Название", getItem(position).getContent().get("ru_RU").get(0).getValue());
                        eventValue.put("ИдентификаторКарточки", "" + getItem(position).getId());
                        eventValue.put("Тип", getItem(position).getTypeTitle());
                        eventValue.put("ЭкранПерехода", "Избранное");
                        eventValue.put("ИдентификаторБайндла", "" + getItem(position).getGuideId());
                        YandexMetrica.reportEvent("ОткрытиеКарточки", eventValue);

                        ((MainActivity) FillWantListFragment.this.getActivity()).showFragment(ObjectDetailFragment.newInstance(getItem(position)));
                    }
                });
                return convertView;
            }
        });

        ((RadioButton) v.findViewById(R.id.objects)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This runs both when the user taps the tab and when onCreateView checks it further
            // down, which starts the first load.
            if (isChecked) {
                // A load of the other tab still running must not overwrite this one.
                disposables.clear();
                // The empty-events message belongs only to the events tab.
                noEventsContent.setVisibility(View.GONE);
                // The old tab's rows are cleared while the new data loads.
                adapter.setData(null);
                v.findViewById(R.id.loader).setVisibility(View.VISIBLE);
                // Objects come first, followed by routes, in a single list.
                Single.<ArrayList<GuideObject>>fromCallable(() -> {
                    ArrayList<GuideObject> objectList = new ArrayList<>();
                    objectList.addAll(App.getApp().getGuideData().getObjects());
                    objectList.addAll(App.getApp().getGuideData().getRoutes());
                    return objectList;
                }).subscribeOn(AppSchedulers.INSTANCE.bg()).observeOn(AppSchedulers.INSTANCE.ui()).subscribe(new SingleObserver<ArrayList<GuideObject>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Registering the subscription lets a tab switch or onDestroyView cancel
                        // it.
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(@NonNull ArrayList<GuideObject> guideObjects) {
                        v.findViewById(R.id.loader).setVisibility(View.GONE);
                        adapter.setData(guideObjects);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        });
        ((RadioButton) v.findViewById(R.id.events)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                disposables.clear();
                adapter.setData(null);
                v.findViewById(R.id.loader).setVisibility(View.VISIBLE);
                Single.fromCallable(() -> App.getApp().getGuideData().getEvents()).subscribeOn(AppSchedulers.INSTANCE.bg()).observeOn(AppSchedulers.INSTANCE.ui()).subscribe(new SingleObserver<ArrayList<Event>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(@NonNull ArrayList<Event> guideObjects) {
                        v.findViewById(R.id.loader).setVisibility(View.GONE);
                        adapter.setData(guideObjects);
                        // The message shows only when the events list is empty. Objects never show
                        // it.
                        noEventsContent.setVisibility(guideObjects.size() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        });

        ((RadioButton) v.findViewById(R.id.objects)).setChecked(true);

        final TextView confirm = v.findViewById(R.id.confirm);
        confirm.setText(App.getApp().getGuideString("playlist_edit_button_done_name"));
        // Leaving through the activity's back handling also triggers onPause, which pushes the
        // changes.
        confirm.setOnClickListener(v1 -> getActivity().onBackPressed());

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The current guide's plans are pushed on every pause, so checkbox edits reach sync
        // whichever way the screen is left.
        App.getApp().getSync().pushPlanes(App.getApp().getGuide().getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the checkbox states, since membership may have changed on another screen such
        // as the object detail. The null check covers the case where no view was created.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Cancels running loads before the view goes away, so their callbacks do not touch a
        // destroyed view.
        disposables.clear();
        super.onDestroyView();
    }

}

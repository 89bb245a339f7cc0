/*
 * Shows one level of a guide as a list of section tags and objects, and opens a nested copy of
 * itself or an object detail screen on a tap. onCreateView sets up menus, settings and the title,
 * then calls loadData, directly or on a background scheduler when the guide data has no tag list.
 * loadData fills the shared data list and sends a message to handler. The handler's callback
 * builds the adapter, wires clicks, restores the scroll position and hides the loader. The tapped
 * position is kept in mPosition and saved across recreation.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ru.elraria.toptriptip.russia.data.WrappedListElement;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAndSectAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendListView;
import ru.elraria.toptriptip.russia.utils.SyncService;
import ru.elraria.toptriptip.russia.utils.Utils;

public class GuideEditionFragment extends BaseFragment {

    /**
     * Section whose children are listed; null means the guide's top level, which also selects the
     * localized guide name as title.
     */
    private Tag tag;
    private ObjAndSectAdapter adapter;
    /**
     * Scratch field written by checkChildrenHasObj, including by its recursive calls.
     */
    GuideObject bufferObj = null;
    ArrayList<Tag> tags;
    int mPosition = 0;

    /**
     * Rows filled once by loadData and handed to the adapter when the handler message arrives.
     */
    ArrayList<WrappedListElement> data;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public static GuideEditionFragment newInstance() {
        return GuideEditionFragment.newInstance(null);
    }

    public static GuideEditionFragment newInstance(Tag tag) {
        GuideEditionFragment fragment = new GuideEditionFragment();
        fragment.tag = tag;
        return fragment;
    }

    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_edition, container, false);
        new HamburgerMenuDelegate(view, getActivity()).init();

        // Restores the row last tapped, which is applied later by setSelection in the handler
        // callback.
        if (savedInstanceState != null)
            mPosition = savedInstanceState.getInt("LIST_POSITION");

        data = new ArrayList<>();

        if(getActivity()!= null)
            ((MainActivity) getActivity()).setMenuEnabled(true);
        ((MainActivity) getActivity()).setMenuOpenZoneEnabled(true);
        ((MainActivity) getActivity()).setActiveMenuItem(R.id.menu_redaction_choice);
        // Marks the active guide as both current and last used, then commits the settings with the
        // activity.
        App.getApp().getSettings().setCurrentGuideId(App.getApp().getGuide().getId());

        getActivity().startService(new Intent(getActivity(), SyncService.class));
        App.getApp().getSettings().setLastGuideId(App.getApp().getGuide().getId());
        App.getApp().getSettings().commit(getActivity());
        Utils.showRateDialog((MainActivity) getActivity(), App.getApp().getGuideData());

        ExtendListView listView = view.findViewById(R.id.list);
        ((MainActivity) getActivity()).setHideTopBarOnListScroll(listView, view.findViewById(R.id.top_menu));

        String title;
        if (tag == null) {
            title = Utils.getLocalized(
                    App.getApp().getSettings().getLocale(),
                    App.getApp().getGuide().getNames(),
                    App.getApp().getGuide().getDefaultName());
        } else title = Utils.getLocalized(
                App.getApp().getSettings().getLocale(),
                tag.getLocalizations(),
                tag.getName());

        tags =  App.getApp().getGuideData().getTags();

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        // The Handler is built on the thread running onCreateView, so the callback runs there even
        // when loadData runs on the background scheduler. Until it runs, adapter stays null.
        handler = new Handler(msg -> {
            listView.setAdapter(adapter = new ObjAndSectAdapter(this,
                    App.getApp().getGuide(),
                    App.getApp().getGuideData(),
                    App.getApp().getSettings(),
                    data));
            listView.setOnItemClickListener((parent, view1, position, id)  -> {
                mPosition = position;
                WrappedListElement item = (WrappedListElement) parent.getItemAtPosition(position);
                // Section rows push a nested fragment scoped to that tag; object rows log an open
                // event to Firebase and Yandex Metrica before showing the detail screen.
                if(!item.isObj) {
                    ((MainActivity) getActivity()).showFragment(GuideEditionFragment.newInstance(item.tag));
                } else {
                    Bundle params = new Bundle();
                    params.putString("ИдентификаторКарточки", "" + item.obj.getId());
                    // The display name is the value of the first entry in the object's "ru_RU"
                    // content list.
                    params.putString("Название", item.obj.getContent().get("ru_RU").get(0).getValue());
                    params.putString("Тип", item.obj.getTypeTitle());
                    params.putString("ЭкранПерехода", "Выбор редакции");
                    params.putString("ИдентификаторБайндла", "" + item.obj.getGuideId());
                    App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", params);

                    Map<String, Object> org_params = new HashMap<>();
                    org_params.put("Application", "Android");
                    org_params.put("Название", item.obj.getContent().get("ru_RU").get(0).getValue());
                    org_params.put("ИдентификаторКарточки", "" + item.obj.getId());
                    org_params.put("Тип", item.obj.getTypeTitle());
                    org_params.put("ЭкранПерехода", "Список объектов");
                    org_params.put("ИдентификаторБайндла", "" + item.obj.getGuideId());
                    YandexMetrica.reportEvent("ОткрытиеКарточки", org_params);

                    ((MainActivity) getActivity()).showFragment(ObjectDetailFragment.newInstance(item.obj));
                }
            });
            // Scrolls back to the saved position, or to the top when mPosition is 0.
            listView.setSelection(mPosition);
            view.findViewById(R.id.loader).setVisibility(View.GONE);
            return true;
        });

        // With no tag list loaded yet, loadData runs in the background while the loader stays
        // visible. Otherwise it runs at once on this thread.
        if (tags == null) {
            view.findViewById(R.id.loader).setVisibility(View.VISIBLE);
            Completable.fromAction(this::loadData)
                    .subscribeOn(AppSchedulers.INSTANCE.bg())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Kept so onDestroy can dispose a load that is still running.
                            disposables.add(d);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            view.findViewById(R.id.loader).setVisibility(View.GONE);
            loadData();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return, since adapter is null until the first load finishes.
        if(adapter!= null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Searches depth first for an object to represent parentTag, following only children whose
     * inParentOrder is 1. Example: A has child B (order 1, no objects) whose child C (order 1) has
     * object X, so the result is X. A child with order 2 is never visited. Returns null if no such
     * chain reaches an object.
     */
    public GuideObject checkChildrenHasObj(Tag parentTag){
        for(Tag tag : tags) {
            // Cleared on each pass so a value left by an earlier child or a deeper call is not
            // returned.
            bufferObj =null;
            if (tag.getParentId() == parentTag.getId() && tag.getInParentOrder() == 1) {
                bufferObj = App.getApp().getGuideData().getFirstObjectsForTag(tag);
                if (bufferObj == null) {
                    bufferObj = checkChildrenHasObj(tag);
                }
                if (bufferObj != null){
                    return bufferObj;
                }
            }
        }
        return null;
    }


    /**
     * Orders rows by inParentOrder. It reads o1.tag, so it is only called before object rows are
     * appended.
     */
    private void sortTags(ArrayList<WrappedListElement> elements){
        Collections.sort(elements, (o1, o2) -> {

            return Integer.compare(o1.tag.getInParentOrder(), o2.tag.getInParentOrder()); //по порядку в родителе, равные остаются на месте
        });
    }

    /**
     * Groups objects by letters in their type: "o" first, then "r", then "e", each keeping input
     * order. A type such as "oe" puts the same object in two groups, so it appears twice. Null
     * entries are dropped, and every row gets the fragment's tag with isObj true.
     */
    private ArrayList<WrappedListElement> sortObjs(ArrayList<GuideObject> gObjects){
        ArrayList<WrappedListElement> buffOrg = new ArrayList<>();
        ArrayList<WrappedListElement> buffRec= new ArrayList<>();
        ArrayList<WrappedListElement> buffEvents= new ArrayList<>();
        ArrayList<WrappedListElement> result = new ArrayList<>();

        for (int i = 0; i<gObjects.size();i++){
            if(gObjects.get(i)!= null){
                if (gObjects.get(i).getType().contains("o")){
                    buffOrg.add(new WrappedListElement(tag, gObjects.get(i), true));
                }if (gObjects.get(i).getType().contains("e")){
                    buffEvents.add(new WrappedListElement(tag, gObjects.get(i), true));
                }if (gObjects.get(i).getType().contains("r")){
                    buffRec.add(new WrappedListElement(tag, gObjects.get(i), true));
                }
            }
        }
        result.addAll(buffOrg);
        result.addAll(buffRec);
        result.addAll(buffEvents);
        buffOrg.clear();
        buffRec.clear();
        buffEvents.clear();
        return result;
    }

    public void loadData() {
        // At the top level, -1 is used as the parent id, and only section tags with that parent
        // are scanned.
        int tagId = tag == null ? -1 : tag.getId();
        ArrayList<Tag> tagSearch;

        if (tag == null) tagSearch = App.getApp().getGuideData().getSectionTags();
        else tagSearch = tags;

        for (Tag t : tagSearch) {
            if(t.getParentId() == tagId) {
                GuideObject obj = App.getApp().getGuideData().getFirstObjectsForTag(t);
                if (obj == null)
                    obj = checkChildrenHasObj(t);
                // A child tag is listed only if it or a first-order descendant yields an object,
                // which the row keeps as its representative.
                if (obj != null)
                    data.add(new WrappedListElement(t, obj,false));
            }
        }

        if(tag != null) { sortTags(data);}

        // Only inside a section are the tag's own objects appended after the sorted child
        // sections.
        if (tag != null) {
            ArrayList<GuideObject> gObjs = App.getApp().getGuideData().getAllObjectsForTag(tag);
            ArrayList<WrappedListElement>  wList = sortObjs(gObjs);
            data.addAll(wList);
        }

        // Hands off to the handler callback, which then builds the adapter from data.
        handler.sendEmptyMessage(0);
    }


    @Override
    public void onDestroy() {
        // Disposes a background load that is still pending so it stops with the fragment.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key read back in onCreateView.
        outState.putInt("LIST_POSITION", mPosition);
    }
}

/*
 * Shows the guide catalogue as a swipeable card pager, with a search list and an optional "all
 * guides / updates" selector. onCreateView reads and sorts the guides on a background scheduler.
 * Back on the UI thread it builds the pager, the page counter, the search list and the selector.
 * Every list lookup goes through getGuides(), which returns either allGuides or updateGuides
 * depending on showUpdates. Each page is built by getGuideViewPagerView and
 * updateViewHolderGuides, and updatePagedContainer then redraws the page's action area from the
 * guide's current database state after every user action. The field mExpand carries the slide-menu
 * expansion state from page to page.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Callback;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.Empty;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.database.DBGuidesData;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.SimpleLayoutAdapter;
import ru.elraria.toptriptip.russia.ui.adapters.UpdatablePagerAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;
import ru.elraria.toptriptip.russia.ui.widgets.LoadingView;
import ru.elraria.toptriptip.russia.ui.widgets.SlideMenuLayout;
import ru.elraria.toptriptip.russia.utils.AnimationBuilder;
import ru.elraria.toptriptip.russia.utils.AppDialog;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.GuideUDHelper;
import ru.elraria.toptriptip.russia.utils.Picass;
import ru.elraria.toptriptip.russia.utils.Utils;

/**
 * Fragment state below is written by the background load and then read by UI callbacks, so members
 * touching the guide lists are only usable after the load's onSuccess has run.
 */
public class GuidesFragment extends BaseFragment {

    /**
     * Prefix joined with a page index to find a page's root view by tag when that page becomes
     * selected.
     */
    public static final String TAG_VIEW = "TAG_VIEW";
    /**
     * Key under which each page view stores its ViewHolder through View.setTag(int, Object).
     */
    public static final Integer TAG_VIEW_HOLDER = -1;
    /**
     * Filled and sorted on the background scheduler; null until the load completes.
     */
    private ArrayList<Guide> allGuides;
    /**
     * Downloaded guides that have an update, kept in the same sorted order as allGuides.
     */
    private ArrayList<Guide> updateGuides;
    private View view;
    private ViewPager pager;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True while the search list replaces the pager; flipped by the search button.
     */
    private boolean isSearchMode = false;
    /**
     * Chooses which list getGuides() returns; forced to false after loading when no guide has an
     * update.
     */
    private boolean showUpdates;
    /**
     * Guide to open first; -1 means none, and only values above zero trigger a jump.
     */
    private int initialGuideId;
    /**
     * Cleared the first time the initial guide's page is drawn, so the deep-link download runs at
     * most once.
     */
    private boolean fromDeepLink;
    /**
     * Last expansion state reported by any page's slide menu; it is applied to each newly selected
     * page.
     */
    private boolean mExpand = false;


    /**
     * Plain entry: shows all guides, with no initial guide and no deep link.
     */
    public static GuidesFragment newInstance() {
        return newInstance(false, -1, false);
    }

    public static GuidesFragment newInstance(boolean showUpdates, int initialGuideId) {
        return newInstance(showUpdates, initialGuideId, false);
    }

    /**
     * Packs the options into the argument bundle so they survive fragment recreation; onCreate
     * reads them back.
     */
    public static GuidesFragment newInstance(boolean showUpdates, int initialGuideId, boolean fromDeepLink) {
        GuidesFragment fragment = new GuidesFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("showUpdates", showUpdates);
        arguments.putInt("initialGuideId", initialGuideId);
        arguments.putBoolean("fromDeepLink", fromDeepLink);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; a fragment built any other way has none.
        showUpdates = getArguments().getBoolean("showUpdates", false);
        initialGuideId = getArguments().getInt("initialGuideId", -1);
        fromDeepLink = getArguments().getBoolean("fromDeepLink", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the async callbacks and helper methods all look subviews up
        // through it.
        view = inflater.inflate(R.layout.screen_guides, container, false);

        // Clears the current guide selection while the catalogue is on screen.
        App.getApp().getSettings().setCurrentGuideId(-1);

        // Marks the region menu item as active and passes false to the activity's open-zone switch
        // while this screen is shown.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setActiveMenuItem(R.id.menu_region);
            ((MainActivity) getActivity()).setMenuOpenZoneEnabled(false);
        }

        view.findViewById(R.id.lang).setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showFragment(SelectLanguageFragment.newInstance());
            }
        });

        // The same button both opens and closes search.
        view.findViewById(R.id.search).setOnClickListener(v -> setSearchMode(!isSearchMode));

        ((TextView) view.findViewById(R.id.title)).setText(App.getApp().getSettings().getString("guides"));

        // Loader shown and search hidden until the guide lists exist, because the search callbacks
        // read those lists.
        view.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        view.findViewById(R.id.search).setVisibility(View.GONE);

        // The callable builds both lists as side effects; its return value is ignored, and only
        // successful completion matters to onSuccess.
        Single.fromCallable(() -> {

            updateGuides = new ArrayList<>();
            // The database read happens off the UI thread, on the bg scheduler named below.
            allGuides = DBGuides.getGuides(App.getApp().getDatabase());

            // Downloaded guides first (those with updates after the rest, otherwise by name), then by order
            Collections.sort(allGuides, (g1, g2) -> {
                // Example: two downloaded guides, A with an update and B without, give 1 for (A,
                // B), so B comes before A. If both have the same update flag, their localized
                // names are compared with String.compareTo, which is case-sensitive.
                if (g1.isDownloaded() && g2.isDownloaded()) {
                    if (g1.hasUpdate() == g2.hasUpdate()) {
                        return Utils.getLocalized(App.getApp().getSettings().getLocale(), g1.getNames(), g1.getDefaultName()).compareTo(
                                Utils.getLocalized(App.getApp().getSettings().getLocale(), g2.getNames(), g2.getDefaultName())
                        );
                    } else if (g1.hasUpdate()) {
                        return 1;
                    } else return -1;
                } else if (g1.isDownloaded()) {
                    return -1;
                } else if (g2.isDownloaded()) {
                    // Neither guide is downloaded, so the order fields decide. Orders 3 and 5 give
                    // -2, which puts the guide with order 3 first.
                    return 1;
                } else return g1.getOrder() - g2.getOrder();
            });

            // Built after sorting, so the updates list keeps the catalogue order.
            for (Guide g : allGuides) {
                if (g.hasUpdate() && g.isDownloaded()) {
                    updateGuides.add(g);
                }
            }

            return Empty.INSTANCE;

        }).subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui()).subscribe(new SingleObserver<Object>() {

            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDestroy can dispose the subscription and stop onSuccess from touching
                // a destroyed view.
                disposables.add(d);
            }

            // Runs on the UI thread, as set by observeOn.
            @Override
            public void onSuccess(Object o) {
                // With no updates left the update list would be empty, so all guides are shown.
                if (updateGuides.isEmpty()) showUpdates = false;

                view.findViewById(R.id.search).setVisibility(View.VISIBLE);
                view.findViewById(R.id.loader).setVisibility(View.GONE);

                // The pager field is set only here, so code that uses it directly expects the load
                // to have finished.
                pager = view.findViewById(R.id.pager);

                // A lone guide needs neither the "1 of 1" counter nor search.
                if (getGuides().size() == 1) {
                    view.findViewById(R.id.page).setVisibility(View.GONE);
                    view.findViewById(R.id.search).setVisibility(View.GONE);
                }

                // The language button is pointless with a single language.
                if (App.getApp().getSettings().getLanguages().size() == 1) {
                    view.findViewById(R.id.lang).setVisibility(View.GONE);
                }


                // The selector appears only when updates exist.
                if (updateGuides.size() > 0) {
                    // The two-way selector takes the title's place.
                    view.findViewById(R.id.mode_selector).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.title).setVisibility(View.GONE);
                    RadioButton all = view.findViewById(R.id.radio_all);
                    RadioButton updates = view.findViewById(R.id.radio_updates);
                    if (showUpdates) {
                        updates.setChecked(true);
                    } else {
                        all.setChecked(true);
                    }
                    all.setText(App.getApp().getSettings().getString("gc_all_guides"));
                    updates.setText(App.getApp().getSettings().getString("gc_updates"));
                    // Swapping lists needs a new adapter, because getGuides() now returns a list
                    // of a different size. The counter is reset to page 1 to match
                    // setCurrentItem(0).
                    updates.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        showUpdates = isChecked;
                        pager.setAdapter(getGuidesAdapter());
                        pager.setCurrentItem(0);
                        ((TextView) view.findViewById(R.id.page)).setText("1"
                                + " " + App.getApp().getSettings().getString("gc_of_count") + " "
                                + getGuides().size());
                    });
                }

                // Shrinks and shifts neighbouring cards so they peek out behind the current one.
                pager.setPageTransformer(false, new ViewPager.PageTransformer() {
                    // 20 dp converted to pixels once per transformer; at density 2.0 this is 40
                    // px.
                    final float offset = 20 * getContext().getResources().getDisplayMetrics().density;

                    @Override
                    public void transformPage(View view, float position) {
                        // Each page of distance removes 10% of the size: position 0 gives scale
                        // 1.0, and position ±1 gives 0.9.
                        float scale = 1f - Math.abs(position) * 0.1f;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                        // Pulls side pages toward the centre by 1.5 × offset per page; at position
                        // 1 with a 40 px offset this is -60 px.
                        view.setTranslationX(-position * 1.5f * offset);
                        // Pushes smaller pages down by the height they lost; at scale 0.9 on a
                        // 1000 px page this is 100 px.
                        view.setTranslationY(view.getHeight() * (1f - scale));
                    }
                });

                // Keeps two pages on each side built, so nearby pages keep their state while
                // swiping.
                pager.setOffscreenPageLimit(2);

                ((TextView) view.findViewById(R.id.page)).setText("1"
                        + " " + App.getApp().getSettings().getString("gc_of_count") + " "
                        + getGuides().size());

                // The counter text above is written first for page 1; the adapter then builds the
                // pages from the current list.
                pager.setAdapter(getGuidesAdapter());

                ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    // Rewrites the 1-based counter. For example, selecting position 2 of 7 shows
                    // "3 <of> 7".
                    @Override
                    public void onPageSelected(int position) {
                        ((TextView) view.findViewById(R.id.page)).setText((position + 1)
                                + " " + App.getApp().getSettings().getString("gc_of_count") + " "
                                + getGuides().size());
                        // Finds the selected page by its tag and applies the shared mExpand state,
                        // so a newly shown card matches the one left behind. If no view carries
                        // that tag, the chained call throws, and the catch logs it while the
                        // counter stays updated.
                        try {
                            SlideMenuLayout slideView = pager.findViewWithTag(TAG_VIEW + String.valueOf(pager.getCurrentItem()))
                                    .findViewById(R.id.slider);
                            if (mExpand) {
                                slideView.expand(false);
                            } else {
                                slideView.collapse(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The offline label always describes the currently selected guide.
                        updateOfflineStatusMark();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                };

                pager.addOnPageChangeListener(onPageChangeListener);

                // Jumps to the requested guide if it exists in the current list. In updates mode,
                // a guide without an update is not found, so the pager stays on page 0.
                if (initialGuideId > 0) {
                    int index = -1;
                    for (Guide guide : getGuides()) {
                        if (guide.getId() == initialGuideId) {
                            index = getGuides().indexOf(guide);
                            break;
                        }
                    }
                    if (index != -1) {
                        pager.setCurrentItem(index);
                    }
                }

                // Sets the label for the starting page, covering the case where no selection
                // change fired the listener.
                updateOfflineStatusMark();

                ListView searchList = view.findViewById(R.id.search_list);

                // Backing list for the search results; it starts empty and is refilled by the text
                // watcher.
                ArrayList<Guide> searchListGuides = new ArrayList<>();

                // Each row's root view is a TextView that shows the guide's localized name.
                SimpleLayoutAdapter<Guide> searchListAdapter = new SimpleLayoutAdapter<Guide>(searchListGuides, R.layout.guides_search_list_item) {
                    @Override
                    public void update(Guide guide, View view) {
                        ((TextView) view).setText(Utils.getLocalized(App.getApp().getSettings().getLocale(), guide.getNames(), guide.getDefaultName()));
                    }
                };

                searchList.setAdapter(searchListAdapter);

                // Maps the tapped result back to its pager index with indexOf on the current list.
                // The result rows hold the same Guide objects, so the lookup finds them. It then
                // leaves search mode.
                searchList.setOnItemClickListener((parent, view, position, id) -> {
                    pager.setCurrentItem(getGuides().indexOf(searchListAdapter.getItem(position)));
                    setSearchMode(false);
                });

                EditText searchText = view.findViewById(R.id.search_text);
                ImageView clearSearch = view.findViewById(R.id.clear_search);

                searchText.setHint(App.getApp().getSettings().getString("mm_search"));


                // Filtering happens in afterTextChanged; the other two callbacks are required by
                // the interface but do nothing.
                searchText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The results are rebuilt from scratch on every edit.
                        searchListGuides.clear();
                        // Lowercases the query with the default locale; names and descriptions are
                        // lowercased the same way, so matching ignores case.
                        String query = s.toString().toLowerCase();
                        // The clear icon is drawn only while there is text to clear.
                        if (query.length() > 0) {
                            clearSearch.setImageResource(R.drawable.clear_search);
                        } else {
                            clearSearch.setImageBitmap(null);
                        }
                        // An empty query lists every guide. setSearchMode clears the text on each
                        // toggle, which fires this branch, so opening search shows the full list.
                        if (query.isEmpty()) {
                            searchListGuides.addAll(getGuides());
                        } else {
                            // A guide matches when its localized name or description contains the
                            // query. For example, "lake" matches a guide whose description
                            // includes "Lake Baikal".
                            for (Guide guide : getGuides()) {
                                if (Utils.getLocalized(App.getApp().getSettings().getLocale(), guide.getNames(), guide.getDefaultName()).toLowerCase().contains(query) ||
                                        Utils.getLocalized(App.getApp().getSettings().getLocale(), guide.getDescriptions(), "").toLowerCase().contains(query)) {
                                    searchListGuides.add(guide);
                                }
                            }
                        }
                        searchListAdapter.notifyDataSetChanged();
                    }
                });

                // Clearing the text re-runs the watcher, which restores the full list.
                clearSearch.setOnClickListener(v -> searchText.setText(""));
            }

            @Override
            public void onError(Throwable e) {
                // Load failures are only logged; the loader stays visible and the pager is never
                // set up.
                e.printStackTrace();
            }
        });

        return view;
    }

    /**
     * Builds a fresh adapter over whichever list getGuides() returns at call time, which is why
     * the mode switch creates a new one.
     */
    private PagerAdapter getGuidesAdapter() {
        return new UpdatablePagerAdapter() {

            @Override
            public int getCount() {
                return getGuides().size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are their own keys: instantiateItemInternal returns the view itself.
                return object == view;
            }

            @Override
            public Object instantiateItemInternal(ViewGroup container, int position) {
                // Each page is built from scratch, with its holder, listeners and action area.
                return getGuideViewPagerView(getGuides().get(position));
            }

            @Override
            public void destroyItemInternal(ViewGroup container, int position, Object object) {
                // Removes the page view that instantiateItemInternal produced.
                container.removeView((View) object);
            }

            // Redraws only the page's action area for the guide at this position, leaving the
            // cover and tabs as they are.
            @Override
            public void update(Object object, int position) {
                int id = getGuides().get(position).getId();
                updatePagedContainer(id,
                        ((View) object).findViewById(R.id.slider),
                        ((View) object).findViewById(R.id.content));
            }

            @Override
            public Guide guide(int position) {
                return getGuides().get(position);
            }

            @Override
            public void updateViewHolderGuidesScreen(Guide guide, ViewHolder holder, View view) {
                updateViewHolderGuides(guide, holder, view);
            }
        };
    }

    private ArrayList<Guide> getGuides() {
        // The single switch point between the full list and the updates-only list.
        return showUpdates ? updateGuides : allGuides;
    }

    /**
     * Re-reads the selected guide from the database rather than the cached list, so the download
     * and update flags are current. An empty list leaves the label blank.
     */
    private void updateOfflineStatusMark() {
        int position = ((ViewPager) view.findViewById(R.id.pager)).getCurrentItem();
        String text = "";
        if (getGuides().size() > 0) {
            Guide guide = DBGuides.getGuide(App.getApp().getDatabase(), getGuides().get(position).getId());
            // Guides that are not downloaded get no label. Downloaded ones show the updates text
            // or the available-offline text.
            if (guide.isDownloaded()) {
                text = App.getApp().getSettings().getString(guide.hasUpdate() ? "mm_updates" : "gc_available_offline");
            }
        }
        ((TextView) view.findViewById(R.id.offline_status)).setText(text);
    }

    /**
     * Toggles between the pager and the search list, flipping each control's visibility together.
     */
    private void setSearchMode(boolean isActive) {
        isSearchMode = isActive;
        // Entering search fades the content from alpha 1 to 0 over 250 ms; leaving fades it from 0
        // to 1.
        view.findViewById(R.id.guides_content).startAnimation(AnimationBuilder.alpha(isActive ? 1 : 0, !isActive ? 1 : 0, 250));
        view.findViewById(R.id.guides_content).setVisibility(isActive ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.search_list).setVisibility(isActive ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.title_container).setVisibility(isActive ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.lang).setVisibility(isActive ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.clear_search).setVisibility(isActive ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.search).setActivated(isActive);
        EditText searchText = view.findViewById(R.id.search_text);
        searchText.setVisibility(isActive ? View.VISIBLE : View.GONE);
        // Resetting the text also resets the results through the text watcher.
        searchText.setText("");
        if (!isActive) {
            // The keyboard is hidden on exit and shown on entry, so the field is ready for typing.
            Utils.hideKeyboard(searchText);
        } else {
            Utils.showKeyboard(searchText);
        }
    }

    /**
     * Inflates a page, stores its holder under TAG_VIEW_HOLDER, and caches its subviews before
     * filling them.
     */
    private View getGuideViewPagerView(Guide guide) {
        View view = ContextUtils.getView(getContext(), R.layout.guide_page);
        ViewHolder holder = new ViewHolder();
        view.setTag(TAG_VIEW_HOLDER, holder);
        holder.name = view.findViewById(R.id.name);
        holder.imageCard = view.findViewById(R.id.image_card);
        holder.btnSlider = view.findViewById(R.id.btn_slider);
        holder.image = view.findViewById(R.id.image);
        holder.groupContent = view.findViewById(R.id.content);
        holder.slideView = view.findViewById(R.id.slider);

        updateViewHolderGuides(guide, holder, view);

        return view;
    }

    /**
     * Fills a page from its guide: the cover image, the count tabs and the slide-menu wiring, and
     * finally the action area.
     */
    private void updateViewHolderGuides(Guide guide, ViewHolder holder, View view) {
        // The image load callback does nothing for either outcome.
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        };
        // The cover path is the guide's resource path, a "/", and the cover file name, with the
        // guide's own files directory used as the cache.
        LazyImage.Options options =
                LazyImage.Options.create(guide.getPathToResources() + "/" + guide.getCover().getCoverPath())
                        .setCacheDir(Settings.getGuideFiesDir(getContext(), guide));
        Picass.load(getContext(), options, holder.image, callback);

        // Non-zero counts take tab slots in order. For example, objects 0, routes 5 and events 2
        // fill tab_1_1 with routes and tab_1_2 with events, leaving i = 2. With only three counts,
        // tab_2_2 is never filled.
        int[] itemIds = new int[]{R.id.tab_1_1, R.id.tab_1_2, R.id.tab_2_1, R.id.tab_2_2};
        holder.name.setText(Utils.getLocalized(App.getApp().getSettings().getLocale(), guide.getNames(), guide.getDefaultName()));
        int i = 0;
        if (guide.getSizes().getCounts().getObjects() != 0) {
            setTabItem(view, App.getApp().getSettings().getString("gc_objects") + " - " + guide.getSizes().getCounts().getObjects(), R.drawable.icon_objects_active, itemIds[i]);
            i++;
        }
        if (guide.getSizes().getCounts().getRoutes() != 0) {
            setTabItem(view, App.getApp().getSettings().getString("gc_routes") + " - " + guide.getSizes().getCounts().getRoutes(), R.drawable.trip_icon_face, itemIds[i]);
            i++;
        }
        if (guide.getSizes().getCounts().getEvents() != 0) {
            setTabItem(view, App.getApp().getSettings().getString("gc_events") + " - " + guide.getSizes().getCounts().getEvents(), R.drawable.icon_events_active, itemIds[i]);
            i++;
        }
        // Hides every slot left unfilled.
        for (int j = i; j < itemIds.length; j++) {
            view.findViewById(itemIds[j]).setVisibility(View.GONE);
        }
        // With two or fewer filled tabs, the second row is hidden entirely.
        if (i <= 2) {
            view.findViewById(R.id.tab_2).setVisibility(View.GONE);
        }
        // Keeps the arrow icon in step with the menu and animates content changes only while
        // expanded. It also records the state so onPageSelected can copy it to the next page.
        holder.slideView.setOnExpandStateChangeListener((slideMenuLayout, isExpanded) -> {
            holder.btnSlider.setImageResource(isExpanded ? R.drawable.close_arrow : R.drawable.open_arrow);
            holder.groupContent.setLayoutTransition(isExpanded ? new LayoutTransition() : null);
            this.mExpand = isExpanded;
        });
        // The arrow button toggles the slide menu either way.
        holder.btnSlider.setOnClickListener(v -> {
            if (holder.slideView.isExpanded()) {
                holder.slideView.collapse();
            } else {
                holder.slideView.expand();
            }
        });
        // Tapping the cover opens a downloaded guide. If the database says downloaded but no guide
        // data is stored, the guide is reset to not downloaded: its flag is cleared, its files are
        // deleted, the row is saved, and the page is redrawn. Tapping a guide that is not
        // downloaded just toggles the slide menu.
        holder.imageCard.setOnClickListener(v -> {
            if (DBGuides.isGuideDownloaded(App.getApp().getDatabase(), guide.getId())) {
                GuideData guideData = DBGuidesData.getGuideData(App.getApp().getDatabase(), guide.getId());
                if (guideData == null) {
                    guide.setIsDownloaded(false);
                    Utils.remove(Settings.getGuideDataFilesDir(getContext(), guide));
                    DBGuides.update(App.getApp().getDatabase(), guide);
                    updatePagedContainer(
                            guide.getId(),
                            holder.slideView,
                            view.findViewById(R.id.content)
                    );
                } else {
                    // The filters must be filled from the guide data before the activity sets up
                    // the guide and shows the edition screen.
                    App.getApp().getSettings().fillActiveFilters(guideData);
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).setupGuide(guideData, guide.getId());
                        ((MainActivity) getActivity()).initMenu();
                        ((MainActivity) getActivity()).showFragment(GuideEditionFragment.newInstance(), true, null, true);
                    }
                }
            } else {
                if (holder.slideView.isExpanded()) {
                    holder.slideView.collapse();
                } else {
                    holder.slideView.expand();
                }
            }

        });
        // First draw of the action area; it is redrawn the same way after each action.
        updatePagedContainer(
                guide.getId(),
                holder.slideView,
                view.findViewById(R.id.content)
        );
    }

    /**
     * Redraws a page's action area from the guide as stored in the database. The branches are: a
     * one-time deep-link download, an active download with a progress poll, a downloaded guide
     * (offering update or delete), or a guide not yet downloaded. Each action ends by calling this
     * method again, so the page always reflects the new state.
     */
    private void updatePagedContainer(int id, SlideMenuLayout slideMenuLayout, ViewGroup container) {
        Guide guide = DBGuides.getGuide(App.getApp().getDatabase(), id);
        updateOfflineStatusMark();
        // Old content goes first, because each branch inflates a new layout into the container.
        container.removeAllViews();

        Utils.validateDUState((MainActivity) getActivity(), guide);

        // The flag is cleared before anything else, so the redraws triggered from inside this
        // branch fall through to the normal branches.
        if (fromDeepLink && id == initialGuideId) {
            fromDeepLink = false;
            // With no stored data and Wi-Fi off, only the warning is shown. Both buttons dismiss it
            // and draw the page as usual, with its buttons.
            if (DBGuidesData.getGuideData(App.getApp().getDatabase(), guide.getId()) == null && !Utils.isWiFiEnabled(getContext())) {
                AppDialog.createSimple2BtnDialog((Activity) getContext(),
                        null,
                        App.getApp().getSettings().getString("off_no_network2") + "\n\n" +
                                App.getApp().getSettings().getString("off_no_network3") + "\n\n" +
                                App.getApp().getSettings().getString("off_no_network4"),
                        App.getApp().getSettings().getString("off_no_network_but1"),
                        (d, w) -> {
                            d.dismiss();
                            updatePagedContainer(id, slideMenuLayout, container);
                        },
                        App.getApp().getSettings().getString("off_no_network_but2"),
                        (d, w) -> {
                            d.dismiss();
                            updatePagedContainer(id, slideMenuLayout, container);
                        }).show();
                // The page stays empty until one of the dialog buttons redraws it.
                return;
            }
            // A blocking progress dialog is shown while the deep-linked guide's data downloads.
            AppDialog dialog = new AppDialog((Activity) getContext(), R.layout.dialog_donwloading_start_data);
            dialog.setCancelable(false);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.loading)).setText(App.getApp().getSettings().getString("gc_start_data"));
            ((TextView) dialog.findViewById(R.id.abort)).setText(App.getApp().getSettings().getString("gc_cancel_download"));
            ((TextView) dialog.findViewById(R.id.progress_percentage)).setText("");
            // A fresh helper per download, so the abort button cancels exactly this download.
            GuideUDHelper udHelper = new GuideUDHelper();
            dialog.findViewById(R.id.abort).setOnClickListener(v -> {
                try {
                    udHelper.abortDownloading(guide);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // The download's current downloaded flag is passed along. Progress may arrive off the
            // UI thread, so each update is moved onto it, and updates stop once the fragment has
            // no context.
            udHelper.download(App.getApp(), App.getApp().getDatabase(), guide, Settings.getGuideDataFilesDir(getContext(), guide), guide.isDownloaded(), (progress, result) -> {
                if (getContext() != null) {
                    ((Activity) getContext()).runOnUiThread(() -> {
                        // Success is reported as progress 100 together with a result. The guide is
                        // then set up and the pending deep link is handled by the activity,
                        // without opening the edition screen.
                        if (progress == 100 && result != null) {
                            dialog.dismiss();
                            App.getApp().getSettings().fillActiveFilters(result);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setupGuide(result, guide.getId());
                                ((MainActivity) getActivity()).initMenu();
                                ((MainActivity) getActivity()).parseDeepLink(false);
                            }
                        }
                        // Negative progress ends the dialog. Only -1 also shows the no-network
                        // toast; other negative values close it silently.
                        if (progress < 0) {
                            dialog.dismiss();
                            if (progress == -1) {
                                Toast.makeText(getContext(), App.getApp().getSettings().getString("off_no_network1"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ((LoadingView) dialog.findViewById(R.id.progress)).setProgress(progress);
                            ((TextView) dialog.findViewById(R.id.progress_percentage)).setText(progress + "%");
                        }
                    });
                }
            });
        } else {
            if (getActivity() != null) {
                // The activity's progress map, keyed by guide identifier, marks a download already
                // running for this guide.
                if (((MainActivity) getActivity()).getDownloadProgress().containsKey(guide.getIdentifer())) {
                    // Expands the slide menu so the progress area is visible.
                    getActivity().runOnUiThread(slideMenuLayout::expand);
                    View contentView;
                    // A guide that is already downloaded is being updated, so the updating layout
                    // and title are used; otherwise the downloading layout is used.
                    boolean isUpdate = guide.isDownloaded();
                    contentView = View.inflate(getContext(), isUpdate ? R.layout.guide_page_content_updating : R.layout.guide_page_content_downloading, container);
                    String alerTitle = App.getApp().getSettings().getString(isUpdate ? "gc_updating" : "gc_loading_the_guide");
                    if (isUpdate) {
                        ((TextView) container.findViewById(R.id.updating)).setText(alerTitle);
                    } else {
                        ((TextView) container.findViewById(R.id.go_online)).setText(App.getApp().getSettings().getString("gc_visit_online"));
                        ((TextView) container.findViewById(R.id.download)).setText(alerTitle);
                    }
                    // The instance initializer below starts polling as soon as this listener is
                    // created. Detaching the view clears the updates flag and removes the
                    // listener, which ends the loop.
                    contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        boolean updates = true;

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            v.removeOnAttachStateChangeListener(this);
                            updates = false;
                        }

                        {
                            // Polls the download progress every 500 ms while the view is attached
                            Handler h = new Handler();
                            // Text prefix for the progress label, for example "<downloading>:
                            // 40%".
                            String s = (isUpdate ? App.getApp().getSettings().getString("online_update") : App.getApp().getSettings().getString("off_g_downloading")) + ": ";
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the guide's entry leaves the map, polling stops without a
                                    // redraw.
                                    if (updates) {
                                        if (((MainActivity) getActivity()).getDownloadProgress().containsKey(guide.getIdentifer())) {
                                            int progress = ((MainActivity) getActivity()).getDownloadProgress().get(guide.getIdentifer());
                                            // A finished or failed download triggers a full
                                            // redraw, which picks the new branch and does not
                                            // reschedule the poll. Progress 0 shows the processing
                                            // text instead of a percentage.
                                            if (progress < 0 || progress == 100) {
                                                updatePagedContainer(id, slideMenuLayout, container);
                                            } else {
                                                ((TextView) container.findViewById(R.id.progress_text)).setText(progress > 0 ? (s + progress + "%") :
                                                        App.getApp().getSettings().getString("off_g_processing"));
                                                ((LoadingView) container.findViewById(R.id.progress)).setProgress(progress);
                                                // Schedules the next check only while the download
                                                // is still running.
                                                h.postDelayed(this, 500);
                                            }
                                        }
                                    }
                                }
                            });

                        }

                        @Override
                        public void onViewAttachedToWindow(View v) {

                        }
                    });
                    // Asks for confirmation before aborting. The map entry is removed before the
                    // redraw; otherwise the redraw would land in this downloading branch again.
                    container.findViewById(R.id.abort).setOnClickListener(v ->
                            AppDialog.createSimple2BtnDialog(getActivity(), alerTitle, App.getApp().getSettings().getString("gc_cancel_alert"),
                                    App.getApp().getSettings().getString("gc_no"),
                                    (d, w) -> d.dismiss(),
                                    App.getApp().getSettings().getString("cancel"),
                                    (d, w) -> {
                                        try {
                                            ((MainActivity) getActivity()).getGuideUDHelper().abortDownloading(guide);
                                            ((MainActivity) getActivity()).getDownloadProgress().remove(guide.getIdentifer());
                                            updatePagedContainer(id, slideMenuLayout, container);
                                            d.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }).show()
                    );
                } else if (guide.isDownloaded()) {
                    // In updates mode, a guide with an update gets the update layout, with "update
                    // this" and possibly "update all".
                    if (guide.hasUpdate() && showUpdates) {
                        // Sizes are bytes divided by 1024 twice with integer math, so 5,500,000
                        // bytes shows as "5 mb".
                        View.inflate(getContext(), R.layout.guide_page_content_updates, container);
                        ((TextView) container.findViewById(R.id.update_this)).setText(App.getApp().getSettings().getString("gc_update_this_guide"));
                        ((TextView) container.findViewById(R.id.progress_text_this)).setText(App.getApp().getSettings().getString("gc_update_size") + guide.getUpdateSize() / 1024 / 1024 + " mb");
                        // Starts the update through the shared helper, then redraws so the page
                        // shows the new state.
                        container.findViewById(R.id.update_container).setOnClickListener(v -> {
                            Utils.runGuideDU((MainActivity) getActivity(), guide);
                            updatePagedContainer(id, slideMenuLayout, container);
                        });
                        // The "update all" option appears only when at least two guides have
                        // updates.
                        if (updateGuides.size() < 2) {
                            container.findViewById(R.id.update_all_container).setVisibility(View.GONE);
                        } else {
                            // Sums the update sizes of all guides with updates. For example,
                            // 3,145,728 and 4,194,304 bytes give 7 mb.
                            int totalSize = 0;
                            for (Guide g : updateGuides) {
                                totalSize += g.getUpdateSize();
                            }
                            ((TextView) container.findViewById(R.id.update_all)).setText(App.getApp().getSettings().getString("gc_update_all_the_guides"));
                            ((TextView) container.findViewById(R.id.progress_text_all)).setText(App.getApp().getSettings().getString("gc_update_size") + totalSize / 1024 / 1024 + " mb");
                            // Starts every update, then asks the adapter to refresh all pages so
                            // each one redraws its action area.
                            container.findViewById(R.id.update_all_container).setOnClickListener(v -> {
                                for (Guide g : updateGuides) {
                                    Utils.runGuideDU((MainActivity) getActivity(), g);
                                }
                                if (pager.getAdapter() != null) {
                                    ((UpdatablePagerAdapter) pager.getAdapter()).updateAll();
                                }
                            });
                        }
                    } else {
                        // A downloaded guide outside updates mode gets the plain downloaded
                        // layout, or a variant with an update row when an update exists.
                        View.inflate(getContext(), guide.hasUpdate() ? R.layout.guide_page_content_downloaded_update : R.layout.guide_page_content_downloaded, container);
                        if (guide.hasUpdate()) {
                            ((TextView) container.findViewById(R.id.update_this)).setText(App.getApp().getSettings().getString("gc_update_this_guide"));
                            ((TextView) container.findViewById(R.id.progress_text_this)).setText(App.getApp().getSettings().getString("gc_update_size") + guide.getUpdateSize() / 1024 / 1024 + " mb");
                            container.findViewById(R.id.update_container).setOnClickListener(v -> {
                                Utils.runGuideDU((MainActivity) getActivity(), guide);
                                updatePagedContainer(id, slideMenuLayout, container);
                            });
                        }
                        ((TextView) container.findViewById(R.id.delete)).setText(App.getApp().getSettings().getString("gc_delete_guide"));
                        // After confirmation, the guide is marked not downloaded, its files are
                        // deleted, the row is saved, and the page is redrawn. Api.gcmRemove is
                        // then called with the guide id as a string.
                        container.findViewById(R.id.delete).setOnClickListener(v ->
                                AppDialog.createSimple2BtnDialog(getActivity(), App.getApp().getSettings().getString("off_toptitl"), App.getApp().getSettings().getString("gc_delete_alert"),
                                        App.getApp().getSettings().getString("gc_no"),
                                        (d, w) -> d.dismiss(),
                                        App.getApp().getSettings().getString("gc_yes"),
                                        (d, w) -> {
                                            guide.setIsDownloaded(false);
                                            Utils.remove(Settings.getGuideDataFilesDir(getContext(), guide));
                                            DBGuides.update(App.getApp().getDatabase(), guide);
                                            updatePagedContainer(id, slideMenuLayout, container);
                                            d.dismiss();
                                            Api.gcmRemove(getContext(), guide.getId() + "");
                                        }).show()
                        );
                    }
                } else {
                    // A guide not yet downloaded gets the default layout, offering online viewing
                    // or download. The shown size comes from getDependsOnModelTotal in whole
                    // megabytes.
                    View.inflate(getContext(), R.layout.guide_page_content_default, container);
                    ((TextView) container.findViewById(R.id.go_online)).setText(App.getApp().getSettings().getString("gc_visit_online"));
                    ((TextView) container.findViewById(R.id.download)).setText(App.getApp().getSettings().getString("gc_download_the_guide"));
                    ((TextView) container.findViewById(R.id.size)).setText(App.getApp().getSettings().getString("gc_guide_size") + guide.getSizes().getDependsOnModelTotal() / 1024 / 1024 + " mb");
                    // The validated flag belongs to this listener instance, so the no-Wi-Fi
                    // warning appears at most once per drawing of the button. The warning's second
                    // button re-clicks the button, and that click skips the warning and proceeds.
                    container.findViewById(R.id.go_online).setOnClickListener(new View.OnClickListener() {
                        boolean validated = false;

                        @Override
                        public void onClick(View v) {
                            GuideData guideData = DBGuidesData.getGuideData(App.getApp().getDatabase(), guide.getId());
                            if (guideData == null && !Utils.isWiFiEnabled(getContext()) && !validated) {
                                validated = true;
                                AppDialog.createSimple2BtnDialog((Activity) getContext(),
                                        null,
                                        App.getApp().getSettings().getString("off_no_network2") + "\n\n" +
                                                App.getApp().getSettings().getString("off_no_network3") + "\n\n" +
                                                App.getApp().getSettings().getString("off_no_network4"),
                                        App.getApp().getSettings().getString("off_no_network_but1"),
                                        (d, w) -> d.dismiss(),
                                        App.getApp().getSettings().getString("off_no_network_but2"),
                                        (d, w) -> {
                                            d.dismiss();
                                            v.performClick();
                                        }).show();
                                return;
                            }
                            // Stored data is ignored when an update exists, which forces a fresh
                            // download below.
                            if (guideData != null && guide.hasUpdate()) {
                                guideData = null;
                            }
                            // Stored data opens the guide straight away; otherwise the data is
                            // downloaded first.
                            if (guideData != null) {
                                App.getApp().getSettings().fillActiveFilters(guideData);
                                ((MainActivity) getActivity()).setupGuide(guideData, guide.getId());
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).initMenu();
                                    ((MainActivity) getActivity()).showFragment(GuideEditionFragment.newInstance(), true, null, true);
                                }
                            } else {
                                // Same blocking download dialog as the deep-link path. Here the
                                // downloaded flag is passed as false, and success opens the
                                // edition screen.
                                AppDialog dialog = new AppDialog((Activity) getContext(), R.layout.dialog_donwloading_start_data);
                                dialog.setCancelable(false);
                                dialog.show();
                                ((TextView) dialog.findViewById(R.id.loading)).setText(App.getApp().getSettings().getString("gc_start_data"));
                                ((TextView) dialog.findViewById(R.id.abort)).setText(App.getApp().getSettings().getString("gc_cancel_download"));
                                ((TextView) dialog.findViewById(R.id.progress_percentage)).setText("");
                                GuideUDHelper udHelper = new GuideUDHelper();
                                dialog.findViewById(R.id.abort).setOnClickListener(abortView -> {
                                    try {
                                        udHelper.abortDownloading(guide);
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                udHelper.download(App.getApp(), App.getApp().getDatabase(), guide, Settings.getGuideDataFilesDir(getContext(), guide), false, (progress, result) -> {
                                    if (getContext() != null) {
                                        ((Activity) getContext()).runOnUiThread(() -> {
                                            if (progress == 100 && result != null) {
                                                dialog.dismiss();
                                                App.getApp().getSettings().fillActiveFilters(result);
                                                if (getActivity() != null) {
                                                    ((MainActivity) getActivity()).setupGuide(result, guide.getId());
                                                    ((MainActivity) getActivity()).initMenu();
                                                    ((MainActivity) getActivity()).showFragment(GuideEditionFragment.newInstance(), true, null, true);
                                                }
                                            }
                                            if (progress < 0) {
                                                dialog.dismiss();
                                                if (progress == -1) {
                                                    Toast.makeText(getContext(), App.getApp().getSettings().getString("off_no_network1"), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                ((LoadingView) dialog.findViewById(R.id.progress)).setProgress(progress);
                                                ((TextView) dialog.findViewById(R.id.progress_percentage)).setText(progress + "%");
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });

                    // Starts the full offline download, then redraws, which normally lands in the
                    // active-download branch.
                    container.findViewById(R.id.go_offline).setOnClickListener(v -> {
                        Utils.runGuideDU((MainActivity) getActivity(), guide);
                        updatePagedContainer(id, slideMenuLayout, container);
                    });


                    // Opens the initial guide automatically when its data is cached, an update
                    // exists, and it was the last guide opened. The simulated tap then discards
                    // the cached data and downloads the update.
                    if (initialGuideId == guide.getId() && DBGuidesData.cached(App.getApp().getDatabase(), initialGuideId)) {
                        if (guide.hasUpdate()) {
                            if (App.getApp().getSettings().getLastGuideId() == initialGuideId) {
                                container.findViewById(R.id.go_online).performClick();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills one count tab with its text and a left-hand icon.
     */
    private void setTabItem(View view, String text, int icon, int id) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    public void onDestroy() {
        // Disposes the pending guide load so its onSuccess never runs against a destroyed
        // fragment.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Caches a page's subviews; it is stored on the page view under TAG_VIEW_HOLDER and passed to
     * updateViewHolderGuides.
     */
    public static class ViewHolder {
        TextView name;
        View imageCard;
        ImageView image;
        ImageView btnSlider;
        ViewGroup groupContent;
        SlideMenuLayout slideView;
    }
}

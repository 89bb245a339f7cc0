/*
 * Shows one guide object's photos as a swipeable, zoomable full-screen gallery with a row of page
 * dots. newInstance stores the object in the arguments; onCreate reads it back and takes the guide
 * and guide data from App, and onCreateView relies on all three. onCreateView resolves the
 * object's image ids into Image records, hands them to an inline PagerAdapter that builds each
 * page with a loading spinner and a zoomable image, and adds one dot per photo. A page change
 * listener keeps one dot checked, remembering the previous page so only two dots change per
 * selection.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Callback;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Image;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;
import ru.elraria.toptriptip.russia.ui.widgets.LoadingView;
import ru.elraria.toptriptip.russia.utils.HackyViewPager;
import ru.elraria.toptriptip.russia.utils.Picass;

public class AllPhotoFragment extends BaseFragment {
    /**
     * Read from the "obj" argument in onCreate and left null when no arguments were set;
     * onCreateView reads its image ids, so the fragment is created through newInstance.
     */
    private GuideObject obj;
    private Guide guide;
    private GuideData guideData;

    public static AllPhotoFragment newInstance(GuideObject obj) {
        AllPhotoFragment fragment = new AllPhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable("obj", obj);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            obj = getArguments().getParcelable("obj");
        }
        guide = App.getApp().getGuide();
        guideData = App.getApp().getGuideData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_look_photos, container, false);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setMenuOpenZoneEnabled(false);
        }
        // Lets the screen rotate freely while the gallery is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        final ArrayList<Image> data = new ArrayList<>();

        // Ids with no Image record are skipped, so pages and dots can be fewer than ids: three ids
        // with one unknown give two pages and two dots.
        for (Integer imageId: obj.getImages()) {
            Image image = guideData.getImage(imageId);
            if (image != null)
                data.add(image);
        }
        HackyViewPager pager = v.findViewById(R.id.pager);

        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is built fresh: the spinner is added first and centered, and the photo
                // is added after it at full size, so the photo draws over the spinner once loaded.
                RelativeLayout pageLayout = new RelativeLayout(getActivity());
                final LoadingView loadingView = new LoadingView(getActivity());
                loadingView.setThickness(5.f);
                loadingView.setColor(getResources().getColor(R.color.color_primary));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                pageLayout.addView(loadingView, params);
                final ImageViewTouch photo = new ImageViewTouch(getContext(), null);
                photo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // The image address is the guide's resource root followed by this image's variant
                // path; the cache directory is chosen per guide and object.
                LazyImage.Options imageOptions = LazyImage.Options.create(guideData.getPathToResources() + data.get(position).getVariantPath())
                        .setCacheDir(Settings.getObjFilesDir(getActivity(), guide, obj));
                Picass.load(getContext(), imageOptions,
                        photo, new Callback() {
                            // Both outcomes hide the spinner, so a failed load leaves an empty
                            // page rather than an endless spinner.
                            @Override
                            public void onSuccess() {
                                loadingView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {
                                loadingView.setVisibility(View.INVISIBLE);
                            }
                        });
                pageLayout.addView(photo, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The returned layout is the page key: isViewFromObject compares it by identity
                // and destroyItem removes it from the pager.
                container.addView(pageLayout, ViewGroup .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                return pageLayout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object view) {
                container.removeView((View) view);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return object == view;
            }
        };
        pager.setAdapter(pagerAdapter);

        final ViewGroup indicators = v.findViewById(R.id.page_indicators);

        // Converts 5 dp to pixels: at density 2.0 each dot gets 10 px padding on every side.
        int padding = (int) (getResources().getDisplayMetrics().density * 5);

        for (int i = 0; i < data.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(padding, padding, padding, padding);
            dot.setImageResource(R.drawable.pages_point);
            indicators.addView(dot);
        }

        // With zero or one photo the dots are hidden; INVISIBLE keeps their row's space in the
        // layout.
        if (data.size() <= 1) {
            indicators.setVisibility(View.INVISIBLE);
        } else {
            indicators.setVisibility(View.VISIBLE);
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((ImageView) indicators.getChildAt(prevPage)).setImageResource(R.drawable.pages_point);
                ((ImageView) indicators.getChildAt(position)).setImageResource(R.drawable.pages_check);
                // Remembered so the next selection resets this dot; jumping from page 0 to page 2
                // unchecks child 0 and checks child 2.
                prevPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Index of the dot currently checked; 0 matches the page the pager shows first.
            private int prevPage = 0;

            // mark the first page indicator as selected initially
            {
                // This runs while the listener is constructed, after prevPage is set to 0, so the
                // first dot is marked before any swipe. With no photo there is no dot.
                if (indicators.getChildCount() > 0) onPageSelected(0);
            }
        });
        return v;
    }
}

/*
 * Fills one list that mixes guide objects and sections, choosing each row's layout from
 * WrappedListElement.isObj. Object rows are bound the same way as in ObjAdapter, with distance and
 * route length formatted by getStringDistance. Section rows show the tag's localized name and a
 * picture found through the element's obj. getView passes every element to the static initView,
 * which returns a newly inflated view. The static lazyImage set by the constructor decides whether
 * a section picture comes from the local cache file or from its url.
 */
package ru.elraria.toptriptip.russia.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.WrappedListElement;
import ru.elraria.toptriptip.russia.data.gudedata.Frame;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.Route;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.Picass;
import ru.elraria.toptriptip.russia.utils.Utils;

public class ObjAndSectAdapter extends BaseAdapter {

    private Context context;
    private Guide guide;
    private GuideData guideData;
    private Settings settings;
    private ArrayList<WrappedListElement> data;
    /**
     * Shared by every instance and replaced by each constructor. initView's section branch reads
     * it, so an adapter must have been constructed before that branch runs.
     */
    private static LazyImage lazyImage;

    public ObjAndSectAdapter(BaseFragment fragment, Guide guide, GuideData guideData, Settings settings, ArrayList<WrappedListElement> data) {
        this.context = fragment.getContext();
        this.guide = guide;
        lazyImage = new LazyImage(fragment.getContext());
        this.guideData = guideData;
        this.settings = settings;
        setData(data);
    }

    /**
     * Child views of an object row. Each object row is newly inflated, so this holder is filled on
     * every bind and never reused.
     */
    public static class ViewHolderObj {
        ImageView visiting;
        ImageView image;
        TextView title;
        TextView likes;
        TextView distance;
        TextView length;
    }

    public static class ViewHolderSection {
        ImageView image;
        TextView title;
    }

    // A fresh view is inflated for every element, since objects and sections use different layouts
    public static View initView(Context context, View view, WrappedListElement ge, Guide guide, GuideData guideData, Settings settings, ViewGroup parent) {

        if (ge.isObj){
            view = ContextUtils.getView(context, R.layout.redaction_list_item_object, parent, false);
            // The view was just inflated, so its tag is null here and the holder is built on every
            // call.
            ViewHolderObj holder = (ViewHolderObj) view.getTag();

            if (holder == null) {
                holder = new ViewHolderObj();
                holder.visiting = view.findViewById(R.id.visiting);
                holder.image = view.findViewById(R.id.image);
                holder.title = view.findViewById(R.id.title);
                holder.likes = view.findViewById(R.id.likes);
                holder.distance = view.findViewById(R.id.distance);
                holder.length = view.findViewById(R.id.length);
                view.setTag(holder);
            }

            holder.title.setText(Utils.getLocalized(settings.getLocale(), "shortName", ge.obj.getContent(), ge.obj.getDefaultName()));

            if (holder.visiting != null) {

                holder.visiting.setVisibility(View.VISIBLE);

                // A visit takes priority over being in the plans; with neither, the mark is
                // hidden.
                if (ge.obj.getIsVisited() > 0) {
                    holder.visiting.setImageResource(R.drawable.check_added_visit);
                } else if (guideData.isInPlanes(ge.obj)) {
                    holder.visiting.setImageResource(R.drawable.check_added_visited);
                } else {
                    holder.visiting.setVisibility(View.GONE);
                }
            }

            String path = Utils.getImagePath(guideData, ge.obj, Frame.Aspect.w);

            // The image is only loaded when there is a non-null path; otherwise the new row shows
            // the layout's default.
            if (holder.image != null && path != null) {
                Picass.load(context, LazyImage.Options.create(path).setCacheDir(Settings.getObjFilesDir(context, guide, ge.obj)).setClear(true), holder.image);
            }

            String likes = ge.obj.getLikes() + "";
            holder.likes.setText(likes);

            if (ge.obj.getIsLiked() > 0) {
                holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_list_active, 0, 0, 0);
                holder.likes.setTextColor(ContextCompat.getColor(context, R.color.colorFavoritesLikesText));
            } else {
                holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_list_disactive, 0, 0, 0);
                holder.likes.setTextColor(Color.BLACK);
            }

            // The context must be a MainActivity for this cast. A distance of zero or less hides
            // the label.
            float distance = Utils.distanceToMe((MainActivity) context, ge.obj.getPoints());

            if (distance > 0) {

                holder.distance.setVisibility(View.VISIBLE);

                String dist = getStringDistance(guideData, settings, distance);

                holder.distance.setText(dist);

            } else {
                holder.distance.setVisibility(View.GONE);
            }

            // Type "r" marks a Route, whose length uses the same m/km formatting as the distance.
            if (ge.obj.getType().equals("r")) {

                holder.length.setVisibility(View.VISIBLE);

                double d = ((Route)ge.obj).getLength();

                String dist = getStringDistance(guideData, settings, d);

                holder.length.setText(dist);

            } else {
                holder.length.setVisibility(View.GONE);
            }

        } else {
            view = ContextUtils.getView(context, R.layout.redaction_list_item_group, parent, false);
            // The section layout is also freshly inflated, so this holder too is built on every
            // call.
            ViewHolderSection holder = (ViewHolderSection) view.getTag();

            if (holder == null) {
                holder = new ViewHolderSection();
                holder.image = view.findViewById(R.id.image);
                holder.title = view.findViewById(R.id.title);
                view.setTag(holder);
            }

            holder.title.setText(Utils.getLocalized(settings.getLocale(), ge.tag.getLocalizations(), ge.tag.getName()));

            // A section's picture path is taken from ge.obj, so section elements carry an object
            // to supply their picture.
            String path = Utils.getImagePath(guideData, ge.obj, Frame.Aspect.w);

            // With no image path ("" when the preview object has no image) the section image keeps
            // the layout's default.
            if (path != null && !path.isEmpty()) {
                LazyImage.Options options = LazyImage.Options.create(path).setCacheDir(Settings.getObjFilesDir(context, guide, ge.obj));

                // Load from the local cache when available, otherwise from the remote url
                if (!lazyImage.isCache(options)) {
                    Picasso
                            .with(context)
                            .load(options.getUrl())
                            .into(holder.image);
                } else {
                    Picasso
                            .with(context)
                            .load("file://" + lazyImage.getPathImage(options))
                            .into(holder.image);
                }
            }
        }

        return view;
    }

    /**
     * Formats a value in metres. Over 1000 it is divided by 1000 and given the km label, so 1534
     * gives "1.5 " plus the km string. At 1000 or less it stays in metres, so 800 gives "800.0 "
     * plus the m string.
     */
    public static String getStringDistance(GuideData guideData, Settings settings, double distance) {
        String dist;
        if (distance > 1000) {
            dist = String.format("%.1f ", distance / 1000) + guideData.getString(settings.getLocale(), "object_distance_km");
        } else {
            dist = String.format("%.1f ", distance) + guideData.getString(settings.getLocale(), "object_distance_m");
        }

        return dist;
    }

    /**
     * Stores the given list without copying it. Null is replaced by an empty list, and then the
     * list view is told to redraw.
     */
    public void setData(ArrayList<WrappedListElement> data) {
        this.data = data;

        if (this.data == null) {
            this.data = new ArrayList<>();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public WrappedListElement getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The recycled view is passed along, but initView inflates a new one in both branches and
        // returns that instead.
        return initView(context, view, getItem(position), guide, guideData, settings, parent);
    }
}

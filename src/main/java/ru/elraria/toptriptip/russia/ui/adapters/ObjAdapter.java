/*
 * Fills list rows that each show one guide object: its localized short name, a visited or planned
 * mark, a picture, a like count, the distance from the user and, for routes, the route length. The
 * adapter holds the guide, guide data, settings and an item list. getView reuses or inflates a row
 * and hands it to the static initView, which other code can also call on its own views. A second
 * initView takes a map Marker and passes it to the image loader. Both overloads keep the row's
 * child views in a ViewHolder stored as the view's tag, so recycled rows skip the lookups.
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

import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.Frame;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Route;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.Picass;
import ru.elraria.toptriptip.russia.utils.Utils;

public class ObjAdapter extends BaseAdapter {

    private Context context;
    private Guide guide;
    private GuideData guideData;
    private Settings settings;
    /**
     * Items shown in list order; it is never null after setData, which swaps null for an empty
     * list.
     */
    private ArrayList<? extends GuideObject> data;
    private static LazyImage lazyImage;

    /**
     * The context comes from the fragment, so the fragment must be attached. initView later casts
     * that context to MainActivity.
     */
    public ObjAdapter(BaseFragment fragment, Guide guide, GuideData guideData, Settings settings, ArrayList<? extends GuideObject> obj) {
        this.context = fragment.getContext();
        this.guide = guide;
        this.guideData = guideData;
        this.settings = settings;
        lazyImage = new LazyImage(fragment.getContext());
        setData(obj);
    }

    /**
     * Child views of one row, looked up once with findViewById and kept as the row's tag. A field
     * stays null when the layout lacks that id.
     */
    public static class ViewHolder {
        ImageView visiting;
        ImageView image;
        TextView title;
        TextView likes;
        TextView distance;
        TextView length;
    }

    /**
     * Binds one object to a row built from the object layout. The title, likes, distance and
     * length views must exist, while visiting and image may be absent. Each branch sets its views
     * both ways, shown or hidden and active or inactive, so a recycled row keeps nothing from its
     * previous object.
     */
    public static void initView(Context context, View view, GuideObject ge, Guide guide, GuideData guideData, Settings settings) {

        // A freshly inflated view has no tag yet, so the first bind builds the holder and later
        // binds of the same recycled view reuse it.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.visiting = view.findViewById(R.id.visiting);
            holder.image = view.findViewById(R.id.image);
            holder.title = view.findViewById(R.id.title);
            holder.likes = view.findViewById(R.id.likes);
            holder.distance = view.findViewById(R.id.distance);
            holder.length = view.findViewById(R.id.length);
            view.setTag(holder);
        }

        holder.title.setText(Utils.getLocalized(settings.getLocale(), "shortName", ge.getContent(), ge.getDefaultName()));

        if (holder.visiting != null) {

            // The mark is made visible first because an earlier bind may have hidden it. A visit
            // takes priority over being in the plans, and with neither the mark is hidden.
            holder.visiting.setVisibility(View.VISIBLE);

            if (ge.getIsVisited() > 0) {
                holder.visiting.setImageResource(R.drawable.check_added_visit);
            } else if (guideData.isInPlanes(ge)) {
                holder.visiting.setImageResource(R.drawable.check_added_visited);
            } else {
                holder.visiting.setVisibility(View.GONE);
            }
        }

        String path = Utils.getImagePath(guideData, ge, Frame.Aspect.w);

        // With no image path a recycled row drops the picture, and any load, of its previous object.
        if (holder.image != null && path != null) {
            Picass.load(context, LazyImage.Options.create(path).setCacheDir(Settings.getObjFilesDir(context, guide, ge)).setClear(true), holder.image);
        } else if (holder.image != null) {
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        String likes = ge.getLikes() + "";
        holder.likes.setText(likes);

        // Liked objects get the active icon and the favorites color. The else branch resets both
        // to the inactive icon and black, so a recycled row does not stay highlighted.
        if (ge.getIsLiked() > 0) {
            holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_list_active, 0, 0, 0);
            holder.likes.setTextColor(ContextCompat.getColor(context, R.color.colorFavoritesLikesText));
        } else {
            holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_list_disactive, 0, 0, 0);
            holder.likes.setTextColor(Color.BLACK);
        }

        // The context must be a MainActivity or this cast throws ClassCastException. A result of
        // zero or less hides the distance label.
        float distance = Utils.distanceToMe((MainActivity) context, ge.getPoints());

        if (distance > 0) {

            holder.distance.setVisibility(View.VISIBLE);

            String dist;
            // Above 1000 the value is shown in km with one decimal, otherwise in metres. For
            // example, 2500 gives "2.5 " plus the km string, while exactly 1000 gives "1000.0 "
            // plus the m string. String.format uses the default locale, so the decimal mark may be
            // a comma.
            if (distance > 1000) {
                dist = String.format("%.1f ", distance / 1000) + guideData.getString(settings.getLocale(), "object_distance_km");
            } else {
                dist = String.format("%.1f ", distance) + guideData.getString(settings.getLocale(), "object_distance_m");
            }

            holder.distance.setText(dist);

        } else {
            holder.distance.setVisibility(View.GONE);
        }

        // The Route cast below relies on type "r" meaning a route. Every other type hides the
        // length view.
        if (ge.getType().equals("r")) {

            holder.length.setVisibility(View.VISIBLE);

            double d = ((Route)ge).getLength();

            String dist;
            // The route length follows the same rule as the distance: over 1000 it is divided into
            // km, otherwise it stays in metres.
            if (d > 1000) {
                dist = String.format("%.1f ", d / 1000) + guideData.getString(settings.getLocale(), "object_distance_km");
            } else {
                dist = String.format("%.1f ", d) + guideData.getString(settings.getLocale(), "object_distance_m");
            }

            holder.length.setText(dist);

        } else {
            holder.length.setVisibility(View.GONE);
        }
    }

    /**
     * Same binding as the overload above, except that the map marker is handed to Picass.load.
     * When the path is null, this overload leaves the image view untouched.
     */
    public static void initView(Context context, View view, GuideObject ge, Guide guide, GuideData guideData, Settings settings, Marker marker) {
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.visiting = view.findViewById(R.id.visiting);
            holder.image = view.findViewById(R.id.image);
            holder.title = view.findViewById(R.id.title);
            holder.likes = view.findViewById(R.id.likes);
            holder.distance = view.findViewById(R.id.distance);
            holder.length = view.findViewById(R.id.length);
            view.setTag(holder);
        }

        holder.title.setText(Utils.getLocalized(settings.getLocale(), "shortName", ge.getContent(), ge.getDefaultName()));

        if (holder.visiting != null) {

            holder.visiting.setVisibility(View.VISIBLE);

            if (ge.getIsVisited() > 0) {
                holder.visiting.setImageResource(R.drawable.check_added_visit);
            } else if (guideData.isInPlanes(ge)) {
                holder.visiting.setImageResource(R.drawable.check_added_visited);
            } else {
                holder.visiting.setVisibility(View.GONE);
            }
        }

        String path = Utils.getImagePath(guideData, ge, Frame.Aspect.w);

        if (holder.image != null && path != null) {
            Picass.load(
                    context,
                    LazyImage.Options.create(path).setCacheDir(Settings.getObjFilesDir(context, guide, ge)).setClear(true),
                    holder.image,
                    marker
                    );
        }

        String likes = ge.getLikes() + "";
        holder.likes.setText(likes);

        if (ge.getIsLiked() > 0) {
            holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_list_active, 0, 0, 0);
            holder.likes.setTextColor(ContextCompat.getColor(context, R.color.colorFavoritesLikesText));
        } else {
            holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_list_disactive, 0, 0, 0);
            holder.likes.setTextColor(Color.BLACK);
        }

        float distance = Utils.distanceToMe((MainActivity) context, ge.getPoints());

        if (distance > 0) {

            holder.distance.setVisibility(View.VISIBLE);

            String dist;
            if (distance > 1000) {
                dist = String.format("%.1f ", distance / 1000) + guideData.getString(settings.getLocale(), "object_distance_km");
            } else {
                dist = String.format("%.1f ", distance) + guideData.getString(settings.getLocale(), "object_distance_m");
            }

            holder.distance.setText(dist);

        } else {
            holder.distance.setVisibility(View.GONE);
        }

        if (ge.getType().equals("r")) {

            holder.length.setVisibility(View.VISIBLE);

            double d = ((Route)ge).getLength();

            String dist;
            if (d > 1000) {
                dist = String.format("%.1f ", d / 1000) + guideData.getString(settings.getLocale(), "object_distance_km");
            } else {
                dist = String.format("%.1f ", d) + guideData.getString(settings.getLocale(), "object_distance_m");
            }

            holder.length.setText(dist);

        } else {
            holder.length.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy. Null becomes an empty list so getCount
     * and getItem never see null, and then the attached list view is told to redraw.
     */
    public void setData(ArrayList<? extends GuideObject> data) {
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
    public GuideObject getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A recycled row already has the object layout, so only a missing view is inflated.
        if (view == null) {
            view = ContextUtils.getView(context, R.layout.redaction_list_item_object, parent, false);
        }

        initView(context, view, getItem(position), guide, guideData, settings);

        return view;
    }
}

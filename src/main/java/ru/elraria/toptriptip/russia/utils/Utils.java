/*
 * Static helpers shared across the app's screens. They pick localized values from per-locale maps
 * and build image paths from frames. They format durations and times, and search and locate guide
 * objects. They choose map marker icons from tag icons, blur a view snapshot, and track guide
 * download progress kept by MainActivity. The class holds no mutable state: the icon cache and the
 * progress map belong to the callers. runGuideDU seeds a progress entry at 0 that its listener
 * then updates, and validateDUState later drops that entry.
 */
package ru.elraria.toptriptip.russia.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.Frame;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;

public class Utils {

	private static final int SIZE_ICON_DEFAULT = 128;

    /**
     * Returns the entry stored under locale, or defaultValue when the key is absent. A key that is
     * present but maps to null yields null, not the default.
     */
    public static <T> T getLocalized(String locale, HashMap<String, T> values, T defaultValue) {
        T res = defaultValue;
        if(values.containsKey(locale))
            res = values.get(locale);
        return res;
    }

	/**
	 * Searches only the list stored for locale and returns the value of the first item whose name
	 * equals type, ignoring case, so type "name" matches an item named "Name". Falls back to
	 * defaultValue when the locale is missing or no item matches.
	 */
	public static String getLocalized(String locale, String type, HashMap<String, ArrayList<ContentItem>> array, String defaultValue) {
		String res = defaultValue;
		if(array.containsKey(locale))
			for (ContentItem item : array.get(locale))
				if (item.getName().equalsIgnoreCase(type)) {
					res = item.getValue();
					break;
				}
		return res;
	}

	/**
	 * Only the object's first image is used. Any exception, such as an object with no images,
	 * produces an empty string. A null frame from getFrame is caught inside the two-argument
	 * overload, which also returns "".
	 */
	public static String getImagePath(GuideData guideData, GuideObject object, Frame.Aspect aspect) {
        try {
            Frame frame = guideData.getFrame(object.getImages().get(0), aspect);
            return getImagePath(guideData, frame);
        }catch (Exception ignored){}
		return "";
	}

	/**
	 * The chosen clip path is appended to the guide's resource path with no separator added. A
	 * null frame, or any other exception, gives an empty string instead of a path.
	 */
	public static String getImagePath(GuideData guideData, Frame frame) {
        try {
			// Если путь пустой или равен "null", берём путь по умолчанию
			if((frame.getClipPath() == null) || (frame.getClipPath().length() <= 0) || frame.getClipPath().equals("null")){
				return guideData.getPathToResources() + frame.getDefaultClipPath();
			} else{
				return guideData.getPathToResources() + frame.getClipPath();
			}
        } catch (Exception ignored) {
			return "";
        }
    }

    /**
     * duration is in milliseconds. Hours appear only when nonzero and are not padded; minutes and
     * seconds always use two digits. Example: 3725000 gives hours 1, minutes 2, seconds 5, so
     * "1:02:05", while 65000 gives "01:05".
     */
    public static String audioDurationToString(int duration) {
        int hours = duration / (60 * 60 * 1000);
        int minutes = (duration % (60 * 60 * 1000)) / (60 * 1000);
        int seconds = (duration % (60 * 1000)) / 1000;

        return (hours > 0 ? (hours + ":") : "") + String.format("%02d:%02d", minutes, seconds);
    }

    public static String objToId(GuideObject obj) {
        // The key is the type string followed directly by the id with no separator, so type "r"
        // and id 12 give "r12".
        return obj.getType() + obj.getId();
    }

    /**
     * Only the content text is lowercased, so query must already be lowercase to match. name
     * serves both as the content key and as the locale. Returns false when the object has no
     * content under name.
     */
    public static boolean matchSearch(GuideObject obj, String name, String query) {
        ArrayList<ContentItem> array = obj.getContent().get(name);
        if(array == null) return false;
        // The localized "name" item is checked first, falling back to the object's default name
        // when there is none. The loop below then scans every content value, including the name
        // item again.
        if (getLocalized(name, "name", obj.getContent(), obj.getDefaultName()).toLowerCase().contains(query))
            return true;
        for (ContentItem item : array)
            if(item.getValue().toLowerCase().contains(query))
                return true;
        return  false;
    }

    private static LatLng objPointToLatLng(GuideObject.Point point) {
        return new LatLng(point.getLat(), point.getLon());
    }

	/**
	 * Returns the straight-line distance in metres to the first point only. -1 means there is no
	 * location fix, or points is null or empty.
	 */
	public static float distanceToMe(final MainActivity activity, ArrayList<GuideObject.Point> points) {

		if(activity.getLastKnownLocation() == null || points == null || points.size() == 0)
			return -1;

		// The provider string plays no role here; this Location only carries coordinates for
		// distanceTo.
		Location pos = new Location("");
		pos.setLatitude(points.get(0).getLat());
		pos.setLongitude(points.get(0).getLon());
		return pos.distanceTo(activity.getLastKnownLocation());
	}

    /**
     * Snapshots the view through its drawing cache and returns a blurred copy with radius 8. The
     * cache flag is restored and the cache destroyed right after blurring. This works only because
     * fastblur always returns a new bitmap rather than the cached one.
     */
    public static Bitmap getBlurForView(View view) {
        boolean drawingCacheEnabled = view.isDrawingCacheEnabled();

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        bitmap = fastblur(view.getContext(), bitmap, 8);

        view.setDrawingCacheEnabled(drawingCacheEnabled);
        view.destroyDrawingCache();

        // Asks for a garbage collection after the cache is released; the runtime may ignore the
        // request.
        System.gc();

        return bitmap;
    }

    public static void hideKeyboard(EditText txt) {
        InputMethodManager imm = (InputMethodManager)txt.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText txt) {
        // Focus is requested first because showSoftInput acts on the view that currently has input
        // focus.
        txt.requestFocus();
        ((InputMethodManager) txt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                txt, 0);
    }

    /**
     * Expects "language_COUNTRY"; for example, "ru_RU" gives language ru and country RU. Anything
     * after a second underscore is ignored. A string without an underscore, or a null string,
     * falls back to the device default locale.
     */
    public static Locale localeFromString(String locale) {
        try {
            String[] parts = locale.split("_");
            return new Locale(parts[0], parts[1]);
        } catch (Exception ignored) {

        }
        return Locale.getDefault();
    }

	/**
	 * Picks the icon of the object's tag that ranks earliest in guideTagsOrder, then returns that
	 * bitmap from mapIconsCache or loads it from the guide's pins directory. Tags come from the
	 * object or, when it has none, from guideData. Unless cat is set, tags not in guideTags are
	 * skipped. With a null mapIconsCache nothing is loaded and null is returned.
	 */
	public static Bitmap getMarkerIcon(Context context, Guide guide, GuideData guideData, GuideObject obj, boolean cat, boolean allTag, HashMap<String, Bitmap> mapIconsCache, HashSet<Integer> guideTags, int[] guideTagsOrder){
		// Иконка маркера берётся у тега объекта с лучшим приоритетом из guideTagsOrder

        String file = null;
        //давайте для начала просто получим список тегов, что имеются у нашего объекта
		try{

			// в системе приоритетов тега лучшим приоритетом считается меньшее значение
			// соответственно стартовое значение приоритета в данном случае устанавливается максимально большим
			long chosentagPriority = 100000;
			// позиция нашего тега в списке глобальных тегов
			// по сути выдает приоритет для сортировки глобальных тегов
			long tagPriority = -1;

            for (GuideObject.Tag tag : (obj.getTags() != null ? obj.getTags() : guideData.getObjTags(obj))) {

				if(!cat && guideTags != null && !guideTags.contains(tag.getTagId()))
					continue;

				Tag guideTag = guideData.getTag(tag.getTagId());
				// ну нам нужно получить приоритет для тега глобального, так как не все теги глобальные
				if(guideTagsOrder != null){
					// The loop does not stop at a match, so if an id occurs twice in the order,
					// its last index is kept.
					for(int index = 0 ; index < guideTagsOrder.length; index++){
						if(guideTagsOrder[index] == tag.getTagId()){
							tagPriority = index;
						}
					}
				}

				// получаем соответсвительно приоритет нашего тега по его Id из массива гглобальных Id тегов
				// если все супер, то продолжаем
				if (tagPriority != -1 && tagPriority < chosentagPriority) {

					if (guideTag != null && guideTag.getIcons() != null && guideTag.getIcons().size() > 0) {
						// каждый тег может иметь на разные состояния свои иконки
						// поэтому мы фильтруем нужную нам по состоянию выбранности
						for (Tag.Icon icon : guideTag.getIcons()) {
							// When cat is false only type 1 icons qualify, and when it is true
							// only type 2. The first qualifying icon of the tag is taken.
							if ((icon.getIconTypeId() == 1 && !cat) || (icon.getIconTypeId() == 2 && cat)) {
								file = icon.getPathToIcon();
								break;
							}
						}
					}
					// приоритет наш на данный момент текущий приоритет
					chosentagPriority = tagPriority;
				}

            }

		}catch (Exception e){
			// The exception is only logged; the method goes on with whatever path was chosen
			// before it.
			Log.d("Exception", " getMarkerIcon  Exception e " + e.toString());
		}

		// берём иконку из кэша или загружаем её
		Bitmap ret = null;
		// file can still be null here when no tag supplied an icon. HashMap accepts null, so null
		// is used both as the cache key and as the load request.
		if (mapIconsCache != null)
			ret = mapIconsCache.containsKey(file) ? mapIconsCache.get(file) : LazyImage.cacheImageForBitmap(context, LazyImage.Options.create(file).setCacheDir(Settings.getGuidePinsDir(context, guide)));

		// Only a loaded icon is stored, so a failed load is tried again on the next call.
		if (ret != null && mapIconsCache != null){
            try {
                mapIconsCache.put(file, ret);
            } catch (Exception e) {
				Log.d("Exception", " getMarkerIcon  Exception e " + e.toString());
				e.printStackTrace();
            }
        }
		return ret;
	}

    /**
     * Variant with no priority, tag filter or cache. Every tag is scanned, so the qualifying icon
     * of the last tag that has one is used. The path is handed to LazyImage on every call.
     */
    public static Bitmap getMarkerIcon(Context context, Guide guide, GuideData guideData, GuideObject obj, boolean cat) {
        String file = null;
        //давайте для начала просто получим список тегов, что имеются у нашего объекта
        try {
			for (GuideObject.Tag tag : (obj.getTags() != null ? obj.getTags() : guideData.getObjTags(obj))) {
                Tag guideTag = guideData.getTag(tag.getTagId());
                if (guideTag == null || guideTag.getIcons() == null) continue;
                if(guideTag.getIcons().size()<= 0) continue;
                for (Tag.Icon icon : guideTag.getIcons()) {
                    if (icon.getIconTypeId() == 1 && !cat || icon.getIconTypeId()==2 && cat){
                        file = icon.getPathToIcon();
                        break;
                    }
                }
            }
        } catch (Exception e) {
			Log.d("Exception", " getMarkerIcon  Exception e " + e.toString());
        }
        return LazyImage.cacheImageForBitmap(context, LazyImage.Options.create(file).setCacheDir(Settings.getGuidePinsDir(context, guide)));
    }


    public static boolean objectHasRoute(GuideObject obj) {
        // True only for type "r" objects with two or more points; a route with a single point
        // returns false.
        return  obj.getType().equals("r") && obj.getPoints().size() > 1;
    }

    public static GuideObject getParentObj(GuideObject obj, GuideData data) {
        // Parent links are checked in a fixed order: object, then event, then route. An id of 0 or
        // below means no link, and the first positive id decides even if later ones are also set.
        if (obj.getParentObject() > 0) {
            return data.getObject(obj.getParentObject());
        } else if (obj.getParentEvent() > 0) {
            return data.getEvent(obj.getParentEvent());
        } else if (obj.getParentRoute() > 0) {
            return data.getRoute(obj.getParentRoute());
        } else {
            return null;
        }
    }

    public static String capitalize(String s) {
        // Only the first character is uppercased. s must be non-empty, because substring(0, 1) on
        // "" throws.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

	public static void runGuideDU(final MainActivity ui, final Guide guide) {
		// The entry is created at 0 before the download starts. The listener writes progress only
		// while the entry still exists, so once validateDUState removes it, later updates cannot
		// add it back.
		ui.getDownloadProgress().put(guide.getIdentifer(), 0);
		ui.getGuideUDHelper().download(
                App.getApp(),
				App.getApp().getDatabase(),
				guide,
				Settings.getGuideDataFilesDir(ui.getApplicationContext(), guide),
				true,
				new GuideUDHelper.OnProgressUpdateListener() {
					@Override
					public void onProgressChanged(int pr, GuideData data) {
						if (ui.getDownloadProgress().containsKey(guide.getIdentifer())) {
							ui.getDownloadProgress().put(guide.getIdentifer(), pr);
						}
					}
				});
	}

	public static void validateDUState(final MainActivity ui, Guide guide) {
		ConcurrentHashMap<String, Integer> progress = ui.getDownloadProgress();
		// Removes the entry only when it has reached 100 or gone negative. Example: 100 or -1
		// removes it, while 42 keeps it.
		if(progress.containsKey(guide.getIdentifer()) && (progress.get(guide.getIdentifer()) == 100 || progress.get(guide.getIdentifer()) < 0)) {
			progress.remove(guide.getIdentifer());
		}
	}

    public static void createNotification(App app, String title, String text) {
        // Builds an auto-cancelling notification whose tap opens MainActivity. Posting with an id
        // already in use replaces the notification shown under that id.
        Notification noti = new Notification.Builder(app)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(
                        PendingIntent.getActivity(
                                app,
                                0,
                                new Intent(app, MainActivity.class),
                                0))
                .setSmallIcon(R.drawable.icon_app)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(app.getNotificationId(), noti);
    }

    /**
     * Blurs with RenderScript's intrinsic blur into a new ARGB_8888 bitmap of the same size. Below
     * API 17 it returns an unblurred mutable copy instead. radius must lie in
     * ScriptIntrinsicBlur's range, above 0 and at most 25. Every RenderScript object is destroyed
     * before returning.
     */
    private static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(sentBitmap.getWidth(), sentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();
        return bitmap;
    }

	/**
	 * Converts a 12-hour "hh:mm am/pm" string to 24-hour "HH:mm"; with an English default locale,
	 * "02:30 pm" gives "14:30". The am/pm check is lowercase only. Without a marker, or on a parse
	 * failure, the input is returned unchanged.
	 */
	public static String convertTo24Time(String date){
		String clearedTime = date;
		if (clearedTime.contains("am") || clearedTime.contains("pm"))
		{
			try
			{
				// Both formats use the device's default locale, which decides how the am/pm marker
				// is parsed.
				SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
				SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
				Date dateFD = displayFormat.parse(clearedTime);
				clearedTime= parseFormat.format(dateFD);
			} catch (ParseException e) {}
		}
		return clearedTime;
	}

	/**
	 * Deletes every file under f recursively. Directories are only descended into and are not
	 * deleted themselves.
	 */
	public static void remove(File f){
        if(!f.exists()) return;
        if(f.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        } else {
            for(File fs : f.listFiles())
                remove(fs);
        }
    }

    /**
     * Adds up the lengths of all files under f recursively. A missing path gives 0, and
     * directories add nothing of their own.
     */
    public static long getFileSize(File f){
        if(!f.exists()) return 0;
        if(f.isFile()) {
            return f.length();
        } else {
            long size = 0;
            for(File fs : f.listFiles())
                size += getFileSize(fs);
            return size;
        }
    }

	public static void showRateDialog(final MainActivity ui, GuideData data){
		// Runs only while the rate check flag is unset and the prompt is still enabled. It sets
		// the flag, so repeated calls do nothing while the flag stays set.
		if(!App.getApp().getSettings().isRateChecked()) {
			if(App.getApp().getSettings().isRatedShow()) {
				App.getApp().getSettings().setRateChecked(true);
				final Settings settings = App.getApp().getSettings();
				settings.incLaunch(ui);
				// The dialog appears every fifth launch: launch 5 or 10 shows it, while 6 does
				// not.
				if(settings.getLaunch() % 5 == 0) {
					AppDialog.createSimple2BtnDialog(ui,
							data.getString(settings.getLocale(), "reminder_alert_title"),
							data.getString(settings.getLocale(), "reminder_alert_massage"),
							data.getString(settings.getLocale(), "reminder_alert_rate_later"),
							new AppDialog.DialogBtnOnClickListener() {
								@Override
								public void onClick(AppDialog dialog, View v) {
									// "Later" only closes the dialog and leaves the prompt enabled
									// for future launches.
									dialog.dismiss();
								}
							},
							data.getString(settings.getLocale(), "reminder_alert_rate"),
							new AppDialog.DialogBtnOnClickListener() {
								@Override
								public void onClick(AppDialog dialog, View v) {
									// The prompt is switched off and the settings saved before the
									// store page is opened.
									settings.setRatedShow(false);
									settings.commit(ui);

									Intent goToMarket = new Intent(Intent.ACTION_VIEW);
									goToMarket.setData(Uri.parse("market://details?id=" + ui.getPackageName()));
									ui.startActivity(goToMarket);

									dialog.dismiss();
								}
							}
					).show();
				}
			}
		}
	}

    public static boolean isWiFiEnabled(Context c) {
        // Reports whether the Wi-Fi network is connected, not merely whether Wi-Fi is switched on.
        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo.isConnected();
    }
	/**
	 * Logs one base64 SHA-1 digest for each signing certificate of this package, at error level.
	 * Failures are only logged.
	 */
	public static void getKeyHashFB(Context c){
		// Add code to print out the key hash
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(
					c.getApplicationContext().getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// "SHA" is SHA-1. Base64.DEFAULT ends the logged string with a newline.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("hash key", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("no such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("exception", e.toString());
		}
	}

}

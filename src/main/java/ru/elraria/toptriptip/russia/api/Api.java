/*
 * Static client for the guide server that fetches localizations, the guide and language catalogue,
 * guide update data, likes, account actions, want-visit lists and comments. Nearly every request
 * goes through doPost, which sends a form-encoded POST and returns the gzip-decoded body as text;
 * the callers then turn that text into JSON or app data objects. Synchronous methods do network
 * I/O on the calling thread, catch their own exceptions, print them, and return null or false.
 * Push registration and liking run as fire-and-forget Completables on the app's background
 * scheduler, and the want-visit list calls go through a Retrofit service built once from the same
 * base URL.
 */
package ru.elraria.toptriptip.russia.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.iid.InstanceID;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Language;
import ru.elraria.toptriptip.russia.data.Localization;
import ru.elraria.toptriptip.russia.data.WantVisitData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.GuideUpdateInfo;
import ru.elraria.toptriptip.russia.data.gudedata.Like;

public class Api {

    public static final String auth_base = "https://guide-api.example/";
    private static final String resources_base = "https://resources-guide.example";
    /**
     * Root for the comment calls at the end of the class; unlike base, it does not follow the
     * api.base property.
     */
    private static final String comment_base = "https://guide-api.example/";
    /**
     * The Java system property api.base points the app at another server, such as the stub server
     * on this machine (http://127.0.0.1:8080/).
     */
    private static final String base = System.getProperty("api.base", "https://guide-api.example/");
    private static final String BUNDLE = "ru.elraria.toptriptip.russia";

    /**
     * Built once when the class loads, so api.base must be set before Api is first touched. Calls
     * that take a Callback run asynchronously in Retrofit and report back only through that
     * callback.
     */
    private static ApiService service = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
            .setEndpoint(base).build().create(ApiService.class);


    /**
     * Expects {"timestamp": n, "localizations": {lang: {key: {"v": text}, ...}, ...}} and flattens
     * it to lang -> key -> text; for example {"en":{"hi":{"v":"Hello"}}} gives en -> {hi ->
     * Hello}. Any missing field, malformed entry or server error discards the whole result, and
     * the method returns null.
     */
    public static Localization getLocalization() {
        try {
            // validateJson runs before any field is read, so a reply carrying "error" ends here
            // and never yields a partial Localization.
            JSONObject r_base = validateJson(new JSONObject(doPost(base + "dispatch/i18n")));
            long timestamp = r_base.getLong("timestamp");
            HashMap<String, HashMap<String, String>> localization = new HashMap<>();
            // r_base is reused for the inner object, so the timestamp has to be read before this
            // reassignment.
            r_base = r_base.getJSONObject("localizations");
            Iterator<String> localizationsIterator = r_base.keys();
            while (localizationsIterator.hasNext()) {
                String localizationKey = localizationsIterator.next();
                HashMap<String, String> localizationDictionary = new HashMap<>();
                JSONObject langLocalization = r_base.getJSONObject(localizationKey);
                Iterator<String> langLocalizationIt = langLocalization.keys();
                while (langLocalizationIt.hasNext()) {
                    String stringKey = langLocalizationIt.next();
                    // Only the "v" field of each entry is kept. An entry that is a plain string
                    // instead of an object makes getJSONObject throw, which fails the whole call.
                    localizationDictionary.put(stringKey, langLocalization.getJSONObject(stringKey).getString("v"));
                }
                localization.put(localizationKey, localizationDictionary);
            }
            return new Localization(timestamp, localization);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the guides first and the languages second, each sorted by its order field. Parsing
     * of languages is strict, so one bad language returns null for everything. Each guide has its
     * own try block, so a malformed guide is only logged and left out of the list.
     */
    public static Pair<ArrayList<Guide>, ArrayList<Language>> getAppData(){

        try {
            JSONObject r_base = validateJson(new JSONObject(doPost(base + "dispatch")));
            ArrayList<Language> languageList = new ArrayList<>();
            ArrayList<Guide> guideList = new ArrayList<>();
            JSONArray languages = r_base.getJSONArray("languages");
            for (int i = 0; i < languages.length(); ++i) {
                JSONObject jsonLanguage = languages.getJSONObject(i);
                HashMap<String, String> localizations = new HashMap<>();
                JSONObject names = jsonLanguage.getJSONObject("localizations");
                Iterator<String> namesIt = names.keys();
                while (namesIt.hasNext()) {
                    String loc = namesIt.next();
                    localizations.put(loc, names.getString(loc));
                }
                Language language = new Language(jsonLanguage.getInt("id"), jsonLanguage.getString("name"), jsonLanguage.getString("locale"), jsonLanguage.getInt("order"), localizations);
                languageList.add(language);
            }
            JSONArray guides = r_base.getJSONArray("guides");
            for (int i = 0; i < guides.length(); ++i) {
                // This per-guide catch is what keeps one broken guide from dropping the whole
                // catalogue.
                try {
                    JSONObject jsonGuide = guides.getJSONObject(i);
                    JSONObject names = jsonGuide.getJSONObject("names");
                    HashMap<String, String> localization = new HashMap<>();
                    Iterator<String> namesIt = names.keys();
                    while (namesIt.hasNext()) {
                        String loc = namesIt.next();
                        localization.put(loc, names.getString(loc));
                    }
                    JSONObject descriptionsObj = jsonGuide.getJSONObject("descriptions");
                    HashMap<String, String> descriptions = new HashMap<>();
                    Iterator<String> descsIt = descriptionsObj.keys();
                    while (descsIt.hasNext()) {
                        String loc = descsIt.next();
                        descriptions.put(loc, descriptionsObj.getString(loc));
                    }
                    JSONObject sizesObj = jsonGuide.getJSONObject("sizes");
                    HashMap<String, Long> sizes = new HashMap<>();
                    JSONObject elementObj = sizesObj.getJSONObject("element");
                    Iterator<String> elementIt = elementObj.keys();
                    while (elementIt.hasNext()) {
                        String size = elementIt.next();
                        sizes.put(size, elementObj.getLong(size));
                    }
                    JSONObject countObj = sizesObj.getJSONObject("counts");
                    // audios is read as a plain Object because it may be something other than an
                    // object, such as an array. In that case the per-locale map stays empty and
                    // the guide is still built.
                    Object audiosObj = countObj.get("audios");
                    HashMap<String, Integer> audios = new HashMap<>();
                    if (audiosObj instanceof JSONObject) {
                        Iterator<String> audiosIt = ((JSONObject) audiosObj).keys();
                        while (audiosIt.hasNext()) {
                            String audiosLoc = audiosIt.next();
                            audios.put(audiosLoc, ((JSONObject) audiosObj).getInt(audiosLoc));
                        }
                    }
                    Guide.Sizes.Counts counts = new Guide.Sizes.Counts(countObj.getInt("objects"), countObj.getInt("events"), countObj.getInt("routes"), audios);
                    // Argument order is banner, image and icon sizes, then the per-element size
                    // map, the counts, and the total from dependsOnModel.
                    Guide.Sizes sizesGuide = new Guide.Sizes(sizesObj.getLong("banner"), sizesObj.getLong("image"), sizesObj.getLong("icon"), sizes, counts, sizesObj.getJSONObject("dependsOnModel").getLong("total"));
                    JSONObject coverObj = jsonGuide.getJSONObject("cover");
                    Guide.Cover cover = new Guide.Cover(coverObj.getInt("w"), coverObj.getInt("h"), coverObj.getLong("size"), coverObj.getLong("modified"), coverObj.getString("coverPath"));
                    // published becomes true only when the field is exactly 1, so 0 or any other
                    // integer means unpublished.
                    Guide guide = new Guide(jsonGuide.getInt("id"), jsonGuide.getInt("order"), jsonGuide.getString("default_name"), jsonGuide.getString("md5"), jsonGuide.getInt("published") == 1, jsonGuide.getLong("version"), localization, descriptions, sizesGuide, cover, jsonGuide.getString("pathToResources"));
                    guideList.add(guide);
                }catch (Exception e){
                    Log.e("Api#getAppData", "Invalid guide");
                    e.printStackTrace();
                }
            }
            // Ascending by order, for example orders 3, 1, 2 become 1, 2, 3. Collections.sort is
            // stable, so entries with equal order keep the server's sequence.
            Collections.sort(languageList, new Comparator<Language>() {
                @Override
                public int compare(Language lhs, Language rhs) {
                    return lhs.getOrder() - rhs.getOrder();
                }
            });
            Collections.sort(guideList, new Comparator<Guide>() {
                @Override
                public int compare(Guide lhs, Guide rhs) {
                    return lhs.getOrder() - rhs.getOrder();
                }
            });

            return new Pair<>(guideList, languageList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the validated reply as raw JSON and leaves parsing to the caller. An error reply or
     * a failed request gives null.
     */
    public static JSONObject getGuideData(int guideId, long timestamp){
        try {
            return validateJson(new JSONObject(doPost(base + "guide-update", "guide_id=" + guideId, "timestamp=" + timestamp)));
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same contract as getGuideData, but against the dynamic-content path with the same guide_id
     * and timestamp fields.
     */
    public static JSONObject getDynamicGuideData(int guideId, long timestamp){
        try {
            return validateJson(new JSONObject(doPost(base + "guide-update/dynamic-content", "guide_id=" + guideId, "timestamp=" + timestamp)));
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one "id:version" pair per guide, joined by commas. For example, guide 5 with version 0
     * and guide 7 with version 1500000000 give "5:1325376000,7:1500000000". The reply is an object
     * keyed by guide id, and each value becomes one GuideUpdateInfo.
     */
    public static ArrayList<GuideUpdateInfo> isGuidesNeedUpdate(ArrayList<Guide> guides){
        try {
            String guidesParams = "";
            for(Guide guide : guides){
                // Each pair starts with a comma, and substring(1) below strips the first one. An
                // empty list leaves an empty string, so substring throws; the catch then makes the
                // method return null.
                guidesParams += "," + guide.getId() + ":" + (guide.getDataVersion() == 0 ? 1325376000 /*2012.01.01*/ : guide.getDataVersion());
            }
            JSONObject response = validateJson(new JSONObject(doPost(base + "guide/version", "guides_ids=" + guidesParams.substring(1))));
            ArrayList<GuideUpdateInfo> guideUpdateInfo = new ArrayList<>();
            Iterator<String> iterator = response.keys();
            while (iterator.hasNext()){
                String next = iterator.next();
                JSONObject object = response.getJSONObject(next);
                // The reply key is the guide id as text and is parsed back to an int. A
                // non-numeric key throws and discards the whole list.
                GuideUpdateInfo updateInfo = new GuideUpdateInfo(Integer.parseInt(next), object.getLong("lastSavedAt"), object.getInt("bytes"));
                guideUpdateInfo.add(updateInfo);
            }
            return guideUpdateInfo;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same fixed fallback timestamp that isGuidesNeedUpdate sends for a guide whose data
     * version is 0.
     */
    public static JSONObject getInitialGuideData(int guideId) {
        return getDynamicGuideData(guideId, 1325376000/*2012.01.01*/);
    }

    /**
     * Any reply that has an "error" key, whatever its value, becomes an exception carrying that
     * text. The callers' catch blocks turn it into a null result.
     */
    private static JSONObject validateJson(JSONObject object) throws Exception {
        if(object.has("error")){
            throw new Exception("Error: " + object.getString("error"));
        }
        return object;
    }

    /**
     * Fetching the push token blocks, so it runs inside the Completable on the background
     * scheduler instead of on the caller's thread. The server reply is ignored, and failures are
     * only printed.
     */
    public static void gcmSet(final Context context, final String guideId, final ArrayList<Integer> guideIds) {
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                String guidesIds = "";
                for(Integer id : guideIds){
                    guidesIds += "," + id;
                }
                // Only strips the leading comma when there is one. An empty id list is therefore
                // sent as an empty guides_ids value instead of throwing.
                if(guideIds.size() > 0) guidesIds = guidesIds.substring(1);
                InstanceID instanceID = InstanceID.getInstance(context);
                String token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId), "GCM", null);
                doPost(base + "notify/token/set", "guides_ids=" + guidesIds, "guide_id=" + guideId, "registration_id=" + token);
            }
        }).subscribeOn(AppSchedulers.INSTANCE.bg()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same fire-and-forget pattern as gcmSet. It fetches a token for the sender id in
     * R.string.gc_id and sends only the guide id and that token.
     */
    public static void gcmRemove(final Context context, final String guideId) {
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                InstanceID instanceID = InstanceID.getInstance(context);
                String token = instanceID.getToken(context.getString(R.string.gc_id), "GCM", null);
                doPost(base + "notify/token/remove", "guide_id=" + guideId, "registration_id=" + token);
            }
        }).subscribeOn(AppSchedulers.INSTANCE.bg()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Maps the object type to a field name: "r" gives route_id, "e" gives event_id, and anything
     * else gives object_id. Liking route 42 sends likes[route_id][42]=1, and unliking sends 0.
     */
    public static void setLikedAsync(final int guideId, final GuideObject obj, final boolean isLiked) {
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                String objectType = obj.getType().equals("r") ? "route_id" : obj.getType().equals("e") ? "event_id" : "object_id";
                // The bracketed key works as one form field name because doPost splits each
                // parameter only at its first '='.
                doPost(base + "like", "guide_id=" + guideId, "likes[" + objectType + "][" + obj.getId() + "]=" + (isLiked ? "1" : "0"));
            }
        }).subscribeOn(AppSchedulers.INSTANCE.bg()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Always asks with the same fixed timestamp. Missing ids come back as -1 and a missing counter
     * as 0 through optInt, but a like without "modified" throws and the method returns null.
     */
    public static ArrayList<Like> getLikes(int guideId) {
        try {
            JSONObject obj = validateJson(new JSONObject(doPost(base + "likes", "guide_id=" + guideId, "timestamp=1325376000")));
            ArrayList<Like> likes = new ArrayList<>();
            JSONArray array = obj.getJSONArray("likes");
            for(int i = 0; i< array.length(); i++){
                JSONObject respLike = array.getJSONObject(i);
                Like like = new Like(respLike.optInt("object_id", -1), respLike.optInt("event_id", -1), respLike.optInt("route_id", -1), respLike.optInt("counter"), respLike.getLong("modified"));
                likes.add(like);
            }
            return likes;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true as soon as the request is queued, before any reply arrives. Success or failure
     * is reported only through cb.
     */
    public static boolean postWantVisitList(String token, int guideId, String visitJson, final Callback<ApiResponsePost> cb) {
        WantVisitData wantVisitData = new WantVisitData(token, guideId, visitJson);

        service.postVisitList(wantVisitData, new Callback<ApiResponsePost>() {
            @Override
            public void success(ApiResponsePost res, Response response) {
                cb.success(res, response);
                return;
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
                return;

            }
        });

        return true;
    }

    /**
     * Passes Retrofit's result straight to cb. Note that this service call takes the token before
     * the guide id.
     */
    public static void getWantVisitList(int guideId, String token, final  Callback<ApiResponseGet> cb){
        service.getVisitList(token, guideId, new Callback<ApiResponseGet>() {
            @Override
            public void success(ApiResponseGet res, Response response) {
                cb.success(res, response);

            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });
    }

    /**
     * Forwards the Retrofit result of the put unchanged to cb.
     */
    public static void putWantVisitList(int guideId, WantVisitData wantVisitData, final Callback<ApiResponse>cb){
        service.putVisitList(guideId, wantVisitData, new Callback<ApiResponse>() {
            @Override
            public void success(ApiResponse res, Response response) {
                cb.success(res, response);
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });
    }

    /**
     * The service call takes the guide id before the token, the reverse of the parameter order
     * here. Failures are logged before being passed on.
     */
    public static void deleteWantVisitList(String token, int guideId, final Callback<ApiResponse>cb){
        service.deleteVisitList(guideId, token, new Callback<ApiResponse>() {
            @Override
            public void success(ApiResponse res, Response response) {
                cb.success(res, response);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("LOG delete fail", error.getMessage());
                cb.failure(error);
            }
        });
    }

    /**
     * Returns true whenever doPost finishes without an exception, whatever the server body says.
     * The reply is only written to the log.
     */
    public static boolean pushWantVisitList(String token, int guideId, String visitJson) {
        try {
            String s = doPost(base + "1/android/kv/set",
                    "email=" + token,
                    "guide_id=" + guideId,
                    "payload=" + Uri.encode(visitJson));
            Log.w("push want visit", s);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects a top-level JSON array and reads "data" from its first element only. An empty array
     * or a non-array reply throws, and the method returns null. The reply does not go through
     * validateJson.
     */
    public static String pullWantVisitList(String token, int guideId){
        try {
            String string = doPost(base + "1/android/kv/get",
                    "guides_ids=" + guideId,
                    "email=" + token
            );
            JSONArray resp = new JSONArray(string);
            return Uri.decode(resp.getJSONObject(0).getString("data"));
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shared transport for the form-encoded calls. Each parameter is "name=value" text, and the
     * method returns the whole response body as a string. A status code that makes getInputStream
     * fail, or a body that is not gzip, surfaces as an exception to the caller.
     */
    public static String doPost(String url, String... params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);// Triggers POST
        connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.addRequestProperty("Ios-Bundle-Id", "ru.elraria.toptriptip.russia");
        // Reports android320 for screens narrower than 480 pixels and android480 otherwise. For
        // example, a 720-pixel-wide screen sends android480.
        connection.addRequestProperty("Device-Model", "android" + (Resources.getSystem().getDisplayMetrics().widthPixels < 480 ? 320 : 480));
        connection.addRequestProperty("Ios-Native-Locale", "" + Locale.getDefault().toString());
        connection.addRequestProperty("Ios-Device-Type", "iPhone");
        connection.addRequestProperty("Accept-Encoding", "gzip");
        // With no parameters no body is written, and the request is sent by the connect and read
        // below.
        if(params != null && params.length > 0) {
            Uri.Builder uriBuilder = new Uri.Builder();
            for (String _param : params) {
                // The split limit of 2 keeps any later '=' in the value, so "a=b=c" sends name a
                // with value "b=c". A parameter with no '=' is sent with an empty value.
                String[] param = _param.split("=", 2);
                // appendQueryParameter percent-encodes both name and value, so callers pass raw
                // text apart from the separating '='.
                uriBuilder.appendQueryParameter(param[0], param.length > 1 ? param[1] : "");
            }
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
            writer.write(uriBuilder.build().getEncodedQuery());// write parameters
            writer.flush();
            writer.close();
            connection.getOutputStream().close();
        }
        connection.connect();
        char[] buffer = new char[2048];
        StringBuilder stringBuilder = new StringBuilder();
        // The body is always read through GZIPInputStream, matching the Accept-Encoding header
        // above. A reply that is not gzip fails with an IOException.
        InputStreamReader reader = new InputStreamReader(new GZIPInputStream(connection.getInputStream()));
        int bytesRead;
        while((bytesRead = reader.read(buffer, 0, 2048)) > 0) stringBuilder.append(buffer, 0, bytesRead);
        return stringBuilder.toString();
    }

    /**
     * Returns the reply JSON without validateJson, so server error objects reach the caller as
     * they are. Null means the request or the JSON parse failed.
     */
    public static JSONObject authSignup(String email, String password, String displayName) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/signup", "email="+email,"pass=" + password, "display_name=" + displayName));
            Log.v("dibr", jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Same contract as authSignup: raw reply JSON, or null on a transport or parse failure.
     */
    public static JSONObject authLogin(String email, String password){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/token", "email=" + email, "pass=" + password));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Sends only the email. The raw reply is returned, or null on failure.
     */
    public static JSONObject authEmailRecovery(String email){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/recovery", "email=" + email));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * p1 carries the new password and pass carries the current one, along with the email, token
     * and display name.
     */
    public static JSONObject authUpdateClient(String email, String token, String password, String newPassword, String displayName){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/update", "email=" + email, "token=" + token, "p1=" + newPassword, "pass=" + password, "display_name=" + displayName));
            Log.v("dibr", jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Password-only variant that sends no email and no display name.
     */
    public static JSONObject authUpdateClientPassword(String token, String password, String newPassword){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/update", "token=" + token, "p1=" + newPassword, "pass=" + password));
            Log.v("authUpdateClientPas", jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Sends only the token and the new display name.
     */
    public static JSONObject authUpdateClientName(String token, String displayName){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/update",  "token=" + token, "display_name=" + displayName));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Sends the token and the new email, and no password.
     */
    public static JSONObject authUpdateClientEmail(String token, String email){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/update",  "token=" + token, "email=" + email));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Variant of authUpdateClient that sends no password fields.
     */
    public static JSONObject authUpdateClient(String email, String token, String displayName){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/update", "email=" + email, "token=" + token, "display_name=" + displayName));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Builds a multipart/form-data body by hand with boundary "*****": a token part, then the
     * bitmap as a PNG file part named avatar, then the closing delimiter. Only IOException and
     * JSONException are caught, so other failures, such as a null photo, reach the caller.
     * Otherwise it returns the parsed reply or null.
     */
    public static JSONObject authAvatarUpload(String token, Bitmap photo) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        InputStreamReader resultStream = null;
        StringBuilder stringBuilder;
        char[] buffer;
        JSONObject jsonObject = null;
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(base + "1/account/avatar").openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);// Triggers POST
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.addRequestProperty("Ios-Bundle-Id", "ru.elraria.toptriptip.russia");
            connection.addRequestProperty("Device-Model", "android" + (Resources.getSystem().getDisplayMetrics().widthPixels < 480 ? 320 : 480));
            connection.addRequestProperty("Ios-Native-Locale", "" + Locale.getDefault().toString());
            connection.addRequestProperty("Ios-Device-Type", "iPhone");
            connection.addRequestProperty("Accept-Encoding", "gzip");
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // Each part opens with "--" plus the boundary and its headers, then a blank line, then
            // the content followed by CRLF.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"token\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // writeBytes keeps only the low eight bits of each char, so the token goes out
            // unchanged only when it is ASCII.
            outputStream.writeBytes(token);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String attachmentName = "avatar";
            String attachmentFileName = "avatar.png";
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + lineEnd+"Content-Type: image/png" + lineEnd);
            outputStream.writeBytes(lineEnd);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the bytes produced.
            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
            outputStream.write(stream.toByteArray());
            outputStream.writeBytes(lineEnd);
            // The trailing "--" after the boundary marks the end of the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            outputStream.close();
            stringBuilder = new StringBuilder();
            buffer = new char[2048];
            // Reads the reply as gzip, the same way doPost does.
            resultStream = new InputStreamReader(new GZIPInputStream(connection.getInputStream()));
            int bytesRead;
            while((bytesRead = resultStream.read(buffer, 0, 2048)) > 0){
                stringBuilder.append(buffer, 0, bytesRead);
            }
            jsonObject = new JSONObject(stringBuilder.toString());
            resultStream.close();
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }finally {
            try {
                if(resultStream != null) resultStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * onAll is sent as its decimal value in the remove field. The raw reply is returned, or null
     * on failure.
     */
    public static JSONObject authLogout(String token, int onAll){
        JSONObject jsonObject = null; 
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/recovery", "token=" + token, "remove=" + onAll));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Sends only the token and returns the raw reply, or null on failure.
     */
    public static JSONObject authResendVerification(String token){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/resend/verification", "token=" + token));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The reply is logged and returned as is. Null means the request or the parse failed.
     */
    public static JSONObject authClientInfo(String token){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(doPost(base + "1/account/check", "token=" + token));
            Log.v("authClientInfo ", jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * A null token leaves the token field out. Sending it would post the literal text "null",
     * since the string concatenation turns null into that word.
     */
    public static JSONObject getComments(String type, String token){
        Log.v("getComments", type);
        JSONObject jsonObject = null;
        try {
            String res;
            if(token != null)
                res = doPost(comment_base + "1/comment/get", "guide_type_poi=" + type, "token=" + token);
            else
                res = doPost(comment_base + "1/comment/get", "guide_type_poi=" + type);
            jsonObject = new JSONObject(res);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Sends the token, the type and the body, and returns the raw reply or null.
     */
    public static JSONObject addComment(String type, String token, String value, String reply){
        JSONObject jsonObject = null;
        try {
            String res = doPost(comment_base + "1/comment/set", "token=" + token, "guide_type_poi=" + type, "body=" + value);
            jsonObject = new JSONObject(res);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The whole array goes as its JSON text in a single likesJson form field.
     */
    public static JSONObject sendLikeComment(String token, JSONArray array){
        JSONObject jsonObject = null;
        try{
            String res = doPost(comment_base + "1/comment/like", "token=" + token, "likesJson=" + array.toString());
            jsonObject = new JSONObject(res);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * comment_id is sent as its decimal value along with the token, and the raw reply is returned.
     */
    public static JSONObject removeComment(String token, int comment_id){
        JSONObject jsonObject = null;
        try{
            String res = doPost(comment_base + "1/comment/remove", "token=" + token, "comment_id=" + comment_id);
            jsonObject = new JSONObject(res);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
    
}

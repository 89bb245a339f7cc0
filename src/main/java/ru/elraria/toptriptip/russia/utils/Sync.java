/*
 * Keeps the user's visit wish lists and likes in step between the local Database and the server
 * API. Reads start at get(): likes are stored through DBEntities, and lists are either merged with
 * the server copy by mergeData when user data is present or pulled from the older email-keyed
 * endpoint otherwise. Writes start at pushPlanes: all lists go to the older endpoint first, then,
 * with user data, new lists are created by POST and changed ones sent by PUT, and each successful
 * PUT resends to the older endpoint. Work runs on AppSchedulers threads or in Retrofit callbacks,
 * all sharing one instance's settings and database.
 */
package ru.elraria.toptriptip.russia.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.api.ApiResponse;
import ru.elraria.toptriptip.russia.api.ApiResponseGet;
import ru.elraria.toptriptip.russia.api.ApiResponsePost;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.WantVisitData;
import ru.elraria.toptriptip.russia.data.gudedata.Like;
import ru.elraria.toptriptip.russia.database.DBEntities;
import ru.elraria.toptriptip.russia.database.DBPlanes;
import ru.elraria.toptriptip.russia.database.Database;

public class Sync {
    /**
     * Value of getCode() that every response handler here treats as success; any other code is
     * ignored without touching the database.
     */
    public final static int CODE_OK = 1;
    private static final long DELAY = 3917;
    /**
     * Repeat interval of the push timer in milliseconds, 60 * 1000 = one minute.
     */
    private static final int PERIOD = 60 * 1000;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object
     * to another thread.
     */
    private static volatile Sync Instance = null;
    private String email;
    private Settings settings;
    private Database database;
    private Context context;

    private Sync(String email, Settings settings, Database database, Context context) {
        this.email = email;
        this.settings = settings;
        this.database = database;
        this.context = context;
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore what they pass, so a changed email or context never reaches it.
     */
    public static Sync getInstance(String email, Settings settings, Database database, Context context) {
        Sync localInstance = Instance;
        if (localInstance == null) {
            synchronized (Sync.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new Sync(email, settings, database, context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Starts a new Timer whose first run comes DELAY ms later and then repeats every PERIOD ms,
     * reading the current guide id each time so a guide switch is picked up; ids of zero or below
     * skip the push.
     */
    private void timerPushObjectPlanes() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int gid = settings.getCurrentGuideId();
                if (gid > 0) {
                    pushPlanes(gid);
                }
            }
        }, DELAY, PERIOD);
    }

    /**
     * Sends a PUT for every list the database reports as not yet updated on the server; each call
     * is asynchronous and they are not ordered against each other.
     */
    private void checkSyncWantPlanesObject(int gid) {
        HashSet<WantVisitData> list = DBPlanes.takeNoUpdate(database, gid);
        for (WantVisitData wantVisitData : list) {
            putObject(wantVisitData);
        }
    }


    /**
     * Sends the list with this name by PUT; like putObject, it needs settings.getUserData() to be
     * non-null because the token is read from it.
     */
    public void sendObject(int gid, String name) {
        putObject(DBPlanes.takeAllObjectByName(database, gid, name));
    }


    /**
     * Fetches the server lists, merges them with all local entries for gid and writes the result
     * back; the callback is the only place the merged data is saved.
     */
    public void syncServer(int gid) {
        Api.getWantVisitList(gid, settings.getUserData().getToken(), new retrofit.Callback<ApiResponseGet>() {
            @Override
            public void success(ApiResponseGet apiResponseGet, Response response) {
                try {
                    if (apiResponseGet.getCode() == CODE_OK) {
                        HashSet<ApiResponse.Data> mergeSet = mergeData(apiResponseGet.getData(), DBPlanes.takeSetAllObject(database, gid), gid);
                        saveSetPlanes(gid, mergeSet);
                    }
                } catch (Exception e) {
                    // Any failure while merging or saving is only printed, so the local lists stay
                    // as they were.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network failures are logged and not retried here; the next get() call tries
                // again.
                Log.e("LOG", "failure getWantVisitList" + error.getMessage());
            }
        });
    }


    private void saveSetPlanes(int gid, HashSet<ApiResponse.Data> mergeSet) {// заменить данные
        // в базе всем данным
        DBPlanes.updateAfterMerge(database, mergeSet, gid);
    }


    /**
     * Builds the result from every local entry, then walks each server entry against the local
     * ones: a server name starting with "~" ends the scan and the entry is not added; a local name
     * starting with "~" is dropped; when bufFixWithTwoNameIsCompare is false and ids match, the
     * newer server entry replaces the local one. Example: server id 5 updated 200 and local id 5
     * updated 100 give the server entry; equal updated values keep the local entry and drop the
     * server one. Server entries matched by no id are added; if there are no local entries, every
     * server entry is added unchecked.
     */
    public HashSet<ApiResponse.Data> mergeData(ApiResponse.Data[] data, HashSet<ApiResponse.Data> takeSetAllObject, int app_id) {
        HashSet<ApiResponse.Data> mergeSet = new HashSet<>();
        mergeSet.addAll(takeSetAllObject);
        for (ApiResponse.Data allSyncLike : data) {
            // Tags each server entry with the guide id so it is stored under the same guide as the
            // local rows.
            allSyncLike.setApp_id(app_id);
            boolean addtoSet = false;


            for (ApiResponse.Data localSyncLike : takeSetAllObject) {
                if (isLikesList(allSyncLike)) {
                    mergeSet.remove(allSyncLike);
                    addtoSet = true;
                    break;
                } else if (isLikesList(localSyncLike)) {
                    mergeSet.remove(localSyncLike);
                    continue;
                } else if (!bufFixWithTwoNameIsCompare(allSyncLike, localSyncLike)) {// если сравнить ничего не вышло проверяем дальше
                    if (allSyncLike.getId() == localSyncLike.getId()) { // проверка по ID mysql
                        if (allSyncLike.getUpdated() > localSyncLike.getUpdated())
                            if (allSyncLike.getServerId() > 0 || allSyncLike.getId() > 0) {

                                // Fills in whichever id the server entry lacks from the local
                                // entry, so the replacement keeps both the local id and the server
                                // id.
                                if (allSyncLike.getId() == 0)
                                    allSyncLike.setId(localSyncLike.getId());
                                if (allSyncLike.getServerId() == 0)
                                    allSyncLike.setServerId(localSyncLike.getServerId());

                                mergeSet.add(allSyncLike);
                                mergeSet.remove(localSyncLike);
                            }
                        // Set even when the server entry is not newer, so an older or equal server
                        // entry with a matching id is never added beside the local one.
                        addtoSet = true;
                    }
                }
            }
            if (!addtoSet) {
                mergeSet.add(allSyncLike);
            }

        }
        return mergeSet;
    }

    // Список лайков помечается префиксом "~"
    private boolean isLikesList(ApiResponse.Data apiLike) {
        return apiLike.getName().startsWith("~");
    }


    /**
     * localCut and apiCut are the names of localLike and apiLike, each minus its last two
     * characters; names of two characters or fewer give "".
     */
    private boolean bufFixWithTwoNameIsCompare(ApiResponse.Data apiLike, ApiResponse.Data localLike) {

        String localCut = (localLike.getName().length() > 2) ? localLike.getName().substring(0, localLike.getName().length() - 2) : "";
        String apiCut = (apiLike.getName().length() > 2) ? apiLike.getName().substring(0, apiLike.getName().length() - 2) : "";

        // Since && binds tighter than ||, the result is the first comparison OR the conjunction of
        // the remaining three; short-circuiting means the space and digit checks run only when the
        // second comparison is true.
        return localCut.compareTo(localLike.getName()) == 0  // проверка точности сравнения
                || (apiCut.compareTo(apiLike.getName()) == 0) // проверка точности сравнения
                && ((apiCut.startsWith(" ") || localCut.charAt(0) == ' ')) // проверка на пробел сначала без учета правок
                && (localCut.substring(1, 2).matches("[0-9]") || apiCut.substring(1, 2).matches("[0-9]")); // проверка на целочисленность 2 элемента
    }


    /**
     * Loads likes for gid on the bg scheduler and stores them on the db scheduler; a null from
     * Api.getLikes becomes an empty list, and an empty list leaves stored likes unchanged.
     */
    public void getSyncLikes(final int gid) {
        Single.fromCallable(new Callable<ArrayList<Like>>() {
            @Override
            public ArrayList<Like> call() throws Exception {
                ArrayList<Like> data = Api.getLikes(gid);
                if (data == null) data = new ArrayList<>();
                return data;
            }

        }).subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.db())
                .subscribe(new SingleObserver<ArrayList<Like>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(ArrayList<Like> data) {
                        if (!data.isEmpty())
                            DBEntities.updateLikes(database, data, gid);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }


    /**
     * Does nothing for gid zero or below. With user data present it only starts syncServer, whose
     * own callback saves the merge, and returns "" so onSuccess writes nothing; otherwise the
     * pulled JSON string is pushed into DBPlanes, and a null or empty pull leaves the database
     * untouched.
     */
    public void getSyncPlanes(final int gid) {
        if (gid > 0) {
            Single.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    String data = "";
                    if (settings.getUserData() != null) {
                        syncServer(gid);
                    } else {
                        data = Api.pullWantVisitList(email, gid);
                        if (data == null) data = "";
                    }
                    return data;
                }

            }).subscribeOn(AppSchedulers.INSTANCE.bg())
                    .observeOn(AppSchedulers.INSTANCE.db())
                    .subscribe(new SingleObserver<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(String data) {
                            if (!data.isEmpty()) {
                                DBPlanes.push(database, data, gid);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }
                    });
        }
    }


    /**
     * Runs on the db scheduler; pushPlanesOldServer goes first, and an exception there skips the
     * server id update, POST and PUT steps because the action stops and onError only prints it.
     */
    public void pushPlanes(final int guideId) {
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // The older endpoint is fed even without user data, since it is keyed by email
                // rather than token.
                pushPlanesOldServer(guideId);
                if (settings.getUserData() != null) {
                    // Server ids are refreshed before checkSyncWantPlanes and
                    // checkSyncWantPlanesObject so they read current ids when deciding what to
                    // POST and PUT.
                    DBPlanes.updateServerId(database, guideId);
                    checkSyncWantPlanes(guideId);
                    checkSyncWantPlanesObject(guideId);
                }
            }

        }).subscribeOn(AppSchedulers.INSTANCE.db())
                .subscribe(new CompletableObserver() {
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
     * Same push to the older endpoint as pushPlanes does first, but on the bg scheduler and
     * without any POST or PUT.
     */
    public void pushPlanesThread(final int guideId) {
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                pushPlanesOldServer(guideId);
            }

        }).subscribeOn(AppSchedulers.INSTANCE.bg())
                .subscribe(new CompletableObserver() {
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
     * Serialises all lists stored for gid and sends them with the email; exceptions propagate to
     * the calling Completable.
     */
    public void pushPlanesOldServer(int gid) throws Exception {
        String json = DBPlanes.pull(database, gid);
        Api.pushWantVisitList(email, gid, json);
    }


    /**
     * For each list without a server id, POSTs its name; on success saveServerId stores the
     * returned id and hands the callback an Integer server id, which then PUTs that list's
     * contents under that id. So a new list needs two requests in this order: POST to get the id,
     * then PUT the entries.
     */
    public void checkSyncWantPlanes(final int gid) {
        final Callback callback = new Callback() {
            @Override
            public void onSuccess(Object response) {
                // The response must be an Integer holding the server id; any other type throws
                // ClassCastException here.
                int responseServerId = (Integer) response;
                WantVisitData putWantVisitData = new WantVisitData(settings.getUserData().getToken(),
                        DBPlanes.getVisitList(database, responseServerId, gid),
                        responseServerId,
                        DBPlanes.getNameByServerId(database, responseServerId));// id в запросе на put
                // обновить список на сервере
                putObject(putWantVisitData);
            }

            // POST failures are dropped, so the list stays without a server id and is retried on
            // the next push.
            @Override
            public void onError(String error) {
            }
        };

        if (gid > 0) {
            try {
                HashSet<WantVisitData> list =
                        DBPlanes.checkSyncListName(database, gid);// получить полный список с
                // app_id по которому файл еще не был синхронизирован

                for (final WantVisitData data : list) {
                    Api.postWantVisitList(settings.getUserData().getToken(), data.getApp_id(), data.getName(),
                            new retrofit.Callback<ApiResponsePost>() {
                                @Override
                                public void success(ApiResponsePost apiResponse, Response response) {
                                    if (apiResponse != null && apiResponse.getCode() == CODE_OK) {
                                        try {
                                            DBPlanes.saveServerId(database, data.getApp_id(),
                                                    data.getName(), apiResponse.getData().getId(), callback);// обновить список
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    if (error != null)
                                        callback.onError(error.getMessage());
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Toast.makeText needs a thread with a Looper, so call this from the main thread; the text is
     * shown with a "Post: " prefix.
     */
    public void show(String text) {
        Toast.makeText(context, "Post: " + text, Toast.LENGTH_LONG).show();
    }


    /**
     * Stamps the current token onto data and PUTs it under its server id; on success the stored
     * update marker is saved for the current guide and the older endpoint is refreshed. Needs
     * settings.getUserData() non-null, since it is dereferenced before any request.
     */
    private void putObject(final WantVisitData data) {
        data.setToken(settings.getUserData().getToken());
        Api.putWantVisitList(data.getServerId(), data, new retrofit.Callback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                if (apiResponse.getCode() == CODE_OK) {
                    try {
                        // Uses settings.getCurrentGuideId() at callback time rather than the guide
                        // the list was read from, so a guide switch during the request records the
                        // update under the new guide.
                        DBPlanes.saveUpdateServerId(database, data.getName(),
                                data.getServerId(), settings.getCurrentGuideId());
                        // update old server
                        pushPlanesThread(settings.getCurrentGuideId());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("LOG", "Error put list");
            }
        });
    }


    /**
     * Resolves the server id from the stored name and sends a delete; the local row is not changed
     * here and the response is not checked.
     */
    public void deleteList(String name) {
        int delete_id = DBPlanes.getServerIdByName(database, name);
        Api.deleteWantVisitList(settings.getUserData().getToken(),
                delete_id, new retrofit.Callback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("Log", "Error");
                    }
                });
    }


    public void get() {
        // Each call reads the current guide id itself; only getSyncPlanes skips ids of zero or
        // below.
        getSyncLikes(settings.getCurrentGuideId()); // получение данных об оставленных лайках
        getSyncPlanes(settings.getCurrentGuideId()); // получение данных о списке желаний
    }
}

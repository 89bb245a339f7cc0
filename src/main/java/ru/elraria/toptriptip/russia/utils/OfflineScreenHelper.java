/*
 * Runs disk work for an offline-data screen off the main thread, measuring the current guide's
 * object directory or deleting files, then delivers results on the UI scheduler. Every
 * subscription is added to one composite, and onDestroy() clears it so results stop arriving once
 * the screen is gone. Errors are only logged, and callers get no failure callback.
 */
package ru.elraria.toptriptip.russia.utils;

import android.app.Activity;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.LongConsumer;

import java.io.File;
import java.util.concurrent.Callable;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.data.Settings;

public class OfflineScreenHelper {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void getGuideObjsDirSize(final Activity activity, final LongConsumer consumer) {
        Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Runs on the background scheduler; the activity is used only to locate the
                // directory.
                return Utils.getFileSize(Settings.getGuideObjsDir(activity, App.getApp().getGuide()));
            }
        }).subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new SingleObserver<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(Long value) {
                        try {
                            // LongConsumer.accept may throw, so the call is wrapped and any
                            // exception is logged instead of surfacing in the stream.
                            consumer.accept(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    public void removeData(final Runnable onCompleted, final File... files) {
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // If a removal throws, the remaining files are skipped, onCompleted is not run and
                // the error is only logged.
                for (File f : files) {
                    Utils.remove(f);
                }
            }
        })
                .subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onComplete() {
                        // onCompleted is optional and may be null.
                        if (onCompleted != null) {
                            onCompleted.run();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    public void onDestroy() {
        // clear() disposes pending work but leaves the composite usable, so this helper can still
        // start new tasks afterwards.
        disposables.clear();
    }
}

/*
 * Side-by-side samples of running background work and then UI work, using a plain Thread, an
 * AsyncTask, and RxJava with AppSchedulers. In the Rx samples each subscription's Disposable is
 * added to one CompositeDisposable, so disposing or clearing it cancels every pending sample at
 * once. The work bodies are comments only.
 */
package ru.elraria.toptriptip.russia;

import android.app.Activity;
import android.os.AsyncTask;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.concurrent.Callable;

public class RxAndroidExamples {

    private final CompositeDisposable disposables = new CompositeDisposable();

    private void newThreadExample1() {
        // The runnable runs on the new thread, so it must not touch views directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // background work
            }
        }).start();
    }

    private void newThreadExample2(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // background work

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // UI work
                    }
                });
            }
        }).start();
    }

    private void newAsyncTaskExample1() {
        // doInBackground runs on a worker thread, and onPostExecute then runs on the main thread
        // with its result. execute() must be called from the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // background work
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // UI work
            }
        }.execute();
    }

    private void newAsyncTaskExample2() {
        new AsyncTask<Void, Void, Void>() {
            // onPreExecute runs on the main thread before doInBackground starts.
            @Override
            protected void onPreExecute() {
                // UI work
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // background work
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // UI work
            }
        }.execute();
    }

    private void rxExample1() {
        Completable
                .fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        // background work
                    }
                })
                .subscribeOn(AppSchedulers.INSTANCE.bg())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping the Disposable lets the composite cancel this work later.
                        disposables.add(d);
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

    private void rxExample2() {
        Completable
                .fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        // background work
                    }
                })
                .subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onComplete() {
                        // UI work
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    private void rxExample3() {
        Single
                .fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // background work
                        return new Object();
                    }
                })
                .subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new SingleObserver<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        // UI work
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

}

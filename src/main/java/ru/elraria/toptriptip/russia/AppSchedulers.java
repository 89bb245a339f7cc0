/*
 * Enum singleton holding the app's shared RxJava schedulers. It has the Android main thread, two
 * single-thread executors (db, guide) whose tasks run one at a time in submission order, and a
 * four-thread pool for other background work.
 */
package ru.elraria.toptriptip.russia;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

public enum AppSchedulers {
    INSTANCE;

    private Scheduler ui = AndroidSchedulers.mainThread();
    private Scheduler db = Schedulers.from(Executors.newSingleThreadExecutor());
    private Scheduler guide = Schedulers.from(Executors.newSingleThreadExecutor());
    private Scheduler bg = Schedulers.from(Executors.newFixedThreadPool(4));

    public Scheduler ui() {
        return ui;
    }

    public Scheduler db() {
        return db;
    }

    public Scheduler guide() {
        return guide;
    }

    public Scheduler bg() {
        return bg;
    }
}

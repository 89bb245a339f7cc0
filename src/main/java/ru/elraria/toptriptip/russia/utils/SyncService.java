package ru.elraria.toptriptip.russia.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.elraria.toptriptip.russia.App;

/**
 * Started by the guide home: pulls the likes and plans of the current guide. Sync.get returns at
 * once and does its work on its own schedulers, so the service stops right away.
 */
public class SyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ((App) getApplication()).getSync().get();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Handles incoming push messages by reading their message and title extras and posting them as a
 * notification; a missing extra is null and is logged as "null".
 */
package ru.elraria.toptriptip.russia.utils;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import ru.elraria.toptriptip.russia.App;

public class GcmService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String title = data.getString("title");

        Log.v("dibr_gcm", String.valueOf(message));
        Log.v("dibr_gcm", String.valueOf(title));

        Utils.createNotification((App) getApplication(), title, message);
    }
}

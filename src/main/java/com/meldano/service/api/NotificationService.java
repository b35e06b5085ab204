/*
 * Registers a single notification channel, named after the app and with default importance, each
 * time the app starts on Android 8 and later, and hands out its id for notifications.
 */
package com.meldano.service.api;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.meldano.R;
import com.meldano.service.INotificationService;

/**
 * Creates the app's notification channel on start (Android 8 and later).
 */
public class NotificationService extends BaseService implements INotificationService {

    private static final String CHANNEL_ID = "meldano";

    public NotificationService(Context context) {
        super(context);
    }

    @Override
    public void onStartApp(Application application) {
        super.onStartApp(application);

        // Notification channels exist only from API 26 on; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a channel whose id already exists does not duplicate it, so running
                // this on every start is harmless.
                manager.createNotificationChannel(new NotificationChannel(getChannelId(), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    @Override
    public String getChannelId() {
        return CHANNEL_ID;
    }
}

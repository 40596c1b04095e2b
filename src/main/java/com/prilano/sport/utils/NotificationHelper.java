package com.prilano.sport.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.prilano.sport.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Provide access to the android notification service.
 * 
 */
@Singleton
public class NotificationHelper
{
    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper()
    {
        // Looked up once at construction with the application context, so the manager outlives
        // every activity.
        _notificationManager = (NotificationManager)
                MainApplication.getAppContext()
                .getSystemService(Activity.NOTIFICATION_SERVICE);
    }

    /**
     * @return new native notification builder
     */
    public Notification.Builder getNewBuilder()
    {
        // Uses the application context so a builder holds no reference to an activity.
        return new Notification.Builder(MainApplication.getAppContext());
    }

    /**
     * Send a notification
     * 
     * @param id to identify notification
     * @param notification to send
     */
    public void managerNotify(int id, Notification notification)
    {
        // Posting with an id that is already shown replaces that notification instead of adding
        // one.
        _notificationManager.notify(id, notification);
    }

    /**
     * Cancel a notification
     * 
     * @param id identifies notification
     */
    public void managerCancel(int id)
    {
        // Cancelling an id that is not shown does nothing.
        _notificationManager.cancel(id);
    }
}

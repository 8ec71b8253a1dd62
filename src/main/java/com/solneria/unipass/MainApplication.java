/*
 * Application entry point that initializes the networking library and the OneSignal push SDK when
 * the process starts. Notifications that arrive while the app is in focus appear as system
 * notifications. Opening one goes through ExampleNotificationOpenedHandler, which starts
 * MainActivity with the notification's title and body as extras. The application also registers
 * itself as the observer of notification permission changes.
 */
package com.solneria.unipass;

import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.androidnetworking.AndroidNetworking;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OneSignal;

public class MainApplication extends MultiDexApplication implements OSPermissionObserver
{

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the application context so the library does not hold on to an activity.
        AndroidNetworking.initialize(getApplicationContext());

        // The builder's settings take effect only when init is called at the end of the chain.
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {

                    @Override
                    public void notificationReceived(OSNotification notification) {

                    }
                })
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .autoPromptLocation(true)
                .init();

        OneSignal.addPermissionObserver(this);
    }

    public class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        /**
         * Opens MainActivity with the notification's title and body when a notification is opened
         */
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            String titleOfNotification = result.notification.payload.title;
            String bodyOfNotification = result.notification.payload.body;

            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK is needed to start an activity from the application context;
            // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
            // stacking a new one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mainIntent.putExtra("push_title", titleOfNotification);
            mainIntent.putExtra("push_message", bodyOfNotification);
            // This boolean extra is always true for activities started from an opened
            // notification.
            mainIntent.putExtra("needstoopentransactions", true);
            startActivity(mainIntent);
        }
    }

    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        if (stateChanges.getFrom().getEnabled()) {
            stateChanges.getTo().getEnabled();
        }
    }

}

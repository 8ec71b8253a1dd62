/*
 * Handles incoming push messages on the service's worker thread. For a data message, it reads the
 * target page ("p") and the alert text. If no MainActivityBase instance exists, or that instance
 * is in the background, it posts a system notification. Otherwise it passes both values to the
 * running activity on its UI thread. The notification opens the app's launcher activity with the
 * page and alert as extras.
 */
package com.solneria.common;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

			// The getMessageType() intent parameter must be the intent you
			// received in your BroadcastReceiver.

			String messageType = gcm.getMessageType(intent);
			// Only non-empty data messages are acted on. Other message types fall through to the
			// wake-lock release.
			if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // has effect of unparcelling Bundle

				final String pageToOpen = extras.getString("p");
				final String alert = extras.getString("alert");

				// A null instance means no activity is available to show the message in-app, so a
				// system notification is used.
				if (MainActivityBase.instance == null) {
					createNotification(pageToOpen, alert);
				} else {

					// isInBackground is read on the UI thread, so the check and the in-app
					// delivery happen where the activity's state changes.
					MainActivityBase.instance.runOnUiThread(new Runnable() {
						public void run() {
							if (MainActivityBase.instance.isInBackground) {
								createNotification(pageToOpen, alert);
							} else {
								MainActivityBase.instance
										.addNewNotificationArrived(
												pageToOpen, alert);
							}
						}

					});

				}
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Put the message into a notification and post it.
	public void createNotification(String pageToOpen, String alert) {
		NotificationCompat.Builder builder;
		// An empty or null page with a non-empty alert falls back to "firstpage". If both are
		// empty, nothing is posted.
		if (pageToOpen != null && !pageToOpen.equals("")) {
			builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(alert)
					.setContentText(
							getResourceForString("push" + pageToOpen
									+ "title"));

		} else if (alert != null && !alert.equals("")) {
			pageToOpen = "firstpage";
			builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(alert)
					.setContentText(getString(R.string.app_name));
		} else {
			return;
		}

		// main activity class
		String packageName = getPackageName();
		// Resolves the launcher activity of this package so the notification reopens the concrete
		// app subclass rather than the base class.
		String mainActivityClassString = getPackageManager()
				.getLaunchIntentForPackage(packageName).getComponent()
				.getClassName();
		Class<?> mainActivityClass = null;
		try {
			mainActivityClass = Class.forName(mainActivityClassString);
		} catch (ClassNotFoundException e) {
			mainActivityClass = MainActivityBase.class;
			e.printStackTrace();
		}

		Intent resultIntent = new Intent(this, mainActivityClass);

		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resultIntent.putExtra("page", pageToOpen);
		resultIntent.putExtra("alert", alert);

		// This action replaces ACTION_MAIN. Pending intents for different pages then differ by
		// action, so FLAG_UPDATE_CURRENT refreshes only the one for the same page.
		resultIntent.setAction(pageToOpen);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification uses id 0, so a new push replaces the one already shown.
		mNotificationManager.notify(0, builder.build());
	}

	public String getResourceForString(String pushName) {
		int id = MainActivityBase.getResourceIdForString(pushName);
		// A zero id means no string resource matched the name, so the app name is shown instead.
		if (id == 0)
			return getString(R.string.app_name);
		else
			return getString(id);

	}
}

/*
 * Turns a meetup's proximity alert into a notification when the device enters the area, and only
 * logs when it leaves; a missing entering extra counts as leaving.
 */
package de.quarotor.bmw_syndikat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

/**
 * Receives the proximity alert of a meetup and, on entering its radius, tells the member with a
 * notification in the way GCMIntentService does.
 */
public class ProximityIntentReceiver extends BroadcastReceiver {

	/**
	 * A fixed id, so a newer alert replaces the earlier notification instead of stacking with it.
	 */
	private static final int NOTIFICATION_ID = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
			Log.i("PROXIMITY", "Treffen verlassen");
			return;
		}
		Log.i("PROXIMITY", "Treffen erreicht");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = "Car Club Forum";
		Notification notification = new Notification(R.drawable.push, title, System.currentTimeMillis());
		notification.sound = Uri.parse("android.resource://de.quarotor.bmw_syndikat/raw/bmw");

		// The meetup's id comes from the "id" extra of the alert's intent; when it is absent,
		// string concatenation appends "null".
		CharSequence text = "Ein Treffen ist in Deiner Nähe: " + intent.getStringExtra("id");
		// Tapping the notification opens Home.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Home.class), 0);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}

/*
 * Handles GCM callbacks. Registration stores the token in a static field of the service class, and
 * errors and unregistration are only logged. Each incoming message posts a status-bar notification
 * with a custom sound that opens Home. If Home or WebViewController is the top activity of the
 * foreground task, a broadcast action then asks that screen to reload.
 */
package de.quarotor.bmw_syndikat;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import com.google.android.gcm.GCMBaseIntentService;

import de.quarotor.bmw_syndikat.Service.BMWService;

public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected void onError(Context context, String errorId) {
		
		Log.i("GCM", "Error");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("GCM", "RECIEVED A MESSAGE");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		int icon = R.drawable.push;
		CharSequence tickerText = "Car Club Forum";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// The sound is a raw resource addressed through the package name, so the package in this
		// URI must match the app's own package.
		Uri soundUri = Uri.parse("android.resource://de.quarotor.bmw_syndikat/raw/bmw");
		notification.sound = soundUri;

		CharSequence contentTitle = "Car Club Forum";
		// Expects the message intent to carry extras with a "message" string, which becomes the
		// notification body.
		CharSequence contentText = intent.getExtras().getString("message");

		Intent notificationIntent = new Intent(this, Home.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText,contentIntent);

		// A fixed id means each new message replaces the previous notification instead of adding
		// another one.
		final int HELLO_ID = 1;

		notificationManager.notify(HELLO_ID, notification);
		reloadActivity(context);

	}
		  
		@Override
		protected void onRegistered(Context context, String token) {
			
			Log.i("GCM", "Device registered");
			// The token is kept only in this static field, so it lasts as long as the process
			// does.
			BMWService.token = token;
		}

		@Override
		protected void onUnregistered(Context context, String registrationId) {
			
			Log.i("GCM", "Device not registered");
		}
		
	private void reloadActivity(Context c)
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Asks for just one task, the one in front. An empty list ends the method without any
		// broadcast.
		List<RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		if(taskInfo.isEmpty())
		{
			return;
		}
	
		// Looks only at the top activity of the foreground task; if there is none, or it is
		// neither Home nor WebViewController, no broadcast is sent.
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		Log.i("Klasse",this.getApplicationContext().getClass().getName());
		if(componentInfo.getShortClassName().equals(".Home"))
		{
			Log.i("Klasse","HOME");
			Intent intent = new Intent();
			intent.setAction("de.appsider.intent.action.RELOADHome");
			c.sendBroadcast(intent);
		}else if(componentInfo.getShortClassName().equals(".WebViewController"))
		{
			Log.i("Klasse","WEBVIEW");
			Intent intent = new Intent();
			intent.setAction("de.appsider.intent.action.RELOADWeb");
			c.sendBroadcast(intent);
		}
	}
}

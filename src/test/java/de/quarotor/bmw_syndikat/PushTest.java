/*
 * Checks push messaging through GCMIntentService, which Robolectric's service controller runs. The
 * registration token travels from the service into BMWService.token and GCMRegistrar. It is sent
 * with the login and comes back when Home starts again. Messages post a notification, refresh the
 * badges through a RELOADHome broadcast and are cleared when Home resumes. The service's effects
 * are awaited by polling in waitFor rather than assumed right after the call.
 */
package de.quarotor.bmw_syndikat;

import static de.quarotor.bmw_syndikat.Forum.login;
import static de.quarotor.bmw_syndikat.Forum.settle;
import static de.quarotor.bmw_syndikat.Forum.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import de.quarotor.bmw_syndikat.Service.BMWService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void registrationTokenReachesForum() throws Exception {
		// Clears any token left by an earlier test, so the wait below can only end on a fresh
		// registration.
		BMWService.token = null;
		Home home = Forum.home();
		// Launching Home asks for registration by starting a service, and that intent is replayed
		// into GCMIntentService.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		waitFor(() -> BMWService.token != null);
		// GCMRegistrar must hold the same id.
		assertEquals(BMWService.token, GCMRegistrar.getRegistrationId(home));
		login(home, "anna", "geheim");
		// The login request carries the token, which the forum logs in this form.
		assertTrue(Forum.log().contains("login token=" + BMWService.token));

		String stored = BMWService.token;
		// With the static cleared and no service run, a new Home must restore the token by itself.
		BMWService.token = null;
		Forum.home();
		assertEquals(stored, BMWService.token);
	}

	@Test
	public void messageNotifiesAndReloadsHome() throws Exception {
		ActivityController<Home> controller = Forum.launch();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// No task of the app's is running: the message is still shown.
		Robolectric.buildService(GCMIntentService.class).create().get()
				.onMessage(app, new Intent().putExtra("message", "Neues Foto"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// From here on, Home is the top activity of a running task, as when the app is open in
		// front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, Home.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		login(controller.get(), "anna", "geheim");
		// Rows of members.txt read name;password;UserID;PNCount;…, so this raises anna's PN count
		// from 3 to 8 for the reload that the push triggers.
		Path members = Forum.data.resolve("members.txt");
		String before = Files.readString(members);
		Files.writeString(members, before.replace("anna;geheim;1001;3;", "anna;geheim;1001;8;"));
		// The file is restored in finally, so later tests still read 3 even if the push fails.
		try {
			push("Neue PN von anna");
		} finally {
			Files.writeString(members, before);
		}
		// The badge shows the count that was read during the push's reload.
		assertEquals("8", text(controller.get(), R.id.txtPNCount));
		push("Neues Treffen");
		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		// Three messages have arrived, yet only one notification remains and it holds the latest,
		// so each message replaces the one before.
		assertEquals(1, notifications.size());
		assertEquals("Neues Treffen", shadowOf(notifications.get(0)).getContentText().toString());
		// A message that arrives while the app is in front also broadcasts RELOADHome.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "de.appsider.intent.action.RELOADHome".equals(intent.getAction())));

		// Resuming Home clears the notification.
		controller.pause().resume();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/**
	 * Runs a C2DM RECEIVE intent through the service and waits until one broadcast more than
	 * before has been sent, then settles so that Home handles it. Counting first keeps earlier
	 * broadcasts from ending the wait.
	 */
	private static void push(String message) throws Exception {
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > sent);
		settle();
	}

	/**
	 * Polls up to 500 times with 10 ms sleeps, about 5 s, and settles each round so that posted
	 * work runs. The final assert fails the test on a timeout instead of letting it go on.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			settle();
		}
		assertTrue(condition.getAsBoolean());
	}
}

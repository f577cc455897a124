/*
 * Checks, under Robolectric, that position tracking and meetup proximity alerts follow the flags
 * the forum sends with each member's login. setUp launches Home through Forum.launch and keeps its
 * controller and its LocationManager, whose shadow lists registered listeners and injects fixes.
 * The tests log members in and out, feed fixes, send the RELOADHome broadcast or pause and resume
 * Home. They then inspect the listeners, BMWService.location, the stored proximity intents or the
 * posted notifications. Forum.settle runs before each assertion on the effects of fixes,
 * broadcasts, pauses and sent alerts.
 */
package de.quarotor.bmw_syndikat;

import static de.quarotor.bmw_syndikat.Forum.dialog;
import static de.quarotor.bmw_syndikat.Forum.login;
import static de.quarotor.bmw_syndikat.Forum.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import de.quarotor.bmw_syndikat.Daten.BMWAccount;
import de.quarotor.bmw_syndikat.Service.BMWService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * Kept so that a test can pause and resume the same Home that logged in.
	 */
	private ActivityController<Home> controller;
	private Home home;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		controller = Forum.launch();
		home = controller.get();
		// Its shadow is where the tests see registered listeners and inject positions.
		lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void trackingSendsPositionWithReload() throws Exception {
		login(home, "anna", "geheim");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.3874);
		fix.setLongitude(12.5904);
		// The fix reaches BMWService only through the GPS listener that anna's login registered,
		// as trackingFollowsForumFlags checks.
		shadowOf(lm).simulateLocation(fix);
		settle();
		// A delta of 0 demands exactly the latitude of the fix.
		assertEquals(52.3874, BMWService.location.getLatitude(), 0);
		// The reload request carries the last position, and the forum's log line for it must hold
		// both coordinates in this form.
		home.sendBroadcast(new Intent("de.appsider.intent.action.RELOADHome"));
		settle();
		assertTrue(Forum.log().contains("lat=52.3874 long=12.5904"));
	}

	@Test
	public void trackingFollowsForumFlags() throws Exception {
		login(home, "anna", "geheim");
		// Anna's flags select GPS tracking, which gives one GPS listener.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		logout();
		login(home, "bernd", "passwort");
		// No GPS listener here shows that anna's listener did not outlive the switch of member;
		// bernd's flags select the network provider instead.
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		logout();
		login(home, "carla", "kennwort");
		// Carla's flags turn tracking off, so there is no listener for any provider and no
		// position is kept.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertNull(BMWService.location);
	}

	@Test
	public void meetupAlertsFollowGeoFlagAndLogout() throws Exception {
		// Both meetup events are there before anyone logs in.
		assertEquals(2, BMWAccount.loadEvents(home).size());
		login(home, "carla", "kennwort");
		// Carla's geo flag gives one stored proximity intent per event.
		assertEquals(2, BMWAccount.loadIntentsMap(home).size());
		// Pausing and resuming must neither drop nor duplicate the alerts, so the count stays at
		// 2.
		controller.pause().resume();
		settle();
		assertEquals(2, BMWAccount.loadIntentsMap(home).size());
		logout();
		// Logout removes every stored alert.
		assertTrue(BMWAccount.loadIntentsMap(home).isEmpty());

		// Bernd's geo flag is off, so even a resume registers no alerts.
		login(home, "bernd", "passwort");
		controller.pause().resume();
		settle();
		assertTrue(BMWAccount.loadIntentsMap(home).isEmpty());
	}

	@Test
	public void alertNotifiesOnEnteringOnly() throws Exception {
		login(home, "anna", "geheim");
		// Alerts are keyed by event id.
		PendingIntent alert = BMWAccount.loadIntentsMap(home).get("Fruehjahrstreffen");
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

		// Leaving the area (entering=false) must post nothing.
		alert.send(home, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
		settle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Entering posts one notification whose text names the event.
		alert.send(home, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		settle();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString().contains("Fruehjahrstreffen"));
	}

	/**
	 * Logs out as a member would: btnLogin asks for confirmation, the positive button confirms,
	 * and settle lets the logout finish before the next login.
	 */
	private void logout() throws Exception {
		home.findViewById(R.id.btnLogin).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}
}

/*
 * Checks the static helpers for preferences, manifest facts, device and network state, shell
 * commands, URL launching, permissions and hashing inside Robolectric's simulated Android,
 * including the fallback each helper gives for a null Context. The tests use the application
 * context, plus a built activity for launching URLs. The command test writes an executable logcat
 * script under target/bin.
 */
package com.pelleren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PellerenUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesKeepValuesWithFallbacks() {
		PellerenUtils.writePreference(context, "name", "anna");
		// Writing null does not erase the earlier value: the assert below still reads "anna".
		PellerenUtils.writePreference(context, "name", (String) null);
		PellerenUtils.writePreference(context, "flag", true);
		PellerenUtils.writePreference(context, "count", 7);
		assertEquals("anna", PellerenUtils.readPreference(context, "name"));
		assertTrue(PellerenUtils.readPreference(context, "flag", false));
		assertEquals(7, PellerenUtils.readPreference(context, "count", 0));

		// Fallbacks: a missing key reads as empty text and a null context as null. A key stored as
		// an int, read as text, gives null. A text key read as an int gives the default 3.
		assertEquals("", PellerenUtils.readPreference(context, "missing"));
		assertNull(PellerenUtils.readPreference(null, "name"));
		assertNull(PellerenUtils.readPreference(context, "count"));
		assertEquals(3, PellerenUtils.readPreference(context, "name", 3));
		assertFalse(PellerenUtils.readPreference(null, "flag", false));

		// After clearing, the key reads like any missing one.
		PellerenUtils.clearPreference(context, "name");
		assertEquals("", PellerenUtils.readPreference(context, "name"));
	}

	@Test
	public void appFactsComeFromManifest() {
		// The expected values come from the test build's manifest.
		assertEquals("1.0", PellerenUtils.getAppVersion(context));
		assertEquals("1", PellerenUtils.getAppVersionCode(context));
		assertEquals("Car Club Forum", PellerenUtils.getAppName(context));
		assertNotNull(PellerenUtils.getAppIcon(context));
		assertEquals("unknown", PellerenUtils.getAppVersion(null));
		assertNull(PellerenUtils.getAppVersionCode(null));
		assertEquals("", PellerenUtils.getAppName(null));
		assertNull(PellerenUtils.getAppIcon(null));
	}

	@Test
	public void deviceAndNetworkFacts() throws Exception {
		JSONObject device = PellerenUtils.getDeviceInfo(480, 800);
		assertEquals(480, device.getInt("width"));
		assertEquals(Build.MODEL, device.getString("model"));

		JSONObject network = PellerenUtils.haveInternet(context);
		assertTrue(network.getBoolean("is_connected"));
		assertTrue(network.getBoolean("availability"));
		assertEquals("GSM", network.getString("phone_type"));
		assertNull(PellerenUtils.haveInternet(null));
		assertTrue(PellerenUtils.getConnevtivityStatus(context));
		assertFalse(PellerenUtils.getConnevtivityStatus(null));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is removed and Wi-Fi set connected, to show that Wi-Fi alone still counts as
		// connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(PellerenUtils.getConnevtivityStatus(context));

		assertEquals("GSM", PellerenUtils.getPhoneType(TelephonyManager.PHONE_TYPE_GSM));
		assertEquals("CDMA", PellerenUtils.getPhoneType(TelephonyManager.PHONE_TYPE_CDMA));
		assertEquals("NONE", PellerenUtils.getPhoneType(TelephonyManager.PHONE_TYPE_NONE));
		// SIP, which has none of the named results, comes back as UNKNOWN.
		assertEquals("UNKNOWN", PellerenUtils.getPhoneType(TelephonyManager.PHONE_TYPE_SIP));
	}

	@Test
	public void commandsReturnTheirOutput() throws Exception {
		String nl = System.lineSeparator();
		assertEquals("hallo" + nl, PellerenUtils.executeCommand(new String[] { "echo", "hallo" }, false));
		// With the second argument true, the 150 lines that seq prints come back as 100.
		assertEquals(100, PellerenUtils.executeCommand(new String[] { "seq", "1", "150" }, true).split(nl).length);
		// An empty command and an unknown program both give empty text instead of an exception.
		assertEquals("", PellerenUtils.executeCommand(new String[0], false));
		assertEquals("", PellerenUtils.executeCommand(new String[] { "kein-solches-kommando" }, false));

		// Without READ_LOGS granted in the package info, no log is read.
		assertEquals("", PellerenUtils.getLogSnapshot(context, "Forum"));
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.requestedPermissions = new String[] { "android.permission.READ_LOGS" };
		info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		// A script that echoes its arguments takes logcat's place, so the expected text shows the
		// arguments passed: a dump of AndroidRuntime errors and the given tag at verbose, with
		// every other tag silenced.
		File logcat = new File("target/bin/logcat");
		logcat.getParentFile().mkdirs();
		Files.writeString(logcat.toPath(), "#!/bin/sh\necho \"$@\"\n");
		logcat.setExecutable(true);
		assertEquals("-d AndroidRuntime:E Forum:V *:S" + nl, PellerenUtils.getLogSnapshot(context, "Forum"));
	}

	@Test
	public void launchUrlAndPermissionLookup() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The surrounding spaces are trimmed before the view intent is built, as the data string
		// below shows.
		assertTrue(PellerenUtils.launchUrl(activity, "  http://www.carclub.example/  "));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.carclub.example/", browser.getDataString());
		// With activity checking on, an intent that no activity resolves fails to start, so
		// launchUrl returns false.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(PellerenUtils.launchUrl(activity, "http://www.carclub.example/"));

		assertTrue(PellerenUtils.permissionLookup(context, "android.permission.INTERNET"));
		// READ_LOGS is not granted in this test's package state.
		assertFalse(PellerenUtils.permissionLookup(context, "android.permission.READ_LOGS"));
		assertFalse(PellerenUtils.permissionLookup(null, "android.permission.INTERNET"));
	}

	@Test
	public void hashIsLowercaseMd5Hex() {
		// The expected digest of "abc" in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", PellerenUtils.getHash("abc"));
		// Each byte gives two digits and keeps its leading zero: 0x0A gives 0a and 0xF3 gives f3.
		assertEquals("0af3", PellerenUtils.bytesToHex(new byte[] { 0x0A, (byte) 0xF3 }));
	}
}

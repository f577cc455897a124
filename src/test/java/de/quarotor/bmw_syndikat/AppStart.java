/*
 * Drives a full app start in the JVM and prints the login state, the visible home buttons and the
 * two counters instead of asserting anything; Forum.start points the service at the local server
 * before Home is built.
 */
package de.quarotor.bmw_syndikat;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.quarotor.bmw_syndikat.Daten.BMWAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (see README): launches Home in Robolectric as the launcher would, against the
 * forum stand-in, and prints what the home screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Forum.start();
		// Takes the launcher intent from the package manager, so Home gets the same action and
		// category as a real launch.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.quarotor.bmw_syndikat");
		Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
		// settle waits for the background reload, so the printed state is the one after the
		// forum's answer.
		Forum.settle();
		System.out.println("Login: " + (BMWAccount.getLogin().isLoggedIn() ? "eingeloggt" : "nicht eingeloggt"));
		StringBuilder buttons = new StringBuilder();
		for (int id : new int[] { R.id.btnMagazin, R.id.btnForum, R.id.btnSuche, R.id.btnTreffen,
				R.id.btnHilfe, R.id.btnFotos, R.id.btnNice, R.id.btnAnzeigen, R.id.btnLogin, R.id.btnSettings }) {
			View button = home.findViewById(id);
			// Only buttons that exist in this layout and are shown get printed, each in brackets.
			if (button != null && button.isShown()) {
				buttons.append(" [").append(((Button) button).getText()).append("]");
			}
		}
		System.out.println("Buttons:" + buttons);
		System.out.println("PN: '" + ((TextView) home.findViewById(R.id.txtPNCount)).getText()
				+ "', Abos: '" + ((TextView) home.findViewById(R.id.txtAboCount)).getText() + "'");
	}
}

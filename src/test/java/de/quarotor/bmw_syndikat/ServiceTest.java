/*
 * Checks login, logout and the forum session, and what Home's buttons and menu open. Each test
 * gets a fresh Home from Forum.home and logs in through Forum.login, which returns the LoginView
 * it used. Outcomes are read from view texts, dialogs, started activities and
 * BMWAccount.getLogin(). Anna with the password geheim is the accepted member. A fresh
 * BMWService's reloadLogin(false) shows whether the session is still alive apart from this Home.
 */
package de.quarotor.bmw_syndikat;

import static de.quarotor.bmw_syndikat.Forum.dialog;
import static de.quarotor.bmw_syndikat.Forum.home;
import static de.quarotor.bmw_syndikat.Forum.login;
import static de.quarotor.bmw_syndikat.Forum.settle;
import static de.quarotor.bmw_syndikat.Forum.text;
import static de.quarotor.bmw_syndikat.Forum.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import de.quarotor.bmw_syndikat.Daten.BMWAccount;
import de.quarotor.bmw_syndikat.Service.BMWService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Test
	public void loginShowsBadgesLogoutAndServerButtons() throws Exception {
		Home home = home();
		LoginView view = login(home, "anna", "geheim");
		// A successful login closes the login screen.
		assertTrue(view.isFinishing());
		assertEquals("Logout", text(home, R.id.btnLogin));
		// The badges show the PNCount and ABOCount that the forum sent for anna.
		assertEquals("3", text(home, R.id.txtPNCount));
		assertEquals("12", text(home, R.id.txtAboCount));
		// The titles and the visibility of these buttons come from the button list sent with
		// anna's login.
		assertEquals("Clubhilfe", text(home, R.id.btnHilfe));
		assertEquals("Club-Shop", text(home, R.id.btn10));
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn11).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn13).getVisibility());
		assertTrue(BMWAccount.getLogin().isLoggedIn());
	}

	@Test
	public void refusedLoginKeepsLoginViewOpen() throws Exception {
		LoginView view = login(home(), "anna", "falsch");
		// A refused login leaves the screen open and shows an error dialog.
		assertFalse(view.isFinishing());
		assertEquals("Login fehlgeschlagen.", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void registerOpensRegistrationPageInBrowser() throws Exception {
		// setup() takes the activity through create, start and resume.
		LoginView view = Robolectric.buildActivity(LoginView.class).setup().get();
		view.findViewById(R.id.txtRegister).performClick();
		Intent browser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The register link opens the registration page in the browser, not in the app.
		assertTrue(browser.getDataString().contains("register.asp"));
	}

	@Test
	public void logoutAsksThenEndsSession() throws Exception {
		Home home = home();
		login(home, "anna", "geheim");
		home.findViewById(R.id.btnLogin).performClick();
		assertEquals("Wirklich ausloggen?", title(dialog()));
		// Declining keeps the member logged in.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals("Logout", text(home, R.id.btnLogin));

		home.findViewById(R.id.btnLogin).performClick();
		// Confirming ends the login: the button reads Login again and the badges are empty.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Login", text(home, R.id.btnLogin));
		assertEquals("", text(home, R.id.txtPNCount));
		assertFalse(BMWAccount.getLogin().isLoggedIn());
		// A new BMWService also finds no session, so the logout ended it at the forum too.
		assertFalse(new BMWService().reloadLogin(false).isLoggedIn());
	}

	@Test
	public void homeButtonsOpenForumPagesForMember() throws Exception {
		Home home = home();
		login(home, "anna", "geheim");
		// Forum pages open in the app with their address in the url extra, while btn10 opens the
		// browser directly.
		assertEquals("http://www.carclub.example/forum/", opened(home, R.id.btnForum).getStringExtra("url"));
		assertEquals("http://www.carclub.example/club/help.asp", opened(home, R.id.btnHilfe).getStringExtra("url"));
		assertEquals("http://www.carclub.example/club/members.asp", opened(home, R.id.btn11).getStringExtra("url"));
		Intent browser = opened(home, R.id.btn10);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.carclub.example/shop/", browser.getDataString());
		assertEquals("http://www.carclub.example/forum/pm_view.asp", opened(home, R.id.layoutPNCount).getStringExtra("url"));
		// The settings menu item opens the member's profile page.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("url").contains("pop_profile.asp"));

		// btn12 only shows a notice.
		home.findViewById(R.id.btn12).performClick();
		assertEquals("Funktion derzeit ausser Betrieb", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void homeButtonsRefuseLoggedOutOrOffline() throws Exception {
		Home home = home();
		// While logged out, a forum button shows a dialog and starts nothing.
		home.findViewById(R.id.btnMagazin).performClick();
		assertEquals("Nicht eingeloggt!", title(dialog()));
		assertNull(shadowOf(home).getNextStartedActivity());

		// While offline, the same button shows the connection dialog instead, even when logged
		// out.
		Forum.goOffline(home);
		home.findViewById(R.id.btnMagazin).performClick();
		assertEquals("Keine Internetverbindung", title(dialog()));
	}

	@Test
	public void reloadShowsLoggedOutScreenForDeadSession() throws Exception {
		Home home = home();
		login(home, "anna", "geheim");
		// Ends the session at the forum while the app still shows anna as logged in, so the reload
		// must notice this and show the logged-out screen.
		Forum.endSession();
		home.sendBroadcast(new Intent("de.appsider.intent.action.RELOADHome"));
		settle();
		assertEquals("Login", text(home, R.id.btnLogin));
		assertEquals("", text(home, R.id.txtAboCount));
	}

	@Test
	public void restartKeepsLoginAndSession() throws Exception {
		login(home(), "anna", "geheim");
		// A second Home acts as a restart of the app: the login, the badge and the forum session
		// survive.
		Home again = home();
		assertEquals("Logout", text(again, R.id.btnLogin));
		assertEquals("3", text(again, R.id.txtPNCount));
		assertTrue(new BMWService().reloadLogin(false).isLoggedIn());
	}

	@Test
	public void pageSwitchFlipsPagerAndImage() throws Exception {
		Home home = home();
		int width = home.findViewById(R.id.viewpager).getWidth();
		// The two taps flip the pager to the other page and back, so their scrolls, for example
		// the width and 0, add up to the width.
		int first = tapPageSwitch(home);
		int second = tapPageSwitch(home);
		assertEquals(width, first + second);
	}

	/** Taps btnPC and returns the pager's scroll, checking that the pc1/pc2 image follows it. */
	private static int tapPageSwitch(Home home) throws Exception {
		View btnPC = home.findViewById(R.id.btnPC);
		btnPC.performClick();
		settle();
		int scroll = home.findViewById(R.id.viewpager).getScrollX();
		// The colour of the background's corner pixel tells which image is set.
		int colour = ((BitmapDrawable) btnPC.getBackground()).getBitmap().getPixel(0, 0);
		// One colour is expected at scroll 0 and the other at any other scroll.
		assertEquals(scroll == 0 ? 0xff3c3c3c : 0xff969696, colour);
		return scroll;
	}

	/**
	 * Clicks a view, lets its work settle and returns the activity it started, or null if it
	 * started none.
	 */
	private static Intent opened(Home home, int id) throws Exception {
		home.findViewById(id).performClick();
		settle();
		return shadowOf(home).getNextStartedActivity();
	}
}

/*
 * Starts Home against the local forum with no saved login and checks the default grid labels and
 * an empty message count.
 */
package de.quarotor.bmw_syndikat;

import static de.quarotor.bmw_syndikat.Forum.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.quarotor.bmw_syndikat.Daten.BMWAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void startShowsHomeGridWithLoginForLoggedOutMember() throws Exception {
		Home home = Forum.home();
		assertFalse(BMWAccount.getLogin().isLoggedIn());
		assertEquals("Login", text(home, R.id.btnLogin));
		assertEquals("Magazin", text(home, R.id.btnMagazin));
		assertEquals("Anzeigen", text(home, R.id.btnAnzeigen));
		// An empty counter means no count is shown for a logged-out member.
		assertEquals("", text(home, R.id.txtPNCount));
	}
}

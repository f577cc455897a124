package de.quarotor.bmw_syndikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		Forum.start();
	}

	@Test
	public void startShowsHomeGridWithLoginForLoggedOutMember() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Button login = (Button) home.findViewById(R.id.btnLogin);
		assertEquals("Login", login.getText().toString());
		assertEquals("Magazin", ((Button) home.findViewById(R.id.btnMagazin)).getText().toString());
		assertTrue(Forum.log().contains("reload"));
	}
}

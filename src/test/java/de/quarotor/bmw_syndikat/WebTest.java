/*
 * Checks WebViewController, the in-app browser that Home's buttons open. It covers page loads with
 * the forum session cookie and badges, the loading dialog, navigation, sharing and reload
 * handling. It also covers the tuning-scan barcode round trip and the picture upload. page()
 * clicks a Home button and builds the controller from the intent that Home started for a result.
 * webView() and client() reach the WebView inside the PullToRefreshWebView and its WebViewClient,
 * whose callbacks the tests call by hand to act out page starts, page finishes and link clicks.
 * Gallery serves the picked picture as a content provider.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import de.quarotor.bmw_syndikat.Service.BMWService;
import de.quarotor.bmw_syndikat.barcode.BarcodeReaderView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	@Test
	public void showsPageWithSessionCookiesBadgesAndLoadingScreen() throws Exception {
		// Anna's forum page loads at its button's address.
		WebViewController page = page(member(), R.id.btnForum);
		assertEquals("http://www.carclub.example/forum/", shadowOf(webView(page)).getLastLoadedUrl());
		// The login session reaches the WebView as the FORUMSESSION cookie, the name that the
		// forum sets on login.
		assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("FORUMSESSION="));
		assertEquals("3", text(page, R.id.txtPNCount));
		assertEquals("12", text(page, R.id.txtAboCount));

		// A page start shows a loading dialog, and the page's finish hides it.
		client(page).onPageStarted(webView(page), "http://www.carclub.example/forum/", null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client(page).onPageFinished(webView(page), "http://www.carclub.example/forum/");
		assertFalse(loading.isShowing());
		// backHome closes the page.
		page.backHome(null);
		assertTrue(page.isFinishing());
	}

	@Test
	public void navigatesPagesAndShares() throws Exception {
		WebViewController page = page(member(), R.id.btnForum);
		WebView webView = webView(page);
		// The subscriptions badge loads the subscription list into the same WebView.
		page.findViewById(R.id.layoutAboCount).performClick();
		assertTrue(webView.getUrl().endsWith("subscription_list.asp"));
		// Gives the shadow history a previous page, so that btnZurueck goes back to the forum
		// start page.
		shadowOf(webView).pushEntryToHistory("http://www.carclub.example/forum/");
		shadowOf(webView).pushEntryToHistory(webView.getUrl());
		page.findViewById(R.id.btnZurueck).performClick();
		assertEquals("http://www.carclub.example/forum/", webView.getUrl());
		// btnVor asks the WebView to go forward once.
		page.findViewById(R.id.btnVor).performClick();
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());

		// Sharing wraps a text intent holding the current address in a chooser.
		page.shareContent(null);
		Intent chooser = shadowOf(page).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

		// Back goes back in the WebView while it can, which is the second goBack after
		// btnZurueck's, and closes the page once it can't.
		shadowOf(webView).setCanGoBack(true);
		page.onBackPressed();
		assertEquals(2, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	@Test
	public void navigationRefusedLoggedOutOrOffline() throws Exception {
		// While logged out, btnHilfe still opens a page.
		WebViewController help = page(home(), R.id.btnHilfe);
		// Forward navigation needs a login; while offline, the connection dialog comes instead.
		help.findViewById(R.id.btnVor).performClick();
		assertEquals("Nicht eingeloggt!", title(dialog()));

		Forum.goOffline(help);
		help.findViewById(R.id.btnVor).performClick();
		assertEquals("Keine Internetverbindung", title(dialog()));
	}

	@Test
	public void reloadClosesPageOfLoggedOutMemberButNotHelp() throws Exception {
		WebViewController help = page(home(), R.id.btnHilfe);
		// While logged out, help loads mobile_help.asp instead of the help.asp that members get.
		assertEquals("http://www.carclub.example/mobile/mobile_help.asp", shadowOf(webView(help)).getLastLoadedUrl());
		// A reload leaves the help page open, but it closes a member page whose session the forum
		// has ended.
		help.sendBroadcast(new Intent("de.appsider.intent.action.RELOADWeb"));
		settle();
		assertFalse(help.isFinishing());

		WebViewController page = page(member(), R.id.btnForum);
		Forum.endSession();
		page.sendBroadcast(new Intent("de.appsider.intent.action.RELOADWeb"));
		settle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void tuningScanLoadsScannedAddress() throws Exception {
		WebViewController page = page(member(), R.id.btnForum);
		// The tuning-scan link is taken over (true) and opens BarcodeReaderView for a result
		// instead of loading.
		assertTrue(client(page).shouldOverrideUrlLoading(webView(page), "http://www.carclub.example/mobile/tuning_scan.asp"));
		Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(BarcodeReaderView.class.getName(), scan.getComponent().getClassName());

		BarcodeReaderView reader = Robolectric.buildActivity(BarcodeReaderView.class, scan).setup().get();
		// The reader's camera field is private, so reflection reaches it to feed a frame.
		Camera camera = ReflectionHelpers.getField(reader, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A QR code the size of the preview, holding the address that the page should load.
		BitMatrix code = new QRCodeWriter().encode("http://www.carclub.example/tuning/4711", BarcodeFormat.QR_CODE, size.width, size.height);
		// Frames use the YUV 4:2:0 layout, with width×height luma bytes followed by half as many
		// chroma bytes, so 640×480 gives 460800 bytes. Only the luma is filled, with dark modules
		// 0 and light ones 255.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		// Decoding the frame finishes the reader with RESULT_OK and the address.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());

		// Handing the reader's result to the page loads the scanned address.
		shadowOf(page).receiveResult(scan, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
		assertEquals("http://www.carclub.example/tuning/4711", shadowOf(webView(page)).getLastLoadedUrl());
		client(page).onPageFinished(webView(page), "http://www.carclub.example/tuning/4711");

		// A result that is not a web address gives an error dialog instead.
		shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("url", "4711-ABC"));
		assertEquals("Kein gültiger Tuning-Scan Barcode!", shadowOf(dialog()).getMessage().toString());

		// Back in the reader cancels the scan.
		BarcodeReaderView cancelled = Robolectric.buildActivity(BarcodeReaderView.class, scan).setup().get();
		cancelled.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void uploadSendsGalleryPictureAndLoadsReadyPage() throws Exception {
		WebViewController page = page(member(), R.id.btnForum);
		// The upload link carries the member, topic, type and auth values, which later name the
		// stored file.
		client(page).shouldOverrideUrlLoading(webView(page),
				"http://www.carclub.example/fotos/mods/pop_upload.asp?MEMBER_ID=1001&TOPIC_ID=77&F_TYPE=A&AUTH=xyz");
		// Only a title is set on this item, and choosing it starts the ACTION_PICK gallery
		// request.
		RoboMenuItem gallery = new RoboMenuItem();
		gallery.setTitle("aus Gallerie wählen");
		page.onContextItemSelected(gallery);
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The picked picture lives in a temp file, and Gallery answers queries under the authority
		// media with its path.
		File picture = File.createTempFile("bild", ".jpg");
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent chosen = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
		// A file that is no picture: the upload stops with the error dialog.
		Files.writeString(picture.toPath(), "kein Bild");
		// Makes undecodable image data give no bitmap, so the text file fails as a broken picture
		// would.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, chosen);
		settle();
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Upload abgebrochen"));

		// A 2400×1200 JPEG, larger than the 1000×700 bound that the stored picture must fit.
		Bitmap bitmap = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff2060a0);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, chosen);
		settle();

		// After the upload, the page loads the ready page for the member.
		String ready = shadowOf(webView(page)).getLastLoadedUrl();
		assertTrue(ready.contains("pop_upload_ready.asp") && ready.contains("MEMBER_ID=1001"));
		// The forum's upload handler names the file MEMBER_ID_TOPIC_ID_F_TYPE_F_DATE.jpg, so here
		// it is 1001_77_A_ plus the stamp, which shows that F_DATE was BMWService.TSTAMP.
		Path stored = Forum.store.resolve("1001_77_A_" + BMWService.TSTAMP + ".jpg");
		BufferedImage sent = ImageIO.read(Files.newInputStream(stored));
		// The picture was scaled down from 2400×1200 before it was sent.
		assertTrue(sent.getWidth() <= 1000 && sent.getHeight() <= 700);
		client(page).onPageFinished(webView(page), ready);
	}

	@Test
	public void uploadLinkWithoutMemberFails() throws Exception {
		WebViewController page = page(member(), R.id.btnForum);
		client(page).shouldOverrideUrlLoading(webView(page),
				"http://www.carclub.example/fotos/mods/pop_upload.asp?TOPIC_ID=77&F_TYPE=A&AUTH=xyz");
		// Without MEMBER_ID, the upload is refused with a warning dialog.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Achtung: Upload fehlgeschlagen"));
	}

	/** The gallery's media store: one picture, turned by 0 degrees. */
	public static class Gallery extends ContentProvider {
		/**
		 * The file path served as the picture; the test sets it before the provider is queried.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers any query with one row, in which the orientation column gets 0 and each
			// other requested column gets the path.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = projection[i].equals("orientation") ? (Object) 0 : path;
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A fresh Home with anna logged in.
	 */
	private static Home member() throws Exception {
		Home home = home();
		login(home, "anna", "geheim");
		return home;
	}

	/**
	 * Clicks a Home button, takes the intent that Home started for a result and builds the
	 * WebViewController from it; the second settle lets the first load and the badges finish.
	 */
	private static WebViewController page(Home home, int button) throws Exception {
		home.findViewById(button).performClick();
		settle();
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		WebViewController page = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
		settle();
		return page;
	}

	private static WebView webView(WebViewController page) {
		// The WebView sits inside the PullToRefreshWebView.
		return ((PullToRefreshWebView) page.findViewById(R.id.webView)).getRefreshableView();
	}

	private static WebViewClient client(WebViewController page) {
		// The client that the page installed, read back from the WebView's shadow.
		return shadowOf(webView(page)).getWebViewClient();
	}
}

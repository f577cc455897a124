package de.quarotor.bmw_syndikat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.quarotor.bmw_syndikat.Service.BMWService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the forum stand-in of stubs/forum once, on a copy of its data files, and points BMWService
 * at it.
 */
public class Forum {

	static Path store;
	/** The stand-in's data folder: a copy of stubs/forum/data that a test may change and put back. */
	static Path data;
	private static String server;

	static void start() throws Exception {
		if (server == null) {
			store = Files.createTempDirectory("forum");
			data = Files.createTempDirectory("forum-data");
			for (String file : new String[] {"members.txt", "buttons.txt", "events.txt"}) {
				Files.copy(Paths.get("stubs/forum/data", file), data.resolve(file));
			}
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/forum/ForumServer.java", "0", data.toString(), store.toString())
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			server = "http://127.0.0.1:" + line.substring("listening on ".length()) + "/";
		}
		BMWService.server = server;
	}

	static String log() {
		try {
			Path log = store.resolve("forum.log");
			return Files.exists(log) ? Files.readString(log) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the main looper until the app's "Load" threads have ended and what they posted ran. */
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread.getName().equals("Load") && thread.isAlive()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Home as the launcher starts it, after its first reload. */
	static Home home() throws Exception {
		return launch().get();
	}

	/** Home's controller, for tests that pause and resume it. */
	static ActivityController<Home> launch() throws Exception {
		start();
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		settle();
		return controller;
	}

	/** Logs in through Home's Login button and LoginView, as a member would. */
	static LoginView login(Home home, String user, String password) throws Exception {
		home.findViewById(R.id.btnLogin).performClick();
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		LoginView view = Robolectric.buildActivity(LoginView.class, intent).setup().get();
		((EditText) view.findViewById(R.id.txtUser)).setText(user);
		((EditText) view.findViewById(R.id.txtPasswort)).setText(password);
		view.findViewById(R.id.btnLogin).performClick();
		settle();
		if (view.isFinishing()) {
			shadowOf(home).receiveResult(intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
			settle();
		}
		return view;
	}

	/** Swaps the session cookie for one the forum does not know. */
	static void endSession() {
		BasicClientCookie dead = new BasicClientCookie("FORUMSESSION", "unbekannt");
		dead.setDomain("127.0.0.1");
		dead.setPath("/");
		BMWService.getCookieStore().addCookie(dead);
	}

	static void goOffline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}
}

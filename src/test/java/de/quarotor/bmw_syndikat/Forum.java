package de.quarotor.bmw_syndikat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.quarotor.bmw_syndikat.Service.BMWService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Starts the forum stand-in of stubs/forum once and points BMWService at it. */
public class Forum {

	static Path store;
	private static String server;

	static void start() throws Exception {
		if (server == null) {
			store = Files.createTempDirectory("forum");
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/forum/ForumServer.java", "0", "stubs/forum/data", store.toString())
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

	/** Runs the main looper until the condition holds, while the app's threads do their work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}

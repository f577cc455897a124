/*
 * Static helpers with no state of their own. They keep key/value settings in one private
 * SharedPreferences file, read package and device facts into strings or JSON objects, probe
 * network state, and run shell commands to capture text snapshots. Each method takes everything it
 * needs as arguments. Most turn a null context or a failing platform call into a fallback value
 * (an empty string, null, false or the caller's default) instead of throwing. getLogSnapshot and
 * getMemSnapShot build command arrays and hand them to executeCommand, which joins the output
 * lines through convertListToString.
 */
package com.pelleren.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PellerenUtils {

	// Const
	static final int LOGSIZE = 100;
	/**
	 * Log tag under which writelog sends every message at debug level.
	 */
	final static String TAG = "PellerenAndroidSDK";
	/**
	 * Name of the single preferences file that the read, write and clear helpers open in
	 * MODE_PRIVATE, so the string, boolean and int variants share one key namespace.
	 */
	static final String PELLEREN_PREF = "pelleren-sdk";

	public static void writelog(String string) {
		Log.d(TAG, string);
	}

	public static void clearPreference(Context mPellerenContext, String key) {

		// A null context or a null or empty key makes the call a no-op. commit() writes
		// synchronously and its boolean result is ignored.
		if (null != mPellerenContext && !TextUtils.isEmpty(key)) {

			Editor editor = mPellerenContext.getSharedPreferences(PELLEREN_PREF,
					Context.MODE_PRIVATE).edit();
			editor.remove(key);
			editor.commit();
		}
	}

	public static void writePreference(Context mPellerenContext, String key,
			String value) {
		// A null value is skipped instead of stored, so removing a key has to go through
		// clearPreference. An empty string is still written.
		if (null != mPellerenContext && !TextUtils.isEmpty(key) && null != value) {
			Editor editor = mPellerenContext.getSharedPreferences(PELLEREN_PREF,
					Context.MODE_PRIVATE).edit();
			editor.putString(key, value);
			editor.commit();
		}

	}

	/**
	 * Returns "" when the key is absent, but null when the context is null or the key holds a
	 * non-string value (getString throws ClassCastException then), so callers must handle both
	 * results.
	 */
	public static String readPreference(Context mPellerenContext, String key) {

		if (null != mPellerenContext) {
			SharedPreferences prefs = mPellerenContext.getSharedPreferences(
					PELLEREN_PREF, Context.MODE_PRIVATE);
			try {
				return prefs.getString(key, "");
			} catch (ClassCastException e) {
			}
		}
		return null;
	}

	public static void writePreference(Context mPellerenContext, String key,
			boolean value) {

		// Same guards as the string writer minus the value check, since a boolean cannot be null.
		if (null != mPellerenContext && !TextUtils.isEmpty(key)) {
			Editor editor = mPellerenContext.getSharedPreferences(PELLEREN_PREF,
					Context.MODE_PRIVATE).edit();
			editor.putBoolean(key, value);
			editor.commit();
		}

	}

	/**
	 * The default comes back unchanged for a null context, a missing key, or a key stored as
	 * another type. For example, a key written by the int writer and read here yields defaultValue
	 * rather than an exception.
	 */
	public static boolean readPreference(Context mPellerenContext, String key,
			boolean defaultValue) {

		if (null != mPellerenContext) {
			SharedPreferences prefs = mPellerenContext.getSharedPreferences(
					PELLEREN_PREF, Context.MODE_PRIVATE);
			try {
				defaultValue = prefs.getBoolean(key, defaultValue);
			} catch (ClassCastException e) {
			}
		}
		return defaultValue;
	}

	/**
	 * Same fallback rules as the boolean reader: a null context, a missing key or a non-int value
	 * all return defaultValue.
	 */
	public static int readPreference(Context mPellerenContext, String key,
			int defaultValue) {

		if (null != mPellerenContext) {
			SharedPreferences prefs = mPellerenContext.getSharedPreferences(
					PELLEREN_PREF, Context.MODE_PRIVATE);
			try {
				defaultValue = prefs.getInt(key, defaultValue);
			} catch (ClassCastException e) {
			}
		}
		return defaultValue;
	}

	public static void writePreference(Context mPellerenContext, String key,
			int value) {

		if (null != mPellerenContext && !TextUtils.isEmpty(key)) {
			Editor editor = mPellerenContext.getSharedPreferences(PELLEREN_PREF,
					Context.MODE_PRIVATE).edit();
			editor.putInt(key, value);
			editor.commit();
		}

	}

	/**
	 * Returns the MD5 digest of the message's UTF-8 bytes as 32 lowercase hex characters (16
	 * bytes, two digits each), or null if MD5 or UTF-8 is unavailable. A null message throws from
	 * getBytes.
	 */
	static String getHash(String message) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte byteData[] = message.getBytes("UTF-8");
			if (byteData != null) {
				digest.update(byteData, 0, byteData.length);
			}
			byteData = digest.digest();
			return bytesToHex(byteData);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Fast bytes to hex.
	 * 
	 * @param bytes
	 *            the bytes
	 * @return the string
	 */
	static String bytesToHex(byte[] bytes) {
		// Each byte becomes two lowercase hex digits, upper four bits first, so n bytes give a
		// 2n-character string. Despite its name, `low` first holds the upper four bits.
		StringBuffer result = new StringBuffer();
		for (int counter = 0; counter < bytes.length; counter++) {
			// The mask after the unsigned shift drops the sign extension of a negative byte. For
			// 0xAF the int is 0xFFFFFFAF, >>> 4 gives 0x0FFFFFFA, and & 0x0f leaves 10.
			int low = (bytes[counter] >>> 4) & 0x0f;
			int high = 0;
			do {
				// Values 0-9 map to '0'-'9' (48 is '0') and 10-15 map to 'a'-'f' (97 is 'a'), so
				// 10 becomes 'a' and the byte 0xAF ends up as "af".
				if (low >= 0 && low <= 9)
					result.append((char) (low + 48));
				else
					result.append((char) (low - 10 + 97));

				// After the first digit the lower four bits are loaded. `high` counts passes, and
				// the loop breaks once the second digit has been appended.
				low = bytes[counter] & 0x0f;
				if (high++ >= 1)
					break;
			} while (true);
		}

		return result.toString();
	}

	/**
	 * Gets the app version.
	 * 
	 * @param mPellerenContext
	 *            the m pelleren context
	 * @return the app version
	 */
	public static String getAppVersion(Context mPellerenContext) {
		// Returns "unknown" if the context is null or the package lookup fails, whereas the
		// versionCode method returns null in those same cases.
		if (null != mPellerenContext) {
			try {
				PackageInfo packageInfo = mPellerenContext.getPackageManager()
						.getPackageInfo(mPellerenContext.getPackageName(), 0);

				return packageInfo.versionName;
			} catch (NameNotFoundException noNameException) {
				PellerenUtils.writelog("VersionNotFoundException");
			}

		}

		return "unknown";
	}

	/**
	 * get app versionCode.
	 * 
	 * @param context
	 *            the context
	 * @return app version code
	 */
	public static String getAppVersionCode(Context context) {
		if (null != context) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);

				// versionCode is an int and is returned as its decimal string, e.g. 12 becomes
				// "12".
				return Integer.toString(packageInfo.versionCode);
			} catch (NameNotFoundException noNameException) {
				PellerenUtils.writelog("VersionNotFoundException");
			} catch (Exception e) {
				PellerenUtils.writelog("VersionNotFoundException");
			}

		}
		return null;
	}

	/**
	 * get app name.
	 * 
	 * @param context
	 *            the context
	 * @return app application name
	 */
	public static String getAppName(Context context) {
		// Starts empty, so a null context, a failed lookup or a null PackageInfo yield "" rather
		// than null.
		String applicationName = "";
		if (null != context) {
			try {
				// Get Application's package name
				String packageName = context.getPackageName();
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(packageName, 0);

				// loadLabel resolves the application label through the PackageManager, whether the
				// manifest gives it as a resource or as a literal.
				if (null != packageInfo)

					applicationName = packageInfo.applicationInfo.loadLabel(
							context.getPackageManager()).toString();

			} catch (NameNotFoundException e) {
				PellerenUtils.writelog("NameNotFoundException");
			}
		}
		return applicationName;
	}

	/**
	 * get app Drawable icon.
	 * 
	 * @param context
	 *            the context
	 * @return app application Drawable icon
	 */
	public static Drawable getAppIcon(Context context) {
		// Returns null when the context is null or the package lookup fails.
		if (null != context) {
			try {
				// Get Application's package name
				String packageName = context.getPackageName();
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(packageName, 0);

				if (null != packageInfo)
					return packageInfo.applicationInfo
							.loadIcon(context.getPackageManager());

			} catch (NameNotFoundException e) {
				PellerenUtils.writelog("NameNotFoundException");
			}
		}
		return null;
	}

	/**
	 * gather device information manufacturer, model, brand, product, sdk,
	 * build, screen width, screen height.
	 * 
	 * @param widthPixels
	 *            the width pixels
	 * @param heightPixels
	 *            the height pixels
	 * @return the device info
	 */
	public static JSONObject getDeviceInfo(int widthPixels, int heightPixels) {
		// Values come from the android.os.Build constants plus the screen size the caller passes
		// in. "sdk" holds the release string (for example "4.1.2"), not the numeric API level.
		JSONObject info = null;
		try {
			info = new JSONObject();
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("brand", Build.BRAND);
			info.put("product", Build.PRODUCT);
			info.put("sdk", Build.VERSION.RELEASE);
			info.put("build", Build.ID);
			info.put("width", widthPixels);
			info.put("height", heightPixels);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Operator name and phone type are written first, then the availability, roaming and
	 * connection flags of the active network. Returns null if anything throws before the object is
	 * created, including on a null context. If a later call throws, it returns the partly filled
	 * object.
	 */
	public static JSONObject haveInternet(Context context) {

		JSONObject info = null;
		try {
			TelephonyManager telManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			String op = telManager.getNetworkOperatorName();
			String phoneType = getPhoneType(telManager.getPhoneType());
			info = new JSONObject();
			info.put("service_provider", op);
			info.put("phone_type", phoneType);

			ConnectivityManager mConnMan = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			// getActiveNetworkInfo returns null when no default network is up; the else branch
			// below handles that case.
			NetworkInfo network = mConnMan.getActiveNetworkInfo();
			if (null != network) {

				if (network.isAvailable()) {
					info.put("availability", true);
				} else {
					info.put("availability", false);
				}
				if (network.isRoaming()) {
					info.put("on_roaming", true);
				} else {
					info.put("on_roaming", false);
				}
				if (null != network) {
					if (network.isConnected()) {
						info.put("is_connected", true);
						// connection_type is present only when connected, holding getTypeName such
						// as "WIFI" or "MOBILE".
						info.put("connection_type", network.getTypeName());
					} else
						info.put("is_connected", false);
				}
			} else {
				// With no active network all three flags are false and no connection_type key is
				// written.
				info.put("availability", false);
				info.put("is_connected", false);
				info.put("on_roaming", false);
				PellerenUtils.writelog("unable to find network connection");
			}

		} catch (JSONException e) {

		} catch (Exception e) {
			// Any other failure, such as a SecurityException from a missing network-state
			// permission, is only logged; info keeps whatever was added before it.
			PellerenUtils
					.writelog("Add android.permission.ACCESS_NETWORK_STATE in manifest for detailed network information.");
		}
		return info;
	}

	/**
	 * Checks if is internet.
	 * 
	 * @param context
	 *            the context
	 * @return true, if is internet
	 */
	public static boolean getConnevtivityStatus(Context context) {
		try {
			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only mobile and Wi-Fi are checked. A type the device lacks (null NetworkInfo) counts
			// as not connected; any exception here yields false.
			NetworkInfo mobile = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return (mobile != null && mobile.isConnected())
					|| (wifi != null && wifi.isConnected());
		} catch (Exception e) {
			PellerenUtils
					.writelog("Make sure you have <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />");
		}
		return false;
	}

	/**
	 * Executes the passed OS command and collects its output.
	 * 
	 * @param command
	 *            the command to execute
	 * @return the output, or an empty string on failure
	 */
	public static String executeCommand(String[] command, boolean logSizeCheck) {
		// A null or empty command returns "" without starting a process.
		if (null != command && command.length > 0) {
			BufferedReader reader = null;
			Process process = null;
			try {
				// Only standard output is read; the error stream is left unread.
				process = Runtime.getRuntime().exec(command);
				reader = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				String line;
				ArrayList<String> stringList = new ArrayList<String>();
				// readLine blocks until the command writes a line or closes its output. The whole
				// output is buffered in the list before joining.
				while ((line = reader.readLine()) != null) {
					stringList.add(line);
				}
				if (logSizeCheck) {
					return convertListToString(stringList, LOGSIZE);
				} else {
					return convertListToString(stringList);
				}
			} catch (IOException ioExcep) {

			} finally {
				// Runs on both the return path and the failure path: it closes the reader, then
				// destroy() ends the child process.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {

					}
				}
				if (process != null) {
					process.destroy();
				}
			}
		}
		// Reached on an empty command or on an IOException from exec or from reading.
		return "";
	}

	/**
	 * convert the array list to string
	 * 
	 * @param stringList
	 *            the string list
	 * @param size
	 *            the size
	 * @return the string
	 */
	static String convertListToString(ArrayList<String> stringList, int size) {

		// A null or empty list, or a size of zero or less, gives "".
		if (null != stringList && stringList.size() > 0 && size > 0) {
			Iterator<String> it = stringList.iterator();
			StringBuilder sb = new StringBuilder();
			String newLine = System.getProperty("line.separator");
			int count = 0;
			for (; it.hasNext();) {
				String next = it.next();
				// The check comes before appending, so exactly min(size, list length) lines are
				// kept, each followed by the line separator. For example, size 2 on ["a","b","c"]
				// gives "a\nb\n" where the separator is "\n".
				if (count == size)
					break;
				count++;
				sb.append(next);
				sb.append(newLine);

			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * convert the array list to string
	 * 
	 * @param stringList
	 *            the string list
	 * @return the string
	 */
	static String convertListToString(ArrayList<String> stringList) {

		// Same joining as the capped overload, without a limit: every line gets a trailing
		// separator, so ["a","b"] becomes "a\nb\n" where the separator is "\n".
		if (null != stringList && stringList.size() > 0) {
			Iterator<String> it = stringList.iterator();
			StringBuilder sb = new StringBuilder();
			String newLine = System.getProperty("line.separator");
			for (; it.hasNext();) {
				String next = it.next();
				sb.append(next);
				sb.append(newLine);

			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Launch url.
	 * 
	 * @param context
	 *            the context
	 * @param url
	 *            the url
	 * @return true, if successful
	 */
	public static boolean launchUrl(Activity context, String url) {
		// Only ActivityNotFoundException, meaning no installed app can view the URI, turns into
		// false. A null url or context throws out of this method.
		boolean result = true;
		try {
			Intent launchIntent = new Intent(Intent.ACTION_VIEW);
			// trim() strips leading and trailing whitespace so it does not end up in the parsed
			// URI.
			launchIntent.setData(Uri.parse(url.trim()));
			context.startActivity(launchIntent);
		} catch (ActivityNotFoundException e) {
			result = false;
			PellerenUtils.writelog("Failed to update to new version");
		}
		return result;
	}

	/**
	 * Gets the log snapshot.
	 * 
	 * @param context
	 *            the context
	 * @param tag
	 *            the tag
	 * @return the log snapshot
	 */
	public static String getLogSnapshot(Context context, String tag) {
		// Stays "" when READ_LOGS is not granted to this package or when the command fails.
		String toReturn = "";
		if (permissionLookup(context, "android.permission.READ_LOGS")) {
			// The filter spec prints AndroidRuntime at error level and the given tag at verbose
			// level, while *:S silences every other tag. -d dumps the buffer and exits instead of
			// following the log.
			String[] logcatLongCmd = { "logcat", "-d",
					"AndroidRuntime:E " + tag + ":V *:S" };
			// Full timestamped dump, capped in Java to the first 100 lines through logSizeCheck.
			// It is used only below API level 8.
			String[] logcatCmd = { "logcat", "-v", "time", "-d" };
			// -t 200 makes logcat itself print only the most recent 200 lines, so no cap is
			// applied in Java.
			String[] logcatShortCmd = { "logcat", "-t", "200", "-v", "time" };
			// A null or empty tag picks one of the unfiltered commands by API level. A non-empty
			// tag picks the filtered command, whose output is not capped.
			if (TextUtils.isEmpty(tag)) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					toReturn = executeCommand(logcatCmd, true);
				} else {
					toReturn = executeCommand(logcatShortCmd, false);
				}
			} else {
				toReturn = executeCommand(logcatLongCmd, false);
			}

		}
		return toReturn;
	}

	/**
	 * Permission lookup.
	 * 
	 * @param context
	 *            the context
	 * @param permission
	 *            the permission
	 * @return true, if successful
	 */
	public static boolean permissionLookup(Context context, String permission) {
		// Checks the calling package's own grant through PackageManager.checkPermission; a null
		// context gives false.
		boolean permissive = false;
		if (null != context) {
			final PackageManager pm = context.getPackageManager();
			final String packageName = context.getPackageName();
			permissive = (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED);
		}
		return permissive;
	}

	/**
	 * Gets the mem snap shot.
	 * 
	 * @return the mem snap shot
	 */
	public static String getMemSnapShot() {
		// Runs dumpsys meminfo for this process's pid and returns its whole text uncapped, or ""
		// if the command fails.
		ArrayList<String> commandLine = new ArrayList<String>();
		commandLine.add("dumpsys"); // Add base command.
		commandLine.add("meminfo");
		commandLine.add(Integer.toString(android.os.Process.myPid()));
		String[] command = commandLine.toArray(new String[commandLine.size()]);
		return executeCommand(command, false);
	}

	/**
	 * Maps a TelephonyManager phone type to its name.
	 * 
	 * @param phoneType
	 *            the phone type
	 * @return the phone type name
	 */
	static String getPhoneType(int phoneType) {
		// Any code other than CDMA, GSM or NONE keeps the "UNKNOWN" default.
		String phoneTypeStr = "UNKNOWN";
		// Get the current cell phone type
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			phoneTypeStr = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			phoneTypeStr = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
			phoneTypeStr = "NONE";
			break;
		}
		return phoneTypeStr;
	}
}

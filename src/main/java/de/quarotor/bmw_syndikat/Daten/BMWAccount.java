/*
 * Holds the member's login and the meetup list as static state and saves them as serialized Java
 * objects in files of the app's private storage, through read and write, which
 * PersistentCookieStore also uses for its cookie file. loadLogin replaces the in-memory login only
 * when a saved one can be read, so init has to run first to leave a fresh LoginElement in place
 * when no file exists. The PendingIntent map is only held in memory and handed back as it was
 * given.
 */
package de.quarotor.bmw_syndikat.Daten;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import de.quarotor.bmw_syndikat.Service.EventElement;
import de.quarotor.bmw_syndikat.Service.LoginElement;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the member's login and the forum's meetups in the app's private storage. The proximity
 * alerts' PendingIntents can't be written to a file, so their map lives as long as the process.
 */
public class BMWAccount {

    private static final String LOGIN_FILE = "login";
    private static final String EVENTS_FILE = "events";

    /**
     * Null until init or setLogin runs; loadLogin alone leaves it null when there is no file or
     * reading fails.
     */
    private static LoginElement login;
    private static HashMap<String, PendingIntent> intentsMap = new HashMap<String, PendingIntent>();

    public static void init(Context ctx) {
        login = new LoginElement();
    }

    public static void loadLogin(Context ctx) {
        LoginElement saved = (LoginElement) read(ctx, LOGIN_FILE);
        if (saved != null) {
            login = saved;
        }
    }

    public static LoginElement getLogin() {
        return login;
    }

    public static void setLogin(LoginElement loginElement) {
        login = loginElement;
    }

    public static void saveLogin(Context ctx) {
        write(ctx, LOGIN_FILE, login);
    }

    public static void saveEvents(Context ctx, ArrayList<EventElement> events) {
        write(ctx, EVENTS_FILE, events);
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<EventElement> loadEvents(Context ctx) {
        ArrayList<EventElement> events = (ArrayList<EventElement>) read(ctx, EVENTS_FILE);
        // A missing or unreadable file gives an empty list, so callers get an empty list rather
        // than null.
        return events != null ? events : new ArrayList<EventElement>();
    }

    public static HashMap<String, PendingIntent> loadIntentsMap(Context ctx) {
        return intentsMap;
    }

    public static void saveIntentsMap(Context ctx, HashMap<String, PendingIntent> map) {
        intentsMap = map;
    }

    /**
     * Synchronized on the class, so a read never overlaps a write of any of the files. A missing
     * file is the normal first-start case and returns null without a log entry. Other failures,
     * such as a stream that no longer deserializes, are logged and also give null.
     */
    static synchronized Object read(Context ctx, String file) {
        try {
            ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.i("BMWAccount", "Lesen fehlgeschlagen: " + file, e);
            return null;
        }
    }

    static synchronized void write(Context ctx, String file, Serializable data) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput(file, Context.MODE_PRIVATE));
            try {
                out.writeObject(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.i("BMWAccount", "Speichern fehlgeschlagen: " + file, e);
        }
    }
}

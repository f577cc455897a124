/*
 * Persists every change to the HttpClient cookie store by rewriting the whole cookie file through
 * BMWAccount.write; the constructor refills the store from that file.
 */
package de.quarotor.bmw_syndikat.Daten;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * A CookieStore that keeps its cookies in the app's private storage, so that a new instance
 * after a restart has them.
 */
public class PersistentCookieStore extends BasicCookieStore {

    private static final long serialVersionUID = 1L;
    private static final String COOKIE_FILE = "cookies";

    /**
     * Transient because BasicCookieStore is Serializable, and a Context must not be written out
     * with it.
     */
    private final transient Context ctx;

    @SuppressWarnings("unchecked")
    public PersistentCookieStore(Context ctx) {
        this.ctx = ctx;
        ArrayList<Cookie> saved = (ArrayList<Cookie>) BMWAccount.read(ctx, COOKIE_FILE);
        if (saved != null) {
            for (Cookie cookie : saved) {
                // super.addCookie skips the file rewrite that the override would otherwise do for
                // each restored cookie.
                super.addCookie(cookie);
            }
        }
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        super.addCookie(cookie);
        save();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = super.clearExpired(date);
        // The file is rewritten only when something actually expired.
        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        save();
    }

    private void save() {
        BMWAccount.write(ctx, COOKIE_FILE, new ArrayList<Cookie>(getCookies()));
    }
}

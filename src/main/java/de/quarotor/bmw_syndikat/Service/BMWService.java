/*
 * Talks to the forum by POSTing form parameters and parsing each answer as an XML document. The
 * root element is turned into LoginElement, ButtonElement and EventElement objects by children and
 * each element's deserialize. Every request builds its own short-lived HTTP client that shares the
 * static cookie store, so the session carries across requests only through that store. The static
 * fields hold app-wide state: the push token and last position, which appParams adds to login and
 * reload requests, and the GPS helper, which is created lazily for the current application
 * context.
 */
package de.quarotor.bmw_syndikat.Service;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the forum's app interface. The forum answers in XML; its cookies, the session among
 * them, are kept in the CookieStore given to setCookieStore.
 */
public class BMWService {

    /** The forum's address; the start and the tests point it at the forum stand-in. */
    public static String server = "http://www.carclub.example/";

    public static String AUTH;
    public static String F_TYPE;
    public static String MEMBER_ID;
    public static String TOPIC_ID;
    public static String TSTAMP;
    public static String token;
    public static String testVar;
    public static Location location;
    public static int buttonWidth;

    private static Context context;
    private static CookieStore cookieStore = new BasicCookieStore();
    private static GPS gps;

    /**
     * Stores the application context rather than the activity; a different one drops the GPS
     * helper, so that gps() builds a new one bound to it.
     */
    public static void setContext(Context ctx) {
        if (context != ctx.getApplicationContext()) {
            context = ctx.getApplicationContext();
            gps = null;
        }
    }

    public static void setCookieStore(CookieStore store) {
        cookieStore = store;
    }

    public static CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * setContext has to run before the first GPS call, since the helper is built with whatever
     * context is held at that moment.
     */
    private static GPS gps() {
        if (gps == null) {
            gps = new GPS(context);
        }
        return gps;
    }

    public static void startGPS() {
        gps().startGPS();
    }

    public static void startNetGPS() {
        gps().startNetworkGPS();
    }

    public static void stopGPS() {
        gps().stopGPS();
    }

    public static void setEvents() {
        gps().setEvents();
    }

    public static void clearEvents() {
        gps().removeEvents();
    }

    /**
     * Returns the logged-in member, or null when the forum refuses the login or the request fails.
     */
    public LoginElement getLogin(String user, String password) {
        List<NameValuePair> params = appParams();
        params.add(new BasicNameValuePair("user", user));
        params.add(new BasicNameValuePair("password", password));
        LoginElement login = loadLogin("mobile/login.asp", params);
        // A parsed answer that is not logged in counts as a refused login, the same as a failed
        // request.
        return login != null && login.isLoggedIn() ? login : null;
    }

    /**
     * The forum's login state for the saved session; refresh renews the session. Null when the
     * request fails.
     */
    public LoginElement reloadLogin(boolean refresh) {
        List<NameValuePair> params = appParams();
        // For example, refresh true sends refresh=1 and false sends refresh=0; both go to the
        // reload page together with the push token and position.
        params.add(new BasicNameValuePair("refresh", refresh ? "1" : "0"));
        return loadLogin("mobile/reload.asp", params);
    }

    public void logout() {
        try {
            // Failures are only logged; the saved login state is not touched here.
            post("mobile/logout.asp", new ArrayList<NameValuePair>());
        } catch (Exception e) {
            Log.i("BMWService", "Logout fehlgeschlagen", e);
        }
    }

    public ArrayList<EventElement> getEvents() throws Exception {
        // Unlike the login calls, errors reach the caller; each event element anywhere in the
        // answer becomes one EventElement.
        return children(post("mobile/events.asp", new ArrayList<NameValuePair>()), "event",
                EventElement.class);
    }

    /**
     * Sends the picture as JPEG to the forum's upload page, with the values naming its place.
     */
    public void uploadPicture(Bitmap bitmap, String topic, String fType, String memberId,
            String auth, String tStamp, int reload) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // 85 is the JPEG quality on the library's 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("MEMBER_ID", memberId));
        params.add(new BasicNameValuePair("TOPIC_ID", topic));
        params.add(new BasicNameValuePair("F_TYPE", fType));
        params.add(new BasicNameValuePair("F_DATE", tStamp));
        params.add(new BasicNameValuePair("AUTH", auth));
        // The int goes as text, so 1 becomes appRestarted=1.
        params.add(new BasicNameValuePair("appRestarted", "" + reload));
        // The values travel in the query string, UTF-8 encoded, because the body carries the raw
        // JPEG bytes.
        HttpPost post = new HttpPost(server + "fotos/mods/upload.asp?"
                + URLEncodedUtils.format(params, "UTF-8"));
        post.setEntity(new ByteArrayEntity(jpeg.toByteArray(), ContentType.create("image/jpeg")));
        try {
            execute(post);
        } catch (Exception e) {
            Log.i("BMWService", "Upload fehlgeschlagen", e);
        }
    }

    /** The push token and the last position, sent with every login and reload. */
    private List<NameValuePair> appParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (token != null) {
            params.add(new BasicNameValuePair("token", token));
        }
        // Read into a local, so that one Location supplies both coordinates even if the static
        // field changes in between.
        Location position = location;
        if (position != null) {
            params.add(new BasicNameValuePair("lat", "" + position.getLatitude()));
            params.add(new BasicNameValuePair("long", "" + position.getLongitude()));
        }
        return params;
    }

    private LoginElement loadLogin(String page, List<NameValuePair> params) {
        try {
            Element root = post(page, params);
            LoginElement login = new LoginElement();
            login.deserialize(root);
            // getElementsByTagName searches the whole subtree, so button elements at any depth
            // below the root are taken.
            login.setButtons(children(root, "button", ButtonElement.class));
            return login;
        } catch (Exception e) {
            Log.i("BMWService", "Anfrage fehlgeschlagen: " + page, e);
            return null;
        }
    }

    private Element post(String page, List<NameValuePair> params) throws Exception {
        HttpPost post = new HttpPost(server + page);
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return execute(post);
    }

    private Element execute(HttpPost post) throws Exception {
        // The forum speaks plain http; leaving the client's TLS set-up out keeps it clear of the
        // older org.apache.http.conn.ssl classes that Android carries.
        CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore)
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
                        .<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .build();
        try {
            CloseableHttpResponse response = client.execute(post);
            // A status other than 200 becomes an IOException, so callers take the same failure
            // path as for network errors. The client is closed in finally, after the document has
            // been fully parsed from the response stream.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(response.getEntity().getContent()).getDocumentElement();
        } finally {
            client.close();
        }
    }

    /**
     * Each element class needs a public no-argument constructor, because Class.newInstance builds
     * one object per matching tag; no match gives an empty list.
     */
    private static <T extends AbstractElement> ArrayList<T> children(Element root, String tag,
            Class<T> type) throws Exception {
        ArrayList<T> list = new ArrayList<T>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            T element = type.newInstance();
            element.deserialize((Element) nodes.item(i));
            list.add(element);
        }
        return list;
    }
}

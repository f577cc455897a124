/*
 * Wraps the Android LocationManager to track the device position and to manage proximity alerts.
 * This object registers itself as the listener for either the GPS or the network provider, which
 * status records. Each fix is copied into the shared static BMWService.location, and stopGPS
 * clears it. Events loaded from BMWAccount become proximity alerts. Their PendingIntents are kept
 * in a map keyed by event id and saved back through BMWAccount, and the constructor reloads that
 * map so removeEvent can find alerts added earlier.
 */
package de.quarotor.bmw_syndikat.Service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import de.quarotor.bmw_syndikat.Daten.BMWAccount;
import de.quarotor.bmw_syndikat.ProximityIntentReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public class GPS implements LocationListener {

    private Context ctx;
    private LocationManager lm;
    private boolean isGPSOn = false;
    /**
     * startGPS and startNetworkGPS compare this value to decide whether to unregister the other
     * provider and whether a request is already running.
     */
    private int status = 0;
    //0=off
    //1=global GPS
    //2=network GPS


    private HashMap<String, PendingIntent> proximityIntentsMap = new HashMap<String, PendingIntent>();

    /**
     * Seeds the shared location with the last cached GPS fix, which is null when the platform has
     * none.
     */
    public GPS(Context ctx) {
        this.ctx = ctx;
        this.lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        proximityIntentsMap = BMWAccount.loadIntentsMap(ctx);
        BMWService.location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * When switching from network mode, updates are removed first so the listener is not fed by
     * both providers. A second call while status is already 1 does nothing. minTime and
     * minDistance of 0 ask for every update.
     */
    public void startGPS() {
        Log.i("GPS", "startGPS");
        //Stop other GPS
        if (status == 2)
            lm.removeUpdates(this);
        //Start request to Listener
        if (status != 1) {
            Log.i("GPS", "GPS gestartet");
            this.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            isGPSOn = true;
            status = 1;

        }
    }

    /**
     * Mirrors startGPS: it unregisters when status is 1 and only requests network updates if they
     * are not already active.
     */
    public void startNetworkGPS() {
        Log.i("GPS", "startNetworkGPS");
        //Stop other GPS
        if (status == 1)
            lm.removeUpdates(this);
        //Start request to Listener
        if (status != 2) {
            Log.i("GPS", "Network GPS gestartet");
            this.lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            isGPSOn = true;
            status = 2;
        }
    }

    /**
     * Unregisters whatever the status is and nulls the shared location, so readers get null rather
     * than an old fix.
     */
    public void stopGPS() {
        Log.i("GPS", "stopGPS");
        Log.i("GPS", "GPS gestoppt");
        this.lm.removeUpdates(this);
        BMWService.location = null;
        isGPSOn = false;
        status = 0;
    }

    /**
     * Each event's list index becomes its PendingIntent request code, which keeps the intents
     * distinct. The map is saved only after all alerts have been added.
     */
    public void setEvents() {
        ArrayList<EventElement> events = BMWAccount.loadEvents(ctx);
        for (int i = 0; i < events.size(); i++) {
            addEvent(events.get(i), i);
            Log.i("EVENTS", "Event hinzugef\u00fcgt");
        }
        BMWAccount.saveIntentsMap(ctx, proximityIntentsMap);
    }

    /**
     * Unknown ids return without calling the LocationManager.
     */
    public void removeEvent(String eventId) {
        if (proximityIntentsMap.get(eventId) == null)
            return;
        lm.removeProximityAlert(proximityIntentsMap.get(eventId));
    }

    /**
     * Reloads the event list to get the ids, cancels each alert and drops its id from the
     * in-memory map. The saved map is not rewritten here.
     */
    public void removeEvents() {
        ArrayList<EventElement> events = BMWAccount.loadEvents(ctx);
        for (int i = 0; i < events.size(); i++) {
            removeEvent(events.get(i).getId());
            proximityIntentsMap.remove(events.get(i).getId());
        }
    }

    public void addEvent2() {
        String PROX_ALERT_INTENT = "com.androidmyway.demo.ProximityAlert";

        Intent proximityIntent = new Intent(
                PROX_ALERT_INTENT);

        PendingIntent proximityPendingIntent = PendingIntent.getBroadcast(
                ctx, 0, proximityIntent, 0);

        // Expiration -1 means the alert never expires. The receiver is registered at runtime for
        // the same action string, so broadcasts from this alert reach it.
        this.lm.addProximityAlert(52.387383, 12.590352, 300, -1,
                proximityPendingIntent);

        IntentFilter filter = new IntentFilter(PROX_ALERT_INTENT);
        ctx.registerReceiver(new ProximityIntentReceiver(), filter);

    }

    public void addEvent(EventElement event, int counter) {

        Intent proximityIntent = new Intent("com.androidmyway.demo.ProximityAlert");
        proximityIntent.putExtra("id", event.getId());
        // FLAG_CANCEL_CURRENT replaces any PendingIntent with the same action and request code.
        // Re-adding the event at index 2, for example, yields a fresh intent carrying the new id
        // extra instead of the old one.
        PendingIntent proximityPendingIntent = PendingIntent.getBroadcast(ctx, counter, proximityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // addProximityAlert takes latitude before longitude, the reverse of the XML attribute
        // order.
        this.lm.addProximityAlert(event.getLatitude(), event.getLongitude(), event.getRadius(), -1,
                proximityPendingIntent);
        proximityIntentsMap.put(event.getId(), proximityPendingIntent);
    }


    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Stores a copy, so the shared value is independent of the object the platform passed
            // in. Null callbacks keep the previous fix.
            BMWService.location = new Location(location);
        }


    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}

package de.quarotor.bmw_syndikat.Service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnection {

    /**
     * Returns true if mobile or Wi-Fi reports CONNECTED. A device lacking one type yields null
     * info for it; the catch counts that type as disconnected and still checks the other.
     */
    public static boolean connected(Context ctx)
    {
        boolean Mobile = false;
        boolean Wifi = false;

        /* Hole alle Informationen über die Internetverbindung vom
         * Android System
         */
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        /* Fehler abfangen, wenn weder Mobile, noch Wifi zur Verfügung steht */
        try {
            /* Status Mobile */
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
            {
                Mobile = true;
            }else{
                Mobile = false;
            }
        } catch (Exception e) {
            Mobile = false;
        }

        try {
            /* Status WiFi */
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
            {
                Wifi = true;
            }else{
                Wifi = false;
            }
        } catch (Exception e) {
            Wifi = false;
        }

        /* Wenn Mobile oder WiFi verbunden ist gebe true zurück */
        if (Wifi == true || Mobile == true)
            return true;
        else
            return false;
    }

}

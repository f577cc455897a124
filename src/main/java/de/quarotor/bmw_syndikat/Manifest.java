/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package de.quarotor.bmw_syndikat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.quarotor.bmw_syndikat.permission.C2D_MESSAGE";
    }
}

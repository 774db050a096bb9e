/*
 * Holds one position as two static strings shared by every caller in the process; both stay null
 * until set, and nothing checks that they parse as numbers.
 */
package com.draretor.mylocationmap;

/**
 * The position that MainActivity hands to StreetViewActivity, as decimal-degree strings.
 */
public class MapPrefs {
    private static String latitude;
    private static String longitude;

    public static String getLatitude() {
        return latitude;
    }

    public static void setLatitude(String lat) {
        latitude = lat;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLongitude(String lng) {
        longitude = lng;
    }
}

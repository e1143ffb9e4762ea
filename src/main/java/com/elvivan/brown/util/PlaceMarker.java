/*
 * Pairs a Google Maps Marker with a version number and the image URL last applied to it, so
 * callers can tell whether the marker's icon needs refreshing.
 */
package com.elvivan.brown.util;

import com.google.android.gms.maps.model.Marker;

public class PlaceMarker {

    private int fVersion;
    private Marker fMarker;
    private String fImageUrl;

    public PlaceMarker(int version, Marker marker) {

        fVersion = version;
        fMarker = marker;
    }

    public Marker getMarker() {
        return fMarker;
    }

    public int getVersion() {
        return fVersion;
    }

    public void setVersion(int version) {
        fVersion = version;
    }

    public String getImageUrl() {
        return fImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        fImageUrl = imageUrl;
    }

    /**
     * Null-aware comparison: two nulls mean no change, exactly one null means a change, and
     * otherwise string equality decides.
     */
    public boolean needToUpdateImage(String imageUrl) {
        if (fImageUrl == null && imageUrl == null) {
            return false;
        }
        if (fImageUrl == null || imageUrl == null) {
            return true;
        }
        return !fImageUrl.equals(imageUrl);
    }

}

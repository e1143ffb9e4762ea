/*
 * Wraps a map Marker with version, image URL, status drawable and last location. The needToUpdate
 * methods compare new values against the stored ones, and callers record the new values through
 * the setters.
 */
package com.elvivan.brown.util;

import com.google.android.gms.maps.model.Marker;
import com.elvivan.brown.model.Location;

public class UserMarker {

    private Marker fMarker;

    private int fVersion;
    private String fImageUrl;
    private int fStatusDrawable;
    private Location fLocation;

    public UserMarker(int version, Marker marker) {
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

    public int getStatusDrawable() {
        return fStatusDrawable;
    }

    public void setStatusDrawable(int drawable) {
        fStatusDrawable = drawable;
    }

    /**
     * Both URLs null gives false, whatever the drawable. Exactly one null gives true. Otherwise it
     * is true when the URLs differ or the drawable changed. So ("a", 1) against a stored ("a", 2)
     * gives true.
     */
    public boolean needToUpdateImage(String imageUrl, int drawable) {
        return (fImageUrl != null || imageUrl != null) ? ((fImageUrl == null) ? true : ((imageUrl == null) ? true : !fImageUrl.equals(imageUrl) || fStatusDrawable != drawable)) : false;
    }

    public void setLocation(Location location) {
        fLocation = location;
    }

    /**
     * Only a valid location can trigger an update. With none stored it is true. Otherwise it needs
     * a distance above 10.0 and a time gap of at least 20 * 1000 in getTime units. For example, a
     * move of 15 with a gap of 5000 gives false. This method does not store the location;
     * setLocation must be called for that.
     */
    public boolean needToUpdateAddress(Location location) {
        boolean needToUpdate = false;
        if (location != null && location.isValidLocation()) {
            needToUpdate = true;
            if (fLocation != null) {
                if (!(Helper.getDistance(fLocation, location) > 10.0) || ((location.getTime() - fLocation.getTime()) < 20 * 1000)) {
                    needToUpdate = false;
                }
            }
        }
        return needToUpdate;
    }

}

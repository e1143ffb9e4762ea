/*
 * Place search result holding an ID, a name, coordinates and an address. It shares the PlaceItem
 * view with autocomplete entries. Its name match ranges can be supplied ready-made or computed
 * from a query, and the query route reads the name, so setName must come first.
 */
package com.elvivan.brown.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PlaceResult implements PlaceItem {

    private String fPlaceId;
    private String fName;
    private LatLng fLatLng;
    private String fAddress;
    private List<int[]> fMatchedSubstrings;

    public String getPlaceId() {
        return fPlaceId;
    }

    public void setPlaceId(String placeId) {
        this.fPlaceId = placeId;
    }

    /**
     * Stores the given list as it is, for ranges computed elsewhere.
     */
    public void setMatchedSubstrings(List<int[]> matchedSubstrings) {

        fMatchedSubstrings = matchedSubstrings;
    }

    @Override
    public boolean hasPlaceId() {

        return fPlaceId != null;
    }

    @Override
    public String getName() {
        return fName;
    }

    public LatLng getLatLng() {
        return fLatLng;
    }

    @Override
    public String getAddress() {

        return fAddress;
    }

    public void setLatLng(LatLng latLng) {
        this.fLatLng = latLng;
    }

    public void setAddress(String address) {
        this.fAddress = address;
    }

    public void setName(String name) {
        this.fName = name;
    }

    @Override
    public List<int[]> getMatchedSubstrings() {

        return fMatchedSubstrings;
    }

    /**
     * Same algorithm as the autocomplete entry: every case-insensitive, non-overlapping hit
     * becomes {start, end}, with end exclusive. Example: name "Seoul Station" with query "st"
     * finds index 6 and records {6,8}. Searching on from 8 finds nothing, so the result holds one
     * range.
     */
    public void setMatchedSubstrings(String query) {

        List<int[]> matchedSubstrings = new ArrayList<int[]>();
        int index = -1;
        String src = fName.toLowerCase();
        String q = query.toLowerCase();
        int size = q.length();

        while ((index = src.indexOf(q, index)) != -1) {
            matchedSubstrings.add(new int[] {
                    index, index + size
            });
            index += size;
        }

        fMatchedSubstrings = matchedSubstrings;
    }
}

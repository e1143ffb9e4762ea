/*
 * Autocomplete place entry holding an ID, a name, an address and the ranges where a search query
 * occurs in the name. hasPlaceId is true once an ID has been set. The ranges are computed by
 * setMatchedSubstrings(query), which reads the name, so setName must be called before it.
 */
package com.elvivan.brown.util;

import java.util.ArrayList;
import java.util.List;

public class PlaceAutoCompleteResult implements PlaceItem {

    private String fPlaceId;
    private String fName;
    private String fAddress;
    private List<int[]> fMatchedSubstrings;

    public String getPlaceId() {

        return fPlaceId;
    }

    public void setPlaceId(String placeId) {

        fPlaceId = placeId;
    }

    @Override
    public String getName() {

        return fName;
    }

    @Override
    public String getAddress() {

        return fAddress;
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
     * Records each case-insensitive, non-overlapping occurrence of query in the name as {start,
     * end}, with end exclusive. The search starts at -1, which indexOf treats as 0, and jumps past
     * each hit. Example: name "Banana" with query "an" gives {1,3}, then searching from 3 gives
     * {3,5}, then nothing is found from 5.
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

    @Override
    public boolean hasPlaceId() {

        return fPlaceId != null;
    }
}

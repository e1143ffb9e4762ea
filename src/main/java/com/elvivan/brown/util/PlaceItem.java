/*
 * Common read view of place entries: name, address, optional ID and highlighted name ranges.
 */
package com.elvivan.brown.util;

import java.util.List;

public interface PlaceItem {

    public boolean hasPlaceId();

    public String getName();

    public String getAddress();

    public List<int[]> getMatchedSubstrings();
}

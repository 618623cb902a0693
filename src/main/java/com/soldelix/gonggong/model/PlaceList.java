/*
 * Wraps a JSON array of place objects as a list of Place, keeping their order.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class PlaceList {
    private ArrayList<Place> places = new ArrayList<Place>();

    public PlaceList(JSONArray array) {
        // Only a non-object element stops the loop; earlier places are kept.
        try {
            for (int j = 0; j < array.length(); j++) {

                places.add(new Place(array.getJSONObject(j)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public ArrayList<Place> getPlaces()
    {
        // Returns the live list, not a copy.
        return places;
    }
}

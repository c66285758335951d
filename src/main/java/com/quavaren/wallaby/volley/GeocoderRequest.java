/*
 * Geocodes a free-text address with a Google Maps geocoding request and turns the first result
 * into a GeocodeResult holding a "City, State" label and its coordinates. A status other than OK,
 * or an empty result list, yields null instead.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderRequest extends JsonObjectRequest {

    public GeocoderRequest(String address, Response.Listener<GeocodeResult> listener,
                           Response.ErrorListener errorListener) {
        // The address is URI-encoded so that spaces and commas survive as one query value.
        super(Method.GET, "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address="
                + Uri.encode(address), null, listener, errorListener);
    }

    @Override
    public final Object createFromJsonObject(JSONObject map) throws JSONException {
        String status = map.getString("status");
        if ("OK".equals(status)) {
            JSONArray results = map.getJSONArray("results");
            if (results.length() > 0) {
                JSONObject result = results.getJSONObject(0);
                String googleCityName = null;
                String googleStateName = null;
                JSONArray addressComponents = result.optJSONArray("address_components");
                if (addressComponents != null) {
                    final int numComponents = addressComponents.length();
                    // Both loops stop as soon as a city and a state are found; a component may
                    // list several types, so each type is checked.
                    for (int i = 0; i < numComponents
                            && (googleCityName == null || googleStateName == null); i++) {
                        JSONObject component = addressComponents.getJSONObject(i);
                        JSONArray types = component.getJSONArray("types");
                        final int numTypes = types.length();
                        for (int j = 0; j < numTypes
                                && (googleCityName == null || googleStateName == null); j++) {
                            String type = types.getString(j);
                            if ("locality".equals(type)) {
                                googleCityName = component.getString("long_name");
                            } else if ("administrative_area_level_1".equals(type)) {
                                // For the state the short name is preferred, falling back to the
                                // long name when the short one is missing or empty.
                                googleStateName = component.optString("short_name");
                                if (TextUtils.isEmpty(googleStateName)) {
                                    googleStateName = component.getString("long_name");
                                }
                            }
                        }
                    }
                }

                String cityState;
                // Label rules: both parts give "Springfield, IL", only a city gives "Springfield",
                // only a state gives "IL", and neither leaves the name null.
                if (!TextUtils.isEmpty(googleCityName)) {
                    if (!TextUtils.isEmpty(googleStateName))
                        cityState = googleCityName + ", " + googleStateName;
                    else cityState = googleCityName;
                } else if (!TextUtils.isEmpty(googleStateName)) {
                    cityState = googleStateName;
                } else {
                    cityState = null;
                }

                // Unlike the address components, geometry and location are required; getJSONObject
                // and getDouble throw JSONException when they are missing.
                JSONObject geometry = result.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                double lat = location.getDouble("lat");
                double lng = location.getDouble("lng");
                LatLng latLng = new LatLng(lat, lng);

                return new GeocodeResult(cityState, latLng);
            }
        }
        return null;
    }

    /**
     * Holds the label, which may be null, and the coordinates.
     */
    public static class GeocodeResult {
        public final String _name;
        public final LatLng _location;

        public GeocodeResult(String name, LatLng location) {
            _name = name;
            _location = location;
        }

        public LatLng getLocation() {
            return _location;
        }

        public String getName() {
            return _name;
        }
    }
}

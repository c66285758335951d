/*
 * Receives the Facebook Graph user data and then either signs in a linked member or starts
 * registration. It needs an email, and with the id and email it makes a signed LookUpSocialAccount
 * call through tritonClient. A returned MemberID signs the user in. Otherwise the profile location
 * name, if present, is geocoded to find a postal code, and facebookRegistration gets that zip (or
 * null) along with the raw user data. The shared _loading dialog is shown before each network call
 * and dismissed where a path ends; Graph or lookup failures end in an alert.
 */
package com.quavaren.registration;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.jacobsmedia.view.AlertDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FacebookUserDataCallback implements GraphRequest.Callback {
    private final TritonClient tritonClient;

    FacebookUserDataCallback(TritonClient tritonClient) {
        this.tritonClient = tritonClient;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        final FacebookRequestError error = response.getError();
        JSONObject userData = response.getJSONObject();
        // A missing body and a reported error both count as failure. The error can be null when
        // only the JSON is absent, hence the fallback text.
        if ((userData == null) || (error != null)) {
            String errorMessage = (error != null) ? error.getErrorMessage() : "no error message";
            Log.e("TritonClient", "Error getting user data from Facebook: " + errorMessage);
            tritonClient._loading.dismissAllowingStateLoss();
            AlertDialogFragment.newInstance(R.string.facebook_registration_fail, false).show(tritonClient.activity.getSupportFragmentManager(), "alert");

        } else {
            // optString returns an empty string for a missing key, so socialId may be empty; only
            // the email is checked below.
            final String socialId = userData.optString("id");
            final String userEmail = userData.optString("email");
            if (TextUtils.isEmpty(userEmail)) {
                // The dialog is dismissed only if it is currently shown, unlike the error branch
                // above, which dismisses unconditionally.
                if (tritonClient._loading.isAdded()) {
                    tritonClient._loading.dismissAllowingStateLoss();
                }
                Log.e("TritonClient", "Missing email property in Facebook data.");
                AlertDialogFragment.newInstance(R.string.facebook_registration_fail, false).show(tritonClient.activity.getSupportFragmentManager(), "alert");
            } else {
                final String hash = TritonClient.getToken(tritonClient._secret, tritonClient._siteId + "1" + socialId + userEmail);
                // Only the email is URI-encoded; siteId, socialId, partner name and token are
                // inserted as they are.
                final String lookupSocialApi = "LookUpSocialAccount/?siteID=" + tritonClient._siteId
                        + "&socialProviderID=1&socialID=" + socialId
                        + "&email=" + Uri.encode(userEmail)
                        + "&partnerName=" + tritonClient._partnerName
                        + "&token=" + hash
                        + "&autoLink=false";
                final TritonClient.TritonXmlHandler handler = new TritonClient.TritonXmlHandler(TritonClient.LOOKUP_SOCIAL_TAGS);
                // This check keeps the dialog from being shown a second time if it is already on
                // screen.
                if (!tritonClient._loading.isAdded()) {
                    tritonClient._loading.show(tritonClient.activity.getSupportFragmentManager(), "triton loading");
                }
                tritonClient.call(lookupSocialApi, handler, new TritonClient.TritonLoadHandler(handler) {
                    @Override
                    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
                        String memberId = handler.getValue("MemberID");
                        // A non-empty MemberID means the Facebook account is already linked, so
                        // the user is signed in. An empty one sends the flow to registration
                        // instead.
                        if (memberId.length() > 0) {
                            tritonClient._loading.dismissAllowingStateLoss();
                            TritonClient.signIn(tritonClient, memberId, userEmail, "", true);
                        } else {
                            // Look up the zip code of the user's Facebook location before registering.
                            JSONObject location = userData.optJSONObject("location");
                            // With no location object or no name, registration goes ahead without
                            // a zip and without the geocode request.
                            String locationName = (location != null) ? location.optString("name") : null;
                            if (TextUtils.isEmpty(locationName)) {
                                tritonClient.facebookRegistration(null, userData);
                            } else {
                                // The dialog may have been dismissed by now, so it is shown again
                                // before the geocode request.
                                if (!tritonClient._loading.isAdded()) {
                                    tritonClient._loading.show(tritonClient.activity.getSupportFragmentManager(), "triton loading");
                                }
                                String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(locationName)
                                        + "&sensor=false";
                                Request<JSONObject> request = new JsonObjectRequest(geocodeUrl, null,
                                        (JSONObject geocodeData) -> {
                                            String zip = null;
                                            try {
                                                // Any status other than OK leaves zip null, and
                                                // registration still proceeds with null.
                                                if ("OK".equals(geocodeData.getString("status"))) {
                                                    // Only the first result is read. An empty results
                                                    // array makes getJSONObject(0) throw JSONException;
                                                    // this is caught below, so zip stays null.
                                                    JSONArray components = geocodeData.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                                                    int componentCount = components.length();
                                                    // Both loops stop as soon as zip is set, so the
                                                    // first component whose types include postal_code
                                                    // wins. For example, components typed [locality]
                                                    // then [postal_code] yield the second one's
                                                    // short_name.
                                                    for (int i = 0; i < componentCount && zip == null; i++) {
                                                        JSONObject component = components.getJSONObject(i);
                                                        JSONArray types = component.getJSONArray("types");
                                                        int typeCount = types.length();
                                                        for (int j = 0; j < typeCount && zip == null; j++) {
                                                            if ("postal_code".equals(types.getString(j))) {
                                                                zip = component.getString("short_name");
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Log.e("TritonClient", "Error getting results > 0 > address_components with type postal_code from map data: " + e.getMessage(), e);
                                            }
                                            // Registration runs with or without a zip, including
                                            // after a JSON error.
                                            tritonClient.facebookRegistration(zip, userData);
                                        },
                                        volleyError -> {
                                            Log.e("TritonClient", "Network error geocoding lat lng zip: " + volleyError.getMessage(), volleyError);
                                            // A network failure also falls back to registering
                                            // without a zip rather than showing an alert.
                                            tritonClient.facebookRegistration(null, userData);
                                        });
                                // Tagging the request with tritonClient lets the queue's
                                // cancelAll(tritonClient) drop it together with other requests
                                // tagged the same way.
                                request.setTag(tritonClient);
                                tritonClient.provider.getRequestQueue().add(request);
                            }
                        }
                    }

                    @Override
                    public void onLoadError(TritonClient.TritonXmlHandler handler) {
                        // A failed lookup ends the flow with a generic loading error; it neither
                        // signs in nor registers.
                        tritonClient._loading.dismissAllowingStateLoss();
                        String message;
                        if (handler.isError()) {
                            message = "Triton error in callLookUpSocialAccount: " + handler.getErrorMessage();
                        } else {
                            message = "Network or parse error in callLookUpSocialAccount.";
                        }
                        Log.e("TritonClient", message);
                        AlertDialogFragment.newInstance(R.string.error_loading_content, false).show(tritonClient.activity.getSupportFragmentManager(), "alert");

                    }
                });
            }
        }
    }
}

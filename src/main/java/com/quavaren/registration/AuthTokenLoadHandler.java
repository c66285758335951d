/*
 * Handles the reply to the auth token request: either path hides the shared loading dialog and
 * then calls continueToLoyaltySite. The two fields parsed from a pipe-separated success message
 * are passed on, or nulls on any failure, so the loyalty site is reached in every case.
 */
package com.quavaren.registration;

import android.util.Log;

class AuthTokenLoadHandler extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;

    AuthTokenLoadHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
        super(handler);
        this.tritonClient = tritonClient;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();

        String message = handler.getValue("Message");
        String fromService = null;
        String memStrId = null;

        boolean success = "SUCCESS".equals(handler.getValue("Status"));
        if (success) {
            // A message like "a|b" splits into two parts. With no message, or no pipe, there are
            // fewer than two, so both values stay null and are still passed on below. Any parts
            // after the second are ignored.
            String[] values = (message != null) ? message.split("\\|") : new String[0];
            if (values.length > 1) {
                fromService = values[0];
                memStrId = values[1];
            }
            if (fromService == null) {
                Log.e("TritonClient", "Message not in expected format while getting auth token: " + message);
            }
        } else {
            Log.e("TritonClient", "Did not receive SUCCESS while getting auth token: " + message);
        }
        // This runs on success and on every failure branch above, so a missing token never blocks
        // continuing to the site.
        tritonClient.continueToLoyaltySite(fromService, memStrId);
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        String message;
        if (handler.isError()) {
            message = "Error getting auth token: " + handler.getErrorMessage();
        } else {
            message = "IO or parse error while getting auth token.";
        }
        Log.e("TritonClient", message);
        tritonClient.continueToLoyaltySite(null, null);
    }
}

/*
 * Reports the outcome of a save request. Both callbacks first hide the shared loading dialog;
 * success then shows the save-sent alert. Failure shows a save-failed alert whose text is the
 * service's error message when the handler flags one, otherwise the generic save_sent_fail string.
 */
package com.quavaren.registration;

import com.jacobsmedia.view.AlertDialogFragment;

class ResultAlertLoadHandler extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;

    ResultAlertLoadHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
        super(handler);
        this.tritonClient = tritonClient;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        AlertDialogFragment.newInstance(R.string.save_sent_title, R.string.save_sent_message, false).show(tritonClient.activity.getSupportFragmentManager(), "alert");
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        String message;
        // When isError is false there is no service message to show, so the localized fallback
        // string is used instead.
        if (handler.isError()) {
            message = handler.getErrorMessage();
        } else {
            message = tritonClient.activity.getString(R.string.save_sent_fail);
        }
        AlertDialogFragment.newInstance(tritonClient.activity.getString(R.string.triton_save_failed_title), message, false).show(tritonClient.activity.getSupportFragmentManager(), "alert");
    }
}

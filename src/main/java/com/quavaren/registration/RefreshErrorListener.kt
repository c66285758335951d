/*
 * Sends both the negative and positive buttons of an alert dialog to the client's refresh-failure
 * handler, so either choice has the same effect.
 */
package com.quavaren.registration

import com.jacobsmedia.view.AlertDialogFragment

class RefreshErrorListener(private val client: OAuthClient) : AlertDialogFragment.AlertDialogFragmentListener {
    override fun onAlertDialogNegativeButton(fragment: AlertDialogFragment) {
        client.handleRefreshFailure()
    }

    override fun onAlertDialogPositiveButton(fragment: AlertDialogFragment) {
        client.handleRefreshFailure()
    }
}

package com.quavaren.registration

import android.text.InputType
import android.widget.EditText
import com.jacobsmedia.view.AlertDialogFragment
import com.jacobsmedia.view.TextDialogFragment

// The captured value is the source EditText when used as a text dialog configurator,
// and the OAuthClient when used as a cancel listener.
class OAuthDialogCallbacks(private val captured: Any) :
    TextDialogFragment.TextDialogConfigurator,
    AlertDialogFragment.AlertDialogFragmentCancelListener {

    override fun onConfigureTextDialog(fragment: TextDialogFragment, text: EditText) {
        // Throws ClassCastException unless built with an EditText, so one instance serves only one
        // of its two roles.
        val source = captured as EditText
        text.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        text.setText(source.text.toString())
    }

    /**
     * Dismissing the dialog counts as a refresh failure, just as either button does.
     */
    override fun onCancelled(fragment: AlertDialogFragment) {
        (captured as OAuthClient).handleRefreshFailure()
    }
}

package com.quavaren.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The dialog of GigyaClient.showRecoverPassword: asks for the address to send a password reset
 * to. Its OK button is GigyaClient$1$$ExternalSyntheticLambda0.
 */
public class GigyaClient$1 extends DialogFragment {
    static int classInitMarker;
    final GigyaClient this$0;
    final EditText val$emailField;

    GigyaClient$1(GigyaClient client, EditText emailField) {
        this$0 = client;
        val$emailField = emailField;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return createEmailDialog(this, val$emailField, 0);
    }

    /**
     * The form TritonClient$1 shares; classId tells the OK button which client it serves. The
     * field starts with the text of the form's email field.
     */
    static Dialog createEmailDialog(DialogFragment fragment, EditText emailField, int classId) {
        EditText input = new EditText(fragment.requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setText(emailField.getText().toString());
        return new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.registration_recover_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new GigyaClient$1$$ExternalSyntheticLambda0(fragment, input, emailField, classId))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

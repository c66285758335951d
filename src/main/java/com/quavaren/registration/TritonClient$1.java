package com.quavaren.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * The dialog of TritonClient.showRecoverPassword: asks for the address to send the account
 * details to.
 */
public class TritonClient$1 extends DialogFragment {
    static int classInitMarker;
    final TritonClient this$0;
    final EditText val$emailField;

    TritonClient$1(TritonClient client, EditText emailField) {
        this$0 = client;
        val$emailField = emailField;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return GigyaClient.RecoverPasswordDialog.createEmailDialog(this, val$emailField, 1);
    }
}

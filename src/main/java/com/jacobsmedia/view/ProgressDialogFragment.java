/*
 * Shows a ProgressDialog inside a DialogFragment. The message id is set by newInstance and the
 * indeterminate flag by setIndeterminate, both in the arguments, and onCreateDialog reads them
 * when it builds the dialog.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A progress spinner or bar with a message, shown while work runs.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_INDETERMINATE = "indeterminate";

    public static ProgressDialogFragment newInstance(int messageRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_RES, messageRes);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setIndeterminate(boolean indeterminate) {
        // Writes into the arguments bundle, so it must follow newInstance and takes effect when
        // the dialog is next created.
        requireArguments().putBoolean(ARG_INDETERMINATE, indeterminate);
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setMessage(getText(args.getInt(ARG_MESSAGE_RES)));
        // Without a call to setIndeterminate, getBoolean's default of false is used.
        dialog.setIndeterminate(args.getBoolean(ARG_INDETERMINATE));
        return dialog;
    }
}

/*
 * Builds a one-line text prompt in code. onCreateDialog creates the EditText, lets the
 * configurator adjust it, then places it in an alert with OK and Cancel. OK passes the field's
 * text to the listener. The Cancel button is routed through onCancel, so it, back and outside taps
 * all end in onTextDialogCancelled. The listener and the configurator are fields, not arguments,
 * so after re-creation they are null until set again.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for one line of text under a title. OK hands the text to the listener; cancel, back or an
 * outside tap report a cancel. A configurator may set up the field (input type, first text).
 */
public class TextDialogFragment extends DialogFragment {
    public interface TextDialogFragmentListener {
        void onTextDialogComplete(TextDialogFragment dialog, String value);

        void onTextDialogCancelled(TextDialogFragment dialog);
    }

    public interface TextDialogConfigurator {
        void onConfigureTextDialog(TextDialogFragment dialog, EditText text);
    }

    private static final String ARG_TITLE = "title";

    public TextDialogFragmentListener _listener;
    public TextDialogConfigurator _configurator;

    public static TextDialogFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(TextDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setConfigurator(TextDialogConfigurator configurator) {
        _configurator = configurator;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Creating the field with the builder's context gives it the dialog theme's styling.
        EditText text = new EditText(builder.getContext());
        text.setSingleLine();
        // Runs after setSingleLine, so the configurator's settings override the single-line
        // default.
        if (_configurator != null) {
            _configurator.onConfigureTextDialog(this, text);
        }
        return builder.setTitle(requireArguments().getString(ARG_TITLE))
                .setView(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (_listener != null) {
                        // The text is passed as typed, without trimming; an empty field gives an
                        // empty string.
                        _listener.onTextDialogComplete(this, text.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel(dialog))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The Cancel button also calls this method directly, so every way of closing the dialog
        // other than OK ends in exactly one cancelled call.
        super.onCancel(dialog);
        if (_listener != null) {
            _listener.onTextDialogCancelled(this);
        }
    }
}

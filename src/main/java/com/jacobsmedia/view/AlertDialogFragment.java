/*
 * Builds a simple alert from arguments stored at creation, so its text survives re-creation of the
 * fragment. The newInstance variants fill the bundle with either resource ids or strings.
 * onCreateDialog reads each text by preferring a non-zero id, and wires both buttons to this
 * fragment's onClick, which routes them to the listener. Back and outside taps go through onCancel
 * instead. The listeners live only in fields, so after re-creation they are null until set again.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button, and optionally a cancel button (the boolean of newInstance) or
 * buttons with given texts. Taps go to the listener set on it, a back press or outside tap to
 * the cancel listener.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment dialog);

        // Most alerts only need to know about the OK button.
        default void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
        }
    }

    public interface AlertDialogFragmentCancelListener {
        void onCancelled(AlertDialogFragment dialog);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_SHOW_CANCEL = "showCancel";

    /**
     * Not saved with the fragment; while it is null, a button tap only closes the dialog.
     */
    public AlertDialogFragmentListener _listener;
    public AlertDialogFragmentCancelListener _cancelListener;

    public static AlertDialogFragment newInstance(int messageRes, boolean showCancel) {
        // A title id of 0 means no title: text() treats 0 as unset and then finds no title string,
        // so it returns null.
        return newInstance(0, messageRes, showCancel);
    }

    public static AlertDialogFragment newInstance(int titleRes, int messageRes, boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_MESSAGE_RES, messageRes);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        return create(args);
    }

    public static AlertDialogFragment newInstance(String message, boolean showCancel) {
        // A null title leaves the dialog without one.
        return newInstance(null, message, showCancel);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        return create(args);
    }

    /**
     * This variant takes no showCancel; the negative button appears only when negativeText is
     * non-null.
     */
    public static AlertDialogFragment newInstance(String message, String positiveText, String negativeText) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        return create(args);
    }

    private static AlertDialogFragment create(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setAlertDialogFragmentCancelListener(AlertDialogFragmentCancelListener listener) {
        _cancelListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(text(args, ARG_TITLE_RES, ARG_TITLE))
                .setMessage(text(args, ARG_MESSAGE_RES, ARG_MESSAGE));
        String positive = args.getString(ARG_POSITIVE);
        // A null positive text falls back to the platform OK label, so every variant has a
        // positive button.
        builder.setPositiveButton(positive != null ? positive : getString(android.R.string.ok), this);
        String negative = args.getString(ARG_NEGATIVE);
        // Given negative text takes precedence; otherwise showCancel adds the platform Cancel
        // label. With neither, the dialog has only the positive button.
        if (negative != null) {
            builder.setNegativeButton(negative, this);
        } else if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, this);
        }
        return builder.create();
    }

    private CharSequence text(Bundle args, String resKey, String stringKey) {
        int res = args.getInt(resKey);
        // A non-zero id takes precedence over the string, and getText keeps any styling in the
        // resource. Example: the string variants store no ids, so getInt returns 0 and the stored
        // strings are used.
        return res != 0 ? getText(res) : args.getString(stringKey);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (_listener == null) {
            return;
        }
        // Every button other than the positive one counts as negative; no neutral button is ever
        // set.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            _listener.onAlertDialogPositiveButton(this);
        } else {
            _listener.onAlertDialogNegativeButton(this);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A cancel does not pass through onClick, so the button listener gets no call for it.
        super.onCancel(dialog);
        if (_cancelListener != null) {
            _cancelListener.onCancelled(this);
        }
    }
}

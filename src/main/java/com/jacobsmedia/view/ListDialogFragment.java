/*
 * Shows a list dialog in one of two modes, chosen by whether the arguments hold a checked array.
 * Single-choice mode, used when newInstance passes null, reports the tapped position at once.
 * Multi-choice mode updates the array on each tick and, on OK, collects the ticked positions for
 * the multi-choice listener. Both listeners are plain fields that are null until set, and while
 * one is null a tap only closes the dialog.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list: a tap on an item picks it, or, made with newMultiChoiceInstance, items are
 * ticked and OK hands on the ticked positions. The boolean adds a cancel button.
 */
public class ListDialogFragment extends DialogFragment {
    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialog, int which);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemsSelected(ListDialogFragment dialog, List<Integer> selected);
    }

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHECKED = "checked";
    private static final String ARG_SHOW_CANCEL = "showCancel";

    public ListDialogFragmentListener _listener;
    public ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    public static ListDialogFragment newInstance(int titleRes, String[] items, boolean showCancel) {
        // Passing null as checked is what selects single-choice mode in onCreateDialog.
        return newMultiChoiceInstance(titleRes, items, null, showCancel);
    }

    public static ListDialogFragment newMultiChoiceInstance(int titleRes, String[] items, boolean[] checked, boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putStringArray(ARG_ITEMS, items);
        // The length of this array sets how many positions the OK handler checks.
        args.putBooleanArray(ARG_CHECKED, checked);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] items = args.getStringArray(ARG_ITEMS);
        // Ticks are kept in the arguments' own array, so they outlive a re-creation.
        boolean[] checked = args.getBooleanArray(ARG_CHECKED);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt(ARG_TITLE_RES));
        // newInstance stores no checked array, so this branch runs; tapping the third item calls
        // onListItemSelected with 2.
        if (checked == null) {
            builder.setItems(items, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onListItemSelected(this, which);
                }
            });
        } else {
            // Each tick writes straight into checked, so the OK handler reads the current ticks
            // without asking the list.
            builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        List<Integer> selected = new ArrayList<>();
                        // Positions come out in ascending order. Example: checked {true, false,
                        // true} gives [0, 2]. With nothing ticked the list is empty, and it is
                        // still passed to the listener.
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selected.add(i);
                            }
                        }
                        if (_multiChoiceListener != null) {
                            _multiChoiceListener.onListItemsSelected(this, selected);
                        }
                    });
        }
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            // With a null click listener, Cancel only closes the dialog and neither listener is
            // told.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}

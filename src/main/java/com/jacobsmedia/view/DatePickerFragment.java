/*
 * Wraps the platform DatePickerDialog in a DialogFragment. The starting date and the title id are
 * kept in the arguments and read back in onCreateDialog. The fragment is its own date-set callback
 * and forwards the chosen date to the listener field. That field is not saved, so after
 * re-creation it is null until set again.
 */
package com.jacobsmedia.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A date picker opened on the given date; months count from 0 as in Calendar. A title of 0
 * keeps the picker's own header.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public interface DatePickerFragmentListener {
        void onDateSet(int year, int month, int day);
    }

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";

    public DatePickerFragmentListener _listener;

    public static DatePickerFragment newInstance(int titleRes, int year, int month, int day) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The month is passed on unchanged, so a month of 11 opens on December.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this, args.getInt(ARG_YEAR),
                args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
        // Only a non-zero id sets a title; 0 leaves the dialog's own header in place.
        if (args.getInt(ARG_TITLE_RES) != 0) {
            dialog.setTitle(args.getInt(ARG_TITLE_RES));
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (_listener != null) {
            // The month reaches the listener still counted from 0, the same form newInstance
            // takes, so it can be passed back without conversion.
            _listener.onDateSet(year, month, day);
        }
    }
}

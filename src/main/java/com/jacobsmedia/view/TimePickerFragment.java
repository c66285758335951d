/*
 * Wraps the platform TimePickerDialog in a DialogFragment whose arguments keep the title id and
 * the starting time. onCreateDialog builds the picker from them and uses the device setting to
 * choose a 12- or 24-hour clock. The fragment is its own callback and passes the chosen time to
 * the listener field, which is null after re-creation until set again.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A time picker opened on the given time, in the device's 12/24 hour style.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface TimePickerFragmentListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";

    public TimePickerFragmentListener _listener;

    public static TimePickerFragment newInstance(int titleRes, int hourOfDay, int minute) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimePickerFragmentListener(TimePickerFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // hourOfDay runs from 0 to 23 whatever the display style, so 13 opens on 1 PM in 12-hour
        // mode.
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), this, args.getInt(ARG_HOUR),
                args.getInt(ARG_MINUTE), DateFormat.is24HourFormat(requireContext()));
        dialog.setTitle(args.getInt(ARG_TITLE_RES));
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (_listener != null) {
            // The hour stays in 0 to 23 form even when the picker shows AM and PM.
            _listener.onTimeSet(hourOfDay, minute);
        }
    }
}

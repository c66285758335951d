/*
 * Shows a dialog listing sleep timer options, with the current choice checked and a live countdown
 * above the list. Picking an item stores it through SleepTimer and dismisses the dialog; cancel
 * and dismiss both call the optional close listener. The countdown reschedules itself on a
 * main-thread handler, every second under one minute and every minute otherwise, and the pending
 * update is removed when the view is destroyed. Preferences and the format string are loaded in
 * onAttach, so they are ready before onCreateDialog reads them.
 */
package com.quavaren.wallaby;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.feature.SleepTimer;

import java.util.Locale;

public class SleepTimerDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

   /**
    * Bound to the main looper, so each rescheduled update touches the views on the UI thread.
    */
   public final Handler _handler = new Handler(Looper.getMainLooper());
   /**
    * Kept as one instance so removeCallbacks in onDestroyView can find and cancel the pending
    * post.
    */
   public final Runnable _updateTimeRemainingRunnable = () -> this.updateTimeRemaining();

   public SharedPreferences _mainSharedPreferences;
   public TextView _timeRemaining;
   public ListView _listView;
   public String _timeRemainingFormat;
   public SleepTimerDialogCloseListener _closeListener;

   @Override
   public void onAttach(@NonNull Context context) {
      super.onAttach(context);
      _mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
      _timeRemainingFormat = getString(R.string.sleep_timer_time_remaining);
   }

   @Override
   public void onCancel(@NonNull DialogInterface dialog) {
      super.onCancel(dialog);
      if (_closeListener != null) {
         _closeListener.onSleepTimerDialogClose(this);
      }
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

      Context context = builder.getContext();
      LayoutInflater inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.dialog_sleep_timer, null);

      _timeRemaining = view.findViewById(R.id.sleep_timer_time_remaining);
      _listView = view.findViewById(R.id.sleep_timer_list);

      // Positions double as item ids, so the checked state follows list positions.
      ArrayAdapter<CharSequence> adapter = new CheckedItemAdapter(context,
         R.layout.item_checked, android.R.id.text1,
         getResources().getStringArray(R.array.sleep_timer_options));

      // The stored setting is used as a list index, so it must match the order of the options
      // array: setting 2 checks and scrolls to the third entry.
      int sleepTimerDelay = SleepTimer.getSetting(_mainSharedPreferences);

      _listView.setOnItemClickListener(this);
      _listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
      _listView.setAdapter(adapter);
      _listView.setItemChecked(sleepTimerDelay, true);
      _listView.setSelection(sleepTimerDelay);

      // Fills the countdown text and starts the self-rescheduling update loop.
      updateTimeRemaining();

      // A null listener on the negative button just closes the dialog.
      builder.setView(view)
         .setTitle(R.string.sleep_timer_dialog_title)
         .setNegativeButton(R.string.dismiss_button_title, null);

      return builder.create();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Without this the handler would keep posting updates after the dialog's views are gone.
      _handler.removeCallbacks(_updateTimeRemainingRunnable);
   }

   @Override
   public void onDismiss(@NonNull DialogInterface dialog) {
      super.onDismiss(dialog);
      if (_closeListener != null) {
         _closeListener.onSleepTimerDialogClose(this);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
      // The clicked position is saved as the setting, the same index that onCreateDialog checks.
      SleepTimer.setSleepTimer(requireContext(), _mainSharedPreferences, which);
      dismiss();
   }

   public void setCloseListener(SleepTimerDialogCloseListener listener) {
      _closeListener = listener;
   }

   public final void updateTimeRemaining() {
      // Does nothing until onCreateDialog has found the views.
      if (_timeRemaining == null) {
         return;
      }

      int remaining = SleepTimer.getSecondsRemaining(getContext(), _mainSharedPreferences);
      // Zero remaining hides the countdown, checks position 0 and posts no further update, which
      // ends the loop.
      if (remaining == 0) {
         _timeRemaining.setVisibility(View.GONE);
         _listView.setItemChecked(0, true);
         _listView.setSelection(0);
      }
      else {
         int delay;
         if (remaining < 60) {
            _timeRemaining.setText(R.string.sleep_timer_time_remaining_under_one_minute);
            delay = 1000;
         }
         else {
            // Whole minutes, truncated: 150 seconds left shows as 2.
            String remainingText = String.format(Locale.US, _timeRemainingFormat, remaining / 60);
            _timeRemaining.setText(remainingText);
            delay = 60000;
         }

         // Each call posts the next one, so the countdown runs until it reaches zero or the view
         // is destroyed.
         _handler.postDelayed(_updateTimeRemainingRunnable, delay);
      }
   }

   /**
    * Implemented by the host to learn when the dialog closes, by cancel, dismissal or an item
    * pick.
    */
   public interface SleepTimerDialogCloseListener {
      void onSleepTimerDialogClose(@NonNull SleepTimerDialogFragment fragment);
   }

   /**
    * ArrayAdapter whose item ids are their positions and are reported as stable.
    */
   public static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
      public CheckedItemAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull CharSequence[] objects) {
         super(context, resource, textViewResourceId, objects);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public boolean hasStableIds() {
         return true;
      }
   }
}

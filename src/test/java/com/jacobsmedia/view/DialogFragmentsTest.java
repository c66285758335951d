package com.jacobsmedia.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quavaren.intown.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.quavaren.stubs.AppTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dialogs hand what the user taps to the listener their host set, as the app's fragments use them. */
@RunWith(AppTestRunner.class)
public class DialogFragmentsTest {

    private static AlertDialog show(DialogFragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        FragmentManager manager = controller.setup().get().getSupportFragmentManager();
        fragment.show(manager, "dialog");
        manager.executePendingTransactions();
        Dialog dialog = fragment.requireDialog();
        return (AlertDialog) dialog;
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertHandsTheTappedButtonToItsListener() {
        List<String> taps = new ArrayList<>();
        AlertDialogFragment.AlertDialogFragmentListener listener = new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                taps.add("positive");
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
                taps.add("negative");
            }
        };
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            AlertDialogFragment fragment = AlertDialogFragment.newInstance("Delete this download?", true);
            fragment.setAlertDialogFragmentListener(listener);
            tap(show(fragment), button);
        }
        assertEquals(Arrays.asList("positive", "negative"), taps);
    }

    @Test
    public void listHandsThePickedPositionToItsListener() {
        int[] picked = {-1};
        ListDialogFragment fragment = ListDialogFragment.newInstance(android.R.string.dialog_alert_title,
                new String[]{"Default", "High", "Low"}, true);
        fragment.setListDialogFragmentListener((dialog, which) -> picked[0] = which);
        show(fragment).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, picked[0]);
    }

    @Test
    public void multiChoiceHandsTheTickedPositionsOnOk() {
        List<List<Integer>> results = new ArrayList<>();
        ListDialogFragment fragment = ListDialogFragment.newMultiChoiceInstance(android.R.string.dialog_alert_title,
                new String[]{"Sun", "Mon", "Tue"}, new boolean[]{true, false, false}, true);
        fragment.setListDialogFragmentMultiChoiceListener((dialog, selected) -> results.add(selected));
        AlertDialog dialog = show(fragment);
        dialog.getListView().performItemClick(null, 2, 2);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Arrays.asList(0, 2)), results);
    }
}

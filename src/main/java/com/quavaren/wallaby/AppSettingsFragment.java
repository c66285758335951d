/*
 * Bridges push-subscription state from a singleton into the settings screen. initializePush
 * observes the topic list, subscription status and last sync time as LiveData tied to the view
 * lifecycle, and caches the topics in _pushTopics. connectStatusViewForSettingType hands over the
 * TextView of the push-status row, and updatePushStatus writes loading, error or last-refresh text
 * into it whenever status or timestamp changes. showPushSubscriptions opens a multi-choice dialog
 * over the cached topics, and onListItemsSelected sends back only topics whose state changed or is
 * pending. Until initializePush has run and topics have arrived, canShowPushSubscriptions is false
 * and showPushSubscriptions does nothing.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.jacobsmedia.view.ListDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppSettingsFragment extends AppSettingsCommonFragment {
    private static final String TAG = "AppSettingsF";

    /**
     * Set only by initializePush, so it and pushTopicTimestamp stay null when the feature has no
     * push API; connectStatusViewForSettingType checks both before reading them.
     */
    public LiveData<Status> pushSubscriptionStatus;
    public LiveData<Long> pushTopicTimestamp;
    /**
     * Replaced wholesale on each topic emission and null until the first one; its order defines
     * the dialog indexes.
     */
    public List<Topic> _pushTopics;
    /**
     * Null when no push-status row is bound, in which case updatePushStatus only logs.
     */
    public TextView pushStatusTextView;
    public DateFormat pushStatusDateFormat;

    /**
     * Wraps the feature in a one-entry argument bundle so it survives fragment recreation.
     */
    public static AppSettingsFragment newInstance(@NonNull AppSettings feature) {
        final AppSettingsFragment instance = new AppSettingsFragment();
        final Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final boolean canShowPushSubscriptions() {
        // False both before any topics have been observed and when the list is empty.
        return _pushTopics != null && !_pushTopics.isEmpty();
    }

    @Override
    public final void connectStatusViewForSettingType(@NonNull TextView view, AppSettingsCommon.SettingType type) {
        Log.d(TAG, "connectStatusViewForSettingType: " + type);
        // A view bound for another setting type that was the status view is unbound, so push
        // updates stop writing into a row that now shows something else.
        if (type == AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS) {
            pushStatusTextView = view;
            if (pushSubscriptionStatus != null && pushTopicTimestamp != null) {
                // Fills the newly bound view at once with the current values instead of waiting
                // for the next change.
                updatePushStatus(pushSubscriptionStatus.getValue(), pushTopicTimestamp.getValue());
            }
        } else if (view == pushStatusTextView) {
            pushStatusTextView = null;
        }
    }

    @Override
    public final void initializePush() {
        // Push observation is set up only when the feature declares a JACAPUSH API.
        if (_featureSupport.getApiOfType(ApiType.JACAPUSH) != null) {
            final Jacapush instance = Jacapush.getInstance();
            instance.getTopics().observe(getViewLifecycleOwner(), topics -> this._pushTopics = topics);
            pushSubscriptionStatus = instance.getSubscriptionStatus();
            pushTopicTimestamp = instance.getLastTopicSync();
            // Each observer pairs its new value with the other LiveData's current value, so a
            // change in either repaints the status with both.
            pushSubscriptionStatus.observe(getViewLifecycleOwner(),
                    status -> updatePushStatus(status, pushTopicTimestamp.getValue()));
            pushTopicTimestamp.observe(getViewLifecycleOwner(),
                    timestamp -> updatePushStatus(pushSubscriptionStatus.getValue(), timestamp));
        }
    }

    @Override
    public final void showPushSubscriptions() {
        int count = _pushTopics != null ? _pushTopics.size() : 0;
        if (count > 0) {
            // keys and states are parallel arrays in _pushTopics iteration order, so dialog index
            // i maps back to topic i in onListItemsSelected.
            String[] keys = new String[count];
            boolean[] states = new boolean[count];
            int i = 0;
            for (Topic topic : _pushTopics) {
                keys[i] = topic.getDisplayName();
                states[i] = topic.isSubscribed();
                ++i;
            }
            final ListDialogFragment fragment = ListDialogFragment
                    .newMultiChoiceInstance(R.string.pref_title_manage_topics, keys, states, true);
            // Selections come back to this fragment through onListItemsSelected.
            fragment.setListDialogFragmentMultiChoiceListener(this);
            fragment.show(getChildFragmentManager(), "list");
        }
    }

    @Override
    public void onListItemsSelected(@NonNull ListDialogFragment fragment, @NonNull List<Integer> selectedIndexes) {
        final List<Topic> rawTopics = this._pushTopics;
        final List<Topic> modifiedTopics = new ArrayList<>(rawTopics.size());
        int i = 0;
        for (Topic topic : rawTopics) {
            // Example: A subscribed, B not, selection [1] gives A false and B true, both changed,
            // so both are sent; a topic with a pending state is resent even when unchanged.
            boolean subscribed = selectedIndexes.contains(i);
            if (topic.isSubscribed() != subscribed || topic.getPendingSubscribed() != null) {
                modifiedTopics.add(topic.withSubscribed(subscribed));
            }
            ++i;
        }
        // No update call when nothing differs.
        if (modifiedTopics.size() > 0) {
            Jacapush.getInstance().updateSubscriptions(requireContext(), modifiedTopics);
        }
    }

    public final void updatePushStatus(Status status, @Nullable Long timestamp) {
        Log.d(TAG, "updatePushStatus: " + status + ", " +
                (timestamp != null ? new Date(timestamp).toString() : "never"));
        if (pushStatusTextView != null) {
            // LOADING and ERROR take precedence over any timestamp; a null timestamp is shown as
            // never refreshed.
            if (status == Status.LOADING) {
                pushStatusTextView.setText(R.string.loading);
            } else if (status == Status.ERROR) {
                pushStatusTextView.setText(R.string.error_retrieving);
            } else if (timestamp == null) {
                pushStatusTextView.setText(getString(R.string.last_refresh, getString(R.string.never)));
            } else {
                // Created on the first timestamped update and reused, short date and short time in
                // the default locale.
                if (pushStatusDateFormat == null) {
                    pushStatusDateFormat = DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT);
                }
                pushStatusTextView.setText(getString(
                        R.string.last_refresh, pushStatusDateFormat.format(new Date(timestamp))));
            }
        }
    }
}

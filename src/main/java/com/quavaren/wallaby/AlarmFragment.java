/*
 * Shows and edits one alarm's settings: its time, repeat days, sound and on/off state, all read
 * from and written to an AlarmManager that this fragment creates. The Alarm feature and a list of
 * AlarmAudio entries arrive through the arguments built by newInstance. onCreate merges that list
 * with the feature's additional audio and picks a default sound. Each row click opens a picker
 * dialog, and its result returns through one of the listener callbacks, which writes to the
 * AlarmManager and then calls updateAlarmDisplay to redraw every value from stored state. The host
 * context must implement EventTrackerInterface, which receives an event when enabling the alarm
 * succeeds.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.databinding.FragmentAlarmBinding;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TimePickerFragment;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements TimePickerFragment.TimePickerFragmentListener, ListDialogFragment.ListDialogFragmentMultiChoiceListener, ListDialogFragment.ListDialogFragmentListener {
    /**
     * Holds every alarm setting: each callback writes here, and updateAlarmDisplay reads the
     * values back from it.
     */
    public AlarmManager _alarmManager;
    public Alarm _feature;
    /**
     * Display names in the same order as _sounds, so an index from the sound picker selects the
     * matching entry in _sounds.
     */
    public String[] _soundNames;
    /**
     * The sound currently chosen and shown in the sound row. It is null only when the manager has
     * no sound and _sounds is empty.
     */
    public AlarmAudio _sound;
    public ArrayList _sounds;
    /**
     * Day names for indexes 0 to 6, in the same order isAlarmActiveOnDay uses.
     */
    public String[] _dayNames;
    public static final int classInitMarker;
    public EventTrackerInterface _eventTracker;
    public FragmentAlarmBinding binding;

    static {
        classInitMarker = 0;
    }

    /**
     * These two bundle keys must match the ones onCreate reads, and onCreate throws if the
     * arguments are absent.
     */
    public static AlarmFragment newInstance(Alarm alarm, ArrayList<AlarmAudio> arrayList) {
        AlarmFragment alarmFragment = new AlarmFragment();
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("com.quavaren.wallaby.feature", alarm);
        bundle.putParcelableArrayList("com.quavaren.wallaby.Streams", arrayList);
        alarmFragment.setArguments(bundle);
        return alarmFragment;
    }
    
    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails here, at attach time, instead of at the first logEvent, and the
            // rethrown exception names the required interface.
            this._eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException(context + " must implement EventTrackerInterface");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this._alarmManager = new AlarmManager(requireContext());
        this._dayNames = getResources().getStringArray(com.quavaren.wixr.R.array.alarm_days);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this._feature = (Alarm) arguments.getParcelable("com.quavaren.wallaby.feature");
            ArrayList parcelableArrayList = arguments.getParcelableArrayList("com.quavaren.wallaby.Streams");
            // Copies the passed list, so adding the feature's extra audio leaves the caller's list
            // unchanged; a missing list becomes empty.
            this._sounds = parcelableArrayList == null ? new ArrayList() : new ArrayList(parcelableArrayList);
            this._sounds.addAll(this._feature.getAdditionalAudio());
            this._soundNames = new String[this._sounds.size()];
            for (int i = 0; i < this._soundNames.length; i++) {
                this._soundNames[i] = ((AlarmAudio) this._sounds.get(i)).name;
            }
            this._sound = this._alarmManager.getSound();
            // Falls back to the first sound and stores it in the manager. If the list is empty,
            // _sound stays null and updateAlarmDisplay leaves the sound row unset.
            if (this._sound == null && this._sounds.size() > 0) {
                AlarmAudio alarmAudio = (AlarmAudio) this._sounds.get(0);
                this._sound = alarmAudio;
                this._alarmManager.setSound(alarmAudio);
                return;
            }
            return;
        }
        // Reached only when no arguments were supplied.
        throw new IllegalArgumentException("missing args");
    }

    
    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.binding = FragmentAlarmBinding.inflate(layoutInflater, viewGroup, false);
        View root = this.binding.getRoot();
        root.setOnTouchListener(ZeroTouchListener.Instance);
        // The foreground color is used for all labels and values, and the border color below is
        // derived from it by FeatureColors.
        int foregroundColor = this._feature.getForegroundColor();
        root.setBackgroundColor(this._feature.getBackgroundColor());
        this.binding.alarmTimeValue.setTextColor(foregroundColor);
        this.binding.alarmRepeatValue.setTextColor(foregroundColor);
        this.binding.alarmSoundValue.setTextColor(foregroundColor);
        this.binding.alarmToggleButton.setColors(this._feature.getColors());
        this.binding.alarmTimeLabel.setTextColor(foregroundColor);
        this.binding.alarmRepeatLabel.setTextColor(foregroundColor);
        this.binding.alarmSoundLabel.setTextColor(foregroundColor);
        this.binding.alarmAlarmLabel.setTextColor(foregroundColor);
        // Row codes 0, 1 and 2 select the time, repeat and sound pickers in RowClickListener.
        this.binding.alarmTimeContainer.setOnClickListener(new RowClickListener(this, 0));
        this.binding.alarmRepeatContainer.setOnClickListener(new RowClickListener(this, 1));
        this.binding.alarmSoundContainer.setOnClickListener(new RowClickListener(this, 2));
        // This listener is attached before updateAlarmDisplay runs at the end, so that method's
        // initial setChecked can already reach toggleAlarm.
        this.binding.alarmToggleButton.setOnCheckedChangeListener(new ToggleListener(this));
        int createBorderColor = FeatureColors.createBorderColor(foregroundColor);
        root.findViewById(com.quavaren.wixr.R.id.top_border).setBackgroundColor(createBorderColor);
        root.findViewById(com.quavaren.wixr.R.id.inner_top_border).setBackgroundColor(createBorderColor);
        root.findViewById(com.quavaren.wixr.R.id.inner_bottom_border).setBackgroundColor(createBorderColor);
        root.findViewById(com.quavaren.wixr.R.id.bottom_border).setBackgroundColor(createBorderColor);
        // Must run after binding is assigned, because it writes into the bound views.
        updateAlarmDisplay();
        return root;
    }

    
    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // updateAlarmDisplay and toggleAlarm dereference binding, so they need the view to exist
        // between onCreateView and this point.
        this.binding = null;
    }

    public void doSetTime() {
        // Seeds the picker with the stored hour and minute; the chosen time comes back through
        // onTimeSet.
        TimePickerFragment newInstance = TimePickerFragment.newInstance(com.quavaren.wixr.R.string.alarm_time, this._alarmManager.getAlarmHour(), this._alarmManager.getAlarmMinutes());
        newInstance.setTimePickerFragmentListener(this);
        newInstance.show(getChildFragmentManager(), "dialog");
    }

    public void doSetRepeat() {
        // One flag for each day index from 0 to 6, preselecting the active days; the chosen
        // indexes come back through onListItemsSelected.
        boolean[] activeDays = new boolean[7];
        for (int i = 0; i < activeDays.length; i++) {
            activeDays[i] = this._alarmManager.isAlarmActiveOnDay(i);
        }
        ListDialogFragment newMultiChoiceInstance = ListDialogFragment.newMultiChoiceInstance(com.quavaren.wixr.R.string.alarm_repeat, getResources().getStringArray(R.array.alarm_days), activeDays, true);
        newMultiChoiceInstance.setListDialogFragmentMultiChoiceListener(this);
        newMultiChoiceInstance.show(getChildFragmentManager(), "dialog");
    }

    public void doSetSound() {
        // Lists _soundNames, so the index passed to onListItemSelected is also a valid index into
        // _sounds.
        ListDialogFragment newInstance = ListDialogFragment.newInstance(com.quavaren.wixr.R.string.alarm_sound, this._soundNames, true);
        newInstance.setListDialogFragmentListener(this);
        newInstance.show(getChildFragmentManager(), "dialog");
    }

    public void toggleAlarm(boolean enabled) {
        // Logs only when enabling succeeds, sorting the stored hour into one of four six-hour
        // ranges. For example, hour 14 gives 12pm - 6pm, and hour 5 gives 12am - 6am.
        if (this._alarmManager.setAlarmEnabled(enabled) && enabled) {
            int alarmHour = this._alarmManager.getAlarmHour();
            this._eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, alarmHour < 6 ? "12am - 6am" : alarmHour < 12 ? "6am - 12pm" : alarmHour < 18 ? "12pm - 6pm" : "6pm - 12am");
        } else if (enabled) {
            this.binding.alarmToggleButton.setChecked(false);
        }
    }

    @Override // com.jacobsmedia.view.TimePickerFragment.TimePickerFragmentListener
    public void onTimeSet(int hourOfDay, int minute) {
        this._alarmManager.setAlarmTime(hourOfDay, minute);
        updateAlarmDisplay();
    }

    @Override // com.jacobsmedia.view.ListDialogFragment.ListDialogFragmentMultiChoiceListener
    public void onListItemsSelected(ListDialogFragment listDialogFragment, List<Integer> list) {
        this._alarmManager.setAlarmActiveDays(list);
        updateAlarmDisplay();
    }

    @Override // com.jacobsmedia.view.ListDialogFragment.ListDialogFragmentListener
    public void onListItemSelected(ListDialogFragment listDialogFragment, int i) {
        // The index refers to the list shown by doSetSound, whose order matches _sounds.
        this._sound = (AlarmAudio) this._sounds.get(i);
        this._alarmManager.setSound(this._sound);
        updateAlarmDisplay();
    }

    /**
     * Redraws every row from the AlarmManager, not from the dialog results, which is why each
     * change callback calls it.
     */
    public final void updateAlarmDisplay() {
        this.binding.alarmToggleButton.setChecked(this._alarmManager.isAlarmEnabled());
        this.binding.alarmTimeValue.setText(this._alarmManager.getAlarmTimeString());
        ArrayList arrayList = new ArrayList(6);
        // every day / weekdays only / weekends only
        boolean everyDay = true;
        boolean weekendsOnly = true;
        boolean weekdaysOnly = true;
        // Indexes 0 and 6 count as the weekend and 1 to 5 as weekdays, and each flag stays true
        // only if every day fits it. For example, active days 1 to 5 clear everyDay and
        // weekendsOnly but leave weekdaysOnly true.
        for (int i = 0; i < 7; i++) {
            if (this._alarmManager.isAlarmActiveOnDay(i)) {
                arrayList.add(this._dayNames[i]);
                if (i != 0 && i != 6) {
                    weekendsOnly = false;
                } else {
                    weekdaysOnly = false;
                }
            } else if (i != 0 && i != 6) {
                everyDay = false;
                weekdaysOnly = false;
            } else {
                weekendsOnly = false;
                everyDay = false;
            }
        }
        if (everyDay) {
            this.binding.alarmRepeatValue.setText(com.quavaren.wixr.R.string.alarm_repeat_every_day);
        } else if (weekdaysOnly) {
            this.binding.alarmRepeatValue.setText(com.quavaren.wixr.R.string.alarm_repeat_weekdays);
        } else if (weekendsOnly) {
            this.binding.alarmRepeatValue.setText(com.quavaren.wixr.R.string.alarm_repeat_weekends);
        } else {
            // Any other pattern is spelled out. No active days gives never, and one or two days
            // use format strings with the full names. Three or more join the first three
            // characters of each name with commas.
            int size = arrayList.size();
            if (size != 0) {
                if (size != 1) {
                    if (size != 2) {
                        StringBuilder sb = new StringBuilder(((String) arrayList.get(0)).substring(0, 3));
                        for (int index = 1; index < arrayList.size(); index++) {
                            sb.append(", ");
                            sb.append(((String) arrayList.get(index)).substring(0, 3));
                        }
                        this.binding.alarmRepeatValue.setText(sb.toString());
                    } else {
                        this.binding.alarmRepeatValue.setText(getString(com.quavaren.wixr.R.string.alarm_repeat_two_fmt, arrayList.get(0), arrayList.get(1)));
                    }
                } else {
                    this.binding.alarmRepeatValue.setText(getString(com.quavaren.wixr.R.string.alarm_repeat_fmt, arrayList.get(0)));
                }
            } else {
                this.binding.alarmRepeatValue.setText(com.quavaren.wixr.R.string.alarm_repeat_never);
            }
        }
        // A null sound leaves the sound row unchanged.
        AlarmAudio alarmAudio = this._sound;
        if (alarmAudio != null) {
            this.binding.alarmSoundValue.setText(alarmAudio.name);
        }
    }

    /**
     * One click listener class for three rows; row 0 opens time, 1 repeat days, any other value the
     * sound picker.
     */
    public static final /* synthetic */ class RowClickListener implements View.OnClickListener {
        public final /* synthetic */ int row;
        public final /* synthetic */ AlarmFragment fragment;

        public /* synthetic */ RowClickListener(AlarmFragment fragment, int row) {
            this.row = row;
            this.fragment = fragment;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            switch (this.row) {
                case 0:
                    this.fragment.doSetTime();
                    return;
                case 1:
                    this.fragment.doSetRepeat();
                    return;
                default:
                    this.fragment.doSetSound();
                    return;
            }
        }
    }

    /**
     * Passes every checked change to toggleAlarm, whether it comes from a tap or from setChecked
     * in code.
     */
    public static final /* synthetic */ class ToggleListener implements CompoundButton.OnCheckedChangeListener {
        public final /* synthetic */ AlarmFragment fragment;

        public /* synthetic */ ToggleListener(AlarmFragment fragment) {
            this.fragment = fragment;
        }

        @Override // android.widget.CompoundButton.OnCheckedChangeListener
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            this.fragment.toggleAlarm(isChecked);
        }
    }
}

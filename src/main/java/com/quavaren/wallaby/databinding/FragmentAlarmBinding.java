/*
 * Holds typed references to the alarm screen's views: a ScrollView root, a header label, four
 * divider views, three label and value rows for time, repeat and sound with their LinearLayout
 * containers, and a ColorableSwitch. inflate builds the view tree from fragment_alarm and defers
 * to bind. bind looks up sixteen ids in a fixed order and either returns a fully populated holder
 * or throws, naming the first id it could not find. Every field is final and set once in the
 * constructor, so callers may read the fields without checks after bind succeeds.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.R;

public final class FragmentAlarmBinding {
  /**
   * This is the layout's top-level view, returned by getRoot. bind casts the view it is given to
   * ScrollView, so binding any other root type throws ClassCastException.
   */
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final TextView alarmAlarmLabel;

  @NonNull
  public final View alarmDivider1;

  @NonNull
  public final View alarmDivider2;

  @NonNull
  public final View alarmDivider3;

  @NonNull
  public final View alarmDivider4;

  @NonNull
  public final LinearLayout alarmRepeatContainer;

  @NonNull
  public final TextView alarmRepeatLabel;

  @NonNull
  public final TextView alarmRepeatValue;

  @NonNull
  public final LinearLayout alarmSoundContainer;

  @NonNull
  public final TextView alarmSoundLabel;

  @NonNull
  public final TextView alarmSoundValue;

  @NonNull
  public final LinearLayout alarmTimeContainer;

  @NonNull
  public final TextView alarmTimeLabel;

  @NonNull
  public final TextView alarmTimeValue;

  @NonNull
  public final ColorableSwitch alarmToggleButton;

  /**
   * Stores each reference as given, without checks. bind is the path that guarantees none is null,
   * so a direct caller must keep that promise itself.
   */
  public FragmentAlarmBinding(@NonNull ScrollView rootView, @NonNull TextView alarmAlarmLabel,
      @NonNull View alarmDivider1, @NonNull View alarmDivider2, @NonNull View alarmDivider3,
      @NonNull View alarmDivider4, @NonNull LinearLayout alarmRepeatContainer,
      @NonNull TextView alarmRepeatLabel, @NonNull TextView alarmRepeatValue,
      @NonNull LinearLayout alarmSoundContainer, @NonNull TextView alarmSoundLabel,
      @NonNull TextView alarmSoundValue, @NonNull LinearLayout alarmTimeContainer,
      @NonNull TextView alarmTimeLabel, @NonNull TextView alarmTimeValue,
      @NonNull ColorableSwitch alarmToggleButton) {
    this.rootView = rootView;
    this.alarmAlarmLabel = alarmAlarmLabel;
    this.alarmDivider1 = alarmDivider1;
    this.alarmDivider2 = alarmDivider2;
    this.alarmDivider3 = alarmDivider3;
    this.alarmDivider4 = alarmDivider4;
    this.alarmRepeatContainer = alarmRepeatContainer;
    this.alarmRepeatLabel = alarmRepeatLabel;
    this.alarmRepeatValue = alarmRepeatValue;
    this.alarmSoundContainer = alarmSoundContainer;
    this.alarmSoundLabel = alarmSoundLabel;
    this.alarmSoundValue = alarmSoundValue;
    this.alarmTimeContainer = alarmTimeContainer;
    this.alarmTimeLabel = alarmTimeLabel;
    this.alarmTimeValue = alarmTimeValue;
    this.alarmToggleButton = alarmToggleButton;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the result is the ScrollView root, not parent. parent is still
    // passed so the root gets layout params from it. A true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlarmBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still names the lookup
    // that failed.
    int id;
    // Each lookup below assigns id before searching and breaks out on null. The first absent view
    // ends the search, and later ids are never checked.
    missingId: {
      id = R.id.alarm_alarm_label;
      TextView alarmAlarmLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlarmLabel == null) {
        break missingId;
      }

      id = R.id.alarm_divider1;
      View alarmDivider1 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider1 == null) {
        break missingId;
      }

      id = R.id.alarm_divider2;
      View alarmDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider2 == null) {
        break missingId;
      }

      id = R.id.alarm_divider3;
      View alarmDivider3 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider3 == null) {
        break missingId;
      }

      id = R.id.alarm_divider4;
      View alarmDivider4 = ViewBindings.findChildViewById(rootView, id);
      if (alarmDivider4 == null) {
        break missingId;
      }

      // Required by the layout but not kept as a field.
      id = R.id.alarm_header_container;
      // The cast only fixes the expected type, so a view of a different class under this id fails
      // with ClassCastException. This check sits sixth, so a layout without this container reports
      // alarm_header_container even if later views are also absent.
      if ((LinearLayout) ViewBindings.findChildViewById(rootView, id) == null) {
        break missingId;
      }

      id = R.id.alarm_repeat_container;
      LinearLayout alarmRepeatContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmRepeatContainer == null) {
        break missingId;
      }

      id = R.id.alarm_repeat_label;
      TextView alarmRepeatLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmRepeatLabel == null) {
        break missingId;
      }

      id = R.id.alarm_repeat_value;
      TextView alarmRepeatValue = ViewBindings.findChildViewById(rootView, id);
      if (alarmRepeatValue == null) {
        break missingId;
      }

      id = R.id.alarm_sound_container;
      LinearLayout alarmSoundContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmSoundContainer == null) {
        break missingId;
      }

      id = R.id.alarm_sound_label;
      TextView alarmSoundLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmSoundLabel == null) {
        break missingId;
      }

      id = R.id.alarm_sound_value;
      TextView alarmSoundValue = ViewBindings.findChildViewById(rootView, id);
      if (alarmSoundValue == null) {
        break missingId;
      }

      id = R.id.alarm_time_container;
      LinearLayout alarmTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmTimeContainer == null) {
        break missingId;
      }

      id = R.id.alarm_time_label;
      TextView alarmTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (alarmTimeLabel == null) {
        break missingId;
      }

      id = R.id.alarm_time_value;
      TextView alarmTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (alarmTimeValue == null) {
        break missingId;
      }

      id = R.id.alarm_toggle_button;
      ColorableSwitch alarmToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (alarmToggleButton == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameters. Several arguments share the type
      // View, TextView or LinearLayout, so a swapped pair would still compile.
      return new FragmentAlarmBinding((ScrollView) rootView, alarmAlarmLabel, alarmDivider1,
          alarmDivider2, alarmDivider3, alarmDivider4, alarmRepeatContainer, alarmRepeatLabel,
          alarmRepeatValue, alarmSoundContainer, alarmSoundLabel, alarmSoundValue, alarmTimeContainer,
          alarmTimeLabel, alarmTimeValue, alarmToggleButton);
    }
    // getResourceName yields the full package:type/entry name. A layout lacking only
    // alarm_toggle_button therefore produces a message ending in id/alarm_toggle_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

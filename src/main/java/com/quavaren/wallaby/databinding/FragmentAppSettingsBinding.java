/*
 * Binds the app settings screen from fragment_app_settings: a ConstraintLayout root holding a logo
 * image, title, version and credit texts, a divider and a ListView. inflate creates the tree and
 * hands it to bind. bind finds six child ids in order and builds the holder only when all are
 * present; otherwise it throws, naming the first absent id.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentAppSettingsBinding {
  /**
   * bind casts its argument to ConstraintLayout, so this field holds exactly the view bind
   * received.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView appSettingsCreatedBy;

  @NonNull
  public final View appSettingsDivider;

  @NonNull
  public final ListView appSettingsList;

  @NonNull
  public final ImageView appSettingsLogo;

  @NonNull
  public final TextView appSettingsTitle;

  @NonNull
  public final TextView appSettingsVersion;

  public FragmentAppSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView appSettingsCreatedBy, @NonNull View appSettingsDivider,
      @NonNull ListView appSettingsList, @NonNull ImageView appSettingsLogo,
      @NonNull TextView appSettingsTitle, @NonNull TextView appSettingsVersion) {
    this.rootView = rootView;
    this.appSettingsCreatedBy = appSettingsCreatedBy;
    this.appSettingsDivider = appSettingsDivider;
    this.appSettingsList = appSettingsList;
    this.appSettingsLogo = appSettingsLogo;
    this.appSettingsTitle = appSettingsTitle;
    this.appSettingsVersion = appSettingsVersion;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the inflated root itself rather than parent.
    // Attaching happens afterward, only on request, and then parent may not be null.
    View root = inflater.inflate(R.layout.fragment_app_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppSettingsBinding bind(@NonNull View rootView) {
    int id;
    // On the first null lookup, control leaves this block with id still set to that lookup's id,
    // and the remaining checks are skipped.
    missingId: {
      id = R.id.app_settings_created_by;
      TextView appSettingsCreatedBy = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsCreatedBy == null) {
        break missingId;
      }

      id = R.id.app_settings_divider;
      View appSettingsDivider = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsDivider == null) {
        break missingId;
      }

      id = R.id.app_settings_list;
      ListView appSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsList == null) {
        break missingId;
      }

      id = R.id.app_settings_logo;
      ImageView appSettingsLogo = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsLogo == null) {
        break missingId;
      }

      id = R.id.app_settings_title;
      TextView appSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsTitle == null) {
        break missingId;
      }

      id = R.id.app_settings_version;
      TextView appSettingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (appSettingsVersion == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded, which is what makes the @NonNull fields hold.
      return new FragmentAppSettingsBinding((ConstraintLayout) rootView, appSettingsCreatedBy,
          appSettingsDivider, appSettingsList, appSettingsLogo, appSettingsTitle,
          appSettingsVersion);
    }
    // For example, a layout lacking only app_settings_version reaches here with id at that entry,
    // and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

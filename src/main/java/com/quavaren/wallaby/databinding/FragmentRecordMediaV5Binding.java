/*
 * Binds fragment_record_media_v5: a NestedScrollView root holding camera and gallery image
 * buttons, each with its own background image, plus directions, disclaimer and title texts, a
 * RecyclerView list and a play-example Button. inflate builds the tree and passes it to bind. bind
 * resolves nine ids in order and returns a holder with every field set, or throws, naming the
 * first id not found.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentRecordMediaV5Binding {
  /**
   * Set from the view given to bind after a cast to NestedScrollView, so a root of any other class
   * fails there with ClassCastException.
   */
  @NonNull
  public final NestedScrollView rootView;

  @NonNull
  public final ImageView backgroundRecordMediaCamera;

  @NonNull
  public final ImageView backgroundRecordMediaGallery;

  /**
   * Declared as ImageView, not Button, so the camera and gallery controls expose only ImageView's
   * API.
   */
  @NonNull
  public final ImageView buttonRecordMediaCamera;

  @NonNull
  public final ImageView buttonRecordMediaGallery;

  @NonNull
  public final TextView recordMediaDirections;

  @NonNull
  public final TextView recordMediaDisclaimer;

  @NonNull
  public final RecyclerView recordMediaList;

  @NonNull
  public final Button recordMediaPlayExampleButton;

  @NonNull
  public final TextView recordMediaTitle;

  /**
   * Four ImageView and three TextView parameters sit side by side, so arguments must follow this
   * order exactly. The constructor assigns them without checks.
   */
  public FragmentRecordMediaV5Binding(@NonNull NestedScrollView rootView,
      @NonNull ImageView backgroundRecordMediaCamera,
      @NonNull ImageView backgroundRecordMediaGallery, @NonNull ImageView buttonRecordMediaCamera,
      @NonNull ImageView buttonRecordMediaGallery, @NonNull TextView recordMediaDirections,
      @NonNull TextView recordMediaDisclaimer, @NonNull RecyclerView recordMediaList,
      @NonNull Button recordMediaPlayExampleButton, @NonNull TextView recordMediaTitle) {
    this.rootView = rootView;
    this.backgroundRecordMediaCamera = backgroundRecordMediaCamera;
    this.backgroundRecordMediaGallery = backgroundRecordMediaGallery;
    this.buttonRecordMediaCamera = buttonRecordMediaCamera;
    this.buttonRecordMediaGallery = buttonRecordMediaGallery;
    this.recordMediaDirections = recordMediaDirections;
    this.recordMediaDisclaimer = recordMediaDisclaimer;
    this.recordMediaList = recordMediaList;
    this.recordMediaPlayExampleButton = recordMediaPlayExampleButton;
    this.recordMediaTitle = recordMediaTitle;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordMediaV5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the return value is the NestedScrollView root rather than parent,
    // which bind relies on. parent still lends layout params, and attachToParent true requires it
    // to be non-null.
    View root = inflater.inflate(R.layout.fragment_record_media_v5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordMediaV5Binding bind(@NonNull View rootView) {
    int id;
    // The backgrounds are checked before the buttons and texts. The first null lookup breaks out
    // with id naming it, so later views are not checked.
    missingId: {
      id = R.id.background_record_media_camera;
      ImageView backgroundRecordMediaCamera = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRecordMediaCamera == null) {
        break missingId;
      }

      id = R.id.background_record_media_gallery;
      ImageView backgroundRecordMediaGallery = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRecordMediaGallery == null) {
        break missingId;
      }

      id = R.id.button_record_media_camera;
      ImageView buttonRecordMediaCamera = ViewBindings.findChildViewById(rootView, id);
      if (buttonRecordMediaCamera == null) {
        break missingId;
      }

      id = R.id.button_record_media_gallery;
      ImageView buttonRecordMediaGallery = ViewBindings.findChildViewById(rootView, id);
      if (buttonRecordMediaGallery == null) {
        break missingId;
      }

      id = R.id.record_media_directions;
      TextView recordMediaDirections = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaDirections == null) {
        break missingId;
      }

      id = R.id.record_media_disclaimer;
      TextView recordMediaDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaDisclaimer == null) {
        break missingId;
      }

      id = R.id.record_media_list;
      RecyclerView recordMediaList = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaList == null) {
        break missingId;
      }

      // This is the only Button lookup. A different view class under this id throws
      // ClassCastException instead of the missing-view error.
      id = R.id.record_media_play_example_button;
      Button recordMediaPlayExampleButton = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaPlayExampleButton == null) {
        break missingId;
      }

      id = R.id.record_media_title;
      TextView recordMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordMediaTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups have returned views.
      return new FragmentRecordMediaV5Binding((NestedScrollView) rootView,
          backgroundRecordMediaCamera, backgroundRecordMediaGallery, buttonRecordMediaCamera,
          buttonRecordMediaGallery, recordMediaDirections, recordMediaDisclaimer, recordMediaList,
          recordMediaPlayExampleButton, recordMediaTitle);
    }
    // For instance, if only record_media_title is absent, the eight earlier lookups pass, id ends
    // on that entry, and the message carries its full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

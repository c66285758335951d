/*
 * Binds fragment_empty_feature, a FrameLayout root with one TextView. inflate inflates the layout
 * and delegates to bind, which checks that the text view exists before wrapping both views.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentEmptyFeatureBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView emptyFeatureName;

  public FragmentEmptyFeatureBinding(@NonNull FrameLayout rootView,
      @NonNull TextView emptyFeatureName) {
    this.rootView = rootView;
    this.emptyFeatureName = emptyFeatureName;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmptyFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so bind sees the FrameLayout itself. A true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_empty_feature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmptyFeatureBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.empty_feature_name;
      TextView emptyFeatureName = ViewBindings.findChildViewById(rootView, id);
      if (emptyFeatureName == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root passed to bind is not a FrameLayout.
      return new FragmentEmptyFeatureBinding((FrameLayout) rootView, emptyFeatureName);
    }
    // Only one lookup exists, so reaching here always means empty_feature_name was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps a layout whose root is itself a TextView, so there are no child views to look up. inflate
 * inflates the layout unattached, optionally adds it to the parent, and then bind casts the root.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailSubmitModernBinding {
  @NonNull
  public final TextView rootView;

  public ItemFormToEmailSubmitModernBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSubmitModernBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes inflate return the TextView root rather than the parent.
    View root = inflater.inflate(R.layout.item_form_to_email_submit_modern, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSubmitModernBinding bind(@NonNull View rootView) {
    // This explicit check is the only failure bind reports by message, since it has no child ids
    // to search.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    return new ItemFormToEmailSubmitModernBinding((TextView) rootView);
  }
}

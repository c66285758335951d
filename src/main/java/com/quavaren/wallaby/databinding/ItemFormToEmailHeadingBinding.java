/*
 * Binds a layout whose root is itself the heading TextView, so bind needs no child lookup and only
 * checks the root for null and casts it.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailHeadingBinding {
  @NonNull
  public final TextView rootView;

  /**
   * The same object as rootView; both fields point to the one TextView.
   */
  @NonNull
  public final TextView textFormToEmailHeading;

  public ItemFormToEmailHeadingBinding(@NonNull TextView rootView,
      @NonNull TextView textFormToEmailHeading) {
    this.rootView = rootView;
    this.textFormToEmailHeading = textFormToEmailHeading;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailHeadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching happens below when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_form_to_email_heading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailHeadingBinding bind(@NonNull View rootView) {
    // There is no id lookup here to catch a bad root, so a null root is rejected at once with the
    // message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than TextView throws ClassCastException here.
    TextView textFormToEmailHeading = (TextView) rootView;

    return new ItemFormToEmailHeadingBinding(textFormToEmailHeading, textFormToEmailHeading);
  }
}

/*
 * Wraps one layout whose FrameLayout root holds a MaterialButton, giving typed access to both.
 * inflate inflates unattached, optionally adds the root to the parent, and then calls bind, which
 * finds the button by id or throws.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quavaren.wallaby.R;

public final class ItemFormToEmailSubmitClassicBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final MaterialButton buttonFormToEmailItemClassic;

  public ItemFormToEmailSubmitClassicBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonFormToEmailItemClassic) {
    this.rootView = rootView;
    this.buttonFormToEmailItemClassic = buttonFormToEmailItemClassic;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSubmitClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout root itself; the parent is still used
    // for layout params.
    View root = inflater.inflate(R.layout.item_form_to_email_submit_classic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSubmitClassicBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block leaves id set to the lookup that failed, so the message after it
    // can name that view.
    missingId: {
      id = R.id.button_form_to_email_item_classic;
      MaterialButton buttonFormToEmailItemClassic = ViewBindings.findChildViewById(rootView, id);
      if (buttonFormToEmailItemClassic == null) {
        break missingId;
      }

      // Only reached once the button is found; the root must be a FrameLayout or the cast throws.
      return new ItemFormToEmailSubmitClassicBinding((FrameLayout) rootView,
          buttonFormToEmailItemClassic);
    }
    // For example, a missing button yields a message ending in the full resource name of
    // button_form_to_email_item_classic.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

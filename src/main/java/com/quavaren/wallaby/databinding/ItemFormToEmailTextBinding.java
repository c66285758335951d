/*
 * Gives typed access to a layout with a LinearLayout root and one TextView child. inflate inflates
 * unattached, optionally adds the root to the parent, and passes it to bind, which finds the
 * TextView by id or throws with that id's resource name.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailTextBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView textFormToEmailItem;

  public ItemFormToEmailTextBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textFormToEmailItem) {
    this.rootView = rootView;
    this.textFormToEmailItem = textFormToEmailItem;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately below so that the root view, not the parent, is passed on to
    // bind.
    View root = inflater.inflate(R.layout.item_form_to_email_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailTextBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set, so the code after it can report
    // which view was not found.
    missingId: {
      id = R.id.text_form_to_email_item;
      TextView textFormToEmailItem = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailItem == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemFormToEmailTextBinding((LinearLayout) rootView, textFormToEmailItem);
    }
    // Only reached through the break above, when text_form_to_email_item is absent under the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
